package algo.spanningtree;

import algo.tools.BipartiteSet;
import algo.tools.UnionFind;

import applications.tsp.TSPInstance;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * Kruskal minimum spanning tree. Backbone edges are forced in first and unioned, so later edges
 * cannot close a cycle with them.
 */
public class KruskalSpanningTree {

	protected TSPInstance data;

	protected UnionFind struct;
	protected LinkedList<Edge> alledges;
	protected LinkedList<Edge> backbone;
	protected double cost;
	protected LinkedList<Edge> solution;
	protected BipartiteSet[] connections;
	protected Edge[] sortedEdges;

	public KruskalSpanningTree(TSPInstance data) {
		struct = new UnionFind(data.getNbCities());
		this.data = data;
		alledges = new LinkedList<Edge>();
		solution = new LinkedList<Edge>();
		backbone = new LinkedList<Edge>();
		connections = new BipartiteSet[data.getNbCities()];

		for (int i=0; i<data.getNbCities() ; i++){
			connections[i] = new BipartiteSet(data.getNbCities());
			connections[i].clear();
		}
	}

	public LinkedList<Edge> getAlledges() {
		return alledges;
	}
	public int getDegreeInSol(int i){
		return connections[i].size();
	}

	public boolean isATour(){
		for (int i=0; i<data.getNbCities() ; i++){
			if (connections[i].size() != 2) 
				return false;
		}
		return true;

	}

	public boolean isInTree(Edge e) {
		return isInTree(e.getExtremite1(), e.getExtremite2());
	}
	public boolean isInTree(int source, int dest) {
		// if source is connected to dest
		for (int i=0; i<connections[source].size(); i++){
			if (connections[source].list[i] == dest)
				return true;
		}
		return false;
	}
	public Edge getEdgeWithMaxCostInTour(){
		// Backbone edges come first in solution, so the last edge is not always the costliest.
		Edge max = solution.getFirst();
		for (Edge e : solution)
			if (e.getCost() >= max.getCost()) max = e;
		return max;
	}
	public double getCost() {
		return cost;
	}
	public LinkedList<Edge> getSolution(){
		return solution;
	}

	/**
	 * Breadth-first walk over solution edges. It sums getDist in the direction of travel; nodes
	 * not reached keep 0. In a tree each path is unique, so this is the path length.
	 */
	public int[] distanceFromRoot(int from) {
		int[] dist = new int[data.getNbCities()];

		boolean[] marked = new boolean[data.getNbCities()];
		marked[from] = true; dist[from] = 0;

		Queue<Integer> openNodes = new LinkedList<Integer>();
		openNodes.add(from);

		while (!openNodes.isEmpty()){
			int i = openNodes.poll().intValue();
			BipartiteSet reachable = connections[i];
			for (int j=0; j<=reachable.last; j++){
				int reachable_from_i = reachable.list[j];
				if (!marked[reachable_from_i]){
					openNodes.add(reachable_from_i);
					marked[reachable_from_i] = true; 
					dist[reachable_from_i] = dist[i] + data.getDist(i, reachable_from_i);
				}
			}
		}
		return dist;
	}

	//=========================================================================
	// DATA addition METHOD

	/**
	 * Rebuilds the list of all edges of the complete graph.
	 */
	public void reinitEdgesList() {
		alledges.clear();

		// fully connected graph: one edge per pair i < j
		for (int i=0; i<data.getNbCities() ; i++)
			for (int j=i+1; j<data.getNbCities() ; j++){
				alledges.add(new Edge(i, j, Math.min(data.getDist(i, j), data.getDist(j, i))));
			}
	}

	public void clearEdgeList() {
		alledges.clear();
		backbone.clear();
	}

	/**
	 * Adds an edge.
	 * @param e  the edge to add
	 */
	public void addEdge(Edge e) {
		alledges.add(e);
	}

	/**
	 * Adds an edge that must be in the solution.
	 * @param e  the backbone edge to add
	 */
	public void addBackbone(Edge e) {
		backbone.add(e);
	}

	//=========================================================================
	// KRUSKAL method

	public boolean reinitSolution(){
		// Returns false as soon as a backbone edge closes a cycle. The backbone edges added so far
		// stay in the solution.
		cost = 0;
		solution.clear();
		for (int i=0; i<data.getNbCities(); i++)
			connections[i].clear();

		struct.reinit();

		for (Edge e : backbone){
			// if adding the backbone is ok
			if (!createCycle(e)) {
				struct.union(e.getExtremite1(), e.getExtremite2());
				addEdgeInSolution(e);
			}
			// the instance is not admissible.
			else{
				return false;
			}
		} 
		return true;

	}
	/**
	 * True when both extremities are already in the same union-find component.
	 */
	public final boolean createCycle(Edge e){
		return struct.findSet(e.getExtremite1()) == struct.findSet(e.getExtremite2());
	}

	public void kruskalSolve(){
		kruskalSolve(true);
	}
	/**
	 * Basic kruskal algorithm; solving min spanning tree problem. 
	 * Backbone edges are added first, then the remaining edges are picked by increasing cost.
	 * @see KruskalSpanningTree#addEdge(Edge)
	 * @param fromScratch if desired to get a new edges List, set to true, 
	 * 			else, false value will decrease execution time.
	 */

	public void kruskalSolve(boolean fromScratch) {

		// With false, alledges is reused as built through addEdge, skipping the O(n²) rebuild.
		if (fromScratch)
			reinitEdgesList();
		if (reinitSolution()){
			// now pick edges and return solution
			sortedEdges = sortEdges(alledges); 

			for (Edge e : sortedEdges){
				if (! createCycle(e)) {
					struct.union(e.getExtremite1(), e.getExtremite2());
					addEdgeInSolution(e);
				}
			}
		}
		else{
			// MAX_VALUE marks an inadmissible backbone. sortedEdges is not refreshed in this case.
			cost = Double.MAX_VALUE;
		}
	}


	/**
	 * Does not update union-find; callers that need cycle checks call union first.
	 */
	protected void addEdgeInSolution(Edge e) {
		cost += e.getCost();
		this.solution.addLast(e);

		connections[e.getExtremite1()].add(e.getExtremite2());
		connections[e.getExtremite2()].add(e.getExtremite1());
	}

	// sorting edges by cost: insertion sort for small lists, Arrays.sort otherwise
	public Edge[] sortEdges(LinkedList<Edge> edges){
		Edge[] tedges = new Edge[edges.size()];
		edges.toArray(tedges);
		if (edges.size() < 1000)
			triInsertion(tedges);
		else 
			Arrays.sort(tedges, new EdgeComparator());

		return tedges;
	}
	public void triInsertion(Edge[] tab){
		int taille = tab.length;
		for(int i=1;i<taille;i++){
			int k =i;
			Edge tabi = tab[i];
			double val = tab[i].getCost();
			// The strict comparison leaves equal-cost edges in their input order.
			while(k>=1 && val < tab[k-1].getCost()){
				tab[k]=tab[k-1];
				k--;
			}
			tab[k]=tabi;
		}
	}



	public void showSol() {
		System.out.println(solution);

	}
	/**
	 * Checks the graph's connexity, using a DFS approach over the solution edges.
	 * @return true if the solution corresponds to a connex graph, false otherwise.
	 */
	public boolean checkConnexityOfSolution(){
		// getFirst throws on an empty solution. Each edge is linked to remaining edges sharing an
		// extremity, which takes O(m²) time.
		Stack<Edge> sedges = new Stack<Edge>();
		LinkedList<Edge> remaining = new LinkedList<Edge>();
		remaining.addAll(solution);
		sedges.add(remaining.getFirst());
		remaining.removeFirst();
		Iterator<Edge> iter;
		Edge edge;

		while (!sedges.isEmpty()){
			edge = sedges.pop();
			iter = remaining.iterator();
			while (iter.hasNext()){
				Edge cedge = iter.next();
				if (cedge.getExtremite1() == edge.getExtremite1() || cedge.getExtremite1() == edge.getExtremite2()
						|| cedge.getExtremite2() == edge.getExtremite1() || cedge.getExtremite2() == edge.getExtremite2()){
					sedges.push(cedge);
					iter.remove();
				}
			}
		}
		return remaining.size() == 0;
	}


	public static void main(String[] args) {

		boolean trace = true;
		int n =20;
		for (int seed=0; seed<1 ; seed++){
			long tps = System.currentTimeMillis();
			TSPInstance tdata = new TSPInstance(n);
			tdata.genereateRandom(seed, true);

			if (trace) System.out.print("KRUSKAL["); 
			tps = System.currentTimeMillis();
			KruskalSpanningTree tree = new KruskalSpanningTree(tdata);
			tree.kruskalSolve();
			tree.showSol();
			tps = System.currentTimeMillis() - tps;
			if (trace) System.out.print("v: " + tree.getCost() + " ");
			if (trace) System.out.println("t: " + tps + "]");

			if (trace) System.out.print("KRUSKAL["); 
			tps = System.currentTimeMillis();
			KruskalOneTree tree2 = new KruskalOneTree(tdata);
			tree2.kruskalSolve(true);
			tree2.computeReplacementInclusionCosts();
			tree2.showSol();
			tps = System.currentTimeMillis() - tps;
			if (trace) System.out.print("v: " + tree2.getCost() + " ");
			if (trace) System.out.println("t: " + tps + "]");
		}

	}
}
