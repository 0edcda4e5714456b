/*
 * Writes small TSPLIB-style texts to temporary files, parses them with ParseurTSP and compares the
 * distances read through getDist with expected matrices. coords builds a three-city coordinate
 * file for one edge weight type, parse writes and reads any text, and matrix copies all pairwise
 * distances. The tests cover rounding for four coordinate types, four explicit matrix formats with
 * the diagonal set to zero, and the Error raised for a missing file or an unknown type.
 */
package applications.tsp.bench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import applications.tsp.TSPInstance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseurTSPTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TSPInstance parse(String name, String text) throws IOException {
		// TemporaryFolder gives each test a fresh folder and newFile fails on an existing name, so
		// names must differ within one test.
		File f = folder.newFile(name);
		Files.write(f.toPath(), text.getBytes());
		return new ParseurTSP(f.getPath()).parse();
	}

	private static int[][] matrix(TSPInstance t) {
		int[][] m = new int[t.getNbCities()][t.getNbCities()];
		for (int i = 0; i < m.length; i++)
			for (int j = 0; j < m.length; j++)
				m[i][j] = t.getDist(i, j);
		return m;
	}

	/**
	 * The file is named after the type so an error message can be checked for that name.
	 */
	private TSPInstance coords(String type, String nodes) throws IOException {
		return parse(type + ".tsp", "NAME: pts\nTYPE: TSP\nDIMENSION: 3\nEDGE_WEIGHT_TYPE: " + type
				+ "\nNODE_COORD_SECTION\n" + nodes + "EOF\n");
	}

	@Test
	public void coordinateKindsFollowTsplibRounding() throws IOException {
		String nodes = "1 0 0\n2 3.0 4.0\n3 0.4 0.4\n";
		// EUC_2D rounds to nearest: (0,0)-(3,4) is 5, (0,0)-(0.4,0.4) is 0.57 so 1,
		// (3,4)-(0.4,0.4) is sqrt(19.72) = 4.44 so 4; CEIL_2D rounds 4.44 up to 5.
		assertArrayEquals(new int[][] {{0, 5, 1}, {5, 0, 4}, {1, 4, 0}}, matrix(coords("EUC_2D", nodes)));
		assertArrayEquals(new int[][] {{0, 5, 1}, {5, 0, 5}, {1, 5, 0}}, matrix(coords("CEIL_2D", nodes)));
		// sqrt(250) = 15.8 rounds to 16; sqrt(10) = 3.16 and sqrt(200) = 14.1 round below, so 4 and 15
		assertArrayEquals(new int[][] {{0, 16, 4}, {16, 0, 15}, {4, 15, 0}},
				matrix(coords("ATT", "1 0 0\n2 30 40\n3 10 0\n")));
		// GEO coordinates are degrees.minutes: 0.30 is half a degree, 1 degree is 111.3 km
		assertArrayEquals(new int[][] {{0, 112, 56}, {112, 0, 56}, {56, 56, 0}},
				matrix(coords("GEO", "1 0.0 0.0\n2 1.0 0.0\n3 0.30 0.0\n")));
	}

	@Test
	public void explicitFormatsFillTheMatrixAndZeroTheDiagonal() throws IOException {
		// A space before the colon, unlike the other headers, checks that both spellings of the
		// separator parse.
		String head = "NAME : m\nTYPE : TSP\nDIMENSION : 3\nEDGE_WEIGHT_TYPE : EXPLICIT\nEDGE_WEIGHT_FORMAT : ";
		int[][] sym = {{0, 1, 2}, {1, 0, 3}, {2, 3, 0}};
		// UPPER_ROW lists only the entries above the diagonal, row by row: 1 2, then 3.
		assertArrayEquals(sym, matrix(parse("a.tsp", head + "UPPER_ROW\nEDGE_WEIGHT_SECTION\n1 2\n3\nEOF\n")));
		// LOWER_DIAG_ROW includes the diagonal (0; 1 0; 2 3 0), split over lines unlike the rows,
		// so values are read as a stream of numbers.
		assertArrayEquals(sym, matrix(parse("b.tsp", head + "LOWER_DIAG_ROW\nEDGE_WEIGHT_SECTION\n0 1 0 2\n3 0\nEOF\n")));
		// The diagonal 9s still come out as 0, and a file without an EOF line is accepted.
		assertArrayEquals(sym, matrix(parse("c.tsp", head + "UPPER_DIAG_ROW\nEDGE_WEIGHT_SECTION\n9 1 2 9 3 9\n")));
		// Trailing spaces after values, a double space after the name and 9999 on the diagonal
		// with irregular line breaks; the nine numbers fill rows in order, giving 9999 4 5 / 6
		// 9999 7 / 8 9 9999 before the diagonal is zeroed.
		TSPInstance full = parse("d.atsp", "NAME:  d\nTYPE: ATSP \nDIMENSION: 3\nEDGE_WEIGHT_TYPE: EXPLICIT\n"
				+ "EDGE_WEIGHT_FORMAT: FULL_MATRIX \nEDGE_WEIGHT_SECTION\n 9999 4 5\n 6 9999\n 7 8 9 9999\nEOF\n");
		assertArrayEquals(new int[][] {{0, 4, 5}, {6, 0, 7}, {8, 9, 0}}, matrix(full));
		assertEquals("d", full.getName());
		assertEquals("ATSP", full.getTspClass());
		assertFalse(full.isSymmetric());
	}

	@Test
	public void unreadableOrUnknownFilesEndInAnErrorNamingTheFile() {
		String missing = new File(folder.getRoot(), "none.tsp").getPath();
		// The parser signals failure with an Error, not an exception, and its message names the
		// file.
		Error e = assertThrows(Error.class, () -> new ParseurTSP(missing).parse());
		assertTrue(e.getMessage().contains("none.tsp"));
		e = assertThrows(Error.class, () -> coords("EUC_3D", "1 0 0 0\n2 1 1 1\n3 2 2 2\n"));
		assertTrue(e.getMessage().contains("EUC_3D.tsp"));
	}
}
