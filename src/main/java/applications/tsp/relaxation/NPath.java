/*
 * Specializes the weighted path relaxation to unit weights, so a route is a walk of Q arcs out of
 * the depot 0 plus one arc back. Cities are limited by the position, predecessor and successor
 * domains. A forward dynamic program fills f and pi, and setOptSolution closes the cheapest walk
 * into the depot. A reverse program fills frev with costs from a city back to the depot. The
 * filtering methods add f and frev entries, so both tables must come from the same solve.
 */
package applications.tsp.relaxation;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;

import java.util.Arrays;

public class NPath extends QPath {
	
	/*
	 * Path relaxation of the TSP where every city has weight one
	 */
	
	
	public NPath(TSPInstance data) {
		super(data, makeTableOfOnes(data.getNbCities()));
		this.name = "NP";
	}
	
	public static int[] makeTableOfOnes(int nbCity) {
		int[] q = new int[nbCity];
		Arrays.fill(q,1);
		return q;
	}
	
	/**
	 * Position k is ignored: with unit weights an arc costs the same wherever it sits.
	 */
	protected double getModDist(int i,int j,int k) {
		return mod_dist[i][j];
	}
	

	@Override
	public boolean nArcsSolution() {
		return true;
	}
	
	@Override
	public int getSpeed() {
		return FAST;
	}
	
	@Override
	protected void initDynTable() {
		// Every entry starts unreachable; only one-arc walks from the depot to its allowed
		// successors are seeded at level 1.
		for(int i = 0; i <= Q; i++) {
			Arrays.fill(f[i], MAX);
			Arrays.fill(pi[i], -1);
		}
		for(int jid = 0;jid <= domains.next[0].last;jid++) {
			int i = domains.next[0].list[jid];
			f[1][i] = mod_dist[0][i];
			pi[1][i] = 0;
		}
	}

	@Override
	public void solvePathRelaxation(boolean trace,double cste) {//Compute Shortest Path from  0 to i 
		initDynTable();
		for(int k = 2; k <= Q; k++) { // f[k][i] is the shortest path with k arcs from 0 to i
			// Only cities allowed at position k are extended, with predecessors from the pred
			// domain. Skipping j equal to 0 keeps the walk from passing back through the depot.
			// Nothing else bans repeats, so a city may appear more than once in the walk.
			for(int iid = 0; iid <= domains.positions[k].last; iid++) {
				int i = domains.positions[k].list[iid];
				int rest = k-1;
				for(int jid = 0;jid <= domains.pred[i].last;jid++) {
					int j = domains.pred[i].list[jid];
					if(j != 0) {
						double newval = f[rest][j] + mod_dist[j][i];
						if(newval < f[k][i]) {
							f[k][i] = newval;
							pi[k][i] = j;
						}
					}
				}
			}
		}
		setOptSolution();
		timeend = System.currentTimeMillis();
	}
	
	@Override
	protected void setOptSolution() {
		// If no predecessor of the depot has a finite value, last stays -1 and realBestLB stays
		// MAX.
		realBestLB = MAX;
		int last = -1;
		for(int jid = 0;jid <= domains.pred[0].last;jid++) {
			int i = domains.pred[0].list[jid];
			// The closing arc is one more, so a tour here has Q+1 arcs.
			double value = f[Q][i];
			value += mod_dist[i][0];
			if(realBestLB > value) {
				realBestLB = value;
				last = i;
			}
		}
		computeSol(last);
	}
	
	/*
	 * END OF THE FORWARD DYNAMIC PROGRAM
	 * ----------------------
	 */
	
	
	@Override
	protected void initReverseDynTable() {
		// Level 1 holds the single arc from each allowed depot predecessor back to 0.
		for(int i = 0; i <= Q; i++) {
			Arrays.fill(frev[i], MAX);
		}
		for(int jid = 0;jid <= domains.pred[0].last;jid++) {
			int i = domains.pred[0].list[jid];
			frev[1][i] = mod_dist[i][0];
		}
	}
	
	@Override
	public void solveReversePathRelaxation() {
		initReverseDynTable();
		for(int k = 2; k <= Q; k++) {
			// frev[k][i] is the cheapest k-arc walk from i to the depot with i at position Q+1-k;
			// with Q=5 and k=2, i sits at position 4, one city before the last.
			int pos = Q+1-k;
			for(int iid = 0;iid <= domains.positions[pos].last;iid++) {
				int i = domains.positions[pos].list[iid];
				int rest = k-1;
				for(int jid = 0;jid <= domains.next[i].last;jid++) {
					int j = domains.next[i].list[jid];
					if(j != 0) {
						// The arc out of i leads to position pos+1, which is why that position is
						// passed on.
						double newval = frev[rest][j] + getModDist(i,j,pos+1);
						if(newval < frev[k][i]) {
							frev[k][i] = newval;
						}
					}
				}
			}
		}
	}
	
	private double setOptSolutionFromReverse() {
		// The same optimum read from the reverse table: the depot arc to the first city plus that
		// city's Q-arc walk home.
		double frevopt = Double.MAX_VALUE;
		for(int jid = 0;jid <= domains.next[0].last;jid++) {
			int i = domains.next[0].list[jid];
			double optval = frev[Q][i] + mod_dist[0][i];
			if(optval < frevopt) {
				frevopt = optval;
			}
		}
		return frevopt;
	}
	

	
	@Override
	public void collectForbiddenValues(double cste,int ub) {
		super.collectForbiddenValues(cste,ub);
		collectForbiddenPosition(cste,ub);
	}
	
	
	protected void collectForbiddenPosition(double cste,int ub) {
		// Placing city i at position k costs at least f[k][i] to reach i plus frev[Q-k+1][i] to
		// get home, Q+1 arcs in all. If that plus cste exceeds ub, position k is forbidden for i.
		for(int k = 1;k <= Q;k++) {
			for(int iid = 0; iid <= domains.positions[k].last;iid++) {
				int i = domains.positions[k].list[iid];
				double increase = f[k][i] + cste;
				// Get the cost of going to the depot
				increase += frev[Q-k+1][i];
				if(increase > ub)
					forbiddenPosition[i].add(k);
			}
		}
	}
	
	
	@Override
	protected void collectForbiddenNext(double cste,int ub) {
		// Overall procedure in : \theta(|V|^3)
		for(int i = 1;i < data.getNbCities();i++) {
			for(int iid = 0;iid <= domains.next[i].last;iid++) {
				int j = domains.next[i].list[iid];
				if(j != 0) {
					boolean isIJok = false;
					double minIncrease = Double.MAX_VALUE;
					// Tries each position k of i with j at k+1: k arcs to i, the arc from i to j,
					// then Q-k arcs from j home. The loop stops at the first k within ub, so
					// nextIncLB holds the smallest value among the positions actually tried.
					for(int k = 1;k < Q && !isIJok;k++) {// Shortest path between i,k,and q=Q-k to the depot
						double increase = f[k][i] + cste;
						increase += getModDist(i,j,k+1);
						// remaining positions
						increase += frev[Q-k][j];
						minIncrease = Math.min(minIncrease, increase);
						if(increase <= ub)
							isIJok = true;
					}
					if(!isIJok)
						forbiddenNext[i].add(j);
					nextIncLB[i][j] = minIncrease;
				}
			}
		}
		for(int iid = 0;iid <= domains.next[0].last;iid++) { 
			int j = domains.next[0].list[iid];
			// go to j and then to the depot
			double increase = getModDist(0,j,1) + cste;
			// complete path to 0
			increase += frev[Q][j];
			if(increase > ub)
				forbiddenNext[0].add(j);
			// A depot successor has no choice of position: j is always first.
			nextIncLB[0][j] = increase;
		}
		for(int iid = 0;iid <= domains.pred[0].last;iid++) { 
			int i = domains.pred[0].list[iid];
			// go to i with all positions filled
			double increase = f[Q][i] + cste;
			// then to the depot
			increase += getModDist(i,0,Q+1);
			if(increase > ub)
				forbiddenNext[i].add(0);
			// The arc back to the depot is stored in the extra column at index nbCities, not in
			// column 0.
			nextIncLB[i][data.getNbCities()] = increase;
		}
	}
	

	
	/*
	 * TESTING METHODS
	 */
	
	public static int checkOptWithQPath(TSPInstance tdata) {
		// Builds a generic QPath with unit weights to cross-check this specialized solver.
		QPath qrelax = new QPath(tdata,NPath.makeTableOfOnes(tdata.getNbCities()));
		qrelax.solveRelaxation();
		return qrelax.getCostLB();
	}

	public static void main(String[] args) {
	}
	
	public static void testReal() {
		ParseurTSP p = new ParseurTSP("./data/Tsp/burma14.tsp");
		TSPInstance data = p.parse();
		NPath qrelax = new NPath(data);
		qrelax.solveRelaxation();
		qrelax.solveReversePathRelaxation();
		System.out.println(qrelax.getRealCostLB()+" versus (qpath check) "+checkOptWithQPath(data));
		qrelax.showSolution();
	}
	
	public static void test1() {
		int n = 5;
		// City 1 costs 10 to reach or leave; every other pair costs 1.
		int[][] mat = {{0,10,1,1,1},{10,0,10,10,10},{1,10,0,1,1},{1,10,1,0,1},{1,10,1,1,0}}; 
		TSPInstance data = new TSPInstance(mat);
		NPath qrelax = new NPath(data);
		qrelax.solveRelaxation();
		qrelax.solveReversePathRelaxation();
		System.out.println(qrelax.getRealCostLB()+" versus (qpath check) "+checkOptWithQPath(data));
		qrelax.showSolution();
	}
}
