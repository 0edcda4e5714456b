package applications.tsp.relaxation;

import algo.assignment.IndexMinPQ;
import algo.assignment.SparseHungarianAlgorithm;
import algo.lagrangiandual.LRDualSolver;

import applications.tsp.TSPInstance;

import java.util.Arrays;

/**
 * @brief class that solves the assignment relaxation on the n nodes.
 * Then an Johnson algorithm is used to compute the shortest paths in the residual graph of the matching,
 * from which the reduced costs of the arcs are deduced
 *
 */
public class AssignmentJohnson extends OrientedTSPRelaxation {
	/** 
	 * biggest distance between two cities that is accepted for the assignment problem (in that way, the assignment problem
	 * is always feasible
	 */
	protected final int MAX = 1073741822;
	
	// the couts
	protected int[][] distWithBigM;
	
	// number of cities
	protected int nbCity;
	protected SparseHungarianAlgorithm hongrois;
	
	// assignment[i]==j -> i->j
	protected int[] assignment;
	// reverse_assignment[j]==i -> i->j 
	protected int[] reverse_assignment;

	private int[] dist_johnson;
	private int[][] distTo_dijsktra;
	private IndexMinPQ[] pq;
	/**
	 * Construct the relaxation for TSP
	 * @param the data to initialize it
	 */
	public AssignmentJohnson(TSPInstance data) {
		super("AJ",data);
		distWithBigM = new int[data.getNbCities()][data.getNbCities()];
		hongrois = new SparseHungarianAlgorithm(distWithBigM);
		nbCity=data.getNbCities();
		reverse_assignment=new int[nbCity];
		distWithBigM = new int[nbCity][nbCity];
		dist_johnson = new int[2*nbCity];
		distTo_dijsktra = new int[2*nbCity][2*nbCity];
		// One priority queue per source city, each indexed over all 2n nodes.
		pq = new IndexMinPQ[nbCity];
		for (int i=0;i<distWithBigM.length;i++) {
			pq[i] = new IndexMinPQ(2*nbCity);
		}
	}

	
	private void fillMatrixFromDomain() {
		// Pairs outside the domains cost MAX, which keeps the assignment solvable while pricing
		// those arcs out.
		for(int i=0;i<nbCity;i++) Arrays.fill(distWithBigM[i], MAX);
		for(int i=0;i<nbCity;i++) {
			//if domains.x[i].last==0 ==> i is a loop
			for(int jdx=0;jdx<= domains.next[i].last ;jdx++) {
				int j =domains.next[i].list[jdx];
				distWithBigM[i][j]=data.getDist(i, j);
			}			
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
	
	@Override
	public void solveRelaxation() {
		fillMatrixFromDomain();
		hongrois.setDom(domains);
		hongrois.reinitFrom(distWithBigM);
		assignment = hongrois.execute();
		realBestLB = 0;
		for(int i=0;i<assignment.length;i++) {
			reverse_assignment[assignment[i]]=i;
			realBestLB+=distWithBigM[i][assignment[i]];
		}
		if(realBestLB<MAX+1.5) {
			isFeas=true;
			bestLB= (int) Math.ceil(realBestLB-LRDualSolver.EPSILON);
		}
		else {
			isFeas=false;
			bestLB = bestUB+1;
		}
	}
	@Override
	public void showSolution() {
		for(int i=0;i<assignment.length;i++) {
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
		johnson();
		computeReducedCosts();
		for (int i=0;i<data.getNbCities();i++) {
			for(int iid=0;iid<=domains.next[i].last;iid++) {
				int j=domains.next[i].list[iid];
				if(realBestLB+nextIncLB[i][j]>ub){
					forbiddenNext[i].add(j);
				}
			}
		} 
	}
	
	


	/**
	 * Computed reduced costs from min matching
	 */
	private void computeReducedCosts() {
		for(int i=0;i<nextIncLB.length;i++) Arrays.fill(nextIncLB[i],0);
		// Cities with a single allowed successor are skipped and their entries stay 0.
		for(int i=0;i<data.getNbCities();i++) { 
			// if domains.x[i].last==0 ==> i is a loop
		if(domains.next[i].size()!=1)
			for(int jdx=0;jdx<= domains.next[i].last ;jdx++) {
				int j =domains.next[i].list[jdx];
				if(assignment[i]!=j) {
					// cost of ii+rij+rij -cost of pjprime+pi
					// assignment from peprime to piprime
					int pjprime = assignment[i];
					int piprime = reverse_assignment[j];
					// Same reduced cost as for pieces, on single cities: add i->j, close the path
					// from j's current partner to the head of i's partner, and remove both
					// displaced matching arcs.
					int reducedCostIJ= data.getDist(i,j) + distTo_dijsktra[piprime][pjprime+nbCity]-
							(data.getDist(i,pjprime) + data.getDist(piprime, j));
					nextIncLB[i][j]=reducedCostIJ;	
			}				
		}	
	} 
}
	
	private void johnson() {
		bellmann();
		// Dijkstra runs only from tails with more than one allowed successor.
		for ( int i = 0; i < data.getNbCities(); i++) {
			if(domains.next[i].size()!=1)
				dijkstra(i);
		}
	}
	
	private void bellmann() {
		Arrays.fill(dist_johnson,0);
		// f(0,i)==0;
		for(int i=0;i<nbCity;i++) dist_johnson[i]=-distWithBigM[i][assignment[i]];
		// inv(i->j)  is just a transitivity
		// f(k+1,j) = min_i { f(k,i)+cost(i,j) }
		boolean change=true;
		// At most nbCity-1 rounds, ending early once a round changes nothing.
		for(int k=0;k<nbCity-1 && change;k++) {
			change =false;
			for(int i=0;i<nbCity;i++) { 
				// if domains.x[i].last==0 ==> i is a loop
				for(int jdx=0;jdx<= domains.next[i].last ;jdx++) {	
					int j =domains.next[i].list[jdx];					
					if(assignment[i]!=j) {
						// A non-matching arc i -> j+n keeps its cost.
						int newdist= dist_johnson[i]+distWithBigM[i][j];
						if(newdist<dist_johnson[j+nbCity]) {
							dist_johnson[j+nbCity]=newdist;
							change=true;
						}
					}else {
						//inverse the arc such that  (assignment(i),j)-cost(i,assignment(i)) is the same than (i.j)
						int newdist= dist_johnson[j+nbCity]-distWithBigM[i][j];
						if(newdist<dist_johnson[i]) {
							dist_johnson[i]=newdist;
							change=true;
						}
					}
				}	
			}
		}
	}

	/**
	 * Distances from tail s. Head nodes are converted back from reduced weights by subtracting the
	 * potential of s and adding that of the head.
	 */
	private void dijkstra(int s) {
		Arrays.fill(distTo_dijsktra[s], MAX);
		distTo_dijsktra[s][s]=0;
		relaxAdjacentNodes(s,s);
		while(!pq[s].isEmpty()) {
			int i = pq[s].delMin();
			relaxAdjacentNodes(i,s);
		}
		// update of distTo_dijsktra from johnson
		for(int i=nbCity;i<2*nbCity;i++)
			distTo_dijsktra[s][i]=distTo_dijsktra[s][i]-dist_johnson[s]+dist_johnson[i];
	}
	
	private void relaxAdjacentNodes(int i, int s) {
		if (i<nbCity) {
			for(int jdx=0;jdx<= domains.next[i].last ;jdx++) {
				int j =domains.next[i].list[jdx];
				if(assignment[i]!=j)
					relax(i,j+nbCity,s);
			}
		}
		else {
			// A head's only outgoing arc leads back to the tail matched to it.
			relax(i,reverse_assignment[i-nbCity],s);
		}	
	}
	
	/**
	 * @param i
	 * @param j
	 * @param s the source of the shortest paths
	 */
	private void relax(int i, int j, int s) {
		// Johnson reweighting: weight plus potential of i minus potential of j. Tail to head uses
		// the arc cost; head to tail uses minus the matching arc entering that head.
		int weight_ij=dist_johnson[i]-dist_johnson[j]+((i<nbCity)?distWithBigM[i][j-nbCity]:-distWithBigM[j][i-nbCity]);
		if(distTo_dijsktra[s][j]>distTo_dijsktra[s][i]+weight_ij) {
			distTo_dijsktra[s][j]=distTo_dijsktra[s][i]+weight_ij;
			// Only head nodes enter the queue, and only when the tail has more than one allowed
			// successor; otherwise the reached node is expanded at once by recursion.
			if(j>=nbCity  && domains.next[i].size()!=1) {
				if(pq[s].contains(j))
					pq[s].decreaseKey(j, distTo_dijsktra[s][j]);
				else
					pq[s].insert(j, distTo_dijsktra[s][j]);
			}else { 
				relaxAdjacentNodes(j,s);
			}
		}	
	}
}
