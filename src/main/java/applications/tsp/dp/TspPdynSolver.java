/*
 * Solves the TSP exactly by dynamic programming over subsets: C[S][j] is the cheapest path that
 * leaves city 0, visits exactly the cities of bitmask S and ends at j. progDynSolver fills C for
 * subsets of growing size, and extractOptValue then closes the tour back to city 0. The table has
 * 2^n rows of n ints. main compares the result with brute force on random instances and throws on
 * any mismatch.
 */
package applications.tsp.dp;

import applications.tsp.TSPInstance;
import applications.tsp.bruteforce.TSPBruteForce;

public class TspPdynSolver {

    protected TSPInstance data;

    protected long starttime = System.currentTimeMillis();

    protected int lastMagVisited;

    protected int[][] C;


    public TspPdynSolver(TSPInstance d) {
        this.data = d;
    }

    public int getTime() {
        return (int) (System.currentTimeMillis() - starttime);
    }

    /**
     * Allocate the matrix of shortest paths over all subsets and set the cost of the set {0} ending in 0 to 0.
     */
    public void init(){
        C = new int[(int)Math.pow(2,data.getNbCities())][data.getNbCities()];
        int firstset = 1; // the only available set is S = {0}
        C[firstset][0] = 0;
    }

    public void setSetWithBits(int S, int[] set){
        int cpt = 0;
        // Lists the set bits of S in increasing order until set is full, e.g. S = 0b1011 gives
        // {0,1,3}.
        for(int bitIndex = 0 ; bitIndex < data.getNbCities() && cpt < set.length ; bitIndex++ )
            if((S & (1L << bitIndex)) != 0) set[cpt++] = bitIndex;
    }

    /**
     * Dynamic programming over the subsets containing city 0, enumerated by increasing size.
     */
    public void progDynSolver(){
        init();
        for(int s = 1 ; s < data.getNbCities() ; s++){
            int[] set = new int[s+1];
            CombinationsIterator it = new CombinationsIterator(data.getNbCities()-1,s);
            while(it.hasNext()){
                int S = (int)it.nextSet();
                // The iterator's mask is shifted up one bit and bit 0 is set, which adds city 0:
                // 0b101 becomes 0b1011.
                S = (S << 1)+1;
                setSetWithBits(S,set);
                // No path from 0 can end back at 0 once S holds other cities, so getUb() acts as
                // infinity there.
                C[S][0] = data.getUb();
                for(int i = 1 ; i < set.length ; i++){
                    int j = set[i];
                    C[S][j] = data.getUb();
                    for(int k = 0 ; k < set.length ; k++){
                        int j2 = set[k];
                        if(j2 != j){
                            // S without j is one city smaller, so its row was filled in the
                            // previous round or by init; through j2 = 0, only the set {0} gives a
                            // finite cost.
                            int newdist = C[S-(1<<j)][j2] + data.getDist(j2,j);
                            if(newdist < C[S][j])
                                C[S][j] = newdist;
                        }
                    }
                }
            }

        }
    }

    public int extractOptValue(){
        int optTour = data.getUb();
        int fullSet = fullSet();
        // lastMagVisited keeps the last city of the best tour; optTour stays at getUb() if no
        // closed path beats it.
        for(int i=1;i<data.getNbCities();i++) {
            int newdist = C[fullSet][i]+data.getDist(i,0);
            if(newdist < optTour){
                lastMagVisited = i;
                optTour = newdist;
            }
        }
        return optTour;
    }

    public int fullSet(){
        return (int)((1l << data.getNbCities())-1);
    }

    public static void main(String[] args){
        int n = 12;
        boolean trace = true;
        boolean permut = true;
        for(int seed = 0 ; seed < 100 ; seed++) {
            long tps = System.currentTimeMillis();
            TSPInstance tdata = new TSPInstance(n);
            tdata.genereateRandom(seed);
            if (trace) System.out.print("PDYN[");
            TspPdynSolver tspdyn = new TspPdynSolver(tdata);
            tspdyn.progDynSolver();
            tps = System.currentTimeMillis() - tps;
            int optpdyn = tspdyn.extractOptValue();
            if (trace) System.out.print("v: " + tspdyn.extractOptValue() + " ");
            if (trace) System.out.println("t: " + tps + "]");
            if (permut) {
                if (trace) System.out.print("PERM[");
                tps = System.currentTimeMillis();
                TSPBruteForce tspdynbrute = new TSPBruteForce(tdata);
                tspdynbrute.tspSolve();
                tps = System.currentTimeMillis() - tps;
                int optb = tspdynbrute.extractOptValue();
                if (trace) System.out.print("v: " + tspdynbrute.extractOptValue() + " ");
                if (trace) System.out.println("t: " + tps + "]");
                if(trace) System.out.println("------------------");
                if (optb != optpdyn) throw new Error("Error on seed " + seed + " n = " + n);
            }
        }



    }



}
