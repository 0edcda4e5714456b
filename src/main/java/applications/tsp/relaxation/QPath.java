package applications.tsp.relaxation;

import algo.lagrangiandual.LRDualSolver;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;

import java.util.Arrays;

/**
 * The dynamic program state is only the accumulated weight and the end city, with no positions and
 * no visited set. A path may therefore revisit a city as long as its weights add up to Q.
 */
public class QPath extends QRelaxation {

 	/**
	 * f[w][i] represents the cost of a Hamiltonian path of weigth w and that ends at node i
	 * f[w][i] = min_(j != i) { f[w-q[i])[j] + dist(j --> i) }
	 */
	protected double[][] f;

	/**
	 * pi[w][i] designs the father of f[w][i] in the dynamic table
	 */
	protected int[][] pi;

	/**
	 * frev[w][i] represents the reverse value of f[w][i]
	 * frev[w][i] = min_(j != i) { frev[w-q[i])[j] + dist(i --> j) }
	 */
	protected double[][] frev;

	/**
	 * constructor for relaxation with a given demand array
	 * @param data any TSP instance
	 * @param q is the demand of each city
	 */
	public QPath(TSPInstance data, int[] q) {
		super("QPa", data);
		assert(q.length == data.nbCities);
		init(q);
		iter = 1;
	}


	/**
	 * @return the name of the relaxation
	 */
	public static String buildName(int h) {
		// Any other heuristic number, 2 included, gives the plain name.
		switch(h) {
		case HEUR_ISOLATED : return "QPI";
		case HEUR_RANDOM : return "QPR";
		case HEUR_SPANNING_TREE: return "QPTree";
		}
		return "QP";
	}

	/**
	 * constructor where the heuristic indicates how the demand array  is filled
	 * @param data any TSP instance
	 * @param heur heuristic used to fill the demand array
	 */
	public QPath(TSPInstance data, int heur) {
		super(buildName(heur), data);
		init(initWeightsHeuristic(heur));
		iter = 1;
	}

	@Override
	public int getSpeed() {
		return FAST;
	}

	@Override
	public boolean isIterative() {
		return false;
	}

	@Override
	public void init(int[] q) {
		super.init(q);
		
		// dynamic programming data structure
		f = new double[Q+1][data.getNbCities()];
		frev = new double[Q+1][data.getNbCities()];
		pi = new int[Q+1][data.getNbCities()];
	}
	
	public void setWeights(int[] wei) {
		q = wei;
		
		// The depot's weight is left out of Q because paths never add q[0]. The tables are
		// reallocated since their first dimension is Q + 1, and the old solution is cleared.
		Q = sum(q) - q[0];		
		f = new double[Q+1][data.getNbCities()];
		frev = new double[Q+1][data.getNbCities()];
		pi = new int[Q+1][data.getNbCities()];

		reinitSol();
	}
	

	/**
	 * fills the global cost and father arrays of the dynamic program
	 */
	protected void initDynTable() {
		for(int i = 0; i <= Q; i++) {
			Arrays.fill(f[i], MAX);
			Arrays.fill(pi[i], -1);
		}

		// first we compute Hamiltonian paths ending at node i of weight q[i], the initial node is 0
		for(int jid = 0; jid <= domains.next[0].last; jid ++) {
			int i = domains.next[0].list[jid];
			// This seed counts only i's weight; the depot adds nothing.
			f[q[i]][i] = mod_dist[0][i];
			pi[q[i]][i] = 0;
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

		// compute the hamiltonian paths for any capacity w, assumes that the i-th path arrive on i and starts with 0
		for(int w = 0; w <= Q; w++) {
			for(int i = 1; i < data.getNbCities(); i++) {

				int rest = w - q[i];
				if(rest >= 0) {
					for(int jid = 0; jid <= domains.pred[i].last; jid ++) {
						int j = domains.pred[i].list[jid];
						// j > 0 keeps the depot out of the path interior. rest >= q[j] skips
						// states that were never set, because entries for j start at weight q[j].
						if(j > 0 && rest >= q[j]) {
							double newval = f[rest][j] + mod_dist[j][i];
							if(newval < f[w][i]) {
								f[w][i] = newval;
								pi[w][i] = j;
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
		// finally we take the path with the best cost with capacity Q, the last one passing by arc ij and returning to the depot
		realBestLB = MAX;
		int last = -1;
		for(int jid = 0; jid <= domains.pred[0].last; jid ++) {
			int i = domains.pred[0].list[jid];
			// A full tour has weight exactly Q and closes with the arc i→0. If nothing is
			// reachable, last stays -1.
			double value = f[Q][i] + mod_dist[i][0];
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
			Arrays.fill(frev[i], MAX);
		}

		// first we compute the paths of weight q[i] starting at node i, the final node is 0
		for(int jid = 0; jid <= domains.pred[0].last; jid ++) {
			int i = domains.pred[0].list[jid];
			frev[q[i]][i] = mod_dist[i][0];
		}
	}

	/**
	 * compute the dynamic programming tables FROM THE END NODE !!!
	 */
	public void solveReversePathRelaxation() {
		initReverseDynTable();

		// compute the hamiltonian paths for any capacity k, assumes that the i-th path arrive finishes by 0
		for(int k = 0; k <= Q; k++) {
			for(int i = 1; i < data.getNbCities(); i++) {

				int rest = k - q[i];
				for(int jid = 0; jid <= domains.next[i].last; jid ++) {
					int j = domains.next[i].list[jid];
					if(j != 0 && rest >= 0) {
						double newval = frev[rest][j] + mod_dist[i][j];
						if(newval < frev[k][i]) {
							frev[k][i] = newval;
						}
					}
				}
			}
		}
	}


	private double setOptSolutionFromReverse() {
		// finally we take the path with the best cost
		double frevopt = Double.MAX_VALUE;
		for(int jid = 0; jid <= domains.next[0].last; jid ++) {
			// we found an hamiltonian path that respect the constraints for the lower bound
			int i = domains.next[0].list[jid];
			double optval = frev[Q][i] + mod_dist[0][i];
			if(optval < frevopt) {
				frevopt = optval;
			}
		}
		return frevopt;
	}

	/**
	 * collects the successors that cannot belong to a cycle cheaper than ub
	 * @param cste constant cost for all arcs
	 * @param ub known upper bound on the best OptCost
	 */
	public void collectForbiddenValues(double cste, int ub) {
		super.collectForbiddenValues(cste, ub);

		solveReversePathRelaxation();
		collectForbiddenNext(cste, ub);
	}

	protected void collectForbiddenNext(double cste, int ub) {
		for(int i = 1; i < data.getNbCities(); i++) {

			for(int iid = 0; iid <= domains.next[i].last; iid ++) {
				int j = domains.next[i].list[iid];
				if(j != 0) {
					boolean isIJok = false;
					double minIncrease = Double.MAX_VALUE;
					// The scan stops at the first split within ub, so minIncrease then covers only
					// the splits already scanned.
					for(int k = 1; k < Q && !isIJok; k++) {
						// The forward half of weight k ends at i, and the reverse half of weight Q
						// - k starts at j. For example, Q = 10 and k = 3 reads frev[7][j]. Because
						// k runs from 1 to Q - 1, both halves keep a positive weight.
						double increase = f[k][i] + cste + mod_dist[i][j] + frev[Q-k][j];
						minIncrease = Math.min(minIncrease, increase);
						if(increase <= ub) {
							isIJok = true;
						}
					}

					if(!isIJok) {
						// the arc ij do not belong to any Hamiltonian cycle better than ub
						forbiddenNext[i].add(j);
					}

					nextIncLB[i][j] = minIncrease;
				}
			}
		}

		// manage the arc 0i
		for(int iid = 0; iid <= domains.next[0].last; iid ++) {
			int j = domains.next[0].list[iid];
			// For the arc 0→j, j must start a reverse path that carries the full weight Q.
			double increase =  mod_dist[0][j] + cste + frev[Q][j];
			if(increase > ub) {
				forbiddenNext[0].add(j);
			}
			nextIncLB[0][j] = increase;
		}

		// manage the arc i0
		for(int iid = 0; iid <= domains.pred[0].last; iid ++) {
			int i = domains.pred[0].list[iid];
			double increase = f[Q][i] + cste + mod_dist[i][0];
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

		// MAX is the same value used to fill the tables, so an unreached optimum lands in the else
		// branch.
		if(realBestLB < QRelaxation.MAX ) {
			isFeas = true;
			// A value above an integer by less than EPSILON rounds down to that integer rather
			// than up to the next one.
			bestLB = (int) Math.ceil(realBestLB - LRDualSolver.EPSILON);

			addInSol(0);
			int QTo = Q;
			int pred;
			// This walks parents back from the last city, removing its weight at each step. The
			// seeded entries have parent 0, which ends the loop. Prepending yields the tour in
			// forward order.
			for(int backto = last; backto != 0; backto = pred) {
				addInSol(backto);
				pred = pi[QTo][backto];
				QTo -= q[backto];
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

	public static void main(String[] args) {
		ParseurTSP p = new ParseurTSP("./data/Tsp/burma14.tsp");
		TSPInstance tdata = p.parse();		

		QPath qrelax = new QPath(tdata, HEUR_ISOLATED);

		qrelax.solveRelaxation();
		qrelax.collectForbiddenValues(0., 900);

		System.out.println(qrelax.getRealCostLB());
		qrelax.showSolution();
	}

	public static void test1() {		
		int n = 5;
		int[][] mat = {{0, 10, 1, 1, 1},{ 10, 0, 10, 10, 10},{ 1, 10, 0, 1, 1},{ 1, 10, 1, 0, 1},{ 1, 10, 1, 1, 0}};
		TSPInstance data = new TSPInstance(mat);

		QPath qrelax = new QPath(data, new int[]{1,1,1,1,1});
		qrelax.solveRelaxation();

		System.out.println(qrelax.getCostLB());
		qrelax.showSolution();
	}

	public static void test2() {		
		int n = 5;
		int[][] mat = {{0, 88, 93, 75, 25},{ 7, 0, 6, 55, 92},{ 23, 22, 0, 32, 4},{ 48, 61, 29, 0, 91},{ 79, 16, 18, 18, 0}};
		TSPInstance data = new TSPInstance(mat);

		QPath qrelax = new QPath(data, new int[]{1, 1, 1, 1, 1});
		qrelax.solveRelaxation();

		for(int i = 0; i < qrelax.f.length; i++) {
			System.out.println(Arrays.toString(qrelax.f[i]));
		}
		for(int i = 0; i < qrelax.pi.length; i++) {
			System.out.println(Arrays.toString(qrelax.pi[i]));
		}
		System.out.println(qrelax.getCostLB());
		qrelax.showSolution();
	}
}
