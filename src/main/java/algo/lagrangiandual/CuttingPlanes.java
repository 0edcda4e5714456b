/*
 * Solves a Lagrangian dual by Kelley's cutting-plane method: a CPLEX LP maximizes a variable obj
 * that must stay at or below every cut, where each cut is a linear function of the multipliers
 * built from one subproblem solution. setDualizedCts must run first, since it builds the LP and
 * its multiplier variables. initConvergence then drops any cut whose stored solution the new
 * domain excludes. Each nextStep first replays the multipliers of the surviving cuts, one per
 * iteration. After that it adds a cut from the current subproblem solution, solves the LP and
 * copies the LP multipliers into the dualized constraints.
 */
package algo.lagrangiandual;

import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class CuttingPlanes extends LRDualSolver {

    /**
     * When set, prints each added cut and the gap between the iteration's lower bound and the LP
     * bound.
     */
    public static boolean traceKelley = false;
    protected IloCplex cplex;
    protected IloNumVar[] lambda;
    protected IloNumVar objective;
    protected LinkedList<HalfPlane> planes_memory;

    public CuttingPlanes(int iter_plateau, int nb_max_iter) {
        super(iter_plateau, nb_max_iter);
        this.planes_memory = new LinkedList<HalfPlane>();
        this.current_valid_planes = new ArrayList<HalfPlane>();
    }

    public String getName() {
        return "Kelley";
    }

    public void setDualizedCts(DualizedCstr[] cstrs, double feasibleUB) {
        super.setDualizedCts(cstrs, feasibleUB);
        createLP(feasibleUB);
    }

    public void initConvergence(LRSubProblem subpb, double UB) {
        super.initConvergence(subpb, UB);
        reinitLP(subpb);
    }

    public void nextStep(LRSubProblem subpb, double lb) {
        updateState(subpb, lb);

        // updateState has just raised nbIter, so with initIter at 0 the first call replays index
        // 0, the newest surviving cut; with 3 surviving cuts, calls 1 to 3 replay them and call 4
        // adds the first new cut.
        if (nbIter <= current_valid_planes.size()) {
            HalfPlane p = current_valid_planes.get((int) nbIter - 1);
            p.useLambdas();
        } else {
            HalfPlane plane = addACuttingPlane(subpb);
            double kelley_UB = run(plane);
            if (traceKelley) {
                System.out.println("GAP: [" + lb + " - " + kelley_UB + "]");
            }
            // The LP value bounds the dual from above, so a gap of at most 10 times EPSILON
            // between it and lb ends the run.
            if (kelley_UB - lb <= EPSILON * 10) {
                interrupt();
            }
        }
    }
    protected int max_nb_cuttingplanes = 5000;
    protected ArrayList<HalfPlane> current_valid_planes;
    protected double cputime = 0;


    protected void createLP(double feasibleUB) {
        try {
            initializeCplex();
            lambda = new IloNumVar[nbDualizedCt];
            for (int i = 0; i < lambda.length; i++) {
                // Multiplier signs follow the constraint type: GEQ gives lambda >= 0, LEQ gives
                // lambda <= 0 and EQ leaves lambda free, the same signs that
                // DualizedCstr.addLambda enforces.
                if (dualizedCts[i].type == DualizedCstr.Type.GEQ) {
                    lambda[i] = cplex.numVar(0, Double.MAX_VALUE, "l_" + i);
                } else if (dualizedCts[i].type == DualizedCstr.Type.LEQ) {
                    lambda[i] = cplex.numVar(-Double.MAX_VALUE, 0, "l_" + i);
                } else {
                    lambda[i] = cplex.numVar(-Double.MAX_VALUE, Double.MAX_VALUE, "l_" + i);
                }
            }
            // obj is capped by the feasible bound, so the LP has a finite optimum even before any
            // cut exists.
            objective = cplex.numVar(-Double.MAX_VALUE, feasibleUB, "obj");
            cplex.addMaximize(objective);
        } catch (IloException e) {
            e.printStackTrace();
        }
    }

    protected void reinitLP(LRSubProblem subpb) {
        try {
            current_valid_planes.clear();
            Iterator<HalfPlane> iter = planes_memory.iterator();
            while (iter.hasNext()) {
                HalfPlane p = iter.next();
                // A cut whose stored solution the new domain does not allow is removed from the LP
                // and dropped from memory; the cuts still in the LP become the ones nextStep
                // replays.
                if (!p.isCompatibleWithDomain(subpb)) {
                    p.removeFromCplex(cplex);
                    iter.remove();
                }
                if (p.isAddedInPL) {
                    current_valid_planes.add(p);
                }
            }
        } catch (IloException e) {
            e.printStackTrace();
        }
    }

    public HalfPlane addACuttingPlane(LRSubProblem support) {
        try {
            // The cut is the subproblem value of this solution written as a function of lambda,
            // and obj may not exceed it at any multiplier.
            HalfPlane p = new HalfPlane(support);
            IloLinearNumExpr expr = cplex.linearNumExpr(p.getCsteInLinComb());
            for (int i = 0; i < dualizedCts.length; i++) {
                expr.addTerm(lambda[i], p.getCoeffInLinComb(i));
            }
            IloConstraint ct = cplex.le(objective, expr);
            if (traceKelley) {
                System.out.println(ct);
            }
            p.addToCplex(cplex, ct);
            // Cuts are added at the head, so planes_memory runs from newest to oldest and
            // cleanMemory takes from the old end.
            planes_memory.addFirst(p);
            return p;
        } catch (IloException e) {
            e.printStackTrace();
            return null;
        }
    }

    public double run(HalfPlane justAdded) {
        try {
            long time = System.currentTimeMillis();
            nbCallDualSolver++;
            cplex.solve();
            if (cplex.getStatus().equals(IloCplex.Status.Infeasible)) {
                throw new Error("Lagrangian Dual can not be infeasible");
            }
            for (int i = 0; i < dualizedCts.length; i++) {
                // Each LP multiplier becomes the constraint's lambda for the next subproblem
                // solve. It is also recorded on the new cut, so that useLambdas can replay it
                // after reinitLP.
                dualizedCts[i].initLambdaTo(cplex.getValue(lambda[i]));
                justAdded.setLambdas(i, dualizedCts[i].getLambda());
            }
            cputime += (System.currentTimeMillis() - time) / 1000.0;
            return cplex.getObjValue();
        } catch (IloException e) {
            e.printStackTrace();
            // No LP bound is known, so nextStep does not take the gap as closed.
            return Double.POSITIVE_INFINITY;
        }
    }

    public void close() {
        cplex.end();
        System.out.println("CPU cplex: " + cputime);
    }

    protected void initializeCplex() throws IloException {
        cplex = new IloCplex();
        cputime = 0;
        cplex.setOut(null);
        cplex.setWarning(null);
        cplex.setParam(IloCplex.IntParam.ParallelMode, 1);
        cplex.setParam(IloCplex.IntParam.Threads, 1);
        cplex.setParam(IloCplex.DoubleParam.EpAGap, 0.0);
        cplex.setParam(IloCplex.DoubleParam.EpGap, 0.0);
    }

    public void cleanMemory() {
        // Pops cuts from the oldest end until half of max_nb_cuttingplanes cuts that are not in
        // the LP have been dropped, or until the list is empty. Cuts still in the LP are set aside
        // and appended back, so they end up at the old end in reverse order.
        int nbToRemove = max_nb_cuttingplanes / 2;
        int csize = this.planes_memory.size();
        int cpt = 0;
        LinkedList<HalfPlane> toKeep = new LinkedList<HalfPlane>();
        while (cpt < nbToRemove && cpt < csize && !this.planes_memory.isEmpty()) {
            HalfPlane last = this.planes_memory.removeLast();
            if (!last.isAddedInPL) {
                cpt++;
            } else {
                toKeep.add(last);
            }
        }
        this.planes_memory.addAll(toKeep);
    }

    /**
     * One cut holds a copy of the subproblem solution that produced it, the coefficients of its
     * linear function of lambda, and the multipliers the LP returned right after the cut was
     * added.
     */
    public class HalfPlane {

        protected IloConstraint constraint;
        protected LRSubPbSupport subPbSol;
        protected double[] linComb;
        protected double[] lambdas;
        protected boolean isAddedInPL;
        protected int weight = 1;

        public HalfPlane(LRSubProblem support) {
            this.subPbSol = support.getSupport().copySolution();
            // Index i holds the coefficient of lambda_i, and the extra last slot holds the
            // constant term.
            linComb = new double[nbDualizedCt + 1];
            for (int i = 0; i < dualizedCts.length; i++) {
                linComb[i] = support.getCoefInCurrentSol(i);
            }
            linComb[nbDualizedCt] = support.getCsteInCurrentSol();
            lambdas = new double[nbDualizedCt];
        }

        public void setLambdas(int i, double lamd) {
            lambdas[i] = lamd;
        }

        public void setConstraint(IloConstraint constraint) {
            this.constraint = constraint;
        }

        public double getCsteInLinComb() {
            return linComb[nbDualizedCt];
        }

        public double getCoeffInLinComb(int i) {
            return linComb[i];
        }

        public boolean isCompatibleWithDomain(LRSubProblem spb) {
            return subPbSol.isCompatibleWithDomain(spb.getDomain());
        }

        public void addToCplex(IloCplex cplex, IloConstraint ct) throws IloException {
            cplex.add(ct);
            setConstraint(ct);
            isAddedInPL = true;
        }

        public void addToCplex(IloCplex cplex) throws IloException {
            cplex.add(constraint);
            isAddedInPL = true;
        }

        public void removeFromCplex(IloCplex cplex) throws IloException {
            cplex.remove(constraint);
            isAddedInPL = false;
        }

        public void useLambdas() {
            for (int i = 0; i < dualizedCts.length; i++) {
                dualizedCts[i].initLambdaTo(lambdas[i]);
            }
        }

        public void increaseWeight() {
            weight++;
        }
    }
}
