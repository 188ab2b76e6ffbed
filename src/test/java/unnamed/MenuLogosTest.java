/*
 * Puts copies of logo1.png as logo2 to logo4 in a temporary folder given to the emulator as its
 * class path. The intro must then end at the sound prompt with the scene's logoCount at 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MenuLogosTest {

	/** Three copies of logo1.png, as logo2..logo4, in a folder first on the MIDlet's class path. */
	@Test
	public void withAllFourLogoFilesTheIntroEndsAtTheSoundPrompt() throws Exception {
		File dir = Files.createTempDirectory("logos").toFile();
		// The resource is read from the test class path, so the copies match the first logo byte
		// for byte.
		byte[] logo = Files.readAllBytes(new File(MenuLogosTest.class.getResource("/logo1.png").toURI()).toPath());
		for (int i = 2; i <= 4; i++) Files.write(new File(dir, "logo" + i + ".png").toPath(), logo);
		Host.start("--appclasspath", dir.getPath());
		Host.await("the sound prompt after four logos", () -> Menu.state() == Menu.SOUND_PROMPT, 60000);
		Host.awaitText("是否开启声音", 10000);
		// Four logos counted: the original plus the three copies.
		assertEquals(4, Host.num(Host.get(Menu.scene(), "logoCount")));
	}
}
