/*
 * Starts the host once for the class, then calls UiHelper's static text helpers and a TileMap
 * built from two resource paths by name through Host, checking what they return or fill in.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the text helpers and the map's path search, run inside the host (UiHelper loads its fonts there, TileMap draws into an image). */
public class TextRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void parseTableSplitsRowsAndCellsAndDropsQuotes() throws Exception {
		// Rows split at ';' and cells at ' ', but the quotes keep "a b" as one cell and are
		// dropped from it.
		String[][] t = (String[][]) Host.call("UiHelper", "parseTable", "1 \"a b\";2 3 4;", ';', ' ');
		assertArrayEquals(new String[] { "1", "a b" }, t[0]);
		assertArrayEquals(new String[] { "2", "3", "4" }, t[1]);
		// Null text gives null rather than an empty table.
		assertNull(Host.call("UiHelper", "parseTable", null, ';', ' '));
	}

	@Test
	public void tokenizeSplitsAtTheDelimitersAndTheOperators() throws Exception {
		Vector<String> tokens = new Vector<String>();
		// The helper fills the passed Vector; '+' and '*' split even without spaces around them,
		// so \1*2 gives \1, *, 2.
		Host.call("UiHelper", "tokenize", "\\21 + \\1*2", " ", tokens);
		assertEquals(Arrays.asList("\\21", "+", "\\1", "*", "2"), tokens);
	}

	@Test
	public void findPathGoesAShortestWayOverOpenGround() throws Exception {
		Object map = Host.type("TileMap").getConstructor(String.class, String.class).newInstance("/map/tiles", "/map/1");
		Host.call(map, "setStart", 4, 4);                   // the village square
		Host.call(map, "setGoal", 6, 6);
		assertTrue((Boolean) Host.call(map, "findPath", 4));
		Vector<int[]> path = new Vector<int[]>();
		Host.call(map, "copyPath", path);
		// Five points are four unit moves, the Manhattan distance |6-4|+|6-4| between start and
		// goal, which is what a shortest way over open ground takes.
		assertEquals(5, path.size());
		for (int i = 1; i < path.size(); i++) {
			// Each neighbouring pair differs by exactly one column or one row, so the path has no
			// diagonal moves or jumps.
			assertEquals(1, Math.abs(path.get(i)[0] - path.get(i - 1)[0]) + Math.abs(path.get(i)[1] - path.get(i - 1)[1]));
		}
	}
}
