package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Hero information panel
final class HeroPanel extends Sprite
{
	private Image portrait;
	private AnimatedSprite skillBox;
	private AnimatedSprite itemBox;		// experience bar
	private AnimatedSprite tagBox;
	private int[] statValues;
	private short slotWidth;
	private String titleText;
	
	private short offsetY;

	private MessageItem infoPanel;
	private final SceneController owner;
	
	private Image frameImage;
	private Image itemIcon;
	private Image skillIcon;
	private Image levelIcon;
	
	public HeroPanel(SceneController owner)
	{
		this.owner = owner;
		frameImage = GameData.acquireImage("/system/21").frames[0];
		
		itemIcon = GameData.acquireImage("/system/35").frames[0];
		skillIcon = GameData.acquireImage("/system/36").frames[0];
		levelIcon = GameData.acquireImage("/system/34").frames[0];
		
		slotWidth = (short)(UiHelper.getWideCharWidth()*6);
		final byte HEADER_HEIGHT = 36;
		
		skillBox = new AnimatedSprite("/system/14", 1, 2);
		itemBox = new AnimatedSprite("/system/19", 1,1);
		tagBox = new AnimatedSprite("/system/18", 1,1);
		
		portrait = GameData.acquireImage("/action/50").frames[0];
		
		super.width =  (short)(slotWidth + 120 + 12);
		height = (short)(HEADER_HEIGHT + skillBox.frameHeight + itemBox.frameHeight + 22);
		
		offsetY = (short) (height - 4 - 100);
		
		MessageItem item = GameEngine.parseSpriteSpec(new String[]{"", 
																	"446", 
																	"1", 
																	"20", 
																	"1", 
																	Integer.toString(super.width), 
																	"1", 
																	""});
		
		infoPanel = item;
		
		refreshTitle();
		statValues = new int[2];
		setCommander(BattleScene.getInstance().targetUnit);
	}
	
	public final void refreshTitle()
	{
		infoPanel.layout("当前阵型  " + BattleScene.getInstance().leftFormation.name);
	}
	
	public final void update()
	{
		infoPanel.update();
	}
	
	public final void reset()
	{
		GameData.releaseImage("/system/21");
		frameImage = null;
		
		GameData.releaseImage("/system/35");
		itemIcon = null;
		
		GameData.releaseImage("/system/36");
		skillIcon = null;
		
		GameData.releaseImage("/system/34");
		levelIcon = null;
		
		infoPanel.reset();
		infoPanel = null;
		
		skillBox.release();
		skillBox = null;
		
		itemBox.release();
		itemBox = null;
		
		tagBox.release();
		tagBox = null;
		
		GameData.releaseImage("/action/50");
		portrait = null;
	}
	
	public final void setPosition(final int x, final int y)
	{
		super.posX = (short)x;
		super.posY = (short)(y - offsetY);
		
		infoPanel.setPosition(super.posX, super.posY + height);
	}
	
	public final short getHeight()
	{
		return (short)(height + infoPanel.getHeight());
	}
	
	public final int getTotalHeight()
	{
		if (offsetY < 0)
		{
			return height - offsetY + infoPanel.getHeight();
		}
		
		return getHeight();
	}
	
	public final void setCommander(final BattleUnit warrior)
	{
		String commanderName;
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
		ActionData.drawRegion(g, frameImage, 0,0, frameImage.getWidth(), frameImage.getHeight(), 4, owner.scenePanel.getPosX() + owner.scenePanel.getWidth(), owner.scenePanel.getPosY(), Graphics.BOTTOM|Graphics.RIGHT);
		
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
		
		final short totalWidth = slotWidth;
		
		int itemCenterX = indentX;
		final int itemTopY = indentY;
		
		g.setColor(0x00FEFF00);
		
		UiHelper.drawRichText(g, "志狼军", indentX, indentY, -1,true);
		
		// level tag
		
		final int imgLevelWidth = UiHelper.largeFont.frameWidth << 1;
		indentX += (totalWidth - imgLevelWidth) - (4 + tagBox.frameWidth);
		
		indentY += (18 - tagBox.frameHeight) >> 1;
		tagBox.renderFrameClipped(g, indentX, indentY, 0);
		
		indentX += (tagBox.frameWidth + 4);
		indentY += (tagBox.frameHeight - UiHelper.largeFont.frameHeight);
		
		// the current level
		UiHelper.drawNumberString(g, UiHelper.largeFont, Integer.toString(GameEngine.getInstance().armyLevel),indentX,indentY);
		
		indentX = itemCenterX;
		indentY = itemTopY + 20;
		
		// draw the step / experience bar pictures
		if (GameEngine.getInstance().armyLevel + 1 < GameData.expTable.length)
		{
			indentY += (1 +
				UiHelper.drawProgressBar(g, itemBox, indentX, indentY, 0, GameEngine.getInstance().armyExp, GameData.expTable[GameEngine.getInstance().armyLevel + 0], slotWidth, itemIcon, levelIcon, (byte)1));
		}
		else
		{
			indentY += (1 +
					UiHelper.drawProgressBar(g, itemBox, indentX, indentY, 0, 0, 0, slotWidth, itemIcon, levelIcon, (byte)1));
		}
		indentY += (1 +
				UiHelper.drawProgressBar(g, skillBox, indentX, indentY, 1, statValues[0], statValues[1], slotWidth, skillIcon, levelIcon, (byte)0));
		
		g.setClip(0,0,240,320);
		g.setColor(0x00FEFF00);
		UiHelper.drawRichText(g, titleText, indentX, indentY, -1, true);
		
		infoPanel.paint(g);
	}
}
