package applications.tsp;

import java.util.Random;

/**
 * Instance of the travelling salesman problem: nbCities cities and an integer distance matrix,
 * the distance of a city to itself being 0.
 */
public class TSPInstance {

	/**
	 * number of cities
	 */
	public int nbCities;

	/**
	 * dist[i][j] is the cost of the arc i -> j
	 */
	protected int[][] dist;

	/**
	 * NAME and TYPE (TSP or ATSP) of the instance
	 */
	protected String name;
	protected String tspClass;

	/**
	 * the known optimum, -1 when unknown
	 */
	protected int bestKnownSol = -1;

	/**
	 * factor that turned the distances into integers
	 */
	protected int scaleFactor = 1;

	/**
	 * n cities, to be filled by genereateRandom
	 */
	public TSPInstance(int n) {
		this("random" + n, "ATSP", new int[n][n]);
	}

	public TSPInstance(int[][] distances) {
		this("matrix" + distances.length, null, distances);
		tspClass = isSymmetric() ? "TSP" : "ATSP";
	}

	public TSPInstance(String name, String tspClass, int[][] distances) {
		this.name = name;
		this.tspClass = tspClass;
		this.nbCities = distances.length;
		this.dist = new int[nbCities][];
		for (int i = 0; i < nbCities; i++) {
			dist[i] = distances[i].clone();
			dist[i][i] = 0;
		}
	}

	public int getNbCities() {
		return nbCities;
	}

	public int getDist(int i, int j) {
		return dist[i][j];
	}

	public boolean isSymmetric() {
		for (int i = 0; i < nbCities; i++)
			for (int j = i + 1; j < nbCities; j++)
				if (dist[i][j] != dist[j][i])
					return false;
		return true;
	}

	/**
	 * @return an upper bound on the cost of any tour: the sum over the cities of their largest
	 *         distance to another city
	 */
	public int getUb() {
		int ub = 0;
		for (int i = 0; i < nbCities; i++) {
			int max = 0;
			for (int j = 0; j < nbCities; j++)
				max = Math.max(max, dist[i][j]);
			ub += max;
		}
		return ub;
	}

	public int getBestKnownSol() {
		return bestKnownSol;
	}

	public void setBestKnownSol(int bestKnownSol) {
		this.bestKnownSol = bestKnownSol;
	}

	public int getScaleFactor() {
		return scaleFactor;
	}

	public String getName() {
		return name;
	}

	public String getTspClass() {
		return tspClass;
	}

	public void print() {
		System.out.println(name + " (" + tspClass + ", " + nbCities + " cities)");
		for (int i = 0; i < nbCities; i++) {
			StringBuilder s = new StringBuilder();
			for (int j = 0; j < nbCities; j++)
				s.append(String.format("%6d", dist[i][j]));
			System.out.println(s);
		}
	}

	public void genereateRandom(int seed) {
		genereateRandom(seed, false);
	}

	/**
	 * Fills the matrix from the seed: rounded euclidean distances between random points of a
	 * 1000x1000 square when symmetric, independent random arc costs in [1,1000] otherwise.
	 */
	public void genereateRandom(int seed, boolean symmetric) {
		Random rand = new Random(seed);
		name = "random" + nbCities + "_" + seed;
		tspClass = symmetric ? "TSP" : "ATSP";
		double[] x = new double[nbCities];
		double[] y = new double[nbCities];
		for (int i = 0; i < nbCities; i++) {
			x[i] = rand.nextDouble() * 1000;
			y[i] = rand.nextDouble() * 1000;
		}
		for (int i = 0; i < nbCities; i++) {
			for (int j = 0; j < nbCities; j++) {
				if (i == j)
					dist[i][j] = 0;
				else if (symmetric)
					dist[i][j] = (int) Math.round(Math.hypot(x[i] - x[j], y[i] - y[j]));
				else
					dist[i][j] = 1 + rand.nextInt(1000);
			}
		}
	}

	/**
	 * @return the instance of n+1 cities of the dedicated CP model, where node n is a copy of the
	 *         depot 0 that closes the tour 0 -> ... -> n -> 0
	 */
	public TSPInstance convTwoHomes() {
		int n = nbCities;
		int[][] d = new int[n + 1][n + 1];
		for (int i = 0; i < n; i++) {
			System.arraycopy(dist[i], 0, d[i], 0, n);
			d[i][n] = dist[i][0];
			d[n][i] = dist[0][i];
		}
		d[0][n] = 0;
		d[n][0] = 0;
		return copyHeaderTo(new TSPInstance(name, tspClass, d));
	}

	/**
	 * @return the symmetric instance of 2n cities on which the directed Held and Karp runs an
	 *         undirected 1-tree: city i+n is the copy of i, the edge {i+n, j} costs the arc i -> j,
	 *         the edge {i, i+n} costs -M with M larger than any tour, and two originals or two
	 *         copies are M apart
	 */
	public TSPInstance conversion() {
		int n = nbCities;
		int M = getUb() + 1;
		int[][] d = new int[2 * n][2 * n];
		for (int i = 0; i < 2 * n; i++)
			for (int j = 0; j < 2 * n; j++)
				if (i != j)
					d[i][j] = M;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i != j) {
					d[i + n][j] = dist[i][j];
					d[j][i + n] = dist[i][j];
				}
			}
			d[i][i + n] = -M;
			d[i + n][i] = -M;
		}
		return copyHeaderTo(new TSPInstance(name, tspClass, d));
	}

	private TSPInstance copyHeaderTo(TSPInstance inst) {
		inst.bestKnownSol = bestKnownSol;
		inst.scaleFactor = scaleFactor;
		return inst;
	}
}
