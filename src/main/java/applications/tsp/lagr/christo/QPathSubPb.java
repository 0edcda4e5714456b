/*
 * Runs one Lagrangian subproblem on top of a QPath relaxation. Each run sums the constants of the
 * dualized degree constraints, rewrites every arc cost still in the successor domains as distance
 * minus both endpoint multipliers, solves the relaxation, and stores the resulting bound and path
 * in a QPathSupport. Call reset before run, because run adds onto variable_bound instead of
 * overwriting it. Forbidden positions and successors found by the relaxation are merged into
 * per-city sets by collectForbiddenValues. They keep growing across calls until resetFiltering
 * clears them. collectForbiddenValues relies on cste_bound from the last run.
 */
package applications.tsp.lagr.christo;

import algo.lagrangiandual.IStateOfDomains;
import algo.lagrangiandual.LRDualSolver;
import algo.lagrangiandual.LRSubPbSupport;
import algo.lagrangiandual.LRSubProblem;
import algo.lagrangiandual.dualconstraints.DualizedDegreeHK;
import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;
import applications.tsp.relaxation.NPath;
import applications.tsp.relaxation.QPath;
import applications.tsp.relaxation.domains.StateOfDomains;

public class QPathSubPb implements LRSubProblem {
	protected TSPInstance data;
	protected double bound;
	protected double variable_bound;
	protected double cste_bound;
	protected DualizedDegreeHK[] dualizedCstrs;
	protected StateOfDomains domains;
	protected QPath qpathRelax;
	protected QPathSupport path_support;

	protected int[] degree;
	protected double[][] nextIncLB;

	protected BipartiteSet[] forbiddenPosition;
	protected BipartiteSet[] forbiddenNext;
	protected int[] minTime;
	protected int[] maxTime;

	/**
	 * Defaults the relaxation to an NPath built on the same instance.
	 */
	public QPathSubPb(TSPInstance data, DualizedDegreeHK[] dcs) {
		this(data,dcs,new NPath(data));
	}

	public QPathSubPb(TSPInstance data, DualizedDegreeHK[] dcs,QPath relax) {
		this.data = data;
		this.bound = 0.;
		this.dualizedCstrs = dcs;
		this.qpathRelax = relax;
		build();
	}

	/**
	 * Allocates one forbidden-position set and one forbidden-successor set per city, each sized to
	 * the number of cities. Time windows start unbounded, from 0 to Integer.MAX_VALUE.
	 */
	public void build() {
		forbiddenPosition = new BipartiteSet[data.getNbCities()];
		forbiddenNext = new BipartiteSet[data.getNbCities()];
		minTime = new int[data.getNbCities()];
		maxTime = new int[data.getNbCities()];
		for(int i = 0 ; i < data.getNbCities(); i++){
			forbiddenPosition[i] = new BipartiteSet(data.getNbCities());
			forbiddenNext[i] = new BipartiteSet(data.getNbCities());
			minTime[i] = 0;
			maxTime[i] = Integer.MAX_VALUE;
		}
		path_support = new QPathSupport();
		resetDomains();
	}

	/**
	 * Shares the relaxation's own domain object rather than holding a separate state, so getDomain
	 * reflects whatever the relaxation holds.
	 */
	public void resetDomains() {
		this.domains = qpathRelax.getStateDomains();
	}

	@Override
	public double getBound() {
		return bound;
	}

	@Override
	public LRSubPbSupport getSupport() {
		return path_support;
	}

	@Override
	public IStateOfDomains getDomain() {
		return domains;
	}

	@Override
	public double getCsteInCurrentSol() {
		throw new Error("Subproblem unable yet to provide its linear equation");
	}

	@Override
	public double getCoefInCurrentSol(int i) {
		throw new Error("Subproblem unable yet to provide its linear equation");
	}

	@Override
	public int getLHS(int ctIdx) {
		return qpathRelax.getDegree(ctIdx);
	}

	@Override
	public boolean feasibleSolFound() {
		return path_support.aTourHasBeenFound;
	}

	@Override
	public void initializePartialState() {
	}

	/**
	 * Sums the constant term of every dualized constraint, one per city. This fixed part is added
	 * to the relaxation's cost in run.
	 */
	public void computeFixedPartOfLB() {
		cste_bound = 0.;
		for (int k = 0; k < data.getNbCities(); k++) {
			cste_bound += this.dualizedCstrs[k].getCst();
		}
	}

	protected void initCosts() {
		for (int i = 0; i < data.getNbCities(); i++) {
			// Only arcs still present in i's successor domain get a cost; `last` is an inclusive
			// index.
			for (int jidx = 0; jidx <= domains.next[i].last; jidx++) {
				int j = domains.next[i].list[jidx];
				// Example: distance 10 with multipliers 1 on i and 2 on j gives a reduced cost of
				// 7.
				qpathRelax.setCost(	data.getDist(i, j) - this.dualizedCstrs[i].getLambda()
						- this.dualizedCstrs[j].getLambda(), i, j);
			}
			qpathRelax.setLambda(i,dualizedCstrs[i].getLambda());
		}
	}

	@Override
	public void reset() {
		// All three bound parts return to zero; without this, the += in run would stack results
		// from earlier runs.
		qpathRelax.reinitSol();
		variable_bound = 0.;
		cste_bound = 0.;
		bound = 0.;
	}

	@Override
	public boolean run() {
		computeFixedPartOfLB();
		initCosts();
		qpathRelax.solveRelaxation();
		// On infeasibility the bound and support from before are left untouched, for instance 0
		// right after reset.
		if (!qpathRelax.isFeas())
			return false;
		variable_bound += qpathRelax.getRealCostLB();
		// EPSILON keeps the reported bound just under the exact value, for example 100 + 50
		// becomes 150 - EPSILON.
		bound = cste_bound + variable_bound -LRDualSolver.EPSILON;
		path_support.storeSupport(qpathRelax);
		return true;
	}

	private void storeAdditionnalInfoOnSol() {
		System.arraycopy(qpathRelax.degree, 0, degree, 0, degree.length);
		for(int i = 0 ; i < nextIncLB.length;i++)
			System.arraycopy(qpathRelax.nextIncLB[i], 0, nextIncLB[i], 0, nextIncLB[i].length);
	}

	public int getMinTimeToReach(int i){return minTime[i];}
	public int getMaxTimeToReach(int i){return maxTime[i];}

	public BipartiteSet getForbiddenPositionFor(int i){ return forbiddenPosition[i];}
	public BipartiteSet getForbiddenNextFor(int i){ return forbiddenNext[i];}

	public void collectForbiddenValues(int ub) {
		// Uses the constant part from the last run, lowered by the same EPSILON margin as the
		// bound.
		collectForbiddenValues(cste_bound -LRDualSolver.EPSILON,ub);
	}

	private void collectForbiddenValues(double cste, int ub) {
		qpathRelax.collectForbiddenValues(cste, ub);
		// Starts at city 1, so city 0 never receives forbidden positions; only its forbidden
		// successors are merged, further below.
		for(int i = 1 ; i< data.getNbCities(); i++) {
			BipartiteSet fpos = qpathRelax.getForbiddenPositionFor(i);
			for (int p = 0 ; p <= fpos.last ; p++){
				int pos = fpos.list[p];
				// The membership test keeps each value from being added twice when several calls
				// report it.
				if (!forbiddenPosition[i].contain(pos))
					forbiddenPosition[i].add(pos);
			}
			BipartiteSet fnext = qpathRelax.getForbiddenNextFor(i);
			for (int ne = 0 ; ne <= fnext.last ; ne++){
				int next = fnext.list[ne];
				if (!forbiddenNext[i].contain(next))
					forbiddenNext[i].add(next);
			}
		}

		BipartiteSet depotNext = qpathRelax.getForbiddenNextFor(0);
		for (int ne = 0 ; ne <= depotNext.last ; ne++){
			int next = depotNext.list[ne];
			if (!forbiddenNext[0].contain(next))
				forbiddenNext[0].add(next);
		}
	}

	/**
	 * Only the forbidden sets are cleared; minTime and maxTime are left as they are.
	 */
	public void resetFiltering(){
		for(int i = 0 ; i< data.getNbCities(); i++) {
			forbiddenPosition[i].clear();
			forbiddenNext[i].clear();
		}
	}

}
