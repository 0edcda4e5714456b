/*
 * Builds small seven-city TSP examples, runs Lagrangian relaxations on them, and prints the
 * bounds, multipliers and relaxed structures. Each example makes a TSPInstance from a matrix and
 * creates a relaxation. A build method then resets the relaxation's state domains, sets its upper
 * bound and adds the allowed arcs. Only after that does solveWith run the solve, before the
 * matching printSolution overload prints the result. The class also offers an exact CP solve of an
 * instance and a small CPLEX linear program over six multipliers.
 */
package applications.tsp.bench;

import algo.lagrangiandual.LRSolver;

import applications.tsp.TSPInstance;
import applications.tsp.cp.SmallTSPModel;
import applications.tsp.lagr.christo.LagrangianQPath;
import applications.tsp.lagr.hk.undirected.HeldAndKarp;
import applications.tsp.relaxation.AbstractTSPRelaxation;
import applications.tsp.relaxation.NPathNOC;

import ilog.concert.IloException;
import ilog.concert.IloNumVar;
import ilog.concert.IloObjectiveSense;
import ilog.cplex.IloCplex;

import java.util.Iterator;
import java.util.LinkedList;

public class ExamplesRelaxation {

	public static void main(String[] args) {
		ExamplesRelaxation.exempleHK_G4();
		ExamplesRelaxation.exempleLNP_G4();
	}

	/**
	 * The arcs added by buildInstanceG4 are exactly the pairs i<j whose entry G4[i][j] is below
	 * 100: cost 0, or 9 for cities 3 and 4.
	 */
	static int[][] G4= { { 0  , 0   , 100 , 0   , 0   , 100 , 0}, 
			             { 0  , 0   , 0   , 0   , 100 , 100 , 100}, 
			             { 0  , 0   , 0   , 0   , 100 , 100 , 100}, 
			             { 0  , 0   , 0   , 0   ,  9  , 100 , 100},
			             { 0  , 100 , 100 , 9   , 0   , 0   , 0}, 
			             { 100, 100 , 100 , 100 , 0   , 0   , 0},
			             { 0  , 100 , 100 , 100 , 0   , 0   , 0} };

	
	
	/**
	 * Clears any earlier partial state first, so the same relaxation can be rebuilt; the bound 99
	 * is one less than the 100 entries of G4.
	 */
	public static void buildInstanceG4(TSPInstance tdata,AbstractTSPRelaxation solverLR) {
		solverLR.getStateDomains().resetPartialState();
		solverLR.setBestUB(99);
		// In the oriented case, cities 1 to n-1 are each allowed in positions 1 to n-1, while city
		// 0 and position 0 get nothing; with 7 cities that is 6 x 6 = 36 pairs.
		if(solverLR.isOriented()){
			for (int i = 1; i < tdata.getNbCities(); i++) {
				for (int pos = 1; pos < tdata.getNbCities(); pos++) {
					solverLR.getStateDomains().addValueInPosition(i,pos);
				}				
			}
		}
		ExamplesRelaxation.addNonOrientedArc(0, 1, solverLR);
		ExamplesRelaxation.addNonOrientedArc(0, 3, solverLR);
		ExamplesRelaxation.addNonOrientedArc(0, 4, solverLR);
		ExamplesRelaxation.addNonOrientedArc(0, 6, solverLR);

		ExamplesRelaxation.addNonOrientedArc(1, 2, solverLR);
		ExamplesRelaxation.addNonOrientedArc(1, 3, solverLR);
		ExamplesRelaxation.addNonOrientedArc(2, 3, solverLR);

		ExamplesRelaxation.addNonOrientedArc(3, 4, solverLR);

		ExamplesRelaxation.addNonOrientedArc(4, 5, solverLR);
		ExamplesRelaxation.addNonOrientedArc(4, 6, solverLR);
		ExamplesRelaxation.addNonOrientedArc(5, 6, solverLR);		
	}


	/**
	 * One undirected edge becomes the two directed arcs i->j and j->i, both added with the same
	 * false flag.
	 */
	private static void addNonOrientedArc(int i, int j,AbstractTSPRelaxation solverLR) {
		solverLR.getStateDomains().addArc(i, j, false);
		solverLR.getStateDomains().addArc(j, i, false);
	}
	
	
	/**
	 * Same rule as G4: the arcs built by buildInstanceG4StartInF are the pairs i<j whose
	 * upper-triangle entry is below 100, with cost 9 between cities 5 and 6.
	 */
	static int[][] G4_start_in_f= {  { 0  , 0   , 100 , 100 , 100 , 100 , 0}, 
									 { 0  , 0   , 0   , 100 , 100 , 100 , 0}, 
						             { 100, 0   , 0   , 0   , 100 , 0   , 0}, 
						             { 100, 100 , 0   , 0   , 0   , 0   , 100}, 
						             { 100, 100 , 100 , 0   , 0   , 0   , 100}, 
						             { 100, 100 , 0   , 0   , 0   , 0   , 9}, 
						             { 0  , 0   , 0   , 100 , 100 , 9   , 0} };
		
	
	
	public static void buildInstanceG4StartInF(TSPInstance tdata,AbstractTSPRelaxation solverLR) {
		solverLR.getStateDomains().resetPartialState();
		solverLR.setBestUB(99);
		if(solverLR.isOriented()){
			for (int i = 1; i < tdata.getNbCities(); i++) {
				for (int pos = 1; pos < tdata.getNbCities(); pos++) {
					solverLR.getStateDomains().addValueInPosition(i,pos);
				}				
			}
		}
		ExamplesRelaxation.addNonOrientedArc(0, 1, solverLR);
		ExamplesRelaxation.addNonOrientedArc(0, 6, solverLR);

		ExamplesRelaxation.addNonOrientedArc(1, 2, solverLR);
		ExamplesRelaxation.addNonOrientedArc(1, 6, solverLR);
		
		ExamplesRelaxation.addNonOrientedArc(2, 3, solverLR);
		ExamplesRelaxation.addNonOrientedArc(2, 5, solverLR);
		ExamplesRelaxation.addNonOrientedArc(2, 6, solverLR);
		
		ExamplesRelaxation.addNonOrientedArc(3, 4, solverLR);
		ExamplesRelaxation.addNonOrientedArc(3, 5, solverLR);

		ExamplesRelaxation.addNonOrientedArc(4, 5, solverLR);

		ExamplesRelaxation.addNonOrientedArc(5, 6, solverLR);
		ExamplesRelaxation.addNonOrientedArc(5, 6, solverLR);		
	}

		
	
	/**
	 * The relaxation must also be an LRSolver, or the cast throws ClassCastException; one
	 * multiplier is printed per city, indices 0 to n-1.
	 */
	public static void solveWith(TSPInstance tdata,AbstractTSPRelaxation solverLR){
		solverLR.solveRelaxation();

		System.out.println("LR - Iter: " + solverLR.getNbIter() + " LB: "+solverLR.getCostLB()+" Cpu(s): "+solverLR.getTimeInS());
		for (int i = 0; i < tdata.getNbCities(); i++) {
			System.out.println("Lambda_"+i+": "+((LRSolver) solverLR).getOptLambda(i));
		}
	}


	
	public static void exempleHK_G4() {
		System.out.println("HK: ");
		// debugLag is a static flag on LagrangianQPath, so setting it here affects every instance
		// of that class.
		LagrangianQPath.debugLag = false;
		TSPInstance tdata = new TSPInstance(G4);
		HeldAndKarp solverLR =new HeldAndKarp(tdata,false,HeldAndKarp.getPowHKGradient(tdata));
		ExamplesRelaxation.buildInstanceG4(tdata,solverLR);
		ExamplesRelaxation.solveWith(tdata,solverLR);
		ExamplesRelaxation.printSolution(solverLR);		
	}

	
	
	
	public static void exempleLNP_G4() {
		System.out.println("LNP: ");
		LagrangianQPath.debugLag = false;
		TSPInstance tdata = new TSPInstance(G4);
		LagrangianQPath solverLR = new LagrangianQPath(tdata,false, LagrangianQPath.getPowHKGradient(tdata),new NPathNOC(tdata));
		buildInstanceG4(tdata,solverLR);
		solveWith(tdata,solverLR);
		printSolution(solverLR);		
	}

	/**
	 * Reads the list two entries at a time, each pair being one tree edge. The list must be
	 * non-empty and of even length, or next() throws NoSuchElementException. For example,
	 * [0,1,1,3] prints "(0,1) (1,3) ".
	 */
	private static void printSolution(HeldAndKarp solverLR) {
		String tree="";
		LinkedList<Integer> sol=solverLR.getRelaxationSolution();
		Iterator<Integer> soliter=sol.iterator();
		// the solution lists the tree edges as consecutive pairs of nodes
		do {
			Integer current=soliter.next();
			Integer next=soliter.next();
			tree=tree+"("+current+","+next+") ";
		} while(soliter.hasNext());
		System.out.println("Tree: "+tree);	
		System.out.println("-------------------------");
	}


	/**
	 * Prints the nodes in list order and sums getDist from each node's predecessor, with the first
	 * predecessor fixed at city 0. No closing arc is added. For [0,1,2] the cost is
	 * dist(0,0)+dist(0,1)+dist(1,2). The list must be non-empty.
	 */
	public static void printSolution(LagrangianQPath solverLR) {
		String path="";
		LinkedList<Integer> sol=solverLR.getRelaxationSolution();
		Iterator<Integer> soliter=sol.iterator();
		double cost=0;
		int pred=0;
		do {
			Integer current=soliter.next();
			path=path+current+" -> ";
			cost+=solverLR.getData().getDist(pred, current);
			pred=current;
		} while(soliter.hasNext());
		System.out.println("Path: "+path+" "+cost);	
		System.out.println("-------------------------");
	}


	/**
	 * Configures the CP model before buildModel, using the Held-Karp lower bound and an enforced
	 * upper bound of 1000. It prints the solution and its statistics, then returns the best value
	 * found.
	 */
	public static int solveExactly(TSPInstance tdata) {
		LagrangianQPath.debugLag = false;		
		SmallTSPModel cpmodel = new SmallTSPModel(tdata);
		cpmodel.setSolVerbose(false);
		cpmodel.setHKLowerBound(true);
		cpmodel.setEnforceUB(1000);
		cpmodel.buildModel();		
		cpmodel.solve(false, 10);
		cpmodel.printSol();
		System.out.println("CP: " + cpmodel.getBestValue() + " Node: " + cpmodel.getSolver().getMeasures().getNodeCount() + " Cpu: "
				+ cpmodel.getCpuTime());
		System.out.println("-------------------------");
		return cpmodel.getBestValue();
	}

	/**
	 * Maximises z under two upper bounds whose multiplier coefficients are exact negatives of each
	 * other. With s = 2(l2-l3-l4+l5+l6-l7), z <= 92+s and z <= 66-s. Adding the two gives 2z <=
	 * 158, and s = -13 makes both tight, so z = 79 whenever s can reach -13.
	 */
	public static void dualExampleAAAI(){
		try {
			IloCplex cplex=new IloCplex();
			IloNumVar z=cplex.numVar(0,Double.MAX_VALUE,"z");
			cplex.numVar(0,0,"l1");
			// Double.MIN_VALUE is the smallest positive double, so l2 to l7 are bounded below by a
			// positive value.
			IloNumVar l2=cplex.numVar(Double.MIN_VALUE,Double.MAX_VALUE,"l2");
			IloNumVar l3=cplex.numVar(Double.MIN_VALUE,Double.MAX_VALUE,"l3");
			IloNumVar l4=cplex.numVar(Double.MIN_VALUE,Double.MAX_VALUE,"l4");
			IloNumVar l5=cplex.numVar(Double.MIN_VALUE,Double.MAX_VALUE,"l5");
			IloNumVar l6=cplex.numVar(Double.MIN_VALUE,Double.MAX_VALUE,"l6");
			IloNumVar l7=cplex.numVar(Double.MIN_VALUE,Double.MAX_VALUE,"l7");

			IloNumVar[] tab={l2,l3,l4,l5,l6,l7};

			cplex.add(cplex.le(z,cplex.sum(92,cplex.scalProd(tab, new double[]{ 2,-2,-2, 2, 2,-2} ))));
			cplex.add(cplex.le(z,cplex.sum(66,cplex.scalProd(tab, new double[]{-2, 2, 2,-2,-2, 2} ))));

			cplex.addObjective(IloObjectiveSense.Maximize,z);
			cplex.solve();
			System.out.println("z: "+cplex.getValue(z));
			// Any multiplier value at or below 1e-10 prints as 0, so values at the tiny lower
			// bound show as zero.
			System.out.println("l2: "+(cplex.getValue(l2)>1e-10?cplex.getValue(l2):0));
			System.out.println("l3: "+(cplex.getValue(l3)>1e-10?cplex.getValue(l3):0));
			System.out.println("l4: "+(cplex.getValue(l4)>1e-10?cplex.getValue(l4):0));
			System.out.println("l5: "+(cplex.getValue(l5)>1e-10?cplex.getValue(l5):0));
			System.out.println("l6: "+(cplex.getValue(l6)>1e-10?cplex.getValue(l6):0));
			System.out.println("l7: "+(cplex.getValue(l7)>1e-10?cplex.getValue(l7):0));
			cplex.end();

		} catch (IloException e) {
			e.printStackTrace();
		}
	}

}
