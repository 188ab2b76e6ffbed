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
	private MusicPlayer settings;
	private final MenuScene owner;
	
	public final void loadVolume()
	{
		pressed = false;
		if ((settings.player != null ? 1:0) == 0)
		{
			settings.setVolume(0);
			settings.play(owner.musicId, -1);
		}
		volume = (byte) settings.volume;
		savedVolume = volume;
	}
	
	public final void saveVolume()
	{
		owner.soundEnabled = volume != 0;
		if (!owner.soundEnabled)
			settings.release();
	}
	
	public VolumeBar(MenuScene owner)
	{
		this.owner = owner;
		volume = 0;
		settings = Midlet.canvas.audio;
		icon = GameData.acquireImage("/system/2").frames[0];
		loadVolume();
		posX = 70;
		posY = 110;
		width = 100;
		height = 70;
		offsetX = (byte) (width - 30 >> 1);
        offsetY = (byte) (height - 36 >> 1);
	}
	
	public final void update()
	{
		blinkTick++;
		blinkTick %= 12;
		switch (KeyInput.getKeys())
		{
		case 4: // '\004'
			if (volume >= 20)
			{
				volume -= 20;
				settings.setVolume(volume);
			}
			KeyInput.clearKeys();
			break;

		case 8: // '\b'
			if (volume <= 80)
			{
				volume += 20;
				settings.setVolume(volume);
			}
			KeyInput.clearKeys();
			break;

		case 16: // '\020'
		case 32: // ' '
			pressed = true;
			KeyInput.clearKeys();
			break;
		
		case 64: // '@'
			pressed = true;
			settings.setVolume(savedVolume);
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
		int dx1 = posX + offsetX;
		int i = 4;
		g.setColor(0xfeff00);
		int ax = posX + (width - (UiHelper.getWideCharWidth() << 1) >> 1);
		int ay = posY + offsetY;
		String txt = "\u97F3\u91CF"; // "音量"
		UiHelper.drawRichText(g, txt, ax, ay, -1, true);
		int dy1 = posY + 12 + offsetY + 18 + 2;
		int w = width - 8;
		int h = 19;
		g.setColor(0xc5b096);
		int barY1 = posY + offsetY + 18 + 2 - 1;
		g.fillRect(posX + 4, barY1, w, h);
		for (int i1 = 0; i1 < 5; i1++)
		{
			g.setColor(0xff00);
			if (i1 < volume / 20)
			{
				g.fillRect(dx1, dy1, 4, i);
			}
			g.setColor(0);
			g.drawRect(dx1, dy1, 4, i);
			dx1 += 6;
			i += 3;
			dy1 -= 3;
		}
		ActionData.drawRegion(g, icon, 0, 0, icon.getWidth(), icon.getHeight(), 7, posX + 4 + blinkTick / 2, barY1 + 9, 6);
		ActionData.drawRegion(g, icon, 0, 0, icon.getWidth(), icon.getHeight(), 4, posX + width - (4 + blinkTick / 2), barY1 + 9, 10);
	}
}
