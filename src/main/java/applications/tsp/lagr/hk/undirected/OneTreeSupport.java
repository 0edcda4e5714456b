package applications.tsp.lagr.hk.undirected;

import algo.lagrangiandual.IStateOfDomains;
import algo.lagrangiandual.LRSubPbSupport;
import algo.spanningtree.Edge;
import algo.spanningtree.KruskalOneTree;

import applications.tsp.relaxation.domains.StateOfDomains;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * support of a solution for the oneTree relaxation
 * the forbidden/mandatory lists are not taken into consideration
 * 
 */
public class OneTreeSupport extends LRSubPbSupport{

	
	/**
	 * if it was found a feasible solution (tour)
	 */
	protected boolean aTourHasBeenFound;
	
	
	/**
	 * solution around the current multipliers (unordered), stored as pairs of extremities
	 */
	protected LinkedList<Integer> sol;
	
	public OneTreeSupport()
	{
		this.sol = new LinkedList<Integer>();
	}
	
	/**
	 * clone constructor
	 * @param instance
	 */
	public OneTreeSupport(OneTreeSupport instance)
	{
		// The list itself is copied, so a later storeSupport on the source leaves this copy
		// unchanged.
		this.sol = new LinkedList<Integer>();
		this.sol.addAll(instance.sol);

		this.aTourHasBeenFound = instance.aTourHasBeenFound;
	}
	
	/**
	 * build the support from scratch each time
	 * @param tree, output of the kruskal computation of the min 1-tree
	 */
	protected void storeSupport(KruskalOneTree tree)
	{
		sol.clear();
		for(Edge e : tree.getSolution())
		{
			this.sol.add(e.getExtremite1());
			this.sol.add(e.getExtremite2());
		}

		// The flag is only ever set to true here and only cleared by reset(). Once a tour is seen,
		// it stays true until the next reset.
		if(tree.isATour()){
			this.aTourHasBeenFound = true;
		}
	}

	/**
	 * for each run clear the structure and do not consider it as a tour (or possible tour)
	 */
	public void reset()
	{
		this.sol.clear();
		this.aTourHasBeenFound = false;
	}

	@Override
	public double getValue(int varIdx) {

		// The tree is not projected onto variables, so any call throws an Error.
		throw new Error("no projection of the tree on the domains");
	}
	
	@Override
	public LRSubPbSupport copySolution() {
		return new OneTreeSupport(this);
	}
	
	@Override
	public boolean isCompatibleWithDomain(IStateOfDomains domain) {
		
		StateOfDomains dom = (StateOfDomains) domain;
		
		Iterator<Integer> soliter = sol.iterator();
		while(soliter.hasNext()){
			// sol holds pairs, so two next() calls per step require an even size.
			int origin = soliter.next();
			int end = soliter.next();
			// An undirected edge fits the domain if either direction is allowed.
			if(!dom.next[origin].contain(end) && (!dom.next[end].contain(origin))){ //check both directions for oneTrees
				return false;
			}
		}
		return true;
	}

	
	@Override
	public String pretty() {
		
		Iterator<Integer> soliter = sol.iterator();
		String s="";
		while(soliter.hasNext()){
			int city = soliter.next();
			int nextcity = soliter.next();
			// In the undirected case the arrow follows the stored extremity order, not a travel
			// direction.
			s += String.format("(%s -> %s)", city, nextcity);
		}
		return s;
		
	}
	
	public LinkedList<Integer> getSol()
	{
		return this.sol;
	}


}
