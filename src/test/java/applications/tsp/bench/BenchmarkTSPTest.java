/*
 * Writes a 9-city EUC_2D TSPLIB file into a fresh temporary folder, runs BenchmarkTSP on that
 * folder and inspects the table it prints. One test checks the columns of each row for an instance
 * with no tabled optimum. The other gives the file a name the benchmark already knows, and expects
 * an Error.
 */
package applications.tsp.bench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BenchmarkTSPTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** a 9-city instance whose optimum is in no table */
	private File instance(String fileName) throws IOException {
		// "NODE_COORD_SECTION" has no colon, so ParseurTSP takes the next lines as coordinates.
		StringBuilder s = new StringBuilder("NAME: " + fileName + "\nTYPE: TSP\nDIMENSION: 9\n"
				+ "EDGE_WEIGHT_TYPE: EUC_2D\nNODE_COORD_SECTION\n");
		for (int i = 0; i < 9; i++)
			s.append(i + 1).append(' ').append((i * 37) % 101).append(' ').append((i * 59) % 97).append('\n');
		// Each call gets its own folder, so the benchmark reads only this file.
		File dir = folder.newFolder();
		Files.write(new File(dir, fileName).toPath(), s.append("EOF\n").toString().getBytes());
		return dir;
	}

	@Test
	public void anInstanceOutOfTheTableGetsItsRows() throws IOException {
		File dir = instance("mine9.tsp");
		// The options are set by read before solveFromFiles, which uses them.
		BenchmarkTSP.read(new String[] {"-timelimit", "20", "-sym", "1"});
		String text = ExamplesRelaxationTest.printed(() -> BenchmarkTSP.solveFromFiles(dir.getPath(), false));
		// The count of separators gives the number of rows for the instance: five.
		assertEquals(5, text.split("mine9\\.tsp +& TSP").length - 1);
		for (String row : text.split("\n")) {
			// Columns are separated by "&" with optional spaces around it.
			String[] c = row.split(" *& *");
			if (!row.startsWith("mine9"))
				continue;
			// UB and BEST are the heuristic's tour, the gaps are not negative and the row has its best
			assertEquals(row, Double.parseDouble(c[11]), Double.parseDouble(c[14]), 0);
			assertEquals(row, Double.parseDouble(c[11]), Double.parseDouble(c[15]), 0);
			assertTrue(row, Double.parseDouble(c[13]) >= 0 && Double.parseDouble(c[16]) >= 0);
			assertEquals(row, "1", c[19]);
		}
		text = ExamplesRelaxationTest.printed(() -> BenchmarkTSP.solveFromFiles(dir.getPath(), true));
		assertTrue(text, text.contains("LNP*"));
	}

	@Test
	public void aWrongOptimumStopsTheBenchmark() throws IOException {
		// The name is borrowed while the contents are the 9 random-like points, so the computed
		// optimum cannot match the value the benchmark holds for that name.
		File dir = instance("burma14.tsp");
		BenchmarkTSP.read(new String[] {"-timelimit", "20", "-relax", "0"});
		// The printed wrapper sits inside assertThrows, so the Error escapes through it to the
		// assertion.
		Error e = assertThrows(Error.class,
				() -> ExamplesRelaxationTest.printed(() -> BenchmarkTSP.solveFromFiles(dir.getPath(), false)));
		assertTrue(e.getMessage().startsWith("Error on optimal solution of TSP burma14.tsp 3323"));
	}
}
