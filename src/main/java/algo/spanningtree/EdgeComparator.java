package algo.spanningtree;

import java.util.Comparator;

/**
 * Orders edges by increasing cost.
 */
public class EdgeComparator implements Comparator<Edge> {

	@Override
	public int compare(Edge e1, Edge e2) {
		return Double.compare(e1.getCost(), e2.getCost());
	}
}
