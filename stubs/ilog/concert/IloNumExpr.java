/*
 * Stand-in for the IBM ILOG CPLEX Java API, written for this project. It offers only what the
 * project calls, and IloCplex solves the linear programs with Apache Commons Math.
 */
package ilog.concert;

/** A linear expression: a constant plus a linear combination of variables. */
public interface IloNumExpr {
}
