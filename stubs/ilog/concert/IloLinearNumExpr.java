/*
 * Stand-in for the IBM ILOG CPLEX Java API, written for this project. It offers only what the
 * project calls, and IloCplex solves the linear programs with Apache Commons Math.
 */
package ilog.concert;

/** A linear expression that can grow term by term. */
public interface IloLinearNumExpr extends IloNumExpr {

    /** Adds coef * var; terms on the same variable add up. */
    void addTerm(IloNumVar var, double coef) throws IloException;
}
