/*
 * Contract for a Lagrangian subproblem: it is reset and run at each iteration, then queried for
 * its bound, its support and the left-hand side of each dualized constraint.
 */
package algo.lagrangiandual;

public interface LRSubProblem {

    void reset();

    boolean run();

    double getBound();

    void initializePartialState();

    boolean feasibleSolFound();

    LRSubPbSupport getSupport();

    int getLHS(int ctIdx);

    double getCsteInCurrentSol();

    double getCoefInCurrentSol(int varIdx);

    IStateOfDomains getDomain();
}
