package algo.lagrangiandual;

import static java.lang.Math.ceil;
import static java.lang.System.currentTimeMillis;

/**
 * Drives the Lagrangian dual loop: solves the subproblem, keeps the best bound with its
 * multipliers and support, and lets the dual solver update the multipliers until it stops or the
 * time limit passes.
 */
public abstract class LRSolver {

    public static boolean debugLag = false;

    protected int timeLimitInS = 36000;
    protected long cputime;

    protected LRDualSolver dualsolver;
    // The lagrangian subproblem
    protected LRSubProblem subpb;

    // Dualized constraints
    protected DualizedCstr[] dualizedCstrs;

    protected int feasbound = Integer.MAX_VALUE;
    protected double current_bound = -1;

    // Optimal multipliers
    protected double[] optLambdas;
    // Best support found
    protected LRSubPbSupport bestSupport;
    protected int iterOfBest;

    /**
     * Starting best bound for run(). A first subproblem bound at or below it is not stored as an
     * improvement, but a support is still stored.
     */
    public double initBoundValue = -Double.MAX_VALUE;
    // Whether some filtering mechanism must be activated
    protected boolean filter;
    // Using hard-to-solve subproblems as blackboxes
    // i.e. values read in the support are not available anymore
    protected boolean heavy_sbpb = false;


    public LRSolver(LRDualSolver dualsolver) {
        this.dualsolver = dualsolver;
    }

    public int getTime() {
        return (int) cputime;
    }

    public double getTimeInS() {
        return cputime / 1000.0;
    }

    public int getTimeLimitInS() {
        return timeLimitInS;
    }

    public void setTimeLimitInS(int tlim) {
        timeLimitInS = tlim;
    }

    public LRDualSolver getDualSolver() {
        return dualsolver;
    }

    public LRSubProblem getSubProblem() {
        return subpb;
    }

    public LRSubPbSupport getSupport() {
        return bestSupport;
    }

    protected void setLowerBound(double newVal) {
        current_bound = newVal;
    }

    public double getBound() {
        // The reported bound is lowered by LRDualSolver.EPSILON. nextStep also receives this
        // lowered value.
        return current_bound - LRDualSolver.EPSILON;
    }

    public int getFeasBound() {
        return feasbound;
    }

    public void setLambda(int idxVar, double lambda) {
        dualizedCstrs[idxVar].initLambdaTo(lambda);
    }

    public void setFeasibleBound(int fbound) {
        feasbound = fbound;
    }

    public double getOptLambda(int idxVar) {
        return optLambdas[idxVar];
    }

    public int getNbMultipliers() {
        return dualizedCstrs.length;
    }

    /**
     * Each time we find a better bound
     * -> we do filter the problem (need for stronger propagation) ?
     * e.g strong cost propagation, Lagrangian filtering
     */
    public void activateFiltering() {
        filter = true;
    }

    public void cancelFiltering() {
        filter = false;
    }

    /**
     * Store the best state we estimate is worth storing
     * Usually store the lambda multipliers and the best support
     */
    private void storeStateOfSupport() {
        for (int i = 0; i < dualizedCstrs.length; i++) {
            optLambdas[i] = dualizedCstrs[i].getLambda();
        }
        bestSupport = subpb.getSupport().copySolution();
        iterOfBest = dualsolver.getIter();
    }

    public int getIterOfBest() {
        return iterOfBest;
    }

    /**
     * Init the whole lagrangian relaxation solver
     */
    public void initRelaxation() {
        // Allocated only once, so the number of dualized constraints must not change between runs.
        if (optLambdas == null) {
            optLambdas = new double[getNbMultipliers()];
        }
        subpb.initializePartialState();
        dualsolver.initConvergence(subpb, feasbound);
    }

    /**
     * Run the lagrangian dual algorithm
     * @return true iff the relaxation value found is lower than or equal to the feasible bound
     */
    public boolean run() {
        // Holds the start timestamp while running. It becomes the elapsed milliseconds only when
        // run() reaches its end.
        cputime = currentTimeMillis();
        initRelaxation();

        double bestbound = initBoundValue;
        do {
            subpb.reset();
            // On this early return the lower bound is not set and cputime still holds the start
            // timestamp.
            if (!subpb.run()) {
                // Problem detected infeasible during resolution
                // We stop right there
                return false;
            }
            current_bound = subpb.getBound();
            // Compares the rounded-up bounds before bestbound is updated. For example, 4.2 against
            // 3.9 gives 5 - 4 = 1, an integer improvement, while 4.2 against 4.1 gives 0.
            double gap = (int) ceil(current_bound) - (int) ceil(bestbound);
            boolean intImproveOnLB = gap > 0;
            if (current_bound > bestbound) {
                if (debugLag) {
                    System.out.println("[" + dualsolver.getIter() + "] LB: [" + subpb.getBound() + "] Best: [" + bestbound + "][" + dualsolver.nbIterFail + "]");
                }
                bestbound = current_bound;
                // Stores a copy of the support, so later subproblem runs cannot overwrite the best
                // one.
                storeStateOfSupport();
            } else if (bestSupport == null) {
                // Even if we have not found a better LB, we still need a support
                storeStateOfSupport();
            }
            // Blackbox subproblems skip filtering inside the loop and filter once after it.
            if (!heavy_sbpb && filter && doWeFilter(bestbound, intImproveOnLB)) {
                gatherFilteringFromSubProblem();
            }

            dualsolver.nextStep(subpb, getBound());

            // The time limit is checked only after the step, so an overrun ends with the current
            // iteration.
            if ((currentTimeMillis() - cputime) / 1000.0 > timeLimitInS) {
                dualsolver.interrupt();
            }
        } while (dualsolver.goOn());

        if (debugLag) {
            System.out.println("F:[" + dualsolver.getIter() + "] LB: [" + subpb.getBound() + "] Best: [" + bestbound + "][" + subpb.getSupport().pretty() + "]");
        }

        setLowerBound(bestbound);
        if (heavy_sbpb && filter) {
            filterAtTheEnd();
        }
        cputime = currentTimeMillis() - cputime;
        // Compared against the dual solver's feasible bound, not this.feasbound.
        return bestbound <= dualsolver.getFeasBound();
    }

    /**
     * By default this filters whenever the best bound is below feasbound and ignores
     * intImproveOnLB.
     */
    public boolean doWeFilter(double bestbound, boolean intImproveOnLB) {
        return bestbound < feasbound;
    }

    /**
     * Call filtering mechanisms that update the CP domains
     * according to the subproblem state
     */
    public abstract void gatherFilteringFromSubProblem();

    public void filterAtTheEnd() {
    }

    public void close() {
        dualsolver.close();
    }
}
