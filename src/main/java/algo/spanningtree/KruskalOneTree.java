package algo.spanningtree;

import applications.tsp.TSPInstance;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Stack;

/**
 * A 1-tree. Edges touching node 0 are kept out of alledges, so Kruskal spans nodes 1..n-1. Node 0
 * is then attached by two edges, which closes exactly one cycle, through node 0.
 */
public class KruskalOneTree extends KruskalSpanningTree {


	/**
	 * Edge list connected to 0.
	 */
	protected LinkedList<Edge> edgesConnectedToZero = new LinkedList<Edge>();
	/**
	 * the first and second edges to connect node zero in the tree w/ root 0.
	 */
	protected Edge e1, e2;
	/**
	 * Costliest edge in the tree before the node-0 edges.
	 */
	protected Edge lastInTree;
	/**
	 * backbone edges connected to node 0.
	 */
	protected Edge backbone_e1, backbone_e2;
	/**
	 * faster access to data.
	 */
	protected Edge[][] edges_matrix;
	/**
	 * marked nodes BS.
	 */
	protected BitSet mark;


	public KruskalOneTree(TSPInstance data) {
		super(data);
		initMaxEdgeWData();
		initCycleDetectionData();
	}


	public final LinkedList<Edge> getEdgesConnectedToZero() {
		return edgesConnectedToZero;
	}


	public final LinkedList<Edge> getBackbone() {
		return backbone;
	}

	/**
	 * @return the backbone_e1
	 */
	public Edge getBackbone_e1() {
		return backbone_e1;
	}

	/**
	 * @return the backbone_e2
	 */
	public Edge getBackbone_e2() {
		return backbone_e2;
	}

	/**
	 * lastInTree is the costliest edge in the tree before the node-0 edges. On a cost tie with e1
	 * or e2, lastInTree is returned.
	 */
	public Edge getEdgeWithMaxCostInTour(){
		Edge maxE1E2 = e1.getCost() > e2.getCost()? e1 : e2;
		if (lastInTree.getCost() < maxE1E2.getCost())
			return maxE1E2;
		return lastInTree;
	}

	/**
	 * Requires every node to have degree 2. tour[c] holds the successor of c. The walk starts at
	 * end, or at 0 when end is -1. start decides the direction: it should be a neighbour of end,
	 * otherwise the first listed neighbour is taken.
	 */
	public int[] getTour(int start, int end){
		assert isATour();
		int tour[] = new int[data.getNbCities()];
		int prevTown = start;
		int currentTown = end == -1 ? 0 : end;

		for (int i=0; i<data.getNbCities(); i++){
			int n1 = connections[currentTown].get(0);
			int n2 = connections[currentTown].get(1);

			if (prevTown == n1) tour[currentTown] = n2;
			else tour[currentTown] = n1;
			prevTown = currentTown; 
			currentTown = tour[currentTown]; 
		}
		return tour;
	}

	/**
	 * Deletes all edges.
	 */
	@Override
	public void clearEdgeList() {
		alledges.clear();
		backbone.clear();
		edgesConnectedToZero.clear();
		for (int i=0; i<edges_matrix.length; i++){
			Arrays.fill(edges_matrix[i], null);
		}
		backbone_e1 = backbone_e2 = null;
	}
	/**
	 * Adds an edge, keeping edges connected to node 0 apart.
	 * @param e  the edge to add
	 */
	@Override
	public void addEdge(Edge e) {
		if (e.getExtremite1() == 0 || e.getExtremite2() == 0)
			edgesConnectedToZero.add(e);
		else alledges.add(e);
		// Every edge, including those at node 0, is also stored in the matrix for O(1) lookup by
		// extremities.
		fillMatrix(e);
	}

	@Override
	public void addBackbone(Edge e) {
		// The first backbone edge at node 0 goes to backbone_e1 and the second to backbone_e2. Any
		// further one overwrites backbone_e2.
		if (e.getExtremite1() == 0 || e.getExtremite2() == 0)
			if (backbone_e1 == null)
				backbone_e1 = e;
			else 
				backbone_e2 = e;
		else backbone.add(e);
		fillMatrix(e);
	}


	public void reinitEdgesList() {
		alledges.clear();
		edgesConnectedToZero.clear();
		// fully connected graph: one edge per pair i < j
		for (int i=0; i<data.getNbCities() ; i++)
			for (int j=i+1; j<data.getNbCities() ; j++){
				addEdge(new Edge(i, j, Math.min(data.getDist(i, j), data.getDist(j, i))));
			}
	}

	/**
	 * Both orientations are stored, so lookups work as [a][b] or [b][a]. A later edge on the same
	 * pair replaces the earlier one.
	 */
	private final void fillMatrix(Edge e) {
		edges_matrix[e.getExtremite1()][e.getExtremite2()] = e;
		edges_matrix[e.getExtremite2()][e.getExtremite1()] = e;
	}

	/**
	 * Building a 1-tree will always return a valid solution unless node zero is issued from
	 * less than 2 arcs.
	 * @return true if conditions for building at least one 1-tree are satisfied, 
	 * false otherwise.
	 */
	public boolean feasibilityConditions(){
		// at least 2 edges are needed for all instances
		int nbEdgesConnectedToZero = edgesConnectedToZero.size() 
				+ (backbone_e1 != null ? 1 : 0) 
				+ (backbone_e2 != null ? 1 : 0);
		return nbEdgesConnectedToZero >= 2;
	}


	@Override
	public void kruskalSolve(boolean fromScratch) {
		assert feasibilityConditions();
		super.kruskalSolve(fromScratch);
		// Read before e1 and e2 are appended, so it is the costliest edge off node 0. getFirst
		// throws if the solution is empty.
		lastInTree = super.getEdgeWithMaxCostInTour();
		if (backbone_e1 != null && backbone_e2 != null){
			e1 = backbone_e1;
			e2 = backbone_e2;
		}
		else {
			// With one backbone edge at node 0, the cheapest free edge at node 0 completes it.
			// With none, the two cheapest are used. Fewer than 2 candidates would index past the
			// array.
			Edge[] sortfirstEdges = sortEdges(edgesConnectedToZero);
			e1 = (backbone_e1 != null ? backbone_e1 : sortfirstEdges[0]); 
			e2 = (backbone_e1 != null ? sortfirstEdges[0] : sortfirstEdges[1]);
		}
		// Appended without union-find checks, so node 0 ends with degree 2.
		addEdgeInSolution(e1);
		addEdgeInSolution(e2);
	}

	// ===========================================================================
	// Replacement reduction costs 

	private void initMaxEdgeWData() {
		edges_matrix = new Edge[data.getNbCities()][data.getNbCities()];
		mark = new BitSet();
	}

	/**
	 * Computes replacement and inclusion costs for every edge in solution, upon solving a 1-tree.
	 */
	public void computeReplacementInclusionCosts() {
		// Order matters. The first step resets tree replacement costs and all max cycle costs to
		// MAX_VALUE and needs sortedEdges from the last kruskalSolve. The next step needs e1 and
		// e2. computeReplacementCosts relies on the MAX_VALUE reset.
		buildAndSortNonTreeEdges();
		initializeEdgesRelatedToZero();
		computeMaxCycleCosts();
		computeReplacementCosts();
	}


	/**
	 * Creates a list with all edges not in solution, sorted by their costs, 
	 * in order to compute their replacement edge costs 
	 * @see KruskalOneTree#computeReplacementCosts()
	 * 
	 * @see KruskalOneTree#computeReplacementInclusionCosts()
	 */

	public void buildAndSortNonTreeEdges() {

		nonTreeEdges.clear();

		// sortedEdges excludes edges at node 0, so those are handled by
		// initializeEdgesRelatedToZero. nonTreeEdges keeps the ascending cost order.
		for (Edge e : sortedEdges){
			if (! isInTree(e)) nonTreeEdges.add(e); 
			else e.setReplacementCost(Double.MAX_VALUE); // edge in tree: set replacement cost to MAX_VALUE
			e.setMaxCycleCost(Double.MAX_VALUE);
		}		
	}

	private void initializeEdgesRelatedToZero() {
		double minArcToZero = Double.MAX_VALUE;
		for (Edge e :  edgesConnectedToZero){
			if (minArcToZero > e.getCost())
				minArcToZero = e.getCost();
			// max cycle cost of edges related to node 0 is the max weight of the two tree edges at node 0
			e.setMaxCycleCost (getMaxWeightConnectedToZero());
		}
		// the edges connected to node 0 get the cheapest edge to node 0 as replacement cost
		e1.setReplacementCost(minArcToZero);
		e2.setReplacementCost(minArcToZero);
	}

	/**
	 * Computes the max cycle cost for every edge, from every node except zero.
	 * 
	 * @see KruskalOneTree#computeReplacementInclusionCosts() 
	 */
	public void computeMaxCycleCosts(){ 
		for (int i=1; i<data.getNbCities(); i++){
			buildMaxFromNode(i);
		}
	}


	/**
	 * Depth-first walk of the tree from i that never enters node 0. maxCycleCost[v] is the
	 * heaviest edge on the path i..v, and mandatory edges count as 0. Example: path i-a (3), a-b
	 * (7), b-c (2) gives 7 for edge (i,c).
	 */
	private void buildMaxFromNode(int i) {
		double[] maxCycleCost = new double[data.getNbCities()];
		mark.clear();
		Stack<Integer> stack = new Stack<Integer>();
		stack.push(i);
		mark.set(i); // not refering i anymore
		mark.set(0); // node 0 is excluded from the traversal
		while (!stack.isEmpty()){
			int current = stack.pop().intValue();
			mark.set(current); // current node is now marked
			for (int k=0; k<connections[current].size(); k++){ // suivants
				int next = connections[current].list[k];
				if (!mark.get(next)){
					// max edge weight on the tree path from i to next (mandatory edges count as 0)
					maxCycleCost[next] = Math.max(maxCycleCost[current], 
							edges_matrix[current][next].isMandatory()? 0.0 :  
								edges_matrix[current][next].getCost());
					// Null when no edge (i,next) was ever added.
					Edge edge_inext = edges_matrix[i][next];// get edge (i, next), if any
					if (edge_inext != null)
						edge_inext.setMaxCycleCost(maxCycleCost[next]);
					stack.push(next);
				}
			}
		}

	}
	/**
	 * Since edges related to zero are in tree, their max cycle weight is given
	 * by the maximum of their edges weight.
	 * @return the maximum weight of the two edges connected to zero edge in tree
	 */
	private double getMaxWeightConnectedToZero() {
		return Math.max(e1.getCost(), e2.getCost());
	}

	// ========================================================================
	// Replacement cost.

	private int[] temp_pred;
	private LinkedList<Edge> nonTreeEdges;
	/**
	 * Initialize data for cycle detection, and max weight detection.
	 */
	private void initCycleDetectionData() {
		temp_pred = new int[data.getNbCities()];
		nonTreeEdges = new LinkedList<Edge>();
	}

	/**
	 * Computes the replacement cost for every edge in the tree.
	 * This algorithm returns when the replacement cost was marked for as many
	 * non mandatory tree edges as expected, or when every non tree edge was scanned.
	 * 
	 * Edges related to node 0 are treated separately from other edges.
	 * <p>
	 * Replacement cost =
	 * <ul>
	 * <li>(i,j) with i,j != 0 => 
	 * min cost of every (i',j') not in tree whose cycle in the tree contains (i,j)
	 * <li>(i,j) with i or j = 0 => 
	 * min cost of every edge connected to node 0
	 * </ul>
	 */
	public void computeReplacementCosts() {

		// Counts tree edges that are neither non-zero backbone nor at node 0. For example, n=10
		// with no backbone gives 10-0-2 = 8.
		int edgesToMark = solution.size() - backbone.size() - 2; // soluce without backbone, and edges connected to zero
		int nbEdgeInSolMarked = 0;
		for (Edge e : nonTreeEdges){ // nontree edges are already sorted by their cost 
			if (nbEdgeInSolMarked >= edgesToMark) break;
			// tree edges in the cycle closed by e
			LinkedList<Edge> cycle = extractCycleBetween(e.getExtremite1(), e.getExtremite2());

			for (Edge ec : cycle){
				// Non-tree edges come in ascending cost and the test is strict. So a tree edge's
				// cost drops from MAX_VALUE only once, to its minimum, and each non-mandatory edge
				// is counted at most once. This allows the early break.
				if (ec.getReplacementCost() > e.getCost()){
					ec.setReplacementCost(e.getCost());
					if (! ec.isMandatory())
						nbEdgeInSolMarked++;
				}
			}// next edge in the cycle
		}// next non tree edge (i,j)

	}

	/**
	 * @return true if the replacement cost for each edge in solution has been set, false otherwise.
	 */
	private boolean allCostsComputed() {
		for (Edge e : solution){
			if (! e.isMandatory() && (e.getReplacementCost() == Double.MAX_VALUE))
				return false;
		}
		return true;
	}

	/**
	 * Extracts the cycle.
	 * @param i first extremity.
	 * @param j second extremity (initial) i -> j.
	 * @return the tree edges on the path between j and i, avoiding node 0.
	 */
	public LinkedList<Edge> extractCycleBetween(int i, int j) {
		LinkedList<Edge> cycle = new LinkedList<Edge>();
		// 0 means "no predecessor yet". This works because node 0 is never visited and never
		// recorded as a predecessor.
		Arrays.fill(temp_pred, 0);
		Stack<Integer> stack = new Stack<Integer>();
		stack.push(i);
		while (!stack.isEmpty()){
			int current = stack.pop().intValue();

			for (int k=0; k<connections[current].size(); k++){ // suivants
				int next = connections[current].list[k];
				// record the predecessor of each node on the tree paths from i, skipping node 0
				if (temp_pred[next] == 0 && next != i && next != 0){
					temp_pred[next] = current;
					stack.push(next);
				}
			}

		}

		stack.clear();
		stack.push(j);
		while (!stack.isEmpty()){
			int current = stack.pop().intValue();
			for (int k=0; k<connections[current].size(); k++){ // suivants
				int next = connections[current].list[k];
				// walk back the predecessors from j towards i
				if (temp_pred[current]== next && next != 0){
					cycle.add(edges_matrix[current][next]);
					stack.push(next);
				}
			}

		}

		return cycle;
	}

	/**
	 * @return the nonTreeEdges sorted by their costs.
	 */
	public LinkedList<Edge> getNonTreeEdges() {
		return nonTreeEdges;
	}

	// Replacement cost.
	// ==========================================================================


}
