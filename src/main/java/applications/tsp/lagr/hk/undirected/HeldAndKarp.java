package applications.tsp.lagr.hk.undirected;

import algo.lagrangiandual.LRDualSolver;
import algo.lagrangiandual.SubGradient;
import algo.spanningtree.Edge;
import algo.spanningtree.KruskalOneTree;

import applications.tsp.TSPInstance;
import applications.tsp.bench.ParseurTSP;
import applications.tsp.lagr.hk.AbstractHK;
import applications.tsp.relaxation.AbstractNonOrientedTSPRelaxation;

import java.util.LinkedList;

/**
 * Class for the Held and Karp relaxation for the symmetric/undirected case
 *
 */
public class HeldAndKarp extends AbstractHK implements AbstractNonOrientedTSPRelaxation
{
	/**
	 * constructor with the default gradient for the given subgradient type
	 * @param data, the data
	 * @param LRFilter, true iff the filtering should be applied 
	 * @param subg, type of subgradient
	 */
	public HeldAndKarp(TSPInstance data, boolean LRFilter, SubGradient.Type subg)
	{
		// The undirected relaxation uses the data as given, with no conversion.
		super(data,LRFilter,getDefaultHKGradient(data,subg));
	}

	/**
	 * 
	 * constructor using a given dual solver
	 * @param data, the data
	 * @param LRFilter, true iff the filtering should be applied
	 * @param dsolver, the dual solver for the dual problem of the Lagrangian relaxation
	 */
	public HeldAndKarp(TSPInstance data, boolean LRFilter, LRDualSolver dsolver)
	{
		super(data,LRFilter,dsolver);
	}


	@Override
	public boolean isOriented() {return false;}
	@Override
	public boolean isPathSolution() {return false;}
	/**
	 * The relaxed solution holds n edges, as a tour does.
	 */
	@Override
	public boolean nArcsSolution() {return true;}

	@Override
	public int getSpeed() {
		return SLOW;
	}			

	@Override
	public boolean isIterative() {
		return true;
	}
	
	@Override
	public boolean isTimeRelaxation() {
		return false;
	}

	@Override
	public String getName() {
		return "HK_"+this.dualsolver.getName();
	}

	@Override
	public LinkedList<Edge> getFilteredEdges() {
		// This cast requires subpb to be a OneTreeSubPb.
		return ((OneTreeSubPb) subpb).getFilteredEdges();
	}

	@Override
	public LinkedList<Edge> getMandatoryEdges() {
		return ((OneTreeSubPb) subpb).getMandatoryEdges();
	}

	/**
	 * @return the 1-tree of the subproblem
	 */
	public KruskalOneTree getOneTree() {
		return ((OneTreeSubPb) subpb).getOneTree();
	}



	/**
	 * small main for tests, not used
	 * @param args (not used)
	 */
	public static void main(String[] args)
	{
				
		ParseurTSP p=new ParseurTSP("./data/Tsp/ch130.tsp");			

		TSPInstance tdata = p.parse();

		// LRFilter is true here, so filtering runs during the solve.
		HeldAndKarp solverLR = new HeldAndKarp(tdata,true,AbstractHK.getNewtonHKGradient(tdata));
		
		debugLag=true;
		
		// All domain values are opened before the first solve.
		solverLR.getStateDomains().setToAllPossible();
		solverLR.solveRelaxation();
		System.out.println("LR: "+solverLR.getNbIter()+" "+solverLR.getCostLB()+" "+solverLR.getTimeInS());
	}

}
