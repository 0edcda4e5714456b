package applications.tsp.relaxation;

import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;
import applications.tsp.ls.TSPHeuristic;
import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * superclass of all tsp relaxation.
 * Manage all information form one relaxation to the others, such as the lagrangian multipliers, the information about forbidden values and best LBs,
 * cost function etc...
 */
public abstract class OrientedTSPRelaxation implements AbstractOrientedTSPRelaxation {

	public static boolean trace = false;
	
	/**
	 * name of the relaxation
	 */
	protected String name;

	/**
	 * data of the tsp problem
	 */
	protected TSPInstance data;

	/**
	 * heuristic used to solve the relaxation
	 */
	protected TSPHeuristic heuristic;

	/**
	 * time limit to solve the relaxation in s
	 */
	protected int timelimitInS = 36000;

	public int MAXBOUNDITER = 100;

	protected int maxIterOnAPlateau = 5;

	/**
	 * timestart is set in the constructor, so getTimeInS measures time since construction, not
	 * since the last solve.
	 */
	protected long timestart, timeend;

	/**
	 * be carefull this bounds are real one, so may be out of range compared to
	 * tsplib format
	 */
	protected double realBestLB;
	
	protected int bestLB;
	protected int bestUB = Integer.MAX_VALUE;

	/**
	 * number of iteration in the relaxation
	 */
	protected int iter;

	/**
	 * indicates whether the relaxation has provide a feasible solution despite
	 * the bound
	 */
	protected boolean isFeas = true;

	/**
	 * solution = list of nodes successor of the depot to reach a tour
	 */
	public LinkedList<Integer> sol;

	/**
	 * degree[i] is the number of arc (in the graph structure) incident to i
	 */
	public int[] degree;
	
	/**
	 * nbArcs[i][j] is the number of arcs ij of the graph
	 */
	public int[][] nbArcs;

	protected double[][] mod_dist;


	// ======================= LAGRANGIAN STRUCTURE =============================

	/**
	 * array of lagrange multiplier
	 */
	protected double[] lambda;

	protected StateOfDomains domains;

	protected BipartiteSet[] forbiddenPosition;
	protected BipartiteSet[] forbiddenNext;

	protected int[] minTime;
	protected int[] maxTime;

	/**
	 * positionIncLB[c+k] design the best lower bound increase for the arc 0i whith cost c where i is in position k in the Hamiltonian cycle
	 */
	public double[] positionIncLB;

	/**
	 * nextIncLB[i][j] design the best lower bound increase for the arc ij with cost cij where j is the successor of i in the Hamiltonian cycle
	 */
	public double[][] nextIncLB;

	public OrientedTSPRelaxation(String name, TSPInstance data) {
		timestart = System.currentTimeMillis();
		this.name = name;
		this.data = data;
		sol = new LinkedList<Integer>();
		degree = new int[data.getNbCities()];
		nbArcs = new int[data.getNbCities()][data.getNbCities()];
		mod_dist = new double[data.getNbCities()][data.getNbCities()];

		for(int i = 0; i < data.getNbCities(); i++) {
			for(int j = 0; j < data.getNbCities(); j++) {
				// Costs are copied into this relaxation's own matrix, so setCost changes them
				// without touching data.
				mod_dist[i][j] = data.getDist(i, j);
			}
		}

		factoryStateOfDomains();
		initForbiddenDataStructure();
	}

	public void factoryStateOfDomains() {
		domains = new StateOfDomains(data);
		domains.setToAllPossible();
	}

	public void setStateOfDomains(StateOfDomains dom) {
		domains = dom;
		// setToAllPossible is called on the object passed in, not on a copy.
		domains.setToAllPossible();
	}

	public abstract void solveRelaxation();

	@Override
	public boolean isOriented() {
		return true;
	}

	@Override
	public int getDegree(int i) {
		return degree[i];
	}

	/**
	 * This holds only when every city, depot included, has degree 2 from addInSol.
	 */
	public boolean isATour() {
		for(int i = 0; i < degree.length; i ++)
			if(degree[i] != 2) return false;
		return true;
	}

	@Override
	public LinkedList<Integer> getRelaxationSolution() {
		return sol;
	}

		
	@Override
	public boolean nArcsSolution() {
		return false;
	}

	@Override
	public boolean isPathSolution() {
		return true;
	}

	@Override
	public boolean isTimeRelaxation() {
		return false;
	}

	@Override
	public StateOfDomains getStateDomains() {
		return domains;
	}

	@Override
	public double getTimeInS() {
		// we compute the time in s
		return (System.currentTimeMillis() - timestart)/1000.0;
	}
	
	@Override
	public TSPInstance getData() {
		return data;
	}	
	
	@Override
	public int getNbIter() {
		return iter;
	}

	@Override
	public int getCostLB() {
		return bestLB;
	}
	
	@Override
	public double getRealCostLB() {
		return realBestLB;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * set an upper bound on the optimal solution that can be used to 
	 * perform some optimization
	 * @param bestUB
	 */
	public void setBestUB(int bestUB) {
		this.bestUB = bestUB;
	}

	/**
	 * modify the lagrangian multiplier of i
	 * @param i
	 * @param multiplier
	 */
	public void setLambda(int i, double multiplier) {
	}
	

	public boolean isFeas() {
		return isFeas;
	}

	@Override
	public void setTimeLimitInS(int tlim) {
		this.timelimitInS = tlim;
	}

	@Override
	public int getTimeLimitInS() {
		return timelimitInS;
	}
	
	protected void initForbiddenDataStructure() {
		forbiddenPosition = new BipartiteSet[data.getNbCities()];
		forbiddenNext = new BipartiteSet[data.getNbCities()];

		minTime = new int[data.getNbCities()];
		maxTime = new int[data.getNbCities()];

		for(int i = 0; i < data.getNbCities(); i++) {
			forbiddenPosition[i] = new BipartiteSet(data.getNbCities());
			forbiddenNext[i] = new BipartiteSet(data.getNbCities());

			forbiddenPosition[i].clear();
			forbiddenNext[i].clear();

			minTime[i] = 0;
			// Integer.MAX_VALUE stands for no known upper time bound.
			maxTime[i] = Integer.MAX_VALUE;
		}

		positionIncLB = new double[data.getNbCities()];
		// There is one extra row and column: subclasses store the return arc i→0 in column
		// nbCities.
		nextIncLB = new double[data.getNbCities()+1][data.getNbCities()+1];
	}

	@Override
	public BipartiteSet getForbiddenPositionFor(int i) {
		return forbiddenPosition[i];
	}

	@Override
	public BipartiteSet getForbiddenNextFor(int i) {
		return forbiddenNext[i];
	}

	@Override
	public int getMinTimeToReach(int i) {
		return minTime[i];
	}

	@Override
	public int getMaxTimeToReach(int i) {
		return maxTime[i];
	}

	@Override
	public void collectForbiddenValues(double cste, int ub) {

		// we first clear all previous forbidden values
		for(int i = 0; i < data.getNbCities(); i++) {
			// Subclasses call this first, so the forbidden sets reflect only the latest run.
			forbiddenPosition[i].clear();
			forbiddenNext[i].clear();
		}
	}

	public void reinitSol() {
		Arrays.fill(degree, 0);
		sol.clear();
	}

	public void addInSol(int node) {
		// Prepending lets a solution be rebuilt by walking parents backward from its end. The
		// depot gains 1 per insertion because it is added at both ends of the tour, so it reaches
		// degree 2 like every other city.
		sol.addFirst(node);
		degree[node] += node == 0 ? 1 : 2;
	}

	public boolean isVisited(int city) {
		return degree[city] > 0;
	}


	/**
	 * sets the modified cost of the arc ij
	 * @param fcost
	 * @param i
	 * @param j
	 */
	public final void setCost(double fcost, int i, int j) {
		mod_dist[i][j] = fcost;
	}

	public void showSolution() {
		int dist = 0;
		Iterator<Integer> soliter = sol.iterator();
		// sol must not be empty here. On an empty list next() throws NoSuchElementException, for
		// example after an infeasible computeSol has left it cleared.
		int city = soliter.next();
		String s = city+"";
		while(soliter.hasNext()) {
			int nextcity= soliter.next();
			s+= String.format(" -> %s (%.2f|%d)", nextcity, mod_dist[city][nextcity], nbArcs[city][nextcity]);
			// dist is an int, and compound assignment casts each running sum to int, so fractional
			// modified costs are dropped step by step.
			dist += mod_dist[city][nextcity];
			city = nextcity;
		}
		System.out.println(s+" ["+dist+"]");
	}

}
