/*
 * Runs TSP benchmarks over instance files and prints one ampersand-separated row per run. Each
 * parsed instance gets its best known tour cost from a built-in name/value table. It then either
 * measures standalone path relaxations or is solved by a constraint model under several relaxation
 * setups. The static fields set by read steer solveFromFiles, so read has to run first, as main
 * does. Each row is written in two parts under the header from printEntete: printCommonLine prints
 * the instance columns without a newline, and printResult appends the measured columns and ends
 * the line.
 */
package applications.tsp.bench;

import algo.lagrangiandual.SubGradient;

import applications.tsp.TSPInstance;
import applications.tsp.cp.SmallTSPModel;
import applications.tsp.lagr.christo.LagrangianQPath;
import applications.tsp.lagr.hk.AbstractHK;
import applications.tsp.lagr.hk.directed.DirectedHeldAndKarp;
import applications.tsp.lagr.hk.undirected.HeldAndKarp;
import applications.tsp.relaxation.AbstractTSPRelaxation;
import applications.tsp.relaxation.AssignmentFloyd;
import applications.tsp.relaxation.AssignmentJohnson;
import applications.tsp.relaxation.IterativeQPath;
import applications.tsp.relaxation.NPath;
import applications.tsp.relaxation.NPathNOC;
import applications.tsp.relaxation.NQPath;
import applications.tsp.relaxation.QPath;
import applications.tsp.relaxation.QRelaxation;
import applications.tsptw.TSPTWInstance;

import prinovan.wcircuit.WeightedCircuit;

import java.io.File;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;

import org.chocosolver.util.ESat;

public class BenchmarkTSP {

	/**
	 * Limit in seconds, handed both to the constraint model's search and to standalone
	 * relaxations; printResult also compares CPU time against it for the S column.
	 */
	protected static int timelimitInS = 1200;
	/**
	 * When true, solveFromFiles runs testPathRelaxations instead of the constraint models.
	 */
	protected static boolean relax = false ;
	/**
	 * Chooses which files a directory scan picks: ".tsp" when true, ".atsp" when false.
	 */
	protected static boolean sym = true ;

	public static void main(String[] args)
	{
		read(args);

		solveFromFiles("./data/Tsp",relax);

	}
	  /**
	   * Arguments are read as flag/value pairs, since the loop body advances i once more to reach
	   * the value. A repeated flag keeps its last value, and unknown flags, or a last flag with no
	   * value, are ignored.
	   */
	  public static void read(String[] args) {
		    HashMap<String, String> options = new HashMap<>() ;
		    for(int i = 0; i+1<args.length;i++){
		    	String arg = args[i++] ;
		    	String val = args[i];
		    	options.put(arg, val) ;
		    }
		    if(options.containsKey("-timelimit")){
		    	// A value that is not an integer throws NumberFormatException here, before any
		    	// instance is read.
		    	timelimitInS = Integer.parseInt( options.get("-timelimit")) ;
		    }
		    if(options.containsKey("-relax")){
		    	// Only the value 1 enables the mode, so "-relax 2" leaves it false.
		    	relax = Integer.parseInt( options.get("-relax")) == 1 ;
		    }
		    if(options.containsKey("-sym")){
		    	sym = Integer.parseInt( options.get("-sym")) == 1; // quand sym = 1 résoudre les instances symétriques sinon résoudre les instances asymétriques
		    }
		  }

	  protected static String[] asym_optSol = new String[] {};
	  /**
	   * Each entry has the form "name : value", and optVal splits on exactly " : ". Symmetric
	   * instances come first, then asymmetric ones after the marked entry. "dsj1000" appears
	   * twice, and optVal returns the first match, 18659688.
	   */
	  protected static String[] optSol = new String[] {"a280 : 2579",
			  "ali535 : 202339",
			  "att48 : 10628",
			  "att532 : 27686",
			  "bayg29 : 1610",
			  "bays29 : 2020",
			  "berlin52 : 7542",
			  "bier127 : 118282",
			  "brazil58 : 25395",
			  "brd14051 : 469385",
			  "brg180 : 1950",
			  "burma14 : 3323",
			  "ch130 : 6110",
			  "ch150 : 6528",
			  "d198 : 15780",
			  "d493 : 35002",
			  "d657 : 48912",
			  "d1291 : 50801",
			  "d1655 : 62128",
			  "d2103 : 80450",
			  "d15112 : 1573084",
			  "d18512 : 645238",
			  "dantzig42 : 699",
			  "dsj1000 : 18659688",
			  "dsj1000 : 18660188",
			  "eil51 : 426",
			  "eil76 : 538",
			  "eil101 : 629",
			  "fl417 : 11861",
			  "fl1400 : 20127",
			  "fl1577 : 22249",
			  "fl3795 : 28772",
			  "fnl4461 : 182566",
			  "fri26 : 937",
			  "gil262 : 2378",
			  "gr17 : 2085",
			  "gr21 : 2707",
			  "gr24 : 1272",
			  "gr48 : 5046",
			  "gr96 : 55209",
			  "gr120 : 6942",
			  "gr137 : 69853",
			  "gr202 : 40160",
			  "gr229 : 134602",
			  "gr431 : 171414",
			  "gr666 : 294358",
			  "hk48 : 11461",
			  "kroA100 : 21282",
			  "kroB100 : 22141",
			  "kroC100 : 20749",
			  "kroD100 : 21294",
			  "kroE100 : 22068",
			  "kroA150 : 26524",
			  "kroB150 : 26130",
			  "kroA200 : 29368",
			  "kroB200 : 29437",
			  "lin105 : 14379",
			  "lin318 : 42029",
			  "linhp318 : 41345",
			  "nrw1379 : 56638",
			  "p654 : 34643",
			  "pa561 : 2763",
			  "pcb442 : 50778",
			  "pcb1173 : 56892",
			  "pcb3038 : 137694",
			  "pla7397 : 23260728",
			  "pla33810 : 66048945",
			  "pla85900 : 142382641",
			  "pr76 : 108159",
			  "pr107 : 44303",
			  "pr124 : 59030",
			  "pr136 : 96772",
			  "pr144 : 58537",
			  "pr152 : 73682",
			  "pr226 : 80369",
			  "pr264 : 49135",
			  "pr299 : 48191",
			  "pr439 : 107217",
			  "pr1002 : 259045",
			  "pr2392 : 378032",
			  "rat99 : 1211",
			  "rat195 : 2323",
			  "rat575 : 6773",
			  "rat783 : 8806",
			  "rd100 : 7910",
			  "rd400 : 15281",
			  "rl1304 : 252948",
			  "rl1323 : 270199",
			  "rl1889 : 316536",
			  "rl5915 : 565530",
			  "rl5934 : 556045",
			  "rl11849 : 923288",
			  "si175 : 21407",
			  "si535 : 48450",
			  "si1032 : 92650",
			  "st70 : 675",
			  "swiss42 : 1273",
			  "ts225 : 126643",
			  "tsp225 : 3916",
			  "u159 : 42080",
			  "u574 : 36905",
			  "u724 : 41910",
			  "u1060 : 224094",
			  "u1432 : 152970",
			  "u1817 : 57201",
			  "u2152 : 64253",
			  "u2319 : 234256",
			  "ulysses16 : 6859",
			  "ulysses22 : 7013",
			  "usa13509 : 19982859",
			  "vm1084 : 239297",
			  "vm1748 : 336556", // instances asymétriques
			  "br17 : 39",
			  "ft53 : 6905",
			  "ft70 : 38673",
			  "ftv33 : 1286",
			  "ftv35 : 1473",
			  "ftv38 : 1530",
			  "ftv44 : 1613",
			  "ftv47 : 1776",
			  "ftv55 : 1608",
			  "ftv64 : 1839",
			  "ftv70 : 1950",
			  "ftv90 : 1579",
			  "ftv100 : 1788",
			  "ftv110 : 1958",
			  "ftv120 : 2166",
			  "ftv130 : 2307",
			  "ftv140 : 2420",
			  "ftv150 : 2611",
			  "ftv160 : 2683",
			  "ftv170 : 2755",
			  "kro124p : 36230",
			  "p43 : 5620",
			  "rbg323 : 1326",
			  "rbg358 : 1163",
			  "rbg403 : 2465",
			  "rbg443 : 2720",
			  "ry48p : 14422"	};


		/**
		 * Linear scan that returns the first matching value. It returns -1 when no name matches,
		 * and the rest of the class treats -1 as an unknown optimum. For example, "eil51" yields
		 * 426.
		 */
		private static int optVal(String name) {
			for(int i = 0 ; i<optSol.length; i++){
				String[] split = optSol[i].split(" : ");
				if(name.equals(split[0])){
					return Integer.parseInt(split[1]) ;
				}
			}
			return -1 ;
		}

		/**
		 * A directory is listed, sorted and filtered by extension, and each matching file gets the
		 * full set of runs. Any other path is parsed as a single instance and only compared under
		 * the two subgradient types. Both the ".tsp" and ".atsp" suffixes are stripped before the
		 * lookup, so "ft53.atsp" looks up "ft53".
		 */
		public static void solveFromFiles(String directory, boolean pathrelax) {
		printEntete("");
		File f = new File(directory);
		if(f.isDirectory()) {
			File[] listOfFiles = f.listFiles();
			// Sorting gives a stable processing order by path, so rows come out in the same order
			// on every run.
			Arrays.sort(listOfFiles);

			for (int i = 0; i < listOfFiles.length; i++) {
				File filei = listOfFiles[i];
				// && binds tighter than ||, so this reads as (sym and ".tsp") or (not sym and
				// ".atsp").
				if (sym&&filei.getName().endsWith(".tsp")|| !sym && filei.getName().endsWith(".atsp")) {
					ParseurTSP p = new ParseurTSP(filei.getPath());
					TSPInstance tdata = p.parse();
					tdata.setBestKnownSol(optVal(filei.getName().replace(".tsp", "").replace(".atsp", "")));
					if(pathrelax){
						BenchmarkTSP.testPathRelaxations(tdata);
					}else {
						// Five runs per instance: Held-Karp with the Newton subgradient, then
						// three models that each carry one relaxation without the Held-Karp bound,
						// then one that combines two relaxations with the Held-Karp bound. Every
						// relaxation is built from its own convTwoHomes() call.
						BenchmarkTSP.solveOneTSP(tdata, SubGradient.Type.NEWTON);
						BenchmarkTSP.solveOneTSPWithRelaxation(tdata, false, new AssignmentJohnson(tdata.convTwoHomes()));
						BenchmarkTSP.solveOneTSPWithRelaxation(tdata, false, new AssignmentFloyd(tdata.convTwoHomes()));
						BenchmarkTSP.solveOneTSPWithRelaxation(tdata, false, new LagrangianQPath(tdata.convTwoHomes()));

						BenchmarkTSP.solveOneTSPWithRelaxation(tdata, true,
								new AssignmentJohnson(tdata.convTwoHomes()),
								new LagrangianQPath(tdata.convTwoHomes()));

					}
				}
			}
		}else{
			ParseurTSP p = new ParseurTSP(f.getPath());
			TSPInstance tdata = p.parse();
			tdata.setBestKnownSol(optVal(f.getName().replace(".tsp","").replace(".atsp","")));
			if(pathrelax){
				BenchmarkTSP.testPathRelaxations(tdata);
			}else {
				BenchmarkTSP.solveOneTSP(tdata, SubGradient.Type.NEWTON);
				BenchmarkTSP.solveOneTSP(tdata, SubGradient.Type.POW);
			}
		}


		}


	/**
	 * The header has the ten columns printCommonLine writes, followed by the eleven printResult
	 * writes, with matching widths, so the rows line up beneath it.
	 */
	public static void printEntete(String tete){
		System.out.println(tete+" ======================================================================");
		Formatter fmt = new Formatter();
		System.out.print(fmt.format("%-15s & %-22s & %-5s & %-10s & %-23s & %-5s & %-10s & %-5s & %-5s & %-6s",
				 "NAME", "CLASS", "W" , "BESTK", "ALGO", "N", "CPU_SAC", "|A|", "|P|","|B|"));
		fmt = new Formatter();
		System.out.println(fmt.format(" & %-10s & %-10s & %-10s & %-7s & %-10s & %-10s & %-7s & %-10s & %-10s & %-3s & %-3s",   "HEUR", "HVAL", "LB", "RLB_GAP", "BEST", "UB","RUB_GAP", "CPU","SEARCH","F", "S"));
	}

	/**
	 * Leaves the line open for printResult. W is filled only for TSPTW instances and is "-"
	 * otherwise. BESTK is blank when the optimum is unknown, and timeshaving fills the CPU_SAC
	 * column with two decimals.
	 */
	@SuppressWarnings("resource")
	public static void printCommonLine(TSPInstance data, String algoName, double timeshaving) throws OutOfMemoryError {
		Formatter fmt = new Formatter();
		// | NAME | CLASS |  W | BKNOWN | ALGO-NAME | NBCITY |
		System.out.print(fmt.format("%-15s & %-22s & %-5s & %-10s & %-23s & %-5s & %-10.2f &",   new Object[]{ data.getName(), data.getTspClass(),
				( ((data instanceof TSPTWInstance)?((TSPTWInstance)data).getClassW(): "-")), data.getBestKnownSol() == -1 ? "" : data.getBestKnownSol(), algoName, data.getNbCities(), timeshaving}));

	}

	/**
	 * Maps a benchmark index to a relaxation. Cases 7 and 8 are undirected Held-Karp and cases 9
	 * and 10 are directed, each with the Pow or the Newton gradient. Any index outside 0 to 13
	 * returns null.
	 */
	public static AbstractTSPRelaxation makeRelaxation(int i, TSPInstance tdata) {
		switch(i){
		case 0 : return new NPath(tdata);		
		case 1:		return new AssignmentJohnson (tdata);
		case 2:		return new QPath (tdata,QRelaxation.HEUR_RANDOM);
		case 3:		return new QPath (tdata,QRelaxation.HEUR_ISOLATED);
		case 4:		return new NQPath (tdata,QRelaxation.HEUR_ISOLATED);
		case 5:		return new IterativeQPath (tdata);
		case 6:		return new IterativeQPath (tdata,QRelaxation.HEUR_ISOLATED);
		case 7:		return new HeldAndKarp (tdata, true,  AbstractHK.getPowHKGradient(tdata));
		case 8:		return new HeldAndKarp (tdata, true,  AbstractHK.getNewtonHKGradient(tdata));
		case 9:		return new DirectedHeldAndKarp (tdata, true,  AbstractHK.getPowHKGradient(tdata));
		case 10:	return new DirectedHeldAndKarp (tdata, true,  AbstractHK.getNewtonHKGradient(tdata));
		case 11:	return  new LagrangianQPath(tdata, new NPath(tdata));
		case 12:	return new NPathNOC(tdata);
		case 13:	return  new LagrangianQPath(tdata, new NPathNOC(tdata));
		}
		return null;
	}

	public static void testPathRelaxations(TSPInstance tdata) {
		// Turns lazy bounds off for every relaxation run in this loop.
		WeightedCircuit.lazyBounds = false;
		int[] rIdx = {11,12,13} ;
		for(int i = 0 ; i<rIdx.length ; i++){
			// Directed Held-Karp (9, 10) is skipped on symmetric data and undirected Held-Karp (7,
			// 8) on asymmetric data. Indices 11 to 13 pass on both kinds.
			boolean goOn = (tdata.isSymmetric() && rIdx[i] != 9 && rIdx[i] != 10) || ((!tdata.isSymmetric() && rIdx[i] != 7 && rIdx[i] != 8));
			if(goOn){
				AbstractTSPRelaxation relax = makeRelaxation(rIdx[i], tdata);
				BenchmarkTSP.solveWithRelaxation(relax,timelimitInS);
				// Dropping the local reference before gc lets the previous relaxation be collected
				// before the next one is built.
				relax = null;
				gc();
			}
		}
	}
	/**
	 * System.gc only requests a collection, so repeating it raises the chance that memory is freed
	 * between runs without forcing it.
	 */
	public static void gc(){
		System.gc();
		System.gc();
		System.gc();
		System.gc();
		System.gc();
	}
	/**
	 * The common columns are printed before solving, so a complete row appears even after an
	 * OutOfMemoryError. In that case gap keeps its start value of 100. The lower bound and the
	 * best known value are compared in instance units. For example, best known 426 and lb 420 give
	 * 100*6/426 ≈ 1.41.
	 */
	public static void solveWithRelaxation(AbstractTSPRelaxation tsp_relax, int tlim){
		TSPInstance tdata = tsp_relax.getData();
		printCommonLine(tdata, tsp_relax.getName(), 0.);
		boolean memerror = false;
		double gap = 100 ;
		try{

			tsp_relax.getStateDomains().setToAllPossible();
			tsp_relax.setTimeLimitInS(tlim);
			// The bound is kept in scaled integer units, e.g. best known 426 with scale 10 gives
			// 4260.
			// An unknown optimum (-1) sets no bound and leaves the gap undefined.
			if(tdata.getBestKnownSol()!=-1)
				tsp_relax.setBestUB(tdata.getBestKnownSol()*tdata.getScaleFactor());
			tsp_relax.solveRelaxation();
			// The relaxation works in scaled integers, so dividing by the scale factor returns to
			// instance units.
			double lb = ((double)tsp_relax.getCostLB())/tdata.getScaleFactor();
			gap = tdata.getBestKnownSol()==-1 ? Double.NaN : (100.*(tdata.getBestKnownSol()-lb)/tdata.getBestKnownSol());
		}catch(OutOfMemoryError e){
			memerror =  true;
		}
		// A solvalue of -1 prints BEST as "-" and F as 0. Only the LB and gap columns carry the
		// relaxation's result, and the UB columns stay 0.
		printResult(-1.,0,0,0,"-","-",tsp_relax.getTimeInS(), tsp_relax.getNbIter(), tsp_relax.getTimeLimitInS(),
				tsp_relax.getRealCostLB()/tdata.getScaleFactor(), gap,
				0, 0,   memerror) ;

		gc();
	}
	/**
	 * Builds the model, applies the time limit and the best known cost as an enforced upper bound
	 * (-1 when unknown), then solves. For example, ub 440, lb 420 and bestsol 426 give a root LB
	 * gap of 20/426*100 ≈ 4.69. The UB gap is measured against the best known value, or against
	 * bestsol when that value is unknown.
	 */
	public static void solveWithCPModel(TSPInstance tdata, SmallTSPModel cpmodel) {
		double lb = 0;
		double ub = 0;
		double rootLBNodeGap = 100.;
		double rootUBNodeGap = 100.;
		boolean memerror = false;

		try{
			cpmodel.buildModel();
			cpmodel.setTimelimitInS(BenchmarkTSP.timelimitInS);
			cpmodel.setEnforceUB(tdata.getBestKnownSol());
			cpmodel.solve(false, -1);

			lb = cpmodel.getRootNodeLowerBound();
			ub = cpmodel.getUBCost();
			// Without a feasible solution, the upper-bound cost stands in as the reference value.
			double bestsol = cpmodel.getSolver().isFeasible()==ESat.TRUE? cpmodel.getBestValue() : ub;
			double ref_for_gap_ub = (tdata.getBestKnownSol()!=-1)?tdata.getBestKnownSol() : bestsol;
			rootLBNodeGap = (ub - lb)/bestsol*100.;
			rootUBNodeGap = (ub - ref_for_gap_ub)/ref_for_gap_ub*100.;
			// When the optimum is known and the search ends without reaching a limit, its best
			// value must equal the recorded optimum. Otherwise an Error stops the benchmark, and
			// that row is never printed.
			if(tdata.getBestKnownSol()!=-1 && !cpmodel.getSolver().hasReachedLimit() && cpmodel.getBestValue()!= tdata.getBestKnownSol()){
				throw new Error("Error on optimal solution of TSP "+tdata.getName()+" "+tdata.getBestKnownSol()+" versus "+cpmodel.getBestValue());
			}
			// The common columns are printed only after the optimality check passes, so a thrown
			// Error leaves no partial row.
			printCommonLine(tdata, cpmodel.getName(),0.);
		}catch(OutOfMemoryError e){
			printCommonLine(tdata, cpmodel.getName(),0.);
			memerror =  true;

		}
		
		// The model's upper-bound cost is passed as the BEST value, and the node count is
		// truncated to int for the SEARCH column.
		printResult(cpmodel.getUBCost(),cpmodel.getNbArcs(),cpmodel.getNbPositions(),cpmodel.getNbPrecs(),
				cpmodel.getHeuristicSolver().getName(), ""+cpmodel.getHeuristicValue(), cpmodel.getCpuTime(),
				(int)cpmodel.getSolver().getMeasures().getNodeCount(),
				cpmodel.getTimelimitInS(), lb, rootLBNodeGap,  ub, rootUBNodeGap,
				memerror) ;
	}

	/**
	 * Resets the shared static iteration counter so it reflects only this run. Then it solves with
	 * the Held-Karp lower bound, filtering in the Lagrangian relaxation, and the chosen
	 * subgradient type.
	 */
	public static void solveOneTSP(TSPInstance tdata, SubGradient.Type sub){
		WeightedCircuit.sumIterations = 0;
		SmallTSPModel cpmodel = new SmallTSPModel(tdata);
		cpmodel.setSubGradient(sub);
		cpmodel.setFilteringInLR(true);
		cpmodel.setHKLowerBound(true);
		solveWithCPModel(tdata, cpmodel);

	}

	/**
	 * The given relaxations are attached to the model. The Held-Karp bound is added on top only
	 * when redundantWithHK is true.
	 */
	public static void solveOneTSPWithRelaxation(TSPInstance tdata, boolean redundantWithHK, AbstractTSPRelaxation ... relaxsolver){
		WeightedCircuit.sumIterations = 0;

		SmallTSPModel cpmodel = new SmallTSPModel(tdata);
		cpmodel.setTSPRelaxations(relaxsolver);
		cpmodel.setHKLowerBound(redundantWithHK);
		solveWithCPModel(tdata, cpmodel);
	}

	/**
	 * Baseline with no relaxations and no Held-Karp bound.
	 */
	public static void solveOneTSPNoWeightedCircuit(TSPInstance tdata){
		WeightedCircuit.sumIterations = 0;

		SmallTSPModel cpmodel = new SmallTSPModel(tdata);
		cpmodel.setTSPRelaxations(null);
		cpmodel.setHKLowerBound(false);
		solveWithCPModel(tdata, cpmodel);
	}



	/**
	 * Completes the row begun by printCommonLine. BEST uses a string format for the "-"
	 * placeholder and two decimals otherwise. F is 1 unless solvalue is exactly -1. S is 1 only
	 * when CPU time is strictly below the limit and no memory error occurred, so a run that takes
	 * the full 1200 s of a 1200 s limit gets 0.
	 */
	private static void printResult(double solvalue,int nbA, int nbP, int nbPrec, String hname, String hvalue,    double cputime, int searchspace, double tlim,
			double lb, double rootLBNodeGap, double ub, double rootUBNodeGap,  boolean memerror) {
		 @SuppressWarnings("resource") Formatter fmt = new Formatter();
		gc();
		String formatBest = (solvalue== -1.)?"%-10s":"%-10.2f";

		System.out.println(fmt.format(" %-5s & %-5s & %-6s & %-10s & %-10s & %-10.2f & %-7.2f & "+formatBest+" & %-10.2f & %-7.2f & %-10.2f & %-10s & %-3s & %-3s",
			   	 new Object[]{ nbA, nbP, nbPrec ,hname, hvalue,  lb, rootLBNodeGap, solvalue == -1. ? "-" : solvalue , ub , rootUBNodeGap,
			   			cputime, searchspace, (solvalue== -1.)?"0":"1", ((cputime <tlim && !memerror)?"1":"0")}));
	}



}
