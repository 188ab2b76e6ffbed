/*
 * Starts the host, waits for a screen whose corner is white and whose point (120,160) has the
 * colour of logo1.png's centre, then checks the scene's class and the canvas's alive value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletStartsAndDrawsTheFirstLogo() throws Exception {
		Host.start();
		BufferedImage logo = ImageIO.read(getClass().getResource("/logo1.png"));
		// Masking drops the alpha byte, so a pixel 0xFF336699 compares as 0x336699 with the
		// screen's pixel whatever alpha either image stores.
		final int logoColour = logo.getRGB(logo.getWidth() / 2, logo.getHeight() / 2) & 0xffffff;
		Host.await("the white logo screen with logo 1 in the middle", () -> {
			BufferedImage s = Host.screen();
			return (s.getRGB(3, 3) & 0xffffff) == 0xffffff && (s.getRGB(120, 160) & 0xffffff) == logoColour;
		}, 10000);
		assertEquals("MenuScene", Host.scene().getClass().getSimpleName());
		Object canvas = Host.get("Engine.Midlet.canvas");
		assertEquals(true, Host.get(canvas, "alive"));
	}
}
