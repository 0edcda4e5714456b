/*
 * Stand-in for the IBM ILOG CPLEX Java API, written for this project. It offers only what the
 * project calls, and IloCplex solves the linear programs with Apache Commons Math.
 */
package ilog.concert;

/** A linear constraint; toString shows it as written, e.g. "obj <= 3.0 + 2.0*l_0 - 1.0*l_1". */
public interface IloConstraint {
}
