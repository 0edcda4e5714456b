package applications.tsp.relaxation;

import algo.assignment.HungarianAlgorithm;
import algo.lagrangiandual.LRDualSolver;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

/**
 * @brief class that starts from an assignment of n nodes and shrink the graph into a ser of n' nodes. 
 * Then an Floyd algorithm is used to compute the cost of every simple path covering this n' nodes and the matching problem
 * is solved on shrinking nodes
 *
 */
public class AssignmentFloyd extends OrientedTSPRelaxation {
	/** 
	 * biggest distance between two cities that is accepted for the assignment problem (in that way, the assignment problem
	 * is always feasible
	 */
	protected final int MAX = 1073741822;
	
	// Max min assignment where (j,pi(j)) is the min matching where N is the max value of the matrix
	protected HungarianAlgorithm hongrois;
	
	/* the paths of the current state*/
	protected ArrayList<PiecePath> paths;
	
	/* given the first city of a piece of path, its index (-1 otherwise) */
	protected int[] beg_map;
	
	/* number of path at the beginning*/
	protected int nbPaths;
	
	/* cost of the arcs already fixed by the domains */
	protected int costOfKnownPaths;
	
	/* distances between the pieces of path, MAX when there is no arc */
	protected int[][] distWithBigM;
	
	// assignment[i]==j -> i->j
	protected int[] assignment;
	protected int[] reverse_assignment;
	
	// all shortest pth costs
	protected int sp[][];
	
	/**
	 * Construct the relaxation for TSP
	 * @param the data to initialize it
	 */
	public AssignmentFloyd(TSPInstance data) {
		super("AF",data);
		distWithBigM = new int[data.getNbCities()][data.getNbCities()];
		hongrois = new HungarianAlgorithm(distWithBigM);
		paths = new ArrayList<PiecePath>();
		// index given by beg_map[city]
		beg_map = new int[data.getNbCities()];
		// all shortest pth costs
		sp = new int[2*data.getNbCities()][2*data.getNbCities()];
		// Every pair starts unreachable (MAX) except a node to itself.
		for (int i=0;i<sp.length;i++) {
			Arrays.fill(sp[i], MAX);
			sp[i][i]=0;
		}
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
	public int getNbIter() {
		return 1;
	}

	@Override
	public boolean isLagrangian() {
		return false;
	}
	
	/**
	 * to shrink the graph 
	 *
	 */
	class PiecePath {
		// path piece index
		public int idx;
		// begin a the path
		public int begin;
		// end of the path (can be the same than begin */
		public int end;
		/**
		 * A piece begin..end is a chain of arcs fixed by singleton domains; begin==end for a lone
		 * city.
		 */
		public PiecePath(int begin, int end, int id) {
			idx=id;
			this.begin=begin;
			this.end=end;
		}
	}
	
	/**
	 * First step is to shrink n vertices into n' vertices according to domains
	 */
	private void shrink() {
		// the path piece that are known in the domain
		buildCurrentPath();
		fillMatrixFromDomain();
		computeKnownCosts();
		
	}

	
	/**
	 * buildPath of the graph according to the domains
	 */
	private void buildCurrentPath() {
		BitSet marked = new BitSet(data.getNbCities());
		boolean tourfound=false;
		int idx=0;
		Arrays.fill(beg_map,-1);
		paths.clear();
		// Each unmarked city seeds a piece. The piece is extended backward through cities with a
		// single allowed predecessor and forward through cities with a single allowed successor.
		// Covered cities are marked so nextClearBit skips them.
		for(int i=0;i>=0 && i<data.getNbCities();i = marked.nextClearBit(i+1)) {
			PiecePath p = new PiecePath(i,i,idx);
			marked.set(i);
			int nbarcs=0;
			while(domains.pred[p.begin].size()==1 && !tourfound) {
				p.begin = domains.pred[p.begin].list[0];
				marked.set(p.begin);
				nbarcs++;
				// The chain has come back to its own start after more than n arcs, so the domains
				// fix a whole cycle and piece collection stops there.
				tourfound = p.begin==p.end && nbarcs>data.getNbCities();
			}
			if(tourfound) break;
			while(domains.next[p.end].size()==1 && !tourfound) {
				p.end = domains.next[p.end].list[0];
				marked.set(p.end);
				nbarcs++;
				tourfound = p.begin==p.end && nbarcs>data.getNbCities();
			}
			if(tourfound) break;
			paths.add(p);
			// beg_map maps a successor city back to the piece it starts; interior cities stay -1.
			beg_map[p.begin]=idx;
			idx++;
		}
		nbPaths=paths.size();
	}

	/**
	 * From shinked graph, build corresponding matrix (@see distWithBigM)
	 */
	private void fillMatrixFromDomain() {
		// Rebuilt at size nbPaths on every call; solveRelaxation builds a new HungarianAlgorithm
		// on it.
		distWithBigM  = new int[nbPaths][nbPaths];
		for(int i=0;i<nbPaths;i++) Arrays.fill(distWithBigM[i], MAX);
		for(int idx=0;idx<paths.size();idx++) {
			PiecePath pi = paths.get(idx);
			// Piece j is a candidate successor of piece i only if the end of i may be followed by
			// the begin of j; all other pairs keep MAX.
			for(int jdx=0;jdx<= domains.next[pi.end].last ;jdx++) {
				int pathidx = beg_map[domains.next[pi.end].list[jdx]];
				if(pathidx!=-1) {
					PiecePath pj = paths.get(pathidx);
					assert(domains.next[pi.end].list[jdx]==pj.begin);
					distWithBigM[idx][pj.idx]=data.getDist(pi.end, pj.begin);	
				}
			}
		}
	}
	
	private void computeKnownCosts() {
		costOfKnownPaths=0;
		for(int i=0;i<data.getNbCities();i++) {
			// last==0 means one allowed successor, so that arc lies inside a piece and its cost is
			// part of the bound.
			if(domains.next[i].last==0)
			costOfKnownPaths+=data.getDist(i,domains.next[i].list[0]);
		}
	}
	
	
	@Override
	public void solveRelaxation() {
		shrink();
		// With at most one piece there is nothing to assign; the bound is the cost of the fixed
		// arcs alone. No piece at all means the domains fix a whole tour.
		if(nbPaths>1) {
			hongrois = new HungarianAlgorithm(distWithBigM);
			assignment = hongrois.execute();
			reverse_assignment=new int[nbPaths];
			realBestLB = costOfKnownPaths;
			for(int i=0;i<assignment.length;i++) {
				reverse_assignment[assignment[i]]=i;
				realBestLB+=distWithBigM[i][assignment[i]];
			}
			// A total below MAX+1.5 counts as feasible; otherwise the bound is pushed one above
			// bestUB.
			if(realBestLB<MAX+1.5) {
				isFeas=true;
				// Subtracting EPSILON before ceil keeps a sum that is only rounding noise above an
				// integer from rounding up.
				bestLB= (int) Math.ceil(realBestLB-LRDualSolver.EPSILON);
			}
			else {
				isFeas=false;
				bestLB = bestUB+1;
			}
		}else {
			realBestLB=costOfKnownPaths;
			bestLB=costOfKnownPaths;
			isFeas=nbPaths<=1;
		}
	}
	@Override
	public void showSolution() {
		for(int i=0;nbPaths>1 && i<assignment.length;i++) {
			System.out.println(i+" -> "+assignment[i]);
		}
		
	}
	@Override
	public boolean isPathSolution() {
		return false;
	}
	
	@Override
	public void collectForbiddenValues(double cste, int ub) {
		super.collectForbiddenValues(cste,ub);
		if(nbPaths>1) {
			floydWarshall();
			computeReducedCosts();
			for (int i=0;i<data.getNbCities();i++) {
				for(int iid=0;iid<=domains.next[i].last;iid++) {
					int j=domains.next[i].list[iid];
					// An arc is forbidden when the bound plus its reduced cost exceeds ub, e.g.
					// 1200+90 > 1286.
					if(realBestLB+nextIncLB[i][j]>ub){
						forbiddenNext[i].add(j);
					}
				}
			} 	
		}
	}
	


	private void computeReducedCosts() {
		// Matching arcs and pairs with no arc keep 0.
		for(int i=0;i<nextIncLB.length;i++) Arrays.fill(nextIncLB[i],0);
		for(int idx=0;idx<paths.size();idx++) {
			PiecePath pi = paths.get(idx);
			for(int jdx=0;jdx<= domains.next[pi.end].last ;jdx++) {
				int next_val = domains.next[pi.end].list[jdx];
				int pathIdx = beg_map[next_val];
				if(pathIdx!=-1) {
					// j it follows i in the current state
					PiecePath pj = paths.get(pathIdx);
					if(assignment[idx]!=pj.idx) {
						// cost of ii+rij+rij -cost of pjprime+pi
						// assignment from peprime to piprime
						PiecePath pjprime = paths.get(assignment[idx]);
						PiecePath piprime = paths.get(reverse_assignment[pj.idx]);
						// Reduced cost of a non-matching arc: add it, close the alternating path
						// from the piece now matched to pj to the head of pi's partner, and drop
						// the two matching arcs it displaces. Example: 30+5-(10+12)=13.
						int reducedCostIJ= data.getDist(pi.end, pj.begin) + sp[reverse_assignment[pj.idx]][assignment[idx]+nbPaths]-
								(data.getDist(pi.end, pjprime.begin) + data.getDist(piprime.end, pj.begin)); 
						nextIncLB[pi.end][pj.begin]=reducedCostIJ;	
					}				
				}else {
					// A successor that starts no piece gets bestUB as its increase.
					nextIncLB[pi.end][next_val]=bestUB;
				}
			}
		} 
	}
	
	protected void initSP() {
		// Node idx is the tail side of a piece and idx+nbPaths its head side, hence sp sized 2n.
		for (int i=0;i<2*nbPaths;i++) {
			Arrays.fill(sp[i],0, 2*nbPaths, MAX);
			sp[i][i]=0;
		}
		// idx+nbPaths -> idx with -cost for arcs in the min matching
		// idx -> idx+nbPaths with cost for arcs not in the min matching
		for(int idx=0;idx<nbPaths;idx++) {
			PiecePath pi = paths.get(idx);
			for(int jdx=0;jdx<= domains.next[pi.end].last ;jdx++) {
				int next_val = domains.next[pi.end].list[jdx];
				int pathIdx = beg_map[next_val];
				if(pathIdx!=-1) {
					// j it follows i in the current state
					PiecePath pj = paths.get(pathIdx);
					if(assignment[idx]==pj.idx) {
						// arcs of the min matching are reversed with a negative cost
						sp[pj.idx+nbPaths][idx]=-data.getDist(pi.end, pj.begin);
					}
					else{
						sp[idx][pj.idx+nbPaths]= data.getDist(pi.end, pj.begin);
					}
				}	
			}
		} 
	}

	
	protected void floydWarshall() {
		// idx+nbPaths -> idx with -cost for arcs in the min matching
		// idx -> idx+nbPaths with cost for arcs not in the min matching
		initSP();
        int n=2*nbPaths;
		for(int k = 0; k < n; ++k)
        {
            for(int i = 0; i < n; ++i)
            {
            	// Rows that do not reach k are skipped, so MAX is never extended; a sum below
            	// 2*MAX (2147483644) still fits in an int.
            	if(sp[i][k]<MAX)
            		for(int j = 0; j < n; ++j) {
            			int dikj=sp[i][k]+sp[k][j];
            			if(sp[i][j] > dikj) {
            				sp[i][j] = dikj;
            			}
            		}
            }
        }
	}
		
	public static void main(String[] args) {
		testReal();
	}

	public static void testReal() {
		ParseurTSP p = new ParseurTSP("./data/Tsp/ftv33.atsp");
		TSPInstance data=p.parse();
		AssignmentFloyd arelax = new AssignmentFloyd(data);
		arelax.solveRelaxation();
		arelax.collectForbiddenValues(0.0, 1286);
		System.out.println("RLB: "+arelax.getRealCostLB());
		arelax.showSolution();
	}
}
