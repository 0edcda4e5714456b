/*
 * Runs example programs that print their results, captures what they write to System.out and
 * checks the printed numbers. printed swaps the standard output for a buffer around one run, and
 * values turns that text into a map from each printed name to its number. The tests then check an
 * objective and a signed combination of multipliers, the in and out degrees of each city, and a
 * printed lower bound.
 */
package applications.tsp.bench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ExamplesRelaxationTest {

	/** what the runnable prints on System.out */
	static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer, and the finally block puts the real
		// output back even when the runnable throws.
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/** the "name: value" pairs of a print */
	static Map<String, Double> values(String text) {
		Map<String, Double> v = new HashMap<>();
		// Matches a word, a colon, an optional space and a number made of digits, dots, E and
		// minus signs; "z: 79.0" gives z = 79.0, and a name printed twice keeps its last value.
		Matcher m = Pattern.compile("(\\w+): ?(-?[0-9.E-]+)").matcher(text);
		while (m.find())
			v.put(m.group(1), Double.parseDouble(m.group(2)));
		return v;
	}

	@Test
	public void dualExampleAAAIReachesItsOptimum() {
		Map<String, Double> v = values(printed(ExamplesRelaxation::dualExampleAAAI));
		assertEquals(79.0, v.get("z"), 1e-9);
		// A signed sum of the printed multipliers l2 to l7.
		double comb = v.get("l2") - v.get("l3") - v.get("l4") + v.get("l5") + v.get("l6") - v.get("l7");
		assertEquals(-6.5, comb, 1e-6);
	}

	@Test
	public void heldAndKarpLinearProgramMeetsEveryDegree() {
		Map<String, Double> v = values(printed(TSPDebug::exampleHKInLinProg));
		assertEquals(9.0, v.get("OBJECTIF"), 1e-6);
		for (char city = 'a'; city <= 'f'; city++) {
			double out = 0, in = 0;
			for (Map.Entry<String, Double> arc : v.entrySet()) {
				// Only two-letter names count as arcs, from the first letter to the second; "ab:
				// 1.0" adds 1 to the out degree of a and the in degree of b.
				if (arc.getKey().length() == 2) {
					out += arc.getKey().charAt(0) == city ? arc.getValue() : 0;
					in += arc.getKey().charAt(1) == city ? arc.getValue() : 0;
				}
			}
			assertEquals(1.0, out, 1e-6);
			assertEquals(1.0, in, 1e-6);
		}
	}

	@Test
	public void heldAndKarpBoundOnG4() {
		String text = printed(ExamplesRelaxation::exempleHK_G4);
		// The trailing space keeps "LB: 90" from matching, and the whole print is the failure
		// message.
		assertTrue(text, text.contains("LB: 9 "));
	}
}
