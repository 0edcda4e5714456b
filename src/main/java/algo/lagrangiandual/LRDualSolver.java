/*
 * Base for Lagrangian dual solvers: it keeps the dualized constraints, the iteration counters and
 * the stop flag. initConvergence resets the counters and the feasible bound. updateState counts
 * each iteration and sets stop, which goOn reports. CuttingPlanes.nextStep calls updateState
 * before choosing new multipliers.
 */
package algo.lagrangiandual;

public abstract class LRDualSolver {

    public static double EPSILON = 0.0001;
    public static int DEFAULT_ITER_MAX = 100000;
    public static int DEFAULT_ITER_PLATEAU = 100000;
    // Fix point limit (if no improvment on UB/LB after this nb. of iteration the dual solver stops)
    protected int nb_max_iter_on_plateau = DEFAULT_ITER_PLATEAU;
    // If set, an iteration only counts as an improvement when it raises the ceiling of the best lower bound
    protected boolean intImproveOverBestRule = false;
    // Max number of iterations
    protected int nb_max_iter = DEFAULT_ITER_MAX;
    /**
     * nbIter starts at initIter, so setInitIter lets a run continue its numbering; nb_max_iter is
     * compared against this offset count.
     */
    protected double nbIter;
    protected double nbIterFail;
    protected double prevLB;
    protected double feasbound;
    protected boolean stop;
    protected int initIter;
    protected int totalNbIteration;
    protected int nbDualizedCt;
    protected DualizedCstr[] dualizedCts;
    protected int nbCallDualSolver;

    protected LRDualSolver(int iter_plateau, int nb_max_iter) {
        this.nb_max_iter_on_plateau = iter_plateau;
        this.nb_max_iter = nb_max_iter;
        this.originalMaxIter = nb_max_iter;
        initIter = 0;
        totalNbIteration = 0;
    }

    /* TODO constructeur pas vraiment generique (setdualizedCts fait autre chose que le constructeur !) */
    protected LRDualSolver(DualizedCstr[] cstrs, double feasibleUB, int iter_plateau, int nb_max_iter) {
        this.nb_max_iter_on_plateau = iter_plateau;
        this.nb_max_iter = nb_max_iter;
        this.originalMaxIter = nb_max_iter;
        setDualizedCts(cstrs, feasibleUB);
        initIter = 0;
        totalNbIteration = 0;

    }

    public void setDualizedCts(DualizedCstr[] cstrs, double feasibleUB) {
        this.nbDualizedCt = cstrs.length;
        this.dualizedCts = cstrs;
    }

    public int getNbMultipliers() {
        return dualizedCts.length;
    }
    private int originalMaxIter;

    public void resetMaxIter() {
        nb_max_iter = originalMaxIter;
    }

    public void changeMaxIter(int nbiter) {
        nb_max_iter = nbiter;
    }

    public void setInitIter(int firstIter) {
        initIter = firstIter;
    }

    public int getTotalNbIteration() {
        return totalNbIteration;
    }

    public int getIter() {
        return (int) nbIter;
    }

    public double getFeasBound() {
        return feasbound;
    }

    public void interrupt() {
        stop = true;
    }

    public void setIntImproveOverBestRule() {
        intImproveOverBestRule = true;
    }

    public boolean goOn() {
        return (!stop);
    }

    public int getNbCallToDualSolver() {
        return nbCallDualSolver;
    }

    public void close() {
    }

    public void initConvergence(LRSubProblem subpb, double bound) {
        prevLB = 0;
        nbIter = initIter;
        nbIterFail = 0;
        stop = false;
        feasbound = bound;
    }

    public void updateState(LRSubProblem subpb, double lb) {
        nbIter++;
        totalNbIteration++;
        if (intImproveOverBestRule) {
            // Under the best-bound rule an iteration fails unless the ceiling rises: prevLB 10.2
            // and lb 10.8 both round up to 11, so the iteration counts as a failure. Here prevLB
            // keeps the best bound seen.
            if (Math.ceil(prevLB) >= Math.ceil(lb)) {
                nbIterFail++;
            } else {
                nbIterFail = 0;
            }
            if (lb > prevLB) {
                prevLB = lb;
            }
        } else {
            // Otherwise lb must beat the previous bound by EPSILON, and prevLB holds the last
            // bound rather than the best.
            if (prevLB + EPSILON > lb) {
                nbIterFail++;
            } else {
                nbIterFail = 0;
            }
            prevLB = lb;
        }

        // Stops on the iteration cap, a plateau longer than its limit, lb above the feasible
        // bound, or a feasible subproblem solution. The or-assignment keeps an earlier interrupt
        // until initConvergence clears it.
        stop |= (nbIter >= nb_max_iter || nbIterFail > nb_max_iter_on_plateau || lb > feasbound || subpb.feasibleSolFound());
    }

    public abstract void nextStep(LRSubProblem subpb, double lb);

    public abstract String getName();
}
