/*
 * Reads a TSPLIB text file into a TSPInstance in two passes. The first pass sorts the lines into a
 * header map of "KEY: value" pairs, a list of coordinate rows and one flat list of weight tokens.
 * The second builds the n by n matrix, from the weights when EDGE_WEIGHT_TYPE is EXPLICIT and from
 * the coordinates otherwise. A failure to read the file or to parse its contents is rethrown as an
 * Error that names the path.
 */
package applications.tsp.bench;

import applications.tsp.TSPInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reader of the TSPLIB files (.tsp and .atsp): EDGE_WEIGHT_TYPE EUC_2D, CEIL_2D, ATT and GEO, and
 * EXPLICIT with EDGE_WEIGHT_FORMAT FULL_MATRIX, UPPER_ROW, LOWER_DIAG_ROW and UPPER_DIAG_ROW.
 */
public class ParseurTSP {

	protected String path;

	public ParseurTSP(String path) {
		this.path = path;
	}

	/**
	 * @return the instance of the file, with its name, class and distances (diagonal set to 0)
	 */
	public TSPInstance parse() {
		List<String> lines;
		try {
			// The whole file is read into memory, so the sections can be parsed in any order
			// before DIMENSION is used.
			lines = Files.readAllLines(Paths.get(path));
		} catch (IOException e) {
			throw new Error("Cannot read the TSPLIB file " + path, e);
		}
		HashMap<String, String> header = new HashMap<>();
		List<String[]> coords = new ArrayList<>();
		List<String> weights = new ArrayList<>();
		String section = "";
		for (String line : lines) {
			String l = line.trim();
			if (l.isEmpty())
				continue;
			// Lines after EOF are ignored even if they hold more data.
			if (l.equals("EOF"))
				break;
			if (Character.isLetter(l.charAt(0))) {
				// a keyword: "KEY: value", "KEY : value" or the start of a data section
				int colon = l.indexOf(':');
				// A keyword line without a colon starts a data section. A "KEY: value" line resets
				// the section to "", so any numeric lines after it are dropped until the next
				// section keyword.
				section = colon < 0 ? l : "";
				if (colon >= 0)
					header.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
			} else if (section.equals("NODE_COORD_SECTION")) {
				coords.add(l.split("\\s+"));
			} else if (section.equals("EDGE_WEIGHT_SECTION")) {
				// Weights may be spread over lines in any way; fillExplicit consumes them in
				// reading order.
				for (String w : l.split("\\s+"))
					weights.add(w);
			}
		}
		try {
			// A missing DIMENSION makes parseInt throw NumberFormatException, which the catch
			// below turns into an Error.
			int n = Integer.parseInt(header.get("DIMENSION"));
			int[][] dist = new int[n][n];
			String type = header.getOrDefault("EDGE_WEIGHT_TYPE", "");
			if (type.equals("EXPLICIT"))
				fillExplicit(dist, header.getOrDefault("EDGE_WEIGHT_FORMAT", ""), weights);
			else
				fillFromCoordinates(dist, type, coords);
			String name = header.getOrDefault("NAME", Paths.get(path).getFileName().toString());
			// Only the first word of TYPE is kept, for example "TSP"; a missing TYPE gives "".
			String tspClass = header.getOrDefault("TYPE", "").split("\\s+")[0];
			return new TSPInstance(name, tspClass, dist);
		} catch (RuntimeException e) {
			throw new Error("Cannot read the TSPLIB file " + path + ": " + e.getMessage(), e);
		}
	}

	private void fillExplicit(int[][] dist, String format, List<String> weights) {
		int n = dist.length;
		int k = 0;
		for (int i = 0; i < n; i++) {
			int from, to;
			// The format decides which columns of row i take the next tokens. For n = 3 with
			// UPPER_ROW, three tokens fill (0,1), (0,2) and (1,2).
			switch (format) {
			case "FULL_MATRIX": from = 0; to = n - 1; break;
			case "UPPER_ROW": from = i + 1; to = n - 1; break;
			case "UPPER_DIAG_ROW": from = i; to = n - 1; break;
			case "LOWER_DIAG_ROW": from = 0; to = i; break;
			default: throw new IllegalArgumentException("unknown EDGE_WEIGHT_FORMAT " + format);
			}
			for (int j = from; j <= to; j++) {
				// Too few tokens throws IndexOutOfBoundsException, which parse rewraps.
				dist[i][j] = Integer.parseInt(weights.get(k++));
				// The triangular formats give one half of the matrix only, so each entry is
				// mirrored.
				if (!format.equals("FULL_MATRIX"))
					dist[j][i] = dist[i][j];
			}
		}
	}

	private void fillFromCoordinates(int[][] dist, String type, List<String[]> coords) {
		int n = dist.length;
		double[] x = new double[n];
		double[] y = new double[n];
		for (String[] c : coords) {
			// Node numbers in the file start at 1. A node that is never listed stays at (0,0).
			int i = Integer.parseInt(c[0]) - 1;
			x[i] = Double.parseDouble(c[1]);
			y[i] = Double.parseDouble(c[2]);
		}
		if (type.equals("GEO")) {
			// latitudes and longitudes in radians, from degrees.minutes
			for (int i = 0; i < n; i++) {
				x[i] = geoToRadians(x[i]);
				y[i] = geoToRadians(y[i]);
			}
		}
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (i != j)
					dist[i][j] = distance(type, x[i], y[i], x[j], y[j]);
	}

	private static double geoToRadians(double v) {
		// The integer part is degrees and the fraction is minutes over 100. For example, 16.30
		// gives 16 + 5 * 0.30 / 3 = 16.5 degrees. The cast truncates toward zero, so a negative
		// value keeps the same sign in both parts.
		int deg = (int) v;
		return 3.141592 * (deg + 5.0 * (v - deg) / 3.0) / 180.0;
	}

	/**
	 * TSPLIB's rounding rules of each distance kind; for GEO, x is the latitude and y the
	 * longitude in radians
	 */
	private static int distance(String type, double xi, double yi, double xj, double yj) {
		double dx = xi - xj;
		double dy = yi - yj;
		switch (type) {
		case "EUC_2D":
			// Rounding is to the nearest integer: dx = 3 and dy = 4 give 5.0 + 0.5, cast to 5.
			return (int) (Math.sqrt(dx * dx + dy * dy) + 0.5);
		case "CEIL_2D":
			// dx = dy = 1 gives sqrt(2) = 1.414, rounded up to 2.
			return (int) Math.ceil(Math.sqrt(dx * dx + dy * dy));
		case "ATT":
			double r = Math.sqrt((dx * dx + dy * dy) / 10.0);
			int t = (int) (r + 0.5);
			// dx = dy = 10 gives r = sqrt(20) = 4.472 and t = 4. Since t < r, the result is 5.
			return t < r ? t + 1 : t;
		case "GEO":
			double q1 = Math.cos(yi - yj);
			double q2 = Math.cos(xi - xj);
			double q3 = Math.cos(xi + xj);
			return (int) (6378.388 * Math.acos(0.5 * ((1.0 + q1) * q2 - (1.0 - q1) * q3)) + 1.0);
		default:
			// A file without EDGE_WEIGHT_TYPE reaches this line with type "".
			throw new IllegalArgumentException("unknown EDGE_WEIGHT_TYPE " + type);
		}
	}
}
