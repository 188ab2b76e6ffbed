/*
 * Volume dialog for the menu: five steps of 20, from 0 to 100, applied at once to the shared music
 * player. Confirm or cancel sets pressed, and cancel first restores the volume read by loadVolume.
 * saveVolume then turns sound on or off depending on whether the volume is 0.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VolumeBar extends Sprite
{
	private byte volume;
	private byte offsetX;	// X偏移
	private byte offsetY;	// Y偏移
	private Image icon;
	private byte blinkTick;
	boolean pressed;
	private byte savedVolume;
	private MusicPlayer music;
	private final MenuScene owner;
	
	public final void loadVolume()
	{
		pressed = false;
		// With no player, the menu music is started at volume 0 before its volume is read.
		if (music.player == null)
		{
			music.setVolume(0);
			music.play(owner.musicId, -1);
		}
		volume = (byte) music.volume;
		savedVolume = volume;
	}
	
	public final void saveVolume()
	{
		owner.soundEnabled = volume != 0;
		if (!owner.soundEnabled)
			music.release();
	}
	
	public VolumeBar(MenuScene owner)
	{
		this.owner = owner;
		volume = 0;
		music = Midlet.canvas.audio;
		icon = GameData.acquireImage("/system/2").frames[0];
		loadVolume();
		posX = 70;
		posY = 110;
		width = 100;
		height = 70;
		// Centres a 30 by 36 area: (100 - 30) >> 1 = 35 and (70 - 36) >> 1 = 17.
		offsetX = (byte) (width - 30 >> 1);
        offsetY = (byte) (height - 36 >> 1);
	}
	
	public final void update()
	{
		blinkTick++;
		blinkTick %= 12;
		switch (KeyInput.getKeys())
		{
		case 4:
			// These guards keep volume between 0 and 100 in steps of 20: 80 rises to 100, and
			// further presses do nothing.
			if (volume >= 20)
			{
				volume -= 20;
				music.setVolume(volume);
			}
			KeyInput.clearKeys();
			break;

		case 8:
			if (volume <= 80)
			{
				volume += 20;
				music.setVolume(volume);
			}
			KeyInput.clearKeys();
			break;

		case 16:
		case 32:
			pressed = true;
			KeyInput.clearKeys();
			break;
		
		case 64:
			pressed = true;
			music.setVolume(savedVolume);
			volume = savedVolume;
			KeyInput.clearKeys();
			// fall through

		default:
			break;
		}
	}
	
	public final void reset()
	{
		GameData.releaseImage("/system/2");
		icon = null;
	}
	
	public final void paint(Graphics g)
	{
		UiHelper.drawPanel(g, 2, posX, posY, width, height);
		int barX = posX + offsetX;
		int barHeight = 4;
		g.setColor(0xfeff00);
		int titleX = posX + (width - (UiHelper.getWideCharWidth() << 1) >> 1);
		int titleY = posY + offsetY;
		String title = "\u97F3\u91CF"; // "音量"
		UiHelper.drawRichText(g, title, titleX, titleY, -1, true);
		int barY = posY + 12 + offsetY + 18 + 2;
		int trackWidth = width - 8;
		int trackHeight = 19;
		g.setColor(0xc5b096);
		int trackY = posY + offsetY + 18 + 2 - 1;
		g.fillRect(posX + 4, trackY, trackWidth, trackHeight);
		// Bars are 4 px wide, 6 px apart and 4 to 16 px tall. Raising y by 3 as height grows by 3
		// keeps their bottoms aligned. volume / 20 bars are filled, so 60 fills 3.
		for (int step = 0; step < 5; step++)
		{
			g.setColor(0xff00);
			if (step < volume / 20)
			{
				g.fillRect(barX, barY, 4, barHeight);
			}
			g.setColor(0);
			g.drawRect(barX, barY, 4, barHeight);
			barX += 6;
			barHeight += 3;
			barY -= 3;
		}
		// The icon is drawn at both ends of the track, moving inward by blinkTick / 2, from 0 to 5
		// px.
		ActionData.drawRegion(g, icon, 0, 0, icon.getWidth(), icon.getHeight(), 7, posX + 4 + blinkTick / 2, trackY + 9, 6);
		ActionData.drawRegion(g, icon, 0, 0, icon.getWidth(), icon.getHeight(), 4, posX + width - (4 + blinkTick / 2), trackY + 9, 10);
	}
}
