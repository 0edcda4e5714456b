/*
 * Computes the exact optimal tour cost of an instance by trying every ordering of cities 1..n-1
 * with city 0 fixed as both start and end. The minimum is searched starting from the instance's
 * upper bound and kept in bestCost, so tspSolve must run before extractOptValue, which otherwise
 * returns -1.
 */
package applications.tsp.bruteforce;

import applications.tsp.TSPInstance;

public class TSPBruteForce {

	protected TSPInstance data;
	
	protected int bestCost = -1;
	
	public TSPBruteForce(TSPInstance d) {
		data = d;
	}


	public void tspSolve() {
		
		int[] towns = new int[data.getNbCities() -1];
		for (int i=0; i<towns.length;i++) towns[i] = i+1;
		int bestcost = data.getUb();
		
		PermutationGenerator x = new PermutationGenerator (towns.length);
		int cpt = 0;
	    while (x.hasMore ()) 
	      {
	    	int[] indices = x.getNext();
	    	// Tour cost is 0 -> towns[indices[0]] -> ... -> last -> 0; for example with n=4,
	    	// towns={1,2,3} and indices={2,0,1}, the tour is 0->3->1->2->0.
	    	int cost = data.getDist(0, towns[indices[0]]);
	    	for (int i=1; i< indices.length;i++) {
	    		cost += data.getDist(towns[indices[i-1]], towns[indices[i]]);
	    	}
	    	cost += data.getDist(towns[indices[indices.length-1]], 0);
	    	// Since bestcost starts at data.getUb(), a result equal to that bound means no
	    	// enumerated tour was cheaper.
	    	if (bestcost > cost) bestcost = cost;
	    	cpt++;
	      }
	    
	    bestCost = bestcost;
	}
	
	
	public int extractOptValue() {
		return bestCost;
	}

	
	public static void main(String args[]) {
		
		
		int n = 5;
		TSPInstance tdata = new TSPInstance(n);
		tdata.genereateRandom(0);
		
		TSPBruteForce tspdynbrute = new TSPBruteForce(tdata);
		tspdynbrute.tspSolve();
		
		for (int i=0; i<fact(n-1); i++) {
			System.out.println("if (opttour > t" + i +") opttour = t" + i + ";");
		}
		
		
	}
	
	/**
	 * Recursion stops at 1; fact(4)=24, so main prints 24 lines for n=5.
	 */
	public static int fact(int n) {
		if (n == 1)
			return 1;
		return fact(n - 1) * n;
	}

}
