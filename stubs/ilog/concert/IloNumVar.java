/*
 * Stand-in for the IBM ILOG CPLEX Java API, written for this project. It offers only what the
 * project calls, and IloCplex solves the linear programs with Apache Commons Math.
 */
package ilog.concert;

/** A continuous variable with bounds; it is itself an expression. */
public interface IloNumVar extends IloNumExpr {
}
