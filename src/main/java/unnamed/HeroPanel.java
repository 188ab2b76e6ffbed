/*
 * Draws the army header panel: the advisor portrait, the army level, an experience bar, the
 * advisor's energy bar, the advisor name and a message bar below showing the current formation.
 * The constructor acquires images, sizes the panel and fills the title and bar values. setPosition
 * must then place it before paint, and reset releases everything afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Hero information panel
final class HeroPanel extends Sprite
{
	private Image portrait;
	private AnimatedSprite energyTile;
	private AnimatedSprite expTile;		// experience bar
	private AnimatedSprite levelTag;
	private int[] statValues;
	private short slotWidth;
	private String titleText;
	
	/**
	 * This is the distance from the panel top down to the portrait's top edge. It is negative when
	 * the panel is shorter than the 100-pixel portrait plus 4.
	 */
	private short offsetY;

	private MessageItem infoBox;
	private final SceneController owner;
	
	private Image frameImage;
	private Image expFill;
	private Image energyFill;
	private Image barBackground;
	
	public HeroPanel(SceneController owner)
	{
		this.owner = owner;
		frameImage = GameData.acquireImage("/system/21").frames[0];
		
		expFill = GameData.acquireImage("/system/35").frames[0];
		energyFill = GameData.acquireImage("/system/36").frames[0];
		barBackground = GameData.acquireImage("/system/34").frames[0];
		
		slotWidth = (short)(UiHelper.getWideCharWidth()*6);
		final byte HEADER_HEIGHT = 36;
		
		energyTile = new AnimatedSprite("/system/14", 1, 2);
		expTile = new AnimatedSprite("/system/19", 1,1);
		levelTag = new AnimatedSprite("/system/18", 1,1);
		
		portrait = GameData.acquireImage("/action/50").frames[0];
		
		// The width is six wide characters for the bars, 120 for the portrait and 12 of margin.
		super.width =  (short)(slotWidth + 120 + 12);
		height = (short)(HEADER_HEIGHT + energyTile.frameHeight + expTile.frameHeight + 22);
		
		offsetY = (short) (height - 4 - 100);
		
		infoBox = GameEngine.parseSpriteSpec(new String[]{"", 
																	"446", 
																	"1", 
																	"20", 
																	"1", 
																	Integer.toString(super.width), 
																	"1", 
																	""});
		
		// statValues is allocated only after refreshTitle, and setCommander needs it.
		refreshTitle();
		statValues = new int[2];
		setCommander(BattleScene.getInstance().advisor);
	}
	
	public final void refreshTitle()
	{
		infoBox.layout("当前阵型  " + BattleScene.getInstance().ownFormation.name);
	}
	
	public final void update()
	{
		infoBox.update();
	}
	
	public final void reset()
	{
		GameData.releaseImage("/system/21");
		frameImage = null;
		
		GameData.releaseImage("/system/35");
		expFill = null;
		
		GameData.releaseImage("/system/36");
		energyFill = null;
		
		GameData.releaseImage("/system/34");
		barBackground = null;
		
		infoBox.reset();
		infoBox = null;
		
		energyTile.release();
		energyTile = null;
		
		expTile.release();
		expTile = null;
		
		levelTag.release();
		levelTag = null;
		
		GameData.releaseImage("/action/50");
		portrait = null;
	}
	
	public final void setPosition(final int x, final int y)
	{
		super.posX = (short)x;
		// The y argument is where the portrait top lands, because paint draws it at posY +
		// offsetY.
		super.posY = (short)(y - offsetY);
		
		infoBox.setPosition(super.posX, super.posY + height);
	}
	
	public final short getHeight()
	{
		return (short)(height + infoBox.getHeight());
	}
	
	public final int getTotalHeight()
	{
		// With a negative offsetY the portrait hangs below the panel. For example, height 80 gives
		// offsetY = -24 and a total of 80 + 24 plus the message bar.
		if (offsetY < 0)
		{
			return height - offsetY + infoBox.getHeight();
		}
		
		return getHeight();
	}
	
	public final void setCommander(final BattleUnit warrior)
	{
		String commanderName;
		// With no advisor the name shows the unassigned label and the energy bar is 0 of 0.
		if (warrior == null)
		{
			commanderName = "未任命";
			statValues[0] = 0;
			statValues[1] = 0;
		}
		else
		{
			commanderName = warrior.getName();
			statValues[0] = (int)warrior.stats[4];
			statValues[1] = warrior.maxEnergy;
		}
		
		titleText = "军师  " + commanderName;
	}
	
	public final void paint(Graphics g)
	{
		// draw skin panel background
		UiHelper.drawPanel(g, 9, posX, posY, width, height);
		
		// render frame image at the scene panel's right edge
		g.setClip(0,0,240,320);
		// This anchors to owner.heroPanel's bottom-right corner, not to this panel's own fields.
		ActionData.drawRegion(g, frameImage, 0,0, frameImage.getWidth(), frameImage.getHeight(), 4, owner.heroPanel.getPosX() + owner.heroPanel.getWidth(), owner.heroPanel.getPosY(), Graphics.BOTTOM|Graphics.RIGHT);
		
		// render character portrait
		final int portraitW = 120;
		final int portraitH = 100;
		
		final int imgX = posX;
		final int imgY = posY + offsetY;
		
		g.setClip(imgX, imgY, portraitW, portraitH);
		g.drawImage(portrait, imgX, imgY, Graphics.TOP|Graphics.LEFT);
		g.setClip(0,0,240,320);
		
		// render text data
		// layout indent x
		
		int indentX = posX;
		
		int indentY = posY + 4;
		
		indentX += portraitW + 4;
		
		int textLeftX = indentX;
		final int textTopY = indentY;
		
		g.setColor(0x00FEFF00);
		
		UiHelper.drawRichText(g, "志狼军", indentX, indentY, -1,true);
		
		// level tag
		
		final int imgLevelWidth = UiHelper.largeFont.frameWidth << 1;
		// The tag and the two-digit level number are right-aligned within slotWidth, with 4 pixels
		// between the tag and the number.
		indentX += (slotWidth - imgLevelWidth) - (4 + levelTag.frameWidth);
		
		indentY += (18 - levelTag.frameHeight) >> 1;
		levelTag.renderFrameClipped(g, indentX, indentY, 0);
		
		indentX += (levelTag.frameWidth + 4);
		indentY += (levelTag.frameHeight - UiHelper.largeFont.frameHeight);
		
		// the current level
		UiHelper.drawNumberString(g, UiHelper.largeFont, Integer.toString(GameEngine.getInstance().armyLevel),indentX,indentY);
		
		indentX = textLeftX;
		indentY = textTopY + 20;
		
		// draw the step / experience bar pictures
		if (GameEngine.getInstance().armyLevel + 1 < GameData.expTable.length)
		{
			// Each drawProgressBar result plus 1 moves indentY down, so the bars and the title
			// stack vertically.
			indentY += (1 +
				UiHelper.drawProgressBar(g, expTile, indentX, indentY, 0, GameEngine.getInstance().armyExp, GameData.expTable[GameEngine.getInstance().armyLevel], slotWidth, expFill, barBackground, (byte)1));
		}
		else
		{
			indentY += (1 +
					UiHelper.drawProgressBar(g, expTile, indentX, indentY, 0, 0, 0, slotWidth, expFill, barBackground, (byte)1));
		}
		indentY += (1 +
				UiHelper.drawProgressBar(g, energyTile, indentX, indentY, 1, statValues[0], statValues[1], slotWidth, energyFill, barBackground, (byte)0));
		
		g.setClip(0,0,240,320);
		g.setColor(0x00FEFF00);
		UiHelper.drawRichText(g, titleText, indentX, indentY, -1, true);
		
		infoBox.paint(g);
	}
}
