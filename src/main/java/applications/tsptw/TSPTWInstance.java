package applications.tsptw;

import applications.tsp.TSPInstance;

/**
 * TSP instance with time windows; only its time-window class is read.
 */
public class TSPTWInstance extends TSPInstance {

	/**
	 * class of the time windows
	 */
	protected String classW;

	public TSPTWInstance(String name, String tspClass, int[][] distances, String classW) {
		super(name, tspClass, distances);
		this.classW = classW;
	}

	public String getClassW() {
		return classW;
	}
}
