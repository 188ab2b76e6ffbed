package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the text helpers, run inside the host (UiHelper loads its fonts there). */
public class TextRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void parseTableSplitsRowsAndCellsAndDropsQuotes() throws Exception {
		String[][] t = (String[][]) Host.call("UiHelper", "parseTable", "1 \"a b\";2 3 4;", ';', ' ');
		assertArrayEquals(new String[] { "1", "a b" }, t[0]);
		assertArrayEquals(new String[] { "2", "3", "4" }, t[1]);
		assertNull(Host.call("UiHelper", "parseTable", null, ';', ' '));
	}
}
