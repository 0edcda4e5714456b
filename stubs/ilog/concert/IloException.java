/*
 * Stand-in for the IBM ILOG CPLEX Java API, written for this project. It offers only what the
 * project calls, and IloCplex solves the linear programs with Apache Commons Math.
 */
package ilog.concert;

/** Checked exception raised by the modelling and solving methods. */
public class IloException extends Exception {

    private static final long serialVersionUID = 1L;

    public IloException(String message) {
        super(message);
    }
}
