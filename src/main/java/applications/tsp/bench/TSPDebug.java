/*
 * Cross-checks TSP solvers on random instances and collects their node counts and times. Each test
 * loop makes one instance per seed from 0 to nbSeeds-1 and solves it. Results are compared with
 * the dynamic programming solver, and any mismatch throws an Error; the DP solver is itself
 * compared with brute force, and a Lagrangian bound is checked against the DP optimum. CP runs use
 * either a Choco model built here or SmallTSPModel, each with optional lower-bound relaxations.
 * Two standalone routines print an NPath relaxation on burma14 with fixed multipliers and arcs,
 * and solve a six-city LP with CPLEX.
 */
package applications.tsp.bench;

import applications.tpp.tests.AlgoResult;
import applications.tsp.TSPInstance;
import applications.tsp.bruteforce.TSPBruteForce;
import applications.tsp.cp.SmallTSPModel;
import applications.tsp.cp.heuristics.PesantValueChoice;
import applications.tsp.cp.heuristics.PesantVarChoice;
import applications.tsp.dp.TspPdynSolver;
import applications.tsp.lagr.christo.LagrangianQPath;
import applications.tsp.lagr.hk.undirected.HeldAndKarp;
import applications.tsp.relaxation.AssignmentFloyd;
import applications.tsp.relaxation.AssignmentJohnson;
import applications.tsp.relaxation.NPath;
import applications.tsp.relaxation.QPath;
import applications.tsp.relaxation.domains.StateOfDomains;

import prinovan.WeightedCircuitFactory;

import ilog.concert.IloException;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import org.chocosolver.solver.ResolutionPolicy;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.constraints.ICF;
import org.chocosolver.solver.search.strategy.ISF;
import org.chocosolver.solver.search.strategy.strategy.AbstractStrategy;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.solver.variables.VF;
import org.chocosolver.util.tools.ArrayUtils;

public class TSPDebug {


	/**
	 * Runs the four CP-plus-relaxation suites, then CP with no relaxation; the DP and Lagrangian
	 * suites are not called from here.
	 */
	public static void main(String [] args){

		testDebugPesantCPLR();
		testDebugRandomCPLR();

		testDebugPesantUSERCPLR();
		testDebugRandomUSERCPLR();

	    testDebugCPAlone();
	}


	/**
	 * Builds a Choco model with successor, predecessor and position arrays over 0..n-1, then
	 * solves it to proven optimality. Callers read the best objective and the measures from the
	 * returned solver. The flags are independent, so enabling both Johnson and Floyd posts two
	 * bounds; there is no Held-Karp option on this path.
	 */
	public static Solver solveTSPWithUserModel(boolean useJohnson, boolean useFloyd, boolean useLNPath, boolean randomSearch, TSPInstance data, int seed){

		int n = data.getNbCities();
		Solver solver = new Solver();

		// The objective starts with a domain of 0 to VF.MAX_INT_BOUND; the circuit and bound
		// constraints narrow it.
		IntVar cost = VF.bounded("OBJ",0, VF.MAX_INT_BOUND, solver);
		
		// Each array has one variable per city, so next[i] is the city visited right after city i.
		IntVar [] next = VF.integerArray("succ_", data.getNbCities(),0, n-1, solver);
		IntVar [] pred = VF.integerArray("pred_", data.getNbCities(),0, n-1, solver);
		IntVar [] position = VF.integerArray("position", data.getNbCities(),0, n-1, solver);
		   
	//constrait succ / pred	
		solver.post(ICF.inverse_channeling(next,pred,0,0));
	
	//weighted circular graph	
		WeightedCircuitFactory.weightedCircuit(next, position, cost, data);

	//lower bounds on the objective
		if(useJohnson)
		WeightedCircuitFactory.addWeightedCircuitLB(next, cost, data, new AssignmentJohnson(data));	
		// Each enabled relaxation adds its own lower-bound constraint on cost, built from the same
		// instance data.
		if(useFloyd)
		WeightedCircuitFactory.addWeightedCircuitLB(next, cost, data, new AssignmentFloyd(data));	
		if(useLNPath)
		WeightedCircuitFactory.addWeightedCircuitLB(next, position, cost, data, new LagrangianQPath(data));	


	//search strategy
	if(randomSearch)
	  solver.set( ISF.random(ArrayUtils.append(next,pred,position),seed));	
	else
	  solver.set(ISF.custom(new PesantVarChoice(data,next,pred),new PesantValueChoice(data,next,pred), new IntVar[]{}));

	  // Minimization runs to completion, so the solver's best solution value is the optimum that
	  // is later compared with DP.
	  solver.findOptimalSolution(ResolutionPolicy.MINIMIZE, cost);
	  return solver;
	}


	/**
	 * Builds and solves SmallTSPModel, feeding relaxations built on tdata.convTwoHomes() rather
	 * than on tdata itself. Unlike the user model, Johnson and Floyd exclude each other here, and
	 * Held-Karp is a separate switch.
	 */
	public static Solver solveTSPWithDedicatedModel(boolean useHK, boolean useJohnson, boolean useFloyd, boolean useLNPath, boolean randomSearch, TSPInstance tdata, int seed){


	SmallTSPModel cpmodel= new SmallTSPModel(tdata);

	cpmodel.setFilteringInLR(true);
	cpmodel.setHKLowerBound(useHK);


	// If both flags are set, the else branch means only the Johnson assignment relaxation is
	// installed.
	if(useJohnson || useFloyd){ 
	   if (useJohnson)
	     cpmodel.setTSPRelaxations(new AssignmentJohnson(tdata.convTwoHomes()));
	      	
	   else
	      cpmodel.setTSPRelaxations(new AssignmentFloyd(tdata.convTwoHomes()));	
	}

	// LagrangianQPath goes through the same setter after the assignment relaxation, so it is
	// applied even when Johnson or Floyd was set.
	if(useLNPath){ 	    
	     cpmodel.setTSPRelaxations(new LagrangianQPath(tdata.convTwoHomes()));
	}


	// All options are set before the model is built, and solve runs only on the built model.
	cpmodel.buildModel();

	// a non-negative seed enables the random search
	cpmodel.solve(false,(randomSearch)?seed+1000:-1);
	// The random seed is shifted by 1000, so seed 3 gives 1003 and every seed passed is
	// non-negative; Pesant search passes -1.
	return cpmodel.getSolver();
   
	}






	/**
	 * At n=10 each of 100 seeds is checked against brute force; at n=20 and n=22 brute force is
	 * off and only DP times are collected.
	 */
	public static void testDebugDP(){
		System.out.println("TEST DP VERSUS BRUTE_FORCE");
				System.out.println(testPDynVersusBruteForce(10,100,false,true));
				System.out.println(testPDynVersusBruteForce(20,10,false,false));
				System.out.println(testPDynVersusBruteForce(22,10,false,false));
	}	
				
				
	/**
	 * Checks over 100 seeds that the Held-Karp bound never exceeds the DP optimum, for 8 and 20
	 * cities.
	 */
	public static void testDebugLR(){
		System.out.println("TEST LR VERSUS DP");
				System.out.println(testLRversusPDyn(8,100,false));
				System.out.println(testLRversusPDyn(20,100,false));
				
	}


	/**
	 * Uses the dedicated model with no relaxation: random search for 10 and 11 cities, and Pesant
	 * heuristics for 15.
	 */
	public static void testDebugCPAlone(){
		boolean trace = false;
			System.out.println("TEST CP VERSUS DP");
				System.out.println(testCPAlone(false,true,10,100,trace));
				System.out.println(testCPAlone(false,true,11,50,trace));
				System.out.println(testCPAlone(false,false,15,100,trace));
	}


	/**
	 * Dedicated model, random search, 15 cities over 50 seeds, once for each relaxation setting.
	 */
	public static void testDebugRandomCPLR(){
		boolean trace = false;
			System.out.println("TEST CP+LR VERSUS DP");
				System.out.println(testCPwithHK(false,true,15,50,trace));
				System.out.println(testCPwithAPJ(false,true,15,50,trace));
				System.out.println(testCPwithAPF(false,true,15,50,trace));
				System.out.println(testCPwithLNP(false,true,15,50,trace));
				System.out.println(testCPwithALL(false,true,15,50,trace));
	}

	/**
	 * Dedicated model with Pesant heuristics, 15 cities over 100 seeds.
	 */
	public static void testDebugPesantCPLR(){
		boolean trace = false;
			System.out.println("TEST CP+LR VERSUS DP");
				System.out.println(testCPwithHK(false,false,15,100,trace));
				System.out.println(testCPwithAPJ(false,false,15,100,trace));
				System.out.println(testCPwithAPF(false,false,15,100,trace));
				System.out.println(testCPwithLNP(false,false,15,100,trace));
				System.out.println(testCPwithALL(false,false,15,100,trace));
	}


//---------------- PESANT
	public static void testDebugPesantUSERCPLR(){
		// User model with Pesant heuristics; because that model has no Held-Karp option, the HK
		// call here runs with no relaxation at all.
		boolean trace = false;
			System.out.println("TEST CP+LR VERSUS DP");
				System.out.println(testCPwithHK(true,false,15,100,trace));
				System.out.println(testCPwithAPJ(true,false,15,100,trace));
				System.out.println(testCPwithAPF(true,false,15,100,trace));
				System.out.println(testCPwithLNP(true,false,15,100,trace));
				System.out.println(testCPwithALL(true,false,15,100,trace));
	}



	/**
	 * User model with random search on 11 cities.
	 */
	public static void testDebugRandomUSERCPLR(){
		boolean trace = false;
			System.out.println("TEST CP+LR VERSUS DP");
				System.out.println(testCPwithHK(true,true,11,100,trace));
				System.out.println(testCPwithAPJ(true,true,11,100,trace));
				System.out.println(testCPwithAPF(true,true,11,100,trace));
				System.out.println(testCPwithLNP(true,true,11,100,trace));
				System.out.println(testCPwithALL(true,true,11,100,trace));
	}



 /**
  * The returned AlgoResult holds only the DP times; brute-force time is measured but only printed
  * under trace. This uses the one-argument genereateRandom, while the other tests pass a second
  * true argument.
  */
 public static AlgoResult testPDynVersusBruteForce(int n, int nbSeeds, boolean trace, boolean checkAgainstBrute){
   String name="PDYN_"+n+"_[]";
   AlgoResult res = new AlgoResult(name,0,0);

        for(int seed = 0; seed < nbSeeds; seed++){

             TSPInstance tdata = new TSPInstance(n);
             tdata.genereateRandom(seed);
	  
	     if(trace)
		System.out.println("DEBUT SEED : "+seed+" ---------------- ");



	    if(trace){
	      System.out.print("PROG_DYNAMI[");
	    }

	    // A fresh DP solver is created for each seed; its optimum is read once and kept for the
	    // brute-force comparison.
	    TspPdynSolver tspdyn = new TspPdynSolver(tdata);

	    tspdyn.progDynSolver();

	    int optpdyn=tspdyn.extractOptValue();
	    if(trace){
	      System.out.print("OPT: "+tspdyn.extractOptValue()+" ");
	    }
	    if(trace){
		System.out.println("TPS: "+tspdyn.getTime()+"]");
	    }
	    res.addTime(tspdyn.getTime());



	    if(checkAgainstBrute){
			    if(trace){
			      System.out.print("PERMUTATION[");
			    }
			    // Wall-clock milliseconds around construction and solving, since the brute-force
			    // time is measured here rather than read from the solver.
			    long tps = System.currentTimeMillis();
			    TSPBruteForce tspdynbrute = new TSPBruteForce(tdata);
			    tspdynbrute.tspSolve();
			    tps = System.currentTimeMillis() - tps;
			    int optb = tspdynbrute.extractOptValue();

			    if(trace)
			       System.out.print("OPT: "+tspdynbrute.extractOptValue()+" ");

			    if(trace)
				System.out.println("TPS: "+tps+"]");

			    // Both methods are exact, so any difference in optimum marks the seed as failing.
			    if(optb != optpdyn)
				throw new Error("Error on seed "+seed+" n = "+n);
		}
	}
	return res; 
   }	


 /**
  * For each seed, the Lagrangian solver's iteration count is stored as its node count. The inner
  * loop runs exactly once, with seed2 equal to 10000.
  */
 public static AlgoResult testLRversusPDyn(int n, int nbSeeds, boolean trace){
   String name="RLAG_"+n+"_[]";
   AlgoResult res = new AlgoResult(name,0,0);
   for(int seed = 0; seed < nbSeeds; seed++){
	     TSPInstance tdata = new TSPInstance(n);
	     tdata.genereateRandom(seed,true);
	     int start  = 10000;
	     for(int seed2 = start; seed2 < start+1; seed2++){

 		    if(trace)
		    System.out.println("DEBUT SEED : "+seed+" ---------------- ");

		    HeldAndKarp lrsolver = new HeldAndKarp(tdata,false,HeldAndKarp.getNewtonHKGradient(tdata));
		     
		    // Every arc is left allowed, so the relaxation runs on the full graph with no arc
		    // fixed.
		    lrsolver.getStateDomains().setToAllPossible();

		    lrsolver.solveRelaxation();

		    if(trace)
		    System.out.println("LAGR[OPT: "+lrsolver.getCostLB()+" HEUR: "+lrsolver.getFeasBound()+" ITER: "+lrsolver.getNbIter()+" TPS: "+lrsolver.getTime()+"]");

		    res.addNodes(lrsolver.getNbIter());
		    res.addTime(lrsolver.getTime());

		    TspPdynSolver tspdyn = new TspPdynSolver(tdata);
		    tspdyn.progDynSolver();

		    if(trace)
			System.out.println("PDYN[OPT: "+tspdyn.extractOptValue()+" TPS: "+tspdyn.getTime()/1000.0+"]");
		    // Only a bound above the optimum fails; a bound of 3250 against an optimum of 3323
		    // passes, and so does equality.
		    if(lrsolver.getCostLB() > tspdyn.extractOptValue())
			throw new Error("Error on seed "+seed+" "+lrsolver.getCostLB()+" "+tspdyn.extractOptValue());
	      }
        }
   return res;
}


 /**
  * The name encodes the settings. For example, user model, Pesant search, HK and Johnson on 15
  * cities gives "CP-15-U-[PES-HK-APJ-]", while the dedicated model with random search and no bound
  * gives "CP-15--[RAND-]". Every run is timed, but the DP comparison happens only below 24 cities.
  */
 public static AlgoResult testCPversusPDyn(boolean useHK, boolean useJohnson, boolean useFloyd, boolean useLNPath, boolean userMODEL, boolean randomSearch, int n,int nbSeeds, boolean trace){
   String name="CP-"+n+"-"+((userMODEL)?"U":"")+"-["+((randomSearch)?"RAND":"PES")+"-"+((useHK)?"HK-":"")+((useJohnson)?"APJ-":"")+((useFloyd)?"APF-":"")+((useLNPath)?"LNP":"")+"]";

   AlgoResult res = new AlgoResult(name,0,0);

   for(int seed = 0; seed < nbSeeds; seed++){
	  
	    
	     TSPInstance tdata = new TSPInstance(n);
	     tdata.genereateRandom(seed,true);
	

	
	    if(trace)
		System.out.print("SEED : "+seed+" ");

	    Solver cpsolver=null;



	    if(userMODEL){
		cpsolver = solveTSPWithUserModel(useJohnson,useFloyd, useLNPath,randomSearch,tdata,seed); 
	    }else{
		cpsolver = solveTSPWithDedicatedModel(useHK, useJohnson, useFloyd, useLNPath,randomSearch,tdata,seed); 
	    }

	    
	    // The optimum is read as an int from the objective manager of whichever model was solved.
	    int optcp = cpsolver.getObjectiveManager().getBestSolutionValue().intValue();
	    
	    if(trace){

	      System.out.print("CP[OPT: "+optcp+" NBSOL: "+cpsolver.getMeasures().getSolutionCount()+" NODE: "+cpsolver.getMeasures().getNodeCount()+" TPS: "+cpsolver.getMeasures().getTimeCount()+"]");
	    }

      	    // The node count (a long) and the time (a float) are narrowed to int.
      	    res.addNodes((int)cpsolver.getMeasures().getNodeCount());
	    res.addTime((int)cpsolver.getMeasures().getTimeCount());



		  // Instances of 24 cities or more are only timed, with no DP run or comparison.
		  if(n < 24){
		  TspPdynSolver tspdyn = new TspPdynSolver(tdata);

		  tspdyn.progDynSolver();
		  if(trace){
		      System.out.println(" PDYN[OPT: "+tspdyn.extractOptValue()+" TPS: "+tspdyn.getTime()/1000.0+"]");
		  }
		  // Both solvers claim optimality, so the values must match exactly.
		  if(optcp != tspdyn.extractOptValue())
		       throw new Error("Error on seed "+seed+" "+optcp+" "+tspdyn.extractOptValue());
	     }
        
   }

   return res;
}



 /**
  * No relaxation: every bound flag is false, and only the model choice and the search vary.
  */
 public static AlgoResult testCPAlone(boolean user, boolean randomSearch,int n, int nbSeeds, boolean trace){
	return testCPversusPDyn(false,false,false,false,user,randomSearch,n,nbSeeds,trace);
 }

 public static AlgoResult testCPwithHK(boolean user, boolean randomSearch,int n, int nbSeeds, boolean trace){
	return testCPversusPDyn(true,false,false,false,user,randomSearch,n,nbSeeds,trace);
 }

 public static AlgoResult testCPwithAPJ(boolean user,boolean randomSearch,int n, int nbSeeds, boolean trace){
	return testCPversusPDyn(false,true,false,false,user,randomSearch,n,nbSeeds,trace);
 }

 public static AlgoResult testCPwithAPF(boolean user,boolean randomSearch,int n, int nbSeeds, boolean trace){
	return testCPversusPDyn(false,false,true,false,user,randomSearch,n,nbSeeds,trace);
 }

 public static AlgoResult testCPwithLNP(boolean user,boolean randomSearch,int n, int nbSeeds, boolean trace){
	return testCPversusPDyn(false,false,false,true,user,randomSearch,n,nbSeeds,trace);
 }

 /**
  * Enables Held-Karp, Johnson and the Lagrangian path bound, but not Floyd.
  */
 public static AlgoResult testCPwithALL(boolean user,boolean randomSearch,int n, int nbSeeds, boolean trace){
	return testCPversusPDyn(true,true,false,true,user,randomSearch,n,nbSeeds,trace);
 }


	/**
	 * Parses burma14 and sets each arc cost of an NPath relaxation to
	 * dist(i,j)+lambda[i]+lambda[j]. It then fixes a list of arcs through the domain state,
	 * solves, and checks the bound once the multiplier constant is removed.
	 */
	public static void debugNpathBurma(){
		ParseurTSP p = new ParseurTSP("./data/Tsp/burma14.tsp");
		TSPInstance tdata = p.parse();
		QPath qrelax = new NPath(tdata);

		// One multiplier per city, in city order; the array length drives both cost loops, so it
		// must equal the instance size.
		double [] lambda = new double [] {0.0, 1420.5053612085867, 1489.5600275071477, 3565.3972395368837, 3565.3972395368837, 3565.3972395368837, 3766.798379142052, 2435.4798764620436, 6284.270410665303, 3447.8913390754533, 2435.4798764620436, 5392.84701156207, 3718.8797031675813, 5729.082436696037};

		double sum = 0.0;



		// Each city adds lambda[i] to every arc touching it. Subtracting 2*lambda[i] per city in
		// sum cancels that shift when sum is added to the relaxed cost; with lambda[0]=0, city 0
		// adds nothing.
		for(int i = 0; i < lambda.length; i++){
			sum-=2*lambda[i];
			for(int j = 0; j < lambda.length; j++){
				if(i!=j)
				qrelax.setCost((tdata.getDist(i,j)+lambda[i]+lambda[j]),i,j);
			}
		}


		// The partial state is reset before the arcs are applied, so only the calls below shape
		// this run; the first eight pass true and the rest pass false.
		StateOfDomains dom = qrelax.getStateDomains();
		dom.resetPartialState();
		dom.addArc(1,13,true);
		dom.addArc(2,3,true);
		dom.addArc(3,4,true);
		dom.addArc(4,5,true);
		dom.addArc(5,11,true);
		dom.addArc(7,10,true);
		dom.addArc(10,8,true);
		dom.addArc(0,1,true);
		dom.addArc(0,7,false);
		dom.addArc(0,9,false);
		dom.addArc(0,12,false);
		dom.addArc(6,2,false);
		dom.addArc(6,7,false);
		dom.addArc(6,12,false);
		dom.addArc(6,0,false);
		dom.addArc(8,1,false);
		dom.addArc(8,6,false);
		dom.addArc(8,9,false);
		dom.addArc(8,12,false);
		dom.addArc(8,0,false);
		dom.addArc(9,1,false);
		dom.addArc(9,7,false);
		dom.addArc(9,0,false);
		dom.addArc(11,6,false);
		dom.addArc(11,7,false);
		dom.addArc(11,12,false);
		dom.addArc(12,1,false);
		dom.addArc(12,2,false);
		dom.addArc(12,6,false);
		dom.addArc(12,7,false);
		dom.addArc(12,0,false);
		dom.addArc(13,2,false);
		dom.addArc(13,6,false);
		dom.addArc(13,7,false);
		dom.addArc(13,12,false);
		dom.addArc(13,0,false);


		qrelax.solveRelaxation();
		// The corrected bound may exceed 3323 only by the 0.0001 tolerance before an Error is
		// thrown.
		if(qrelax.getRealCostLB()+sum -0.0001> 3323.0)throw new Error("Error on NPATH for burma example");
		qrelax.showSolution();

	}

/******************************************************************************
 * here the linear program being solved on this symetric TSP example
 *
 * Minimize
 * obj: 2ca + 2ac + 2ab + 2ba + 2bc + 2cb + 2df + 2fd + 2de + 2ed + 2ef
 *  + 2fe + 1be + 1eb + 1dc + 1cd + 1fa + 1af
 * Subject To
 * c1: ac + ab + af = 1
 * c2: ba + bc + be = 1
 * c3: ca + cb + cd = 1
 * c4: dc + de + df = 1
 * c5: eb + ed + ef = 1
 * c6: fd + fe + fa = 1
 * c7: ca + ba + fa = 1
 * c8: ab + cb + eb = 1
 * c9: ac + bc + dc = 1
 * c10: cd + ed + fd = 1
 * c11: be + de + fe = 1
 * c12: df + ef + af = 1
 * c13: ac + ca <= 1
 * c14: ab + ba <= 1
 * c15: af + fa <= 1
 * c16: bc + cb <= 1
 * c17: be + eb <= 1
 * c18: ed + de <= 1
 * c19: cd + dc <= 1
 * c20: ef + fe <= 1
 * c21: fd + df <= 1
 * c22: bc + cb + ca + ac + ab + ba <= 2
 * c23: de + ed + ef + fe + fd + df <= 2
 * c24: bc + cb + cd + dc + de + ed + eb + be <= 3
 * c25: ac + ca + cd + dc + df + fd + fa + af <= 3
 * c26: ab + ba + be + eb + ef + fe + af + fa <= 3
 * c27: ac + ca + cd + dc + de + ed + ef + fe + fa + af <= 4
 * c28: ac + ca + cd + dc + de + ed + eb + be + ba + ab <= 4
 * c29: bc + cb + cd + dc + df + fd + fe + ef + be + eb <= 4
 * c30: bc + cb + cd + dc + df + fd + fa + af + ab + ba <= 4
 * Bounds
 * all variables in [0,1]
 */

 public static void exampleHKInLinProg(){

	// Each directed arc is one variable in [0,1], and the objective gives both directions of an
	// edge the same weight. Degree equalities, 2-cycle cuts and subset cuts make up the LP shown
	// in the comment above.
	try{
		IloCplex cplex = new IloCplex();
		//REPRESENTATION DES ARCS
		IloNumVar ac = cplex.numVar(0,1,"ac");
		IloNumVar ab = cplex.numVar(0,1,"ab");
		IloNumVar af = cplex.numVar(0,1,"af");
		IloNumVar ba = cplex.numVar(0,1,"ba");
		IloNumVar bc = cplex.numVar(0,1,"bc");
		IloNumVar be = cplex.numVar(0,1,"be");
		IloNumVar ca = cplex.numVar(0,1,"ca");
		IloNumVar cb = cplex.numVar(0,1,"cb");
		IloNumVar cd = cplex.numVar(0,1,"cd");
		IloNumVar dc = cplex.numVar(0,1,"dc");
		IloNumVar de = cplex.numVar(0,1,"de");
		IloNumVar df = cplex.numVar(0,1,"df");
		IloNumVar eb = cplex.numVar(0,1,"eb");
		IloNumVar ed = cplex.numVar(0,1,"ed");
		IloNumVar ef = cplex.numVar(0,1,"ef");
		IloNumVar fd = cplex.numVar(0,1,"fd");
		IloNumVar fe = cplex.numVar(0,1,"fe");
		IloNumVar fa = cplex.numVar(0,1,"fa");
 
		//ENTREE SORTIE REGULIER
		cplex.add(cplex.eq(cplex.sum(ac,ab,af),1.0));
		// The first six equalities fix out-degree to 1 for a through f, and the next six fix
		// in-degree to 1.
		cplex.add(cplex.eq(cplex.sum(ba,bc,be),1.0));
		cplex.add(cplex.eq(cplex.sum(ca,cb,cd),1.0));
		cplex.add(cplex.eq(cplex.sum(dc,de,df),1.0));
		cplex.add(cplex.eq(cplex.sum(eb,ed,ef),1.0));
		cplex.add(cplex.eq(cplex.sum(fd,fe,fa),1.0));
		// In-degree rows begin here, for example ca+ba+fa=1 for city a.
		cplex.add(cplex.eq(cplex.sum(ca,ba,fa),1.0));
		cplex.add(cplex.eq(cplex.sum(ab,cb,eb),1.0));
		cplex.add(cplex.eq(cplex.sum(ac,bc,dc),1.0));
		cplex.add(cplex.eq(cplex.sum(cd,ed,fd),1.0));
		cplex.add(cplex.eq(cplex.sum(be,de,fe),1.0));
		cplex.add(cplex.eq(cplex.sum(df,ef,af),1.0));
 
		//PAS DE 2-CYCLES
		cplex.add(cplex.le(cplex.sum(ac,ca),1.0));
		// Forbidding both directions of an edge at once rules out two-city subtours such as a to b
		// to a.
		cplex.add(cplex.le(cplex.sum(ab,ba),1.0));
		cplex.add(cplex.le(cplex.sum(af,fa),1.0));
		cplex.add(cplex.le(cplex.sum(bc,cb),1.0));
		cplex.add(cplex.le(cplex.sum(be,eb),1.0));
		cplex.add(cplex.le(cplex.sum(ed,de),1.0));
		cplex.add(cplex.le(cplex.sum(cd,dc),1.0));
		cplex.add(cplex.le(cplex.sum(ef,fe),1.0));
		cplex.add(cplex.le(cplex.sum(fd,df),1.0));
 
		//PAS DE 3-CYCLES
		cplex.add(cplex.le(cplex.sum(bc,cb,ca,ac,ab,ba),2.0));
		// Arcs inside a k-city subset may total at most k-1, so the three-city sets {a,b,c} and
		// {d,e,f} allow 2; a directed cycle a to b to c to a would use 3.
		cplex.add(cplex.le(cplex.sum(de,ed,ef,fe,fd,df),2.0));
		//PAS DE 4-CYCLES
		cplex.add(cplex.le(cplex.sum(bc,cb,cd,dc,de,ed,eb,be),3.0));
		cplex.add(cplex.le(cplex.sum(ac,ca,cd,dc,df,fd,fa,af),3.0));
		cplex.add(cplex.le(cplex.sum(ab,ba,be,eb,ef,fe,af,fa),3.0));
 
		//PAS DE 5-CYCLES
		cplex.add(cplex.le(cplex.sum(cplex.sum(ac,ca,cd,dc,de,ed,ef,fe),cplex.sum(fa,af)),4.0));
		// Ten-variable five-city cuts are built as a sum of two partial sums, over sets such as
		// {a,b,c,d,e} with bound 4.
		cplex.add(cplex.le(cplex.sum(cplex.sum(ac,ca,cd,dc,de,ed,eb,be),cplex.sum(ba,ab)),4.0));
		cplex.add(cplex.le(cplex.sum(cplex.sum(bc,cb,cd,dc,df,fd,fe,ef),cplex.sum(be,eb)),4.0));
		cplex.add(cplex.le(cplex.sum(cplex.sum(bc,cb,cd,dc,df,fd,fa,af),cplex.sum(ab,ba)),4.0));
 
		//FONCTION OBJECTIF
		cplex.addMinimize(cplex.scalProd(new double [] {2,2,2,2,2,2,2,2,2,2,2,2,1,1,1,1,1,1}
                                                          , new IloNumVar [] {ca,ac,ab,ba,bc,cb,df,fd,de,ed,ef,fe,be,eb,dc,cd,fa,af}));
		//RESOUDRE
		cplex.solve();
		//RESULTATS
		System.out.println("OBJECTIF:"+cplex.getObjValue());
		//ARCS ET LEUR SYMETRIQUE
		System.out.println("ab: "+cplex.getValue(ab)+" ba: "+cplex.getValue(ba));
		System.out.println("af: "+cplex.getValue(af)+" fa: "+cplex.getValue(fa));
		System.out.println("ca: "+cplex.getValue(ca)+" ac: "+cplex.getValue(ac));
		System.out.println("cb: "+cplex.getValue(cb)+" bc: "+cplex.getValue(bc));
		System.out.println("be: "+cplex.getValue(be)+" eb: "+cplex.getValue(eb));
		System.out.println("ed: "+cplex.getValue(ed)+" de: "+cplex.getValue(de));
		System.out.println("df: "+cplex.getValue(df)+" fd: "+cplex.getValue(fd));
		System.out.println("ef: "+cplex.getValue(ef)+" fe: "+cplex.getValue(fe));
		System.out.println("cd: "+cplex.getValue(cd)+" dc: "+cplex.getValue(dc));
		// end releases the CPLEX environment once the values have been printed.
		cplex.end();
	}catch(IloException ex){
		// Failures are printed and not rethrown, so the caller returns normally.
		ex.printStackTrace();
	}

  }

}
