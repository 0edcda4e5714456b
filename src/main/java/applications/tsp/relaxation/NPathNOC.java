/*
 * Tightens the unit-weight path relaxation by banning immediate returns of the form i, j, i. At
 * each level and city the forward program keeps the best value f with predecessor pi. It also
 * keeps a second value phi whose predecessor piprime differs from pi. When a walk ending at j is
 * extended to i, phi is used if j's best predecessor is i. computeSol rebuilds the tour backwards
 * with the same test, and the reverse program mirrors it with frev, pirev and phirev.
 */
package applications.tsp.relaxation;

import algo.lagrangiandual.LRDualSolver;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;

import java.util.Arrays;

public class NPathNOC extends NPath {
	
	/*
	 * N-path relaxation without two-city cycles: a second best value (phi) is kept
	 * so that a path never goes back to the city it just came from
	 */
	
	protected double[][] phi;
	/**
	 * Predecessor that gives phi; computeSol reads it when pi would step back to the city just
	 * left.
	 */
	protected int[][] piprime;
	protected double[][] phirev;
	/**
	 * Successor that gives frev in the reverse table, used to detect a return to i.
	 */
	protected double[][] pirev;
	
	
	public NPathNOC(TSPInstance data) {
		super(data);
		this.name = "NP*";
	}
	
	@Override
	public void init(int[] q) {
		super.init(q);
		// Sized Q+1 after super.init has set Q, one row per arc count.
		this.phi = new double[Q+1][data.getNbCities()];
		this.piprime = new int[Q+1][data.getNbCities()];
		this.phirev = new double[Q+1][data.getNbCities()];
		this.pirev = new double[Q+1][data.getNbCities()];
	}
	
	// Put initial values
	@Override
	protected void initDynTable() {
		super.initDynTable();
		for(int i = 0; i <= Q; i++) {
			Arrays.fill(phi[i], MAX);
			Arrays.fill(piprime[i], -1);
		}
	}
	
	@Override
	public void solvePathRelaxation(boolean trace,double cste) {//Compute Shortest Path from  0 to i 
		initDynTable();
		for(int k = 2; k <= Q; k++) { // f[k][i] is the shortest path with k arcs from 0 to i
			for(int iid = 0; iid <= domains.positions[k].last; iid++) {
				int i = domains.positions[k].list[iid];
				int rest = k-1;
				for(int jid = 0;jid <= domains.pred[i].last;jid++) {
					int j = domains.pred[i].list[jid];
					if(j != 0) {
						double newval;
						// If the best walk to j came from i, appending i would give i, j, i, so
						// the second value is used instead, since it came from another city.
						if(pi[rest][j] != i) 
							newval = f[rest][j] + mod_dist[j][i];
						else
							newval = phi[rest][j] + mod_dist[j][i];
						if(newval < f[k][i]) {
							f[k][i] = newval;
							pi[k][i] = j;
						}
					}
				}
				// Best path whose predecessor differs from the one of f
				for(int jid = 0;jid <= domains.pred[i].last;jid++) {
					int j = domains.pred[i].list[jid];
					if(j != 0 && pi[k][i] != j) {
						double newval;
						if(pi[rest][j] != i) 
							newval = f[rest][j] + mod_dist[j][i];
						else
							newval = phi[rest][j] + mod_dist[j][i];
						if(newval < phi[k][i]) {
							phi[k][i] = newval;
							piprime[k][i] = j;
						}
					}
				}
			}
		}
		setOptSolution();
		timeend = System.currentTimeMillis();
	}
	
	@Override
	public void computeSol(int last) {
		reinitSol();
		if(realBestLB < MAX) {
			isFeas = true;
			// The integer bound is the real bound rounded up after a small tolerance.
			bestLB = (int)Math.ceil(realBestLB-LRDualSolver.EPSILON);
			addInSol(0);
			int QTo = Q;
			// The city that follows backto in the tour; for the last city it is the depot.
			int secondBackTo = 0;
			// Walks backward from the last city, subtracting each city's weight from the level;
			// with unit weights QTo drops by one per city until pi leads to the depot.
			for(int backto = last;backto != 0;) {
				addInSol(backto);
				int pred = pi[QTo][backto];
				// Take the second best predecessor to avoid going back to the city just left
				if(pred == secondBackTo) {
					pred = piprime[QTo][backto];
				}
				QTo -= q[backto];
				secondBackTo = backto;
				backto = pred;
			}
			addInSol(0);
		}
		else {
			isFeas = false;
			// Infeasible domains give a bound one above bestUB.
			bestLB = bestUB+1;
		}
	}
	
	
	/*
	 * END OF THE FORWARD DYNAMIC PROGRAM
	 * ----------------------
	 */
	
	
	@Override
	protected void initReverseDynTable() {
		super.initReverseDynTable();
		for(int k = 0; k <= Q; k++) {
			Arrays.fill(phirev[k], MAX);
			Arrays.fill(pirev[k], -1);
		}
		for(int jid = 0;jid <= domains.pred[0].last;jid++) {
			int i = domains.pred[0].list[jid];
			frev[1][i] = mod_dist[i][0];
			// One-arc walks go straight to the depot, so their successor is 0.
			pirev[1][i] = 0;
		}
	}
	
	@Override
	public void solveReversePathRelaxation() {
		initReverseDynTable();
		for(int k = 2; k <= Q; k++) {
			int pos = Q+1-k;
			for(int iid = 0;iid <= domains.positions[pos].last;iid++) {
				int i = domains.positions[pos].list[iid];
				int rest = k-1;
				for(int jid = 0;jid <= domains.next[i].last;jid++) {
					int j = domains.next[i].list[jid];
					if(j != 0) {
						double newval;
						// Mirrors the forward test: if the best walk from j goes first to i, the
						// second value phirev is used so that i, j, i is avoided.
						if(pirev[rest][j] != i) 
							newval = frev[rest][j] + mod_dist[i][j];
						else
							newval = phirev[rest][j] + mod_dist[i][j];
						if(newval < frev[k][i]) {
							frev[k][i] = newval;
							pirev[k][i] = j;
						}
					}
				}
				// Keeps the best value over successors other than pirev[k][i]; its successor is
				// not stored.
				for(int jid = 0;jid <= domains.next[i].last;jid++) {
					int j = domains.next[i].list[jid];
					if(j != 0 && pirev[k][i] != j) {
						double newval;
						if(pirev[rest][j] != i) 
							newval = frev[rest][j] + mod_dist[i][j];
						else
							newval = phirev[rest][j] + mod_dist[i][j];
						if(newval < phirev[k][i]) {
							phirev[k][i] = newval;
						}
					}
				}
			}
		}
	}
	
	private double setOptSolutionFromReverse() {
		double frevopt = Double.MAX_VALUE;
		for(int jid = 0;jid <= domains.next[0].last;jid++) {
			int i = domains.next[0].list[jid];
			double optval = frev[Q][i] + mod_dist[0][i];
			if(optval < frevopt) {
				frevopt = optval;
			}
		}
		System.out.println("(NPATH) OPT SOL: "+realBestLB+" --- REVERSE OPT SOLUTION: "+frevopt);
		return frevopt;
	}
	
	
	/*
	 * TESTING METHODS
	 */
	
	
	public static int checkOptWithNPath(TSPInstance tdata) {
		// Plain n-path bound, for comparing how much banning two-city returns gains.
		NPath qrelax = new NPath(tdata);
		qrelax.solveRelaxation();
		return qrelax.getCostLB();
	}

	public static void main(String[] args) {
		testReal();
	}
	
	public static void testReal() {
		ParseurTSP p = new ParseurTSP("./data/Tsp/burma14.tsp");
		TSPInstance data = p.parse();
		NPathNOC qrelax = new NPathNOC(data);
		qrelax.solveRelaxation();
		qrelax.collectForbiddenValues(0,6290000);
		System.out.println(qrelax.getRealCostLB()+" versus (qpath check) "+checkOptWithQPath(data));
		qrelax.showSolution();
	}
	
	public static void test1() {
		int n = 5;
		// City 1 costs 10 to reach or leave; every other pair costs 1.
		int[][] mat = {{0,10,1,1,1},{10,0,10,10,10},{1,10,0,1,1},{1,10,1,0,1},{1,10,1,1,0}};
		TSPInstance data = new TSPInstance(mat);
		NPathNOC qrelax = new NPathNOC(data);
		qrelax.solveRelaxation();
		System.out.println(qrelax.getRealCostLB()+" versus (qpath check) "+checkOptWithQPath(data));
		qrelax.showSolution();
	}

}
