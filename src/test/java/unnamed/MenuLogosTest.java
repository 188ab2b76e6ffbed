package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MenuLogosTest {

	/** The game reads its resources where its classes are: three copies of logo1.png join it there. */
	@Test
	public void withAllFourLogoFilesTheIntroEndsAtTheSoundPrompt() throws Exception {
		byte[] logo = Files.readAllBytes(new File("target/classes/logo1.png").toPath());
		for (int i = 2; i <= 4; i++) Files.write(new File("target/classes/logo" + i + ".png").toPath(), logo);
		try {
			Host.start();
			Host.await("the sound prompt after four logos", () -> Menu.state() == Menu.SOUND_PROMPT, 60000);
			Host.awaitText("是否开启声音", 10000);
			assertEquals(4, Host.num(Host.get(Menu.scene(), "logoCount")));
		} finally {
			for (int i = 2; i <= 4; i++) new File("target/classes/logo" + i + ".png").delete();
		}
	}
}
