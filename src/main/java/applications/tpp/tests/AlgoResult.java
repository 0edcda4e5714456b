package applications.tpp.tests;

/**
 * Sums of the nodes and of the time of an algorithm over a series of runs.
 */
public class AlgoResult {

	protected String name;
	protected long nodes;
	protected long time;

	public AlgoResult(String name, int nodes, int time) {
		this.name = name;
		this.nodes = nodes;
		this.time = time;
	}

	public void addNodes(int n) {
		nodes += n;
	}

	public void addTime(int t) {
		time += t;
	}

	@Override
	public String toString() {
		return name + " NODES: " + nodes + " TIME: " + time;
	}
}
