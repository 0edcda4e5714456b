/*
 * Tests KruskalSpanningTree by comparing its cost with a local Prim on random symmetric instances,
 * for sizes that the test's own comment ties to two sorting paths. Other tests check that a forced
 * backbone edge is reported as the costliest tour edge, and that a KruskalOneTree solved twice
 * from scratch keeps its cost. The last test checks group counts and membership in
 * ExtendedUnionFind.
 */
package algo.spanningtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import algo.tools.ExtendedUnionFind;

import applications.tsp.TSPInstance;

import java.util.Arrays;

import org.junit.Test;

public class KruskalSpanningTreeTest {

	/** cost of a minimum spanning tree by Prim's algorithm */
	private static int prim(TSPInstance data) {
		// Prim in O(n^2) over the full matrix, starting at city 0. best[i] is the cheapest
		// distance from the tree to city i.
		int n = data.getNbCities();
		int[] best = new int[n];
		boolean[] in = new boolean[n];
		Arrays.fill(best, Integer.MAX_VALUE);
		// Only city 0 starts below Integer.MAX_VALUE, so it is picked first and adds nothing to
		// the cost.
		best[0] = 0;
		int cost = 0;
		for (int k = 0; k < n; k++) {
			int u = -1;
			for (int i = 0; i < n; i++)
				if (!in[i] && (u < 0 || best[i] < best[u]))
					u = i;
			in[u] = true;
			cost += best[u];
			for (int i = 0; i < n; i++)
				best[i] = Math.min(best[i], data.getDist(u, i));
		}
		return cost;
	}

	@Test
	public void kruskalFindsAMinimumSpanningTreeWithBothSorts() {
		// 20 cities sort their 190 edges by insertion, 60 cities their 1770 edges with EdgeComparator
		for (int n : new int[] {20, 60}) {
			TSPInstance data = new TSPInstance(n);
			// The seed is n. Symmetric distances make Prim's undirected cost comparable with the
			// tree's cost.
			data.genereateRandom(n, true);
			KruskalSpanningTree tree = new KruskalSpanningTree(data);
			tree.kruskalSolve();
			assertEquals(prim(data), (int) tree.getCost());
			assertEquals(n - 1, tree.getSolution().size());
			assertTrue(tree.checkConnexityOfSolution());
		}
	}

	@Test
	public void theCostliestEdgeMayBeABackboneOne() {
		TSPInstance data = new TSPInstance(8);
		data.genereateRandom(3, true);
		// Random symmetric distances are at most round(1000 * sqrt(2)) = 1414, so 1000000 exceeds
		// every other edge.
		Edge forced = new Edge(1, 2, 1000000);
		for (KruskalSpanningTree tree : new KruskalSpanningTree[] {new KruskalSpanningTree(data), new KruskalOneTree(data)}) {
			// The edge list is reset before the backbone is added, so a solve cannot start from a
			// stale list.
			tree.reinitEdgesList();
			tree.addBackbone(forced);
			tree.kruskalSolve(false);
			assertEquals(forced, tree.getEdgeWithMaxCostInTour());
		}
	}

	@Test
	public void aOneTreeSolvedAgainFromScratchKeepsItsCost() {
		TSPInstance data = new TSPInstance(8);
		data.genereateRandom(5, true);
		KruskalOneTree tree = new KruskalOneTree(data);
		tree.reinitEdgesList();
		tree.kruskalSolve(false);
		double cost = tree.getCost();
		// The second solve follows a fresh reset, as the first one did.
		tree.reinitEdgesList();
		tree.kruskalSolve(false);
		assertEquals(cost, tree.getCost(), 0);
		assertEquals(7, tree.getEdgesConnectedToZero().size());
	}

	@Test
	public void extendedUnionFindKeepsTheElementsOfEachGroup() {
		ExtendedUnionFind uf = new ExtendedUnionFind(6);
		uf.union(0, 1);
		uf.union(2, 3);
		// Joining 1 and 3 merges the pairs {0,1} and {2,3}. The union of 3 and 0 then changes
		// nothing, which leaves {0..3}, {4} and {5}.
		uf.union(1, 3);
		uf.union(3, 0);
		assertEquals(3, uf.getNbGroups());
		int root = uf.findSetExtendeUF(2);
		assertEquals(4, uf.getComponent(root).size());
		for (int e = 0; e < 4; e++)
			assertTrue(uf.getComponent(root).contain(e));
		assertEquals(uf.findSetExtendeUF(0), root);
		// reinit returns to six singletons.
		uf.reinit();
		assertEquals(6, uf.getNbGroups());
	}
}
