/*
 * Computes a TSP lower bound by repeatedly solving an inner QPath relaxation and reshaping its
 * per-city weights between solves. solveRelaxation resets all state through initRelaxation, then
 * loops until endSpaceAscent holds. Each pass solves the inner relaxation and updates the plateau
 * counter. On a strictly better bound it merges the inner forbidden positions and successors into
 * this object's own sets and stores the inner solution. The weights q are then adjusted city by
 * city and pushed back with setWeights before the next pass.
 */
package applications.tsp.relaxation;

import algo.lagrangiandual.LRDualSolver;
import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.ArrayList;
import java.util.Arrays;

public class IterativeQPath extends OrientedTSPRelaxation {
	
	/**
	 * Weight heuristic handed to the inner relaxation's initWeightsHeuristic on every restart.
	 */
	private int heuristic;
	private QPath relax;
	
	// Quantities reused by the relaxation
	private int[] q;
	/**
	 * Counts consecutive passes whose bound did not rise above the previous pass's bound, not the
	 * best one; reaching maxIterOnAPlateau stops the loop.
	 */
	private int iterOnPlateau;
	
	public IterativeQPath(TSPInstance data) {
		super("IQPath",data);
		// Without a heuristic argument the inner relaxation starts with every weight at one, and
		// the heuristic defaults to the n-path one.
		this.relax = new QPath(data,NPath.makeTableOfOnes(data.getNbCities()));
		this.q = new int[data.getNbCities()];
		this.heuristic = QRelaxation.HEUR_NPATH; // Default
	}
	
	public IterativeQPath(TSPInstance data,int heur) {
		super(IterativeQPath.buildName(heur),data);
		this.relax = new QPath(data,heur);
		this.q = new int[data.getNbCities()];
		this.heuristic = heur;
	}
	
	
	/**
	 * The suffix letter tells which weight heuristic was used; any other value, the n-path default
	 * included, gives the plain name.
	 */
	public static String buildName(int h) {
		switch(h) {
			case QRelaxation.HEUR_ISOLATED: return "IQPathI";
			case QRelaxation.HEUR_SPANNING_TREE: return "IQPathT";
			case QRelaxation.HEUR_RANDOM: return "IQPathR";
		}
		return "IQPath";
	}
	
	@Override
	public int getSpeed() {
		return SLOW;
	}
	
	@Override
	public boolean isIterative() {
		return true;
	}
	
	@Override
	public boolean isLagrangian() {
		return false;
	}
	
	@Override 
	public void setStateOfDomains(StateOfDomains dom) {
		relax.setStateOfDomains(dom);
	}
	
	@Override
	public StateOfDomains getStateDomains() {
		return relax.getStateDomains();
	}
	
	@Override
	public void collectForbiddenValues(double cste, int ub) {
		relax.collectForbiddenValues(cste, ub);
		for(int i = 1;i < data.getNbCities();i++) {
			BipartiteSet fpos = relax.getForbiddenPositionFor(i);
			for(int p = 0;p <= fpos.last;p++) {
				int pos = fpos.list[p];
				if(!forbiddenPosition[i].contain(pos))
					forbiddenPosition[i].add(pos);
			}
			BipartiteSet fnext = relax.getForbiddenNextFor(i);
			for(int ne = 0;ne <= fnext.last;ne++) {
				int next = fnext.list[ne];
				if(!forbiddenNext[i].contain(next))
					forbiddenNext[i].add(next);
			}
		}
		BipartiteSet depotNext = relax.getForbiddenNextFor(0);
		for(int ne = 0;ne <= depotNext.last;ne++) {
			int next = depotNext.list[ne];
			if(!forbiddenNext[0].contain(next))
				forbiddenNext[0].add(next);
		}
	}
	
	
	private void initRelaxation() {
		// Weights come from the heuristic and are then copied back out of the inner object, so q
		// starts equal to whatever init stored there.
		relax.init(relax.initWeightsHeuristic(heuristic));
		for(int i = 0;i < q.length;i++) 
			q[i] = relax.q[i];
		iter = 0;
		iterOnPlateau = 0;
		// A zero best bound means the first pass with a positive bound counts as an improvement
		// and stores a solution.
		bestLB = 0;
		for(int i = 0;i < data.getNbCities();i++) {
			forbiddenPosition[i].clear();
			forbiddenNext[i].clear();
		}
	}
	
	// Repeatedly solves the q-path relaxation, raising the weight of unvisited cities and lowering the others
	@Override
	public void solveRelaxation() {
		initRelaxation();
		
		ArrayList<Integer> order = new ArrayList<Integer>();
		for(int i = 0;i < data.getNbCities()-1;i++) order.add(i+1);
		// Starts at zero, so a first pass whose bound is zero already counts as a plateau step.
		double current_lb = 0.0;
		while(!endSpaceAscent()) {
			relax.solveRelaxation();
			if(current_lb < relax.getCostLB()) iterOnPlateau = 0;
			else iterOnPlateau++;
			current_lb = relax.getCostLB(); 
			if(current_lb > bestLB) { 
				realBestLB = current_lb;
				// Rounded up after subtracting a tolerance, so float noise below EPSILON does not
				// lift an integral bound: 12.0000001 gives 12 rather than 13.
				bestLB = (int)Math.ceil(current_lb - LRDualSolver.EPSILON);
				// Filters against the current upper bound with no extra constant, and only on
				// passes that improved the bound.
				collectForbiddenValues(0.0,bestUB);
				storeSol();
			}
			if(trace)
				System.out.println(String.format("[%4s][BEST: %5.2f][LB: %5.2f Q: %3s - "+Arrays.toString(relax.degree)+"]"+Arrays.toString(q),iter,realBestLB,current_lb,relax.Q)); 
				
			// Cities missing from the inner solution gain one unit of weight. Visited ones lose
			// one but never drop below one: a visited city at 3 goes to 2, while one at 1 stays at
			// 1. Starting the order at 1 keeps the depot weight fixed.
			for(int i : order) {
				if(!relax.isVisited(i))
					q[i] = q[i]+1;	
				else if(q[i] > 1)
					q[i] = q[i]-1;			
			}
			relax.setWeights(q);
			iter++;
		}
		// The final integer bound is taken from the best real-valued bound seen.
		bestLB = (int)Math.ceil(realBestLB-LRDualSolver.EPSILON);
		timeend = System.currentTimeMillis();
	}
	
	public boolean endSpaceAscent() {
		// Stops on the time limit, on the iteration cap, on a bound already above the upper bound,
		// or after too many passes without an increase.
		return (getTimeInS() > timelimitInS) ||  (iter >= MAXBOUNDITER) || (bestLB > bestUB) || (iterOnPlateau >= maxIterOnAPlateau);
	}
	
	// Copies the current solution of the inner relaxation and its degrees
	public void storeSol() {
		// Degrees are rebuilt from scratch: each visited city gets one, the rest zero.
		Arrays.fill(degree, 0);
		sol.clear();
		sol.addAll(relax.sol);
		for(int i = 0;i < data.getNbCities();i++) 
			if(relax.isVisited(i)) degree[i]++;
	}
	
	
	/*
	 * TESTING METHODS
	 */
	
	public static void main(String[] args) {
		// Runs the isolated-city heuristic on one benchmark instance for five seconds with tracing
		// on.
		ParseurTSP p = new ParseurTSP("./data/Tsp/kroA150.tsp");
		TSPInstance tdata = p.parse();
		OrientedTSPRelaxation.trace = true;
		IterativeQPath qrelax = new IterativeQPath(tdata,QRelaxation.HEUR_ISOLATED);
		qrelax.setTimeLimitInS(5);
		qrelax.solveRelaxation();
		System.out.println(qrelax.getCostLB());
		qrelax.showSolution();
	}

}
