package applications.tsp.lagr.hk.directed;

import algo.lagrangiandual.LRDualSolver;
import algo.lagrangiandual.SubGradient;
import algo.lagrangiandual.dualconstraints.DualizedDegreeHK;
import algo.lagrangiandual.gradients.PowSG;
import algo.tools.BipartiteSet;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;
import applications.tsp.lagr.hk.AbstractHK;
import applications.tsp.ls.TSPHeuristic;
import applications.tsp.relaxation.AbstractOrientedTSPRelaxation;

/**
 * Class for the Lagrangian relaxation of HK oriented version
 */
public class DirectedHeldAndKarp extends AbstractHK implements AbstractOrientedTSPRelaxation {


	/** 
	 * TSP associated with the problem
	 */
	private TSPInstance originalData;

	
	/**
	 * constructor, oriented HK uses specific data
	 * @param data, the TSPdata
	 * @param LRFilter, true iff the filtering should be applied
	 * @param subg, type of subgradient
	 */
	public DirectedHeldAndKarp(TSPInstance data, boolean LRFilter, SubGradient.Type subg)
	{
		// The parent works on the converted instance, while the original instance is kept for
		// getData and the heuristic. The subproblem can only be built after super, once this.data
		// and dualizedCstrs exist.
		super(data.conversion(),LRFilter,getDefaultHKGradient(data,subg));

		originalData = data;

		// The subproblem needs both instances: the original one for the directed domains and the
		// converted one for the 1-tree.
		subpb = new DirectedOneTreeSubPb(originalData,this.data,(DualizedDegreeHK[])this.dualizedCstrs);
	}

	/**
	 * constructor, oriented HK uses specific data
	 * @param data, the TSPdata
	 * @param LRFilter, true iff the filtering should be applied
	 * @param dsolver, solver to use
	 */
	public DirectedHeldAndKarp(TSPInstance data, boolean LRFilter, LRDualSolver dsolver)
	{
		super(data.conversion(),LRFilter,dsolver);

		originalData = data;

		subpb = new DirectedOneTreeSubPb(originalData,this.data,(DualizedDegreeHK[])this.dualizedCstrs);
	}

	@Override
	public boolean isOriented() {return true;}

	@Override
	public int getSpeed() {
		return SLOW;
	}
	
	@Override
	public boolean nArcsSolution() {return true;}
	@Override
	public boolean isPathSolution() {return false;}
	
	@Override
	public boolean isIterative() {
		return true;
	}
	
	@Override
	public boolean isTimeRelaxation() {
		return false;
	}

	@Override
	public TSPInstance getData() {
		return originalData;
	}

	@Override
	public String getName()
	{
		return "OHK_"+dualsolver.getName();
	}

	@Override
	public BipartiteSet getForbiddenPositionFor(int i) {
		// The cast holds because both constructors install a DirectedOneTreeSubPb.
		return ((DirectedOneTreeSubPb)this.subpb).getForbiddenPositionFor(i);
	}

	@Override
	public BipartiteSet getForbiddenNextFor(int i) {
		return ((DirectedOneTreeSubPb)this.subpb).getForbiddenNextFor(i);
	}

	@Override
	public int getMinTimeToReach(int i) {
		// This relaxation gives no time bounds, so any call throws an Error.
		throw new Error("Oriented HK should not be called on mintime");
	}

	@Override
	public int getMaxTimeToReach(int i) {
		throw new Error("Oriented HK should not be called on maxtime");
	}

	@Override
	public void solveWithHeuristic() {
		heuristic = new TSPHeuristic(originalData);
		// A short time limit keeps the start cheap. The cost found becomes feasbound, the upper
		// bound the filters compare against.
		//The heuristic takes as input a time limit, a tiny one here
		heuristic.setTimelimitInS(0.1);
		//insertion followed by 2-opt
		heuristic.insertionAnd2OPTHeuristic();

		feasbound = heuristic.getCost();
	}
	
	
	/**
	 * small main for tests, not used
	 * @param args (not used)
	 */
	public static void main(String[] args)
	{
		ParseurTSP p=new ParseurTSP("./data/Tsp/ftv170.atsp");
		
		TSPInstance tdata = p.parse();
		
		DirectedHeldAndKarp solverLR = new DirectedHeldAndKarp(tdata,false,new PowSG(100000.0,0.995));
		
		debugLag=true;
		
		// All domain values are opened before the first solve.
		solverLR.getStateDomains().setToAllPossible();
		solverLR.solveRelaxation();
		System.out.println("LR: "+solverLR.getNbIter()+" "+solverLR.getCostLB()+" "+solverLR.getTime());
	}


}
