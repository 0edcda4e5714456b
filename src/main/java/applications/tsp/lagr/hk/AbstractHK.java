/*
 * Provides the Held-Karp Lagrangian relaxation of the TSP. It dualizes one degree-equals-2
 * equality per city and hands each iteration to a OneTreeSubPb through the inherited LRSolver
 * loop, with the dual solver told the instance's upper bound. If no feasible bound is set yet when
 * initRelaxation runs, a short insertion plus 2-opt heuristic supplies one. Filtering gathers
 * forbidden values from the one-tree subproblem against that feasible bound, both during
 * iterations and once more at the end using the best multipliers. Static factories build the
 * subgradient step rules, sized by city count, with the count doubled for asymmetric instances.
 */
package applications.tsp.lagr.hk;

import algo.lagrangiandual.DualizedCstr;
import algo.lagrangiandual.LRDualSolver;
import algo.lagrangiandual.LRSolver;
import algo.lagrangiandual.SubGradient;
import algo.lagrangiandual.dualconstraints.DualizedDegreeHK;
import algo.lagrangiandual.gradients.HarmonicSG;
import algo.lagrangiandual.gradients.NewtonSG;
import algo.lagrangiandual.gradients.PowSG;

import applications.tsp.TSPInstance;
import applications.tsp.lagr.hk.undirected.OneTreeSubPb;
import applications.tsp.lagr.hk.undirected.OneTreeSupport;
import applications.tsp.ls.TSPHeuristic;
import applications.tsp.relaxation.AbstractTSPRelaxation;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.LinkedList;

/**
 * Abstract class for every held and karp solver
 */
public abstract class AbstractHK extends LRSolver implements AbstractTSPRelaxation {
    protected TSPInstance data;
    protected TSPHeuristic heuristic;

    /**
     * Builds the constraints and subproblem immediately, so the instance must already report its
     * city count and upper bound.
     */
    public AbstractHK(TSPInstance data, boolean LRFilter, LRDualSolver dualalgo) {
        super(dualalgo);
        this.data = data;
        filter = LRFilter;
        build(data.getNbCities());
    }

    /**
     * Creates one equality constraint per city with right-hand side 2. They are shared by the
     * one-tree subproblem and the dual solver.
     */
    public void build(int n) {
        /* constraints dualization */
        dualizedCstrs = new DualizedDegreeHK[n];
        for (int i = 0; i < n; i++) {
            dualizedCstrs[i] = new DualizedDegreeHK(i, DualizedCstr.Type.EQ, 2.);
        }
        subpb = new OneTreeSubPb(data, (DualizedDegreeHK[]) dualizedCstrs);
        dualsolver.setDualizedCts(dualizedCstrs, data.getUb());
        // The threshold is more than 400 cities.
        heavy_sbpb = data.getNbCities() > 400;
        initBoundValue = 0.;

    }

    @Override
    public TSPInstance getData() {
        return data;
    }

    /***********************************************************************************************
     * Main feasible solutions computation
     **********************************************************************************************/

    public void solveWithHeuristic() {
        // The heuristic gets 0.1 seconds, and the cost of its tour becomes the feasible bound used
        // for filtering.
        heuristic = new TSPHeuristic(data);
        heuristic.setTimelimitInS(0.1);
        heuristic.insertionAnd2OPTHeuristic();
        feasbound = heuristic.getCost();
    }

    /***********************************************************************************************
     * FILTERING AT EACH NODE
     **********************************************************************************************/
    @Override
    public void initRelaxation() {
        // The heuristic runs only while no bound has been given, for example through setBestUB.
        if (feasbound == Integer.MAX_VALUE) {
            solveWithHeuristic();
        }
        // The one-tree forbidden sets are cleared after the inherited initialization, so filtering
        // at each node starts from empty sets.
        super.initRelaxation();
        ((OneTreeSubPb) subpb).resetFiltering();
    }

    @Override
    public void gatherFilteringFromSubProblem() {
        ((OneTreeSubPb) subpb).collectForbiddenValues(feasbound);
    }

    /***********************************************************************************************
     * LAGRANGIAN SOLVER BEHAVIOR
     **********************************************************************************************/
    @Override
    public boolean doWeFilter(double bestbound, boolean improvementDuringIteration) {
        // Filters only while the bound is below the feasible one, and then only on an improving
        // iteration or every 100th. Without improvement, iteration 200 filters but 150 does not.
        return bestbound < feasbound && (improvementDuringIteration || dualsolver.getIter() % 100 == 0);
    }

    @Override
    public void filterAtTheEnd() {
        // Reloads the best multipliers and solves once more, so the final bound and forbidden
        // values come from the best multipliers, not the last ones.
        for (int i = 0; i < getNbMultipliers(); i++)
            setLambda(i, getOptLambda(i));
        subpb.reset();
        subpb.run();
        this.current_bound = subpb.getBound();
        gatherFilteringFromSubProblem();
    }

    public static NewtonSG getNewtonHKGradient(TSPInstance data) {
        int size = data.getNbCities();
        // Asymmetric instances count double; 150 cities give a size of 300.
        if (!data.isSymmetric())
            size = 2 * size;
        // With size 300 the arguments are 2, 30, max(100, 900) = 900 and 10000. With size 500 they
        // become 1500 and 100.
        NewtonSG grad = new NewtonSG(2., 30, Math.max(100, 3 * size), size > 400 ? 100 : 10000);
        grad.setMinAlpha(0.15);
        grad.setIntImproveOverBestRule();
        return grad;
    }

    public static PowSG getPowHKGradient(TSPInstance data) {
        int size = data.getNbCities();
        if (!data.isSymmetric())
            size = 2 * size;
        PowSG grad = new PowSG(100000., 0.995, 10000, size > 400 ? 100 : 10000);
        grad.setIntImproveOverBestRule();
        return grad;
    }

    public static SubGradient getDefaultHKGradient(TSPInstance data, SubGradient.Type type) {
        switch (type) {
            case NEWTON:
                return getNewtonHKGradient(data);
            case POW:
                return getPowHKGradient(data);
            case HARMON:
                return new HarmonicSG(10000, 10000);
            default:
                // Any type not handled here yields null.
                return null;
        }
    }

    @Override
    public StateOfDomains getStateDomains() {
        return (StateOfDomains) subpb.getDomain();
    }

    @Override
    public void solveRelaxation() {
        run();
    }

    @Override
    public int getNbIter() {
        return dualsolver.getIter();
    }

    @Override
    public int getCostLB() {
        // Rounds the bound up, for example 123.2 becomes 124.
        return (int) Math.ceil(current_bound);
    }

    @Override
    public double getRealCostLB() {
        return current_bound;
    }

    @Override
    public LinkedList<Integer> getRelaxationSolution() {
        // Read from the best support found, which this solver assumes is a OneTreeSupport.
        return ((OneTreeSupport) bestSupport).getSol();
    }

    @Override
    public void setBestUB(int bestUB) {
        setFeasibleBound(bestUB);
    }

    @Override
    public int getDegree(int i) {
        return subpb.getLHS(i);
    }

    @Override
    public void collectForbiddenValues(double cste, int ub) {
        // This always throws; Lagrangian solvers filter through gatherFilteringFromSubProblem
        // instead.
        throw new Error(
                "collection of forbidden values with a constant should not be called in a lagrangian solver");
    }

    @Override
    public boolean isLagrangian() {
        return true;
    }
}
