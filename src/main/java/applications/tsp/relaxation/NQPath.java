package applications.tsp.relaxation;

import algo.lagrangiandual.LRDualSolver;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;

import java.util.Arrays;

/**
 * dynamic programming relaxation for the Traveling Salesman Problem.
 */
public class NQPath extends QRelaxation {

	/**
	 * f[w][k][i] represents the cost of a path starting at 0, having a total weight of w and whose k-th node is i
	 */
	protected double[][][] f;

	/**
	 * frev[w][k][i] represents the cost of a path ending at 0, having a total weight of w and that starts at node i
	 * k nodes before the depot
	 */
	protected double[][][] frev;

	/**
	 * pi[w][k][i] designs the father of f[w][k][i] in the dynamic table
	 */
	protected int[][][] pi;

	/**
	 * the number of cities
	 */
	protected int nbCity;

	@Override
	public boolean nArcsSolution() {
		return true;
	}

	@Override
	public int getSpeed() {
		return MEDIUM;
	}

	/**
	 * constructor for a named relaxation
	 * @param data any TSP instance
	 */
	public NQPath(String name, TSPInstance data) {
		super(name, data);
		assert(q.length == data.nbCities);
		init(q);
		iter = 1;
	}

	/**
	 * constructor that uses heuristic to fill the demand array
	 * @param data any TSP instance
	 * @param heur heuristic used to fill the demand array
	 */
	public NQPath(TSPInstance data, int heur) {
		
		super("NQP", data);
		init(initWeightsHeuristic(heur));
		iter = 1;
	}


	public void init(int[] q) {
		super.init(q);
		nbCity = data.getNbCities();

		// dynamic programming data structure
		f = new double[Q+1][nbCity][nbCity];
		frev = new double[Q+1][nbCity][nbCity];
		pi = new int[Q+1][nbCity][nbCity];
	}

	/**
	 * fills the global cost and father arrays of the dynamic program
	 */
	protected void initDynTable() {
		for(int i = 0; i <= Q; i++) {
			for(int k = 0; k < nbCity; k++) {
				// Every state starts unreachable at this sentinel with parent -1. computeSol
				// compares the final cost against the same sentinel to decide whether a tour was
				// found.
				Arrays.fill(f[i][k], MAX);
				Arrays.fill(pi[i][k], -1);
			}
		}

		// first we compute Hamiltonian paths ending at position 1, we assumes
		// that those Hamiltonian paths start with 0
		for(int jid = 0; jid <= domains.next[0].last; jid ++) {
			int i = domains.next[0].list[jid];
			// Base case: the depot is position 0, so a successor i of the depot sits at position
			// 1. Its weight is q[i] and its cost is the arc 0→i. Only cities in the depot's next
			// domain are seeded.
			f[q[i]][1][i] = mod_dist[0][i];
			pi[q[i]][1][i] = 0;
		}
	}

	@Override
	public void solveRelaxation() {
		solvePathRelaxation(false, 0.);
	}

	/**
	 * Compute the optimal Hamiltonian cycle by adding cste to the arc cost of the relaxation
	 * @param trace print dynamic programming table
	 */
	public void solvePathRelaxation(boolean trace, double cste) {
		initDynTable();

		// compute the hamiltonian paths for any capacity w
		// assumes that the i-th path arrive on i, starts with 0, have a total weigth k at posw(i)
		for(int w = 0; w <= Q; w++) {
			for(int k = 2; k < nbCity; k++) {

				// for a city whose position is really far less than k, no possible path
				for(int iid = 0; iid <= domains.positions[k].last; iid ++) {

					// Only cities whose position domain contains k are extended at position k. All
					// others keep the sentinel for that position.
					int i = domains.positions[k].list[iid];

					int restq = w - q[i];
					int restk = k - 1;

					// if it possibly exist an hamiltonian path with capacity w ending at i, i !=0
					if(restq >= 0) {
						// we found a path that we prolongate with the arc ji, j !=0
						for(int jid = 0; jid <= domains.pred[i].last; jid ++) {
							int j = domains.pred[i].list[jid];
							// The depot is never an interior predecessor. restq >= q[j] skips
							// states that were never set, because entries for j exist only at
							// weights of at least q[j].
							if(j != 0 && restq >= q[j]) {
								double newval = f[restq][restk][j] + mod_dist[j][i];
								if(newval < f[w][k][i]) {
									f[w][k][i] = newval;
									pi[w][k][i] = j;
								}
							}
						}
					}
				}
			}
		}

		setOptSolution();

		timeend = System.currentTimeMillis();
	}

	/**
	 * deduces from the dynamic programming table the optimal solution of the relaxation.
	 */
	protected void setOptSolution() {
		// finally we take the path with the best cost with capacity Q, the last one
		// passing by arc ij and returning to the depot
		realBestLB = MAX;
		int last = -1;
		for(int jid = 0; jid <= domains.pred[0].last; jid ++) {
			int i = domains.pred[0].list[jid];
			// A complete tour uses exactly weight Q, puts i at the last position nbCity-1, and
			// closes with the arc i→0. If nothing is reachable, last stays -1 and realBestLB keeps
			// the sentinel.
			double value = f[Q][nbCity-1][i] + mod_dist[i][0];
			if(realBestLB > value) {
				realBestLB = value;
				last = i;
			}
		}

		// we construct the associated optimal solution
		computeSol(last);
	}

	/**
	 * fills the global reverse cost arrays of the dynamic program
	 */
	protected void initReverseDynTable() {
		for(int i = 0; i <= Q; i++) {
			for(int k = 0; k < nbCity; k++) {
				Arrays.fill(frev[i][k], MAX);
			}
		}

		// first we compute the paths made of a single node i followed by the depot 0
		for(int jid = 0; jid <= domains.pred[0].last; jid ++) {
			int i = domains.pred[0].list[jid];
			// This mirrors the forward base case: i is one step before the depot, with weight q[i]
			// and the cost of the arc i→0.
			frev[q[i]][1][i] = mod_dist[i][0];
		}
	}

	/**
	 * compute the reverse dynamic programming tables
	 */
	public void solveReversePathRelaxation() {
		initReverseDynTable();

		// compute the hamiltonian paths for any capacity w
		// assumes that the i-th path starts on i and finishes with 0
		for(int w = 0; w <= Q; w++) {
			for(int k = 2; k < nbCity; k++) {

				// for a city whose position is really far less than k, no possible path
				int pos = nbCity - k;
				int restK = k -1;

				for(int iid = 0; iid <= domains.positions[pos].last; iid ++) {
					
					int i = domains.positions[pos].list[iid];

					int restW = w - q[i];
					if(restW >= 0) {
						// we found a path that we prolongate with the arc ij, j !=0
						for(int jid = 0; jid <= domains.next[i].last; jid ++) {
							int j = domains.next[i].list[jid];
							if(j != 0 && restW >= q[j]) {
								double newval = frev[restW][restK][j] + mod_dist[i][j];
								if(newval < frev[w][k][i]) {
									frev[w][k][i] = newval;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * checks that the optimum of the reverse tables equals the forward one
	 * @return the best reverse solution
	 */
	private double setOptSolutionFromReverse() {
		// finally we take the path with the best cost with total weight Q
		// and that passes through ij
		double frevopt = MAX;
		for(int jid = 0; jid <= domains.next[0].last; jid ++) {
			// we found an hamiltonian path that respect the constraints for the
			// lower bound
			int i = domains.next[0].list[jid];
			double optval = frev[Q][nbCity-1][i] + mod_dist[0][i];
			if(optval < frevopt) {
				frevopt = optval;
			}
		}

		// The doubles are compared exactly, so any rounding difference between the forward and
		// reverse sums raises an Error.
		if(realBestLB != frevopt) {
			// the reverse optimum differs from the real one
			throw new Error("(NQPATH) OPT SOL: "+realBestLB+" --- REVERSE OPT SOLUTION: "+frevopt);
		}

		return frevopt;
	}

	/**
	 * collects the positions and successors that cannot belong to a cycle cheaper than ub
	 * @param cste constant cost for all arcs
	 * @param ub known upper bound on the best OptCost
	 */
	public void collectForbiddenValues(double cste, int ub) {
		super.collectForbiddenValues(cste, ub);
	
		// The reverse tables are rebuilt here because both collectors below combine them with the
		// forward tables left by the last solvePathRelaxation call.
		solveReversePathRelaxation();
	
		collectForbiddenPosition(cste, ub);
	
		collectForbiddenNext(cste, ub);
	}

	protected void collectForbiddenPosition(double cste, int ub) {
	
		for(int k = 1; k < nbCity; k++) {
	
			for(int iid = 0; iid <= domains.positions[k].last; iid ++) {
				int i = domains.positions[k].list[iid];
				double minIncrease = Double.MAX_VALUE;
	
				for(int w = q[i]; w <= Q; w++) {
					// Both halves include city i, so its weight is added back once. With Q = 10,
					// q[i] = 2 and w = 4, the reverse half uses weight 8, and 4 + 8 - 2 = 10.
					// Positions k and nbCity - k together span the whole cycle.
					double increase = f[w][k][i] + cste + frev[Q-w+q[i]][nbCity-k][i];
					if(minIncrease > increase) {
						minIncrease = increase;
					}
				}
	
				// Position k is forbidden for i only if no weight split gives a cycle within ub.
				if(minIncrease > ub) {
					forbiddenPosition[i].add(k);
				}
			}
		}
	}

	protected void collectForbiddenNext(double cste, int ub) {

		for(int i = 1; i < data.getNbCities(); i++) {
	
			for(int iid = 0; iid <= domains.next[i].last; iid ++) {
				int j = domains.next[i].list[iid];
	
				if(j != 0) {
					boolean isIJok = false;
					double minIncrease = Double.MAX_VALUE;
	
					// The forward half ends at i with weight w at position k. The reverse half
					// starts at j with the remaining weight Q - w, with j being nbCity - k - 1
					// steps before the depot. w stays below Q so the reverse half keeps a positive
					// weight.
					for(int w = q[i]; w < Q; w++) {
						// Once one split fits within ub, the inner loop stops for every later w as
						// well. minIncrease is then the minimum over only the splits scanned
						// before that point.
						for(int k = 1; k < nbCity && !isIJok; k++) {
							double increase = f[w][k][i] + cste + mod_dist[i][j] + frev[Q-w][nbCity-k-1][j];
							minIncrease = Math.min(minIncrease, increase);
							if(increase <= ub) {
								isIJok = true;
							}
						}
					}
	
					if(!isIJok) {
						// the arc ij do not belong to any Hamiltonian cycle better than ub
						forbiddenNext[i].add(j);
					}
	
					// This is stored whether or not the arc was forbidden.
					nextIncLB[i][j] = minIncrease;
				}
			}
		}
	
		// manage the arc 0i
		for(int iid = 0; iid <= domains.next[0].last; iid ++) {
			int j = domains.next[0].list[iid];
			// For the arc 0→j, j starts a reverse path that covers all nbCity - 1 cities with the
			// full weight Q.
			double increase =  mod_dist[0][j] + cste + frev[Q][nbCity-1][j];
			if(increase > ub) {
				forbiddenNext[0].add(j);
			}
			nextIncLB[0][j] = increase;
		}
	
		// manage the arc i0
		for(int iid = 0; iid <= domains.pred[0].last; iid ++) {
			int i = domains.pred[0].list[iid];
			double increase = f[Q][nbCity-1][i] + cste + mod_dist[i][0];
			if(increase > ub) {
				forbiddenNext[i].add(0);
			}
			// Return arcs i→0 go in the extra column nbCities, not in column 0.
			nextIncLB[i][data.getNbCities()] = increase;
		}
	}

	/**
	 * compute a sol from the dynamic table
	 * @param last last node of the Hamiltonian cycle (the first node of the Hamiltonian cycle is 0)
	 */
	public void computeSol(int last) {
		reinitSol();

		if(realBestLB < MAX) {
			isFeas = true;
			// A value above an integer by less than EPSILON rounds down to that integer rather
			// than up to the next one.
			bestLB = (int) Math.ceil(realBestLB - LRDualSolver.EPSILON);

			addInSol(0);
			int QTo = Q;
			int KTo = nbCity-1;
			int pred;
			// This walks parents back from the last city, removing its weight and one position at
			// each step. The seeded entries have parent 0, which ends the walk. Because addInSol
			// prepends, the list comes out in tour order, starting and ending at 0.
			for(int backto = last; backto != 0; backto = pred) {
				addInSol(backto);
				pred = pi[QTo][KTo][backto];
				QTo -= q[backto];
				KTo--;
			}
			addInSol(0);
		}
		else {
			// no feasible solution was found, we set the lower bound
			// to an amount higher than the best U.b.
			isFeas = false;
			bestLB = bestUB+1;
		}
	}

	public static int checkOptWithQPath(TSPInstance tdata) {
		QPath qrelax = new QPath(tdata, HEUR_ISOLATED);
		qrelax.solveRelaxation();
		return qrelax.getCostLB();
	}

	public static void main(String[] args) {
		test2();	
	}
	public static void testReal() {		
		ParseurTSP p = new ParseurTSP("./data/Tsp/burma14.tsp");
		TSPInstance data = p.parse();

		NQPath qrelax = new NQPath(data, HEUR_ISOLATED);
		qrelax.setBestUB(378);
		qrelax.solveRelaxation();
		qrelax.collectForbiddenValues(0., 378);

		System.out.println(qrelax.getRealCostLB()+" versus (qpath check) "+checkOptWithQPath(data));
		qrelax.showSolution();
	}

	public static void test2() {		
		int n = 5;
		int[][] mat = {{0, 88, 93, 75, 25},{ 7, 0, 6, 55, 92},{ 23, 22, 0, 32, 4},{ 48, 61, 29, 0, 91},{ 79, 16, 18, 18, 0}};
		TSPInstance data = new TSPInstance(mat);

		NQPath qrelax = new NQPath(data, HEUR_ISOLATED);
		qrelax.solveRelaxation();
		qrelax.collectForbiddenValues(0., 378);

		System.out.println(qrelax.getCostLB());
		qrelax.showSolution();
	}



}
