/*
 * Stand-in for the IBM ILOG CPLEX Java API, written for this project. It offers only what the
 * project calls, and IloCplex solves the linear programs with Apache Commons Math.
 */
package ilog.concert;

/** Direction of the objective. */
public enum IloObjectiveSense {
    Minimize,
    Maximize
}
