/*
 * Starts the game with a JAD file that sets a game-center URL and WAPEXIT true, then picks
 * main-menu row 4. The MIDlet must be destroyed after exactly one request is recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class MenuLinkExitTest {

	@Test
	public void withWapExitTheLinkRowQuitsTheGame() throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		// Two property lines, each ending in a newline, written as UTF-8.
		out.write("GameCenterUrl: http://127.0.0.1/center/\nWAPEXIT: true\n".getBytes("UTF-8"));
		out.close();
		Menu.start(false, "--propertiesjad", jad.getPath());
		Menu.choose(4);
		Host.await("the MIDlet was destroyed", () -> Host.get("Engine.Midlet.instance") == null, 5000);
		// Only one request: the link row's request happens before the MIDlet ends.
		assertEquals(1, Host.requests.size());
	}
}
