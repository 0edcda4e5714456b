/*
 * Benchmarks two assignment solvers on twenty seeded random square cost matrices and checks that
 * they agree on the total cost. tests builds each matrix, runs solveAlgo1 (Hongrois, cost read
 * from getCost) and then solveAlgo2 (HungarianAlgorithm, cost summed from the returned
 * assignment), prints both costs and times, and throws an Error on the first mismatch.
 */
package applications.tsp.bench;

import algo.assignment.Hongrois;
import algo.assignment.HungarianAlgorithm;

import java.util.Random;

public class BenchmarkHongrois {

  public static void main(String[] args) {
    BenchmarkHongrois bhongrois = new BenchmarkHongrois() ;    
    bhongrois.tests() ;
  }

  public void tests() {
    int n = 2000;
    
    for (int i = 0; i < 20 ; i++) {
      // Seeding with i makes each iteration's matrix the same on every run.
      int[][] cost = generateRandomMatrix(n, i);

      HungarianResult r1, r2;
      
      r1 = solveAlgo1(cost);
      r2 = solveAlgo2(cost);
      
      System.out.println(String.format("(r1 -- r2) : (%-5s -- %-5s) (%-5.3f -- %-5.3f)",
              r1.optvalue, r2.optvalue,
              r1.timeInS, r2.timeInS));
      if(r1.optvalue != r2.optvalue) {
        throw new Error("Error iteration " + i+" "+ r1.optvalue + " vs " + r2.optvalue);
      }
    }

  }

  public class HungarianResult {

    protected double timeInS ;
    protected int optvalue ;

    public HungarianResult(double timeInS, int optvalue) {
      this.timeInS = timeInS;
      this.optvalue = optvalue;
    }
  }

  public static int[][] generateRandomMatrix(int n, int seed) {
    // sert a generer une matrice carree aleatoire
    Random rand = new Random(seed) ;

    int couts[][] = new int [n][n] ;
    for (int i = 0 ; i< n ; i++) {
      for (int j = 0 ; j < n ; j++) {
        // Entries fall in 0 to 999.
        couts[i][j] = rand.nextInt(1000) ;

      }
    }

    return couts;
  }

  public HungarianResult solveAlgo1(int[][] couts) {
    long time = System.currentTimeMillis() ;
    Hongrois monHongrois = new Hongrois(couts) ;
    monHongrois.solve() ;
    time = System.currentTimeMillis() - time ;
    // Elapsed milliseconds become seconds, so 1530 ms gives 1.53.
    return new HungarianResult(time/ (double) 1000, monHongrois.getCost());
  }

  public HungarianResult solveAlgo2(int[][] couts) {
    long time = System.currentTimeMillis() ;
    HungarianAlgorithm monHongrois = new HungarianAlgorithm(couts) ;
    int[] assignment = monHongrois.execute(); // assigned locations, counting from 0
    int cost = 0 ;
    for (int i = 0 ; i < assignment.length ; i++) {
      // Row i's cost at its assigned column; this sum is inside the timed span.
      cost += couts[i][assignment[i]] ;
    }
    time = System.currentTimeMillis() - time ;
    return new HungarianResult(time/ (double) 1000, cost);
  }

}
