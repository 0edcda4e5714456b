package applications.tsp.lagr.hk.undirected;

import algo.lagrangiandual.IStateOfDomains;
import algo.lagrangiandual.LRDualSolver;
import algo.lagrangiandual.LRSubPbSupport;
import algo.lagrangiandual.LRSubProblem;
import algo.lagrangiandual.dualconstraints.DualizedDegreeHK;
import algo.spanningtree.Edge;
import algo.spanningtree.KruskalOneTree;

import applications.tsp.TSPInstance;
import applications.tsp.relaxation.domains.NonOrientedStateOfDomains;

import java.util.LinkedList;

/**
 * IMPORTANT, in the one tree, the cities are numbered from 0 to n-1 in the problem, tree manipulates other indices
 * (see KruskalOneTree)
 * 
 *
 */
public class OneTreeSubPb implements LRSubProblem{

	/**
	 * Instance of the transformed TSP
	 */
	protected TSPInstance data;
	
	
	/**
	 * last computed bound
	 */
	protected double bound;
	
	/**
	 * last cost computed for the variable part of the bound
	 */
	protected double variable_bound;
	/**
	 * last computed fixed (constant) part of the bound
	 */
	protected double cste_bound;
	

	/**
	 * dualized constraints that couple the subproblem with other subproblems
	 */
	protected DualizedDegreeHK[] dualizedCstrs;
	
	/**
	 * over-approximated domain
	 */
	protected NonOrientedStateOfDomains undirected_domains;
	

	
	/**
	 * desired data structure to compute a min 1-tree
	 */
	protected KruskalOneTree tree;
	
	/**
	 * support for the solution of the subproblem that we enrich with the structures required to follow incoming directions from the solver (oriented, non oriented)
	 */	
	protected OneTreeSupport tree_support;
	
	/**
	 * edges not in the tree that we consider "far" enough to be removed from the domains
	 */
	protected LinkedList<Edge> filteredEdge;
	/**
	 * edges in the tree that we consider "far" enough to being in any feasible tour to be declared mandatory
	 */	
	protected LinkedList<Edge> mandatoryEdge;
	
	
	/**
	 * basic constructor
	 * @param data, the data (transformed version for the oneTree)
	 * @param dcs, the dualized constraint associated to each city of our problem (original and transformed coincide on these cities)
	 */
	public OneTreeSubPb(TSPInstance data, DualizedDegreeHK[] dcs)
	{
		this.data = data;
		bound = 0;
		dualizedCstrs = dcs;
		// The tree is created before build(), which subclasses override and which runs while their
		// own fields are still unset.
		tree = new KruskalOneTree(data);
		
		build();
	}
	
	public void build()
	{
		undirected_domains = new NonOrientedStateOfDomains(data);
		this.tree_support =  new OneTreeSupport();
		this.filteredEdge = new LinkedList<Edge>();
		this.mandatoryEdge = new LinkedList<Edge>();
	}
	
	@Override
	public double getBound() {
		return bound;
	}

	@Override
	public LRSubPbSupport getSupport() {
		return tree_support;
	}
	
	@Override
	public IStateOfDomains getDomain() {
		return undirected_domains;
	}
	
	public KruskalOneTree getOneTree()
	{
		return tree;
	}

	@Override
	public double getCsteInCurrentSol() {
		throw new Error("Subproblem unable yet to provide its linear equation");
	}

	@Override
	public double getCoefInCurrentSol(int i) {
		throw new Error("Subproblem unable yet to provide its linear equation");
	}

	@Override
	public int getLHS(int ctIdx) {
		return tree.getDegreeInSol(ctIdx);
	}

	@Override
	public boolean feasibleSolFound()
	{
		return tree_support.aTourHasBeenFound;
	}
	
	
	@Override
	public void initializePartialState()
	{
		// The edge list is rebuilt from the domains on each call. The flags are cleared because
		// filtering results are stored on the shared Edge objects.
		tree.clearEdgeList();
		
		//puts in the edge list the edges of the domain, in the order of the domain lists
		for(Edge e : this.undirected_domains.possible_edges)
		{
			e.setFiltered(false);
			e.setMandatory(false);
			tree.addEdge(e);
		}

		// Grounded edges are forced into the tree as backbone. Marking them mandatory keeps them
		// out of both filters, which only test undecided edges.
		for(Edge e : this.undirected_domains.grounded_edges)
		{
			e.setMandatory(true); //they do not have to be filtered
			e.setFiltered(false);
			tree.addBackbone(e);
		}

	}

	public void computeFixedPartOfLB()
	{

		cste_bound = 0;
		
		// The constant part is the sum of the constants of the dualized constraints, one per city
		// of the converted data.
		for(int k=0;k<data.getNbCities();k++)
		{			
			cste_bound += dualizedCstrs[k].getCst();
		}
	}

	private void fixCost(Edge e)
	{
		// The Lagrangian cost is the original cost minus both endpoint multipliers. For example,
		// cost 10 with lambdas 2 and 3 gives 5.
		e.setCost(e.getOriginalCost() - dualizedCstrs[e.getExtremite1()].getLambda() - dualizedCstrs[e.getExtremite2()].getLambda());
	}
	
	/**
	 * computes the Lagrangian costs of the possible and grounded edges
	 */
	protected void initCosts()
	{

		//the initially enabled edges
		for(Edge e:this.undirected_domains.possible_edges)
		{
			fixCost(e);
		}
		//the grounded edges
		for(Edge e:this.undirected_domains.grounded_edges)
		{
			fixCost(e);
		}
	}
	
	@Override
	public void reset() {
		//the undirected domains objects are kept
		tree_support.reset();
		
		// run() adds to variable_bound with +=, so it must be zeroed here; without reset, a second
		// run would count the tree twice.
		variable_bound = 0;
		cste_bound = 0;
		bound = 0;
	}

	@Override
	public boolean run() {
		
		computeFixedPartOfLB();
		
		initCosts();
		
		// On failure no bound or support is stored, and bound keeps its last value (0 after
		// reset).
		if(!tree.feasibilityConditions())
		{
			return false;
		}
		
		tree.kruskalSolve(false);
		
		if(!tree.checkConnexityOfSolution()){
			return false;
		}
		
		this.variable_bound += tree.getCost();

		//the bound is the cste part + the obtained bounds on variable part.	
		bound = cste_bound + variable_bound - LRDualSolver.EPSILON; //EPSILON for security
		
		tree_support.storeSupport(tree);
		
		return true;
		
	}
	
	/**
	 * applies the Lagrangian filtering to the subproblem
	 * @param ub, upper bound
	 */
	public void collectForbiddenValues(double ub) {

		// Both filters read the replacement and max-cycle costs, so these must be computed first.
		tree.computeReplacementInclusionCosts();
		
		filterForbiddenEdgesInOneTree(ub);
		filterMandatoryEdges(ub);		
	}


	/**
	 * removes the non tree edges whose insertion in the tree exceeds the upper bound
	 * @param feasbound
	 */
	public void filterForbiddenEdgesInOneTree(double feasbound) {

		double newLB = cste_bound + variable_bound - LRDualSolver.EPSILON;

		for(Edge e: undirected_domains.possible_edges)
		{
			if(e.isEdgeUndecided())
			{
				if(!tree.isInTree(e)) //only consider forbiddeness of non tree edges
				{
					// Inserting e and dropping the costliest edge on the cycle it closes raises
					// the bound by cost minus maxCycle. For example, LB 100, cost 8, max 3 gives
					// 105; against an upper bound of 104, e is removed.
					if(newLB + e.getCost() - e.getMaxCycleCost() > feasbound )
					{
						removeEdge(e);
					}
				}
			}	
		}
	}
		
	
	/**
	 * marks an edge as filtered, overridden by the oriented version
	 * @param e, the edge to remove (wrt the non oriented version)
	 */
	protected void removeEdge(Edge e)
	{
		this.filteredEdge.add(e);
		e.setFiltered(true);
	}

	/**
	 * force a tree edge as mandatory when its replacement exceeds the upper bound
	 * @param feasbound, upper bound
	 */
	public void filterMandatoryEdges(double feasbound) {

		double newLB = cste_bound + variable_bound - LRDualSolver.EPSILON;
		
		for(Edge e: tree.getSolution())
		{
			// Grounded and already decided edges are skipped.
			if(e.isEdgeUndecided())
			{
				// found an element to filter
				if(newLB + e.getReplacementCost() - e.getCost() > feasbound  )
				{
					forceAsMandatory(e);
				}

			}
		}
	}
	
	/**
	 * put an edge in the mandatory list
	 * @param e, the edge to force as mandatory
	 */
	protected void forceAsMandatory(Edge e)
	{
		this.mandatoryEdge.add(e);
		e.setMandatory(true);
	}
	
	
	/**
	 * per iteration reset of filtering mechanisms
	 */
	public void resetFiltering()
	{
		// Only the lists are cleared here; the edge flags are reset in initializePartialState.
		this.filteredEdge.clear();
		this.mandatoryEdge.clear();
	}
	
	public LinkedList<Edge> getFilteredEdges()
	{
		return filteredEdge;
	}
	
	public LinkedList<Edge> getMandatoryEdges()
	{
		return mandatoryEdge;
	}	
	
}
