/*
 * Propagator for a weighted Hamiltonian circuit. It works over one successor ("next") variable per
 * city, optional position variables and a cost variable held last in vars. Each propagation first
 * runs alldifferent-style successor/predecessor filtering to a fixpoint. It then copies the
 * domains into the relaxation's StateOfDomains and solves the relaxation (Held and Karp by
 * default) to raise the cost lower bound. Lagrangian multipliers and the relaxation's arcs are
 * saved in backtrackable state, so later calls can warm-start or skip subgradient iterations while
 * those arcs stay in the domains. Finally, edges or arcs that the relaxation reports as forbidden
 * or mandatory are pruned from next and position.
 */
package prinovan.wcircuit;

import algo.lagrangiandual.LRSolver;
import algo.lagrangiandual.SubGradient;
import algo.spanningtree.Edge;
import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;
import applications.tsp.lagr.hk.undirected.HeldAndKarp;
import applications.tsp.relaxation.AbstractNonOrientedTSPRelaxation;
import applications.tsp.relaxation.AbstractOrientedTSPRelaxation;
import applications.tsp.relaxation.AbstractTSPRelaxation;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.chocosolver.memory.IEnvironment;
import org.chocosolver.memory.IStateDouble;
import org.chocosolver.memory.IStateInt;
import org.chocosolver.solver.constraints.Propagator;
import org.chocosolver.solver.constraints.PropagatorPriority;
import org.chocosolver.solver.exception.ContradictionException;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.solver.variables.events.IntEventType;
import org.chocosolver.util.ESat;
import org.chocosolver.util.iterators.DisposableIntIterator;
import org.chocosolver.util.iterators.DisposableValueIterator;
import org.chocosolver.util.objects.StoredIndexedBipartiteSet;

/**
 * Hamiltonian Circuit Constraints
 * G = (X, E) Hamiltonian Graph of n nodes
 * Cost variable and optional position variables
 */

public class WeightedCircuit extends Propagator<IntVar> {


    /**
     * Total relaxation iterations summed over every instance and every call, since the field is
     * static.
     */
    public static int sumIterations = 0;
    /**
     * Static switch shared by all instances; when false, no relaxation solution is stored and
     * reuse of the previous solution is never attempted.
     */
    public static boolean lazyBounds = true;

    protected boolean LRFiltering = true;

    protected TSPInstance data;
    protected IntVar[] next;
    protected IntVar[] position;
    protected IntVar cost;

    protected AbstractTSPRelaxation solverLR;

    // Restorable LagrLB data
    protected IStateDouble[] optimalLambdas;
    /**
     * Flat list of endpoint pairs (i, j) at indices 2k and 2k+1, enough for one arc per city; the
     * values are trailed, so they come back on backtrack.
     */
    protected IStateInt[] optLRSol_next_path;

    /**
     * internal representation for domains
     */
    protected StateOfDomains internalDomRepresentation;

    /**
     * Backtrackable memory of the solver; all stored fields are created from it.
     */
    protected IEnvironment environment;

    /**
     * Set by setActive and cleared by the next propagate call.
     */
    public boolean toAwake;

    /**
     * Indices of next variables not yet handled as instantiated by gatherValueInstantiated; being
     * stored, removals are undone on backtrack.
     */
    public StoredIndexedBipartiteSet non_fixed_next;
    /**
     * Values taken by next variables found instantiated in the current gathering pass, waiting to
     * be removed from the other domains.
     */
    public LinkedList<Integer> valToPropagate;
    /**
     * Values seen during the current gathering pass, used to detect two variables fixed to the
     * same successor.
     */
    public BitSet newValueUsed;
    /**
     * Scratch arrays indexed by value for filterPredecessors: the number of next domains holding
     * the value, and the last variable found holding it.
     */
    protected int[] occVal;
    protected int[] varCan;


    /**
     * initSolverAttributes must run before initRestorableData, which needs data, next and
     * environment.
     */
    public WeightedCircuit(IntVar[] vars, TSPInstance data, AbstractTSPRelaxation relaxsolver) {
        super(vars, PropagatorPriority.VERY_SLOW, false);
        solverLR = relaxsolver;
        initSolverAttributes(data);
        initRestorableData();
    }

    /**
     * Builds the propagator with a Held and Karp relaxation solver.
     */
    public WeightedCircuit(IntVar[] vars, TSPInstance data, boolean LRFiltering, SubGradient.Type subg) {
        // LRFiltering is set before the solver is built because HeldAndKarp receives it, and the
        // solver must exist before initRestorableData asks it for its multiplier count.
        super(vars, PropagatorPriority.VERY_SLOW, false);
        this.LRFiltering = LRFiltering;
        initSolverAttributes(data);
        makeTSPLagSolver(subg);
        initRestorableData();
    }

    public void makeTSPLagSolver(SubGradient.Type subg) {
        solverLR = new HeldAndKarp(data, LRFiltering, subg);
    }


    /**
     * initialize internal solvers attribute with variables and data structured for propagation.
     *
     * @param data
     */
    protected void initSolverAttributes(TSPInstance data) {
        // vars layout: n next variables, then n position variables only when vars has more than n
        // + 1 entries, then cost. With n = 5, six vars give cost = vars[5]; eleven give positions
        // vars[5..9] and cost = vars[10].
        this.data = data;

        this.next = new IntVar[data.getNbCities()];
        int cpt = 0;
        for (int i = 0; i < data.getNbCities(); i++) {
            next[i] = vars[cpt++];
        }

        if (vars.length > data.getNbCities() + 1) { // avec variables pos
            position = new IntVar[data.getNbCities()];
            for (int i = 0; i < data.getNbCities(); i++) {
                position[i] = vars[cpt++];
            }
        }
        cost = vars[cpt];
        environment = this.getSolver().getEnvironment();
    }

    /**
     * initializes data for stored states.
     */
    public void initRestorableData() {
        // Multipliers are stored only for Lagrangian solvers, one per multiplier, starting at 0.
        if(solverLR.isLagrangian()) {
            optimalLambdas = new IStateDouble[((LRSolver) solverLR).getNbMultipliers()];
            for (int i = 0; i < optimalLambdas.length; i++) {
                optimalLambdas[i] = environment.makeFloat(0.0);
            }
        }

        optLRSol_next_path = new IStateInt[2 * data.getNbCities()];
        for (int i = 0; i < optLRSol_next_path.length; i++)
            optLRSol_next_path[i] = environment.makeInt(0);


        non_fixed_next = new StoredIndexedBipartiteSet(environment, next.length);

        newValueUsed = new BitSet(next.length);
        valToPropagate = new LinkedList<>();
        occVal = new int[next.length];
        varCan = new int[next.length];

    }

    /**
     * Return the relaxation solver embedded into the resolution
     */
    public AbstractTSPRelaxation getSolverLR() {
        return solverLR;
    }


    /**
     * Returns TRUE once every variable is instantiated; not supported otherwise.
     */
    @Override
    public ESat isEntailed() {
        // Any call while some variable is still free ends in an Error instead of an undefined
        // answer.
        if (isCompletelyInstantiated())
            return ESat.TRUE;
        else
            throw new Error("isEntailed in weightedCircuit");
    }

    @Override
    public void setActive() {
        super.setActive();
        toAwake = true;
    }

    public boolean shouldBePropagated() {
        return toAwake;
    }

    /**
     * Checks (with assertions) that the next variables satisfy the basic alldifferent filtering.
     */
    public boolean assertBasicAllDiff() throws ContradictionException {
        // Always returns true, so it can sit inside an assert and only runs when assertions are
        // enabled. It uses its own local counters, leaving the fields used by filterPredecessors
        // untouched.
        for (int vIdx = 0; vIdx < next.length; vIdx++) {
            if (next[vIdx].isInstantiated()) {
                int value = next[vIdx].getValue();
                for (int i = 0; i < next.length; i++)
                    if (i != vIdx)
                        assert !next[i].contains(value);
            }
        }
        int[] occVal = new int[next.length];
        int[] varCan = new int[next.length];
        Arrays.fill(occVal, 0);
        Arrays.fill(varCan, -1);
        for (int j = 0; j < data.getNbCities(); j++) {
            DisposableValueIterator iter = next[j].getValueIterator(true);
            while (iter.hasNext()) {
                int val = iter.next();
                occVal[val]++;
                varCan[val] = j;
            }
            iter.dispose();
        }
        // Every value must have a candidate predecessor, and a value held by only one domain must
        // already be fixed there.
        for (int i = 0; i < data.getNbCities(); i++) {
            assert occVal[i] != 0;
            if (occVal[i] == 1) {
                assert next[varCan[i]].isInstantiatedTo(i);
            }
        }

        return true;
    }

    /**
     * apply this method before call a relaxation solving
     *
     * @throws ContradictionException
     */
    public void filterPreProcessStored() throws ContradictionException {
        // Repeats the three passes until none removes or fixes anything. Gathering must come
        // first, because filterNextFromInstInc reads the valToPropagate list it fills.
        boolean fixPoint;
        do {
            fixPoint = false;
            fixPoint |= gatherValueInstantiated();
            fixPoint |= filterNextFromInstInc();
            fixPoint |= filterPredecessors();
        }
        while (fixPoint);
    }

    /**
     * Collects the values of newly instantiated next variables and removes them from the non fixed set.
     *
     * @throws ContradictionException
     */
    public boolean gatherValueInstantiated() throws ContradictionException {
        boolean change = false;
        newValueUsed.clear();

        DisposableIntIterator iter = non_fixed_next.getIterator();
        valToPropagate.clear();

        // A duplicate found here means two unprocessed variables share one successor. The iterator
        // is disposed before fails() throws.
        while (iter.hasNext()) {
            int vIdx = iter.next();
            if (next[vIdx].isInstantiated()) {
                int value = next[vIdx].getValue();
                if (newValueUsed.get(value)) {
                    iter.dispose();
                    fails();
                }
                // Forbids the two-city cycle: if next[2] = 4, value 2 leaves next[4], and 4 is
                // queued for removal elsewhere.
                change |= next[value].removeValue(vIdx, this);
                valToPropagate.add(value);
                newValueUsed.set(value);
                // The fixed variable leaves the set, so the next pass does not strip its own
                // value.
                iter.remove();
            }
        }
        iter.dispose();

        return change;
    }

    /**
     * filter non fixed next variables from the values of instantiated variables (list valToPropagate)
     */
    private boolean filterNextFromInstInc() throws ContradictionException {
        boolean change = false;

        DisposableIntIterator iter = non_fixed_next.getIterator();

        while (iter.hasNext()) {
            int vIdx = iter.next();

            // valToPropagate is rebuilt at the start of each gathering pass, so each round removes
            // only the values fixed in that round.
            for (int val : valToPropagate) {
                change |= next[vIdx].removeValue(val, this);
            }
        }

        iter.dispose();

        return change;
    }


    /**
     * instantiates the only possible predecessor of a value and fails when a value has none
     */
    public boolean filterPredecessors() throws ContradictionException {
        boolean change = false;

        Arrays.fill(occVal, 0);
        Arrays.fill(varCan, -1);

        // TODO add loop stored on non_ground variable next.
        for (int j = 0; j < data.getNbCities(); j++) {
            DisposableValueIterator iter = next[j].getValueIterator(true);
            while (iter.hasNext()) {
                int val = iter.next();
                occVal[val]++;
                varCan[val] = j;
            }
            iter.dispose();
        }
        for (int i = 0; i < data.getNbCities(); i++) {
            if (occVal[i] == 1) {
                change |= next[varCan[i]].instantiateTo(i, this);
            } else if (occVal[i] == 0) {
                fails();
            }
        }
        return change;
    }


    public int getPropagationConditions(int vIdx) {
        // Both branches give the same mask, so every variable, cost included, wakes the propagator
        // only on bound changes and instantiations.
        if (vIdx == vars.length - 1)
            return IntEventType.boundAndInst();
        else
            return IntEventType.boundAndInst();
    }

    public void propagate(int mask) throws ContradictionException {

        if (toAwake) {
            toAwake = false;
        }

        // The domain representation is taken from the relaxation on the first call and reused
        // afterwards.
        if (internalDomRepresentation == null) {
            internalDomRepresentation = solverLR.getStateDomains();
        }

        filterPreProcessStored();

        assert assertBasicAllDiff();

        if (solverLR.isLagrangian()) {
            // If every stored arc is still allowed, the iteration limit of 0 makes the solver
            // re-evaluate with the restored multipliers without any subgradient step. Otherwise
            // the full iteration budget comes back.
            if (isLRSolutionStillValid()) {
                ((LRSolver) solverLR).getDualSolver().changeMaxIter(0);
            } else {
                ((LRSolver) solverLR).getDualSolver().resetMaxIter();
            }
        }

        // The current cost upper bound is passed so the relaxation can stop or filter against it.
        int lb1 = getLowerBoundByLR(cost.getUB());

        // TODO boost LagrLB to next step to obtain a fixed point!
        // Case : instantiation + propagation, bound change + ILB with LagrLB
        cost.updateLowerBound(lb1, this);

        if (LRFiltering) {
            // Non-iterative solvers only collect forbidden values on request, with no constant
            // added to the costs, against the cost upper bound.
            if (!solverLR.isIterative())
                solverLR.collectForbiddenValues(0, cost.getUB());

            if (!solverLR.isOriented()) {
                filter_undirected_ForbiddenNext(); // TODO filter also MandNext with instantiations.
                filter_undirected_MandatoryNext();// compatible with StateDomains
            } else {
                // In the oriented case positions are pruned before successors, and only when
                // position variables exist.
                if (position != null) {
                    filter_directed_ForbiddenPosition(); // TODO ASYM by adding arcs with position filtering
                }
                filter_directed_ForbiddenNext();
            }
        }
    }

    /**
     * Multipliers restored from trailed state warm-start the relaxation from the values saved on
     * the current search branch. The new optimum is saved before the bound is returned.
     */
    public int getLowerBoundByLR(int bestUB) throws ContradictionException {
        if (solverLR.isLagrangian()) {
            for (int i = 0; i < optimalLambdas.length; i++) {
                ((LRSolver) solverLR).setLambda(i, optimalLambdas[i].get());
            }
        }

        solverLR.setBestUB(bestUB);
        setCurrentStateInLRSolver();
        solverLR.solveRelaxation();
        sumIterations += solverLR.getNbIter();

        storedBestLRSolution();
        return solverLR.getCostLB();
    }

    /**
     * Instantiated variables give mandatory arcs and every other domain value an optional arc.
     * Position domains are copied from city 1 upward, so position[0] is never passed on.
     */
    public void setCurrentStateInLRSolver() {
        resetPartialState();

        for (int j = 0; j < data.getNbCities(); j++) {
            if (next[j].isInstantiated()) {
                addArcInRelaxation(j, next[j].getValue(), true);
            } else {
                DisposableValueIterator iter = next[j].getValueIterator(true);
                while (iter.hasNext()) {
                    int val = iter.next();
                    addArcInRelaxation(j, val, false);
                }
                iter.dispose();
            }
        }
        if (position != null) {
            for (int i = 1; i < data.getNbCities(); i++) {
                DisposableValueIterator iter = position[i].getValueIterator(true);
                while (iter.hasNext()) {
                    int val = iter.next();
                    internalDomRepresentation.addValueInPosition(i, val);
                }
                iter.dispose();
            }
        }
    }


    protected void resetPartialState() {
        internalDomRepresentation.resetNextPred();
        internalDomRepresentation.resetPosition();
    }

    protected void addArcInRelaxation(int var, int val, boolean mandat) {
        assert var != val;
        internalDomRepresentation.addArc(var, val, mandat);
    }

    // true when the stored relaxation solution only uses arcs still in the domains
    protected boolean isLRSolutionStillValid() {
        // Undirected relaxations accept an edge if either direction is still in a domain; oriented
        // ones need the arc i to j itself.
        if (!lazyBounds)
            return false;
        if (!solverLR.nArcsSolution())
            return false;
        for (int k = 0; k < optLRSol_next_path.length - 1; k = k + 2) {
            int i = optLRSol_next_path[k].get();
            int j = optLRSol_next_path[k + 1].get();
            if (!solverLR.isOriented()) {
                if (!next[i].contains(j) && !next[j].contains(i)) {
                    return false;
                }
            }
            else {
                if (!next[i].contains(j)) {
                    return false;
                }
            }
        }
        return true;
    }


    protected void storedBestLRSolution() {
        // set() on stored values records the old ones, so a backtrack brings back the multipliers
        // of the ancestor node.
        if (solverLR.isLagrangian()) {
            for (int i = 0; i < optimalLambdas.length; i++) {
                optimalLambdas[i].set(((LRSolver) solverLR).getOptLambda(i));
            }
        }

        if (solverLR.nArcsSolution() && lazyBounds) {
            LinkedList<Integer> sol = solverLR.getRelaxationSolution();
            Iterator<Integer> path = sol.iterator();
            int cpt = 0;
            if (path.hasNext()) {
                // A non-path solution is taken to be already a list of endpoint pairs and is
                // copied as is. A path such as [0, 3, 1, 2] becomes the pairs (0,3), (3,1), (1,2).
                // Slots past the written pairs keep their earlier values.
                if (!solverLR.isPathSolution()) {
                    while (path.hasNext()) {
                        optLRSol_next_path[cpt].set(path.next());
                        cpt++;
                    }
                } else {
                    int current = path.next();
                    while (path.hasNext()) {
                        // This local shadows the next field inside the loop.
                        int next = path.next();
                        optLRSol_next_path[cpt].set(current);
                        optLRSol_next_path[cpt + 1].set(next);
                        current = next;
                        cpt += 2;
                    }
                }
            }
        }
    }


    /**
     * A forbidden edge is removed in both directions because the undirected relaxation does not
     * orient it.
     */
    public void filter_undirected_ForbiddenNext() throws ContradictionException {
        List<Edge> filteredEdge = ((AbstractNonOrientedTSPRelaxation) solverLR).getFilteredEdges();
        for (Edge e : filteredEdge) {
            int e1 = e.getExtremite1();
            int e2 = e.getExtremite2();
            next[e1].removeValue(e2, this);
            next[e2].removeValue(e1, this);
        }
    }

    /**
     * For a mandatory edge {e1, e2}, if e1 can no longer reach e2 then e2 must point to e1, and
     * the reverse. When both directions remain possible, nothing is fixed.
     */
    public void filter_undirected_MandatoryNext() throws ContradictionException {
        List<Edge> mandatoryEdges = ((AbstractNonOrientedTSPRelaxation) solverLR).getMandatoryEdges();
        for (Edge e : mandatoryEdges) {
            int e1 = e.getExtremite1();
            int e2 = e.getExtremite2();
            if (!next[e1].contains(e2)) {
                next[e2].instantiateTo(e1, this);
            } else if (!next[e2].contains(e1)) {
                next[e1].instantiateTo(e2, this);
            }
        }
    }

    public void filter_directed_ForbiddenPosition() throws ContradictionException {
        AbstractOrientedTSPRelaxation solverLR = (AbstractOrientedTSPRelaxation) this.solverLR;
        for (int i = 0; i < data.nbCities; i++) {
            BipartiteSet fpos = solverLR.getForbiddenPositionFor(i);
            // Forbidden positions are read from list[0] through list[last] of the BipartiteSet.
            for (int p = 0; p <= fpos.last; p++) {
                int val = fpos.list[p];
                position[i].removeValue(val, this);
            }
        }
    }

    public void filter_directed_ForbiddenNext() throws ContradictionException {
        AbstractOrientedTSPRelaxation solverLR = (AbstractOrientedTSPRelaxation) this.solverLR;
        for (int i = 0; i < data.nbCities; i++) {
            BipartiteSet fnext = solverLR.getForbiddenNextFor(i);
            for (int ne = 0; ne <= fnext.last; ne++) {
                int val = fnext.list[ne];
                // A forbidden value 0 reported by the relaxation leads to removing value
                // data.getNbCities() from next[i]; every other value is removed as it is.
                if (val == 0) {
                    next[i].removeValue(data.getNbCities(), this);
                } else {
                    next[i].removeValue(val, this);
                }
            }
        }
    }
}
