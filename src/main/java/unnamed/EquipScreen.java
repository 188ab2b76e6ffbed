package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Equipment screen
final class EquipScreen extends Sprite
{
	private ListView equipList;
	private ListView itemList;
	private ListView slotList;

	private final SceneController owner;

	private void refreshLists(final int part)
	{
		Item statusInfo;
		BattleUnit warrior;
		String infoText;
		String itemLabel;

		// equipped items
		if (part == 0
		        || part == 1)
		{
			owner.infoPanel.showStats(currentOfficer.typeId, -1, -1);
			{
				for (int j = 0; j < 5; j++)
				{
					owner.infoPanel.statDeltas[j] = 0;
				}
			}

			itemNames.removeAllElements();
			warrior = currentOfficer;

			for (int j = 0; j < 4; j++)
			{
				if (warrior.cardSlots[j] != -1)
				{
					statusInfo = GameData.getItemInfo(warrior.cardSlots[j]);
					itemList.setCellText(j, 0, statusInfo.label);

					infoText = statusInfo.label;
					itemLabel = statusInfo.hint;
				}
				else
				{
					infoText = "无装备";
					itemLabel = "";
				}

				itemNames.addElement(itemLabel);
				itemList.setCellText(j, 0, infoText);
			}
		}

		// items available for equipping
		if (part == 0
		        || part == 2)
		{
			if (mode == 1
			        || mode == 4)
			{
				GameData.collectEquipmentFor(currentOfficer, slots, itemList.cursor);
			}
			else
			{
				GameData.collectEquipmentFor(currentOfficer, slots, -1);
			}

			slotList.clearRows();

			for (int j = 0; j < slots.size(); j++)
			{
				slotList.insertRow(j, 0);

				statusInfo = (Item)slots.elementAt(j);
				slotList.setCellText(j, 0, statusInfo.label);
				slotList.setCellText(j, 1, Integer.toString(statusInfo.getAvailable()));
			}
		}
	}

	private short selectedItem;

	private MessageBox dialog;
	private MessageItem infoPanel;
	private BattleUnit currentOfficer;

	private Vector slots;
	private byte mode;
	private static final byte MODE_LIST = 0;
	private static final byte MODE_ITEMLIST = 1;
	private static final byte MODE_SLOT = 2;
	private static final byte MODE_EQUIPOPT1 = 3;
	private static final byte MODE_EQUIPOPT2 = 4;
	private static final byte MODE_ERROR = 5;

	private short lastSelected;
	private short selectedSlot;

	private byte blinkTick;

	private AnimatedSprite sideBox;
	private AnimatedSprite hintBox;

	private Vector itemNames;

	private Image equipIcon;

	private AnimatedSprite headerBox;
	
	private Image sectionIcon;
	private Image arrowIcon;

	private void setMode(byte mode)
	{
		handleMode(false);

		this.mode = mode;

		handleMode(true);
	}

	// set when the screen is closed
	boolean finished;

	public EquipScreen(SceneController owner)
	{
		this.owner = owner;

		selectedSlot =-1;
		selectedItem = -1;

		sectionIcon =  GameData.acquireImage("/system/43").frames[0];

		equipIcon =  GameData.acquireImage("/system/45").frames[0];

		hintBox = new AnimatedSprite("/system/54",  1, 3);
		hintBox.ticksPerFrame = 2;

		int inset = 1 + equipIcon.getWidth() + hintBox.frameWidth;
		
		if (inset < (UiHelper.getWideCharWidth() << 2))
		{
			inset = (UiHelper.getWideCharWidth() << 2);
		}

		sideBox = new AnimatedSprite("/system/17", 1, 8);

		// init children sprites
		itemNames = new Vector();
		slots = new Vector();

		// init info panel
		if (owner.infoPanel==null)
		{
			owner.infoPanel = new InfoPanel(owner);
		}

		selectedSlot = -1;
		selectedItem = -1;
		
		// init warrior selection list
		headerBox = new AnimatedSprite("/system/29",
		                               3,
		                               4);
		arrowIcon = GameData.acquireImage("/system/13").frames[0];

		equipList = new ListView(6);
		equipList.setColumnWidth(0,
		                    equipList.columnWidth(0),
		                    (byte)0);

		equipList.addColumn((byte)0,
		                         inset);

		Vector actorList = GameEngine.getInstance().squad;

		for (int j = 0; j < actorList.size(); j++)
		{
			equipList.insertRow(j, 0);

			BattleUnit warrior = (BattleUnit)actorList.elementAt(j);

			equipList.setCellText(j, 0, warrior.getName());
		}

		equipList.setBounds(24, 0, equipList.totalColumnWidth(), 90);
		equipList.setBounds(equipList.clipX,
		                    0,
		                    equipList.clipWidth + 4, owner.infoPanel.getHeight());

		int indentY = sectionIcon.getHeight();
		
		equipList.paddingY = (short) ((( equipList.clipHeight - (equipList.viewHeight() + indentY + 4)) >> 1) + indentY + 4);
		
		equipList.setSelected(0);

		// init item list
		itemList =  new ListView(6);
		// turn-off cursor
		itemList.showCursor = false;
		itemList.addColumn((byte)0,
		                        inset);
		for (int j = 0; j < 4; j++)
		{
			itemList.insertRow(j, 0);
		}

		itemList.setBounds(0,
		                   0,
		                   equipList.clipWidth,
		                   72);

		indentY = equipIcon.getHeight();
		
		itemList.setBounds(0,
		                   0,
		                   itemList.clipWidth,
		                   itemList.clipHeight + indentY + 20);

		itemList.paddingY = (short) ((( itemList.clipHeight - (itemList.viewHeight() + indentY + 4)) >> 1) + indentY + 4);

		slotList = new ListView(6 | 256);
		slotList.setColumnWidth(0, slotList.columnWidth(0) - 4, (byte) 0);

		slotList.addColumn((byte)0, UiHelper.getWideCharWidth() << 2);
		slotList.addColumn((byte)1, UiHelper.largeFont.frameWidth << 1);

		// aligned
		owner.infoPanel.setPosition(0, 0, true);
		slotList.setBounds(0, 0, owner.infoPanel.listView.clipWidth, slotList.rowHeight << 2);
		slotList.setBounds(0, 0, slotList.clipWidth, itemList.clipHeight);

		slotList.paddingY = (short) (((itemList.clipHeight - (slotList.rowHeight) * 5) >> 1) + slotList.rowHeight) ;
		slotList.showCursor = false;

		// set up information description bar
		int totalWidth =  equipList.clipWidth + slotList.clipWidth;
		
		// start at center
		final int indentX = ((240 - totalWidth) >> 1);
		
		MessageItem item = GameEngine.parseSpriteSpec(new String[]{"", 
																	"446", 
																	"1", 
																	"20", 
																	"1", 
																	Integer.toString(totalWidth), 
																	"1", 
																	""});
		
		indentY = (320 - (owner.infoPanel.getHeight() + itemList.clipHeight + item.getHeight())) >> 1;

		equipList.setOrigin(indentX, indentY);
		
		owner.infoPanel.setPosition(equipList.clipX +  equipList.clipWidth, indentY,true);
		
		itemList.setOrigin(equipList.clipX, equipList.clipY + equipList.clipHeight);
		slotList.setOrigin(owner.infoPanel.getPosX(), owner.infoPanel.getPosY() + owner.infoPanel.getHeight());
		
		this.infoPanel = item;
		infoPanel.translate(indentX, slotList.clipY + slotList.clipHeight);
		
		this.lastSelected = (short)this.equipList.cursor;
		currentOfficer = (BattleUnit) (GameEngine.getInstance().squad.elementAt(this.equipList.cursor));
		
		refreshLists(0);
	}

	public final void paint(Graphics g)
	{
		final int panelLeft = equipList.clipX + 8;

		equipList.paint(g);

		sideBox.renderFrame(g, panelLeft, equipList.clipY + equipList.paddingY - (4 + sideBox.frameHeight), 6);
		g.setClip(0,0,240,320);
		g.drawImage(sectionIcon,
		            panelLeft + sideBox.frameWidth + 2,
		            equipList.clipY+equipList.paddingY - 4,
		            Graphics.LEFT|Graphics.BOTTOM);

		itemList.paint(g);
		g.setClip(0,0,240,320);
		final int lineStepX =1;
		
		int itemListY = itemList.clipY + itemList.paddingY - 4;
		if (mode == MODE_EQUIPOPT1)
		{
			g.drawImage(arrowIcon, itemList.clipX + itemList.columnX(0) + (blinkTick>>1), itemListY - (equipIcon.getHeight()>>1), Graphics.LEFT|Graphics.VCENTER);
		}
		
		g.drawImage(equipIcon,
		            itemList.clipX + itemList.columnX(1) ,
		            itemListY,
		            Graphics.LEFT|Graphics.BOTTOM);
		
		hintBox.renderFrame(g, 
		                    itemList.clipX + itemList.columnX(1) + equipIcon.getWidth() + lineStepX,
		                    itemListY - (hintBox.frameHeight),
		                    -1);

		owner.infoPanel.paint(g);

		UiHelper.selectSecondaryFont();
		slotList.paint(g);
		UiHelper.selectPrimaryFont();
		
		final int baseY = slotList.clipY + slotList.paddingY - slotList.rowHeight;
		g.setColor(0x00FFFFFF);
		UiHelper.drawRichText(g, "卸除装备", slotList.clipX + slotList.columnX(1), baseY, -1, false);
		
		if (mode == MODE_EQUIPOPT2)
		{
			g.drawImage(arrowIcon, slotList.clipX + slotList.columnX(0) + (blinkTick>>1), baseY + 9, Graphics.LEFT|Graphics.VCENTER);
		}

		infoPanel.paint(g);

		if (dialog != null)
		{
			dialog.paint(g);
		}
	}

	public final void update()
	{
		owner.infoPanel.update();
		infoPanel.update();
		hintBox.nextFrame();

		switch (mode)
		{
			case MODE_LIST:

				equipList.tick();

				if (equipList.actionPending)
				{
					if (equipList.cursor == -1)
					{
						finished = true;
					}
					else
					{
						setMode(MODE_EQUIPOPT1);
					}
				}
				else if (equipList.cursor != lastSelected)
				{
					lastSelected = (short)equipList.cursor;

					currentOfficer = (BattleUnit) (GameEngine.getInstance().squad.elementAt(this.equipList.cursor));

					refreshLists(0);
				}

				break;

			case MODE_ITEMLIST:
				{
					// leaving the list past its first or last row returns to the option row
					if (KeyInput.getKeys() != 0)
					{
						switch (KeyInput.getKeys())
						{
							case 1:
								if (itemList.cursor == 0)
								{
									setMode(MODE_EQUIPOPT1);
									KeyInput.clearKeys();
									return;
								}
								break;

							case 2:
								if (itemList.rows.size() == 0
								    || (itemList.cursor == itemList.rows.size() -1))
								{
									setMode(MODE_EQUIPOPT1);
									KeyInput.clearKeys();
									return;
								}
								break;

							default:
								break;
						}
					}

					itemList.tick();

					if (itemList.actionPending)
					{
						if (itemList.cursor == -1)
						{
							setMode(MODE_LIST);
						}
						else
						{
							setMode(MODE_EQUIPOPT2);
						}
					}
					else if (itemList.cursor != selectedItem)
					{
						selectedItem = (short)itemList.cursor;
						
						infoPanel.layout((String)itemNames.elementAt(selectedItem));
						
						refreshLists(0);
					}
				}
				break;

			case MODE_SLOT:
				{
					if (KeyInput.getKeys() != 0)
					{
						switch (KeyInput.getKeys())
						{
							case 1:
								if (slotList.cursor == 0)
								{
									setMode(MODE_EQUIPOPT2);
									KeyInput.clearKeys();
									return;
								}
								break;

							case 2:
								if (slotList.rows.size() == 0
								    || (slotList.cursor == slotList.rows.size() -1))
								{
									setMode(MODE_EQUIPOPT2);
									KeyInput.clearKeys();
									return;
								}
								break;

							default:
								break;
						}
					}

					slotList.tick();

					if (slotList.actionPending)
					{
						if (slotList.cursor == -1)
						{
							setMode(MODE_ITEMLIST);
						}
						else
						{
							Item itemStatus = (Item)slots.elementAt(slotList.cursor);

							if (GameEngine.getInstance().armyLevel >= itemStatus.params[4])
							{
								currentOfficer.applySkill(itemStatus, true);
								refreshLists(0);
								setMode(MODE_ITEMLIST);
							}
							else
							{
								setMode(MODE_ERROR);
							}
						}
					}
					else if (slotList.cursor != selectedSlot)
					{
						selectedSlot = (short)slotList.cursor;
						Item itemStatus = (Item)slots.elementAt(slotList.cursor);
						infoPanel.layout(itemStatus.hint);
						
						// preview stat changes without keeping them
						final int[] deltas = applyEquipment(itemStatus, false, false);
						
						for (int i =0; i < deltas.length; i++)
						{
							owner.infoPanel.statDeltas[i] = (short)deltas[i];
						}
					}
				}
				break;
			case MODE_EQUIPOPT1:
			case MODE_EQUIPOPT2:
			{
				blinkTick++;
				blinkTick %= 4;

				if (KeyInput.getKeys() != 0)
				{
					if (mode == MODE_EQUIPOPT1)
					{
						switch (KeyInput.getKeys())
						{
							case 1:

								itemList.setSelected(itemList.rows.size() - 1);
								setMode(MODE_ITEMLIST);

								break;

							case 2:

								itemList.setSelected(0);
								setMode(MODE_ITEMLIST);

								break;

							case 16:
							case 32:
							{
								// trigger auto equipment
								autoEquip(currentOfficer);
								refreshLists(0);
								setMode(MODE_LIST);
							}
							break;

							case 64:
							{
								setMode(MODE_LIST);
							}
							break;

							default:
								break;
						}
					}
					else
					{
						switch (KeyInput.getKeys())
						{
							case 1:
								if (slotList.rows.size() > 0)
								{
									slotList.setSelected(slotList.rows.size() - 1);
									setMode(MODE_SLOT);
								}
								break;

							case 2:
								if (slotList.rows.size() > 0)
								{
									slotList.setSelected(0);
									setMode(MODE_SLOT);
								}
								break;
							case 16:
							case 32:
							{
								// unload equipment
								Item itemStatus;
								itemStatus = GameData.getOwnedItem(currentOfficer.cardSlots[itemList.cursor]);
								currentOfficer.applySkill(itemStatus, false);
								refreshLists(0);
								setMode(MODE_ITEMLIST);
							}
							break;

							case 64:
								setMode(MODE_ITEMLIST);
								break;
							default:
								break;
						}
					}

					KeyInput.clearKeys();
					return;
				}
			}
			break;
			case MODE_ERROR:
				dialog.update();

				if (dialog.isDone())
				{
					setMode(MODE_SLOT);
				}

				break;
			default:
				break;
		}
	}

	// Returns the stat changes that equipping, removing or auto-equipping would cause; the officer's equipment is restored afterwards
	private int[] applyEquipment(final Item s, final boolean isRemove, final boolean isAuto)
	{
		final int[] prePowers = {currentOfficer.bonuses[0], currentOfficer.bonuses[1], currentOfficer.bonuses[2], currentOfficer.bonuses[5], currentOfficer.bonuses[6]};

		Item itemStatus;

		Item enumObjInstance = null;
		
		short[] baseInfo = null;

		if (!isAuto)
		{
			if (currentOfficer.cardSlots[s.params[0]] != -1)
			{
				enumObjInstance = GameData.getOwnedItem(currentOfficer.cardSlots[s.params[0]]);
			}
			currentOfficer.applySkill(s, !isRemove);
		}
		else
		{
			// remember the current slots, then auto-equip
			baseInfo = new short[4];
			System.arraycopy(currentOfficer.cardSlots, 0, baseInfo, 0, currentOfficer.cardSlots.length);
			autoEquip(currentOfficer);
		}

		final int[] magPowers = {currentOfficer.bonuses[0], currentOfficer.bonuses[1], currentOfficer.bonuses[2], currentOfficer.bonuses[5], currentOfficer.bonuses[6]};

		// restore the previous equipment
		if (!isAuto)
		{
			if (enumObjInstance != null)
			{
				currentOfficer.applySkill(enumObjInstance, true);
			}
			else
			{
				currentOfficer.applySkill(s, false);
			}
		}
		else
		{
			for (int i =0; i < baseInfo.length; i++)
			{
				if (currentOfficer.cardSlots[i] != baseInfo[i])
				{
					if (baseInfo[i] != -1)
					{
						itemStatus = GameData.getOwnedItem(baseInfo[i]);
						currentOfficer.applySkill(itemStatus, true);
					}
					else
					{
						itemStatus = GameData.getOwnedItem(currentOfficer.cardSlots[i]);
						currentOfficer.applySkill(itemStatus, false);
					}
				}
			}
		}

		final int[] deltas = new int[5];

		for (int i =0; i < deltas.length; i++)
		{
			deltas[i] = (short)(magPowers[i] - prePowers[i]);
		}

		return deltas;
	}

	private boolean autoEquip(final BattleUnit warrior)
	{
		if (slots.size() > 0)
		{
			final Vector availableSlots = new Vector();

			for (int i = 0; i < slots.size(); i++)
			{
				Item itemStatus = (Item)slots.elementAt(i);

				if (GameEngine.getInstance().armyLevel >= itemStatus.params[4])
				{
					availableSlots.addElement(itemStatus);
				}
			}

			if (availableSlots.size() > 0)
			{
				boolean isChanged = false;

				for (int i = 0; i < 4; i++)
				{
					Item itemStatus = UiHelper.findFirstByType(availableSlots, (byte)i);

					if (itemStatus != null)
					{
						boolean isLoadable = true;

						if (warrior.cardSlots[itemStatus.params[0]] !=-1)
						{
							Item enumObjInstance = GameData.getItemInfo(warrior.cardSlots[itemStatus.params[0]]);
							boolean loadNewEquipment = true;

							// the new item is taken only if every compared attribute is higher
							short getactivestatus = 5;

							int limit = enumObjInstance.params.length;

							if (limit > itemStatus.params.length)
							{
								limit = itemStatus.params.length;
							}

							for (int fs = getactivestatus; fs < limit; fs += 2)
							{
								if (enumObjInstance.params[fs + 1] >= itemStatus.params[fs + 1])
								{
									loadNewEquipment = false;
									break;
								}
							}

							isLoadable = loadNewEquipment;
						}

						if (isLoadable)
						{
							warrior.applySkill( itemStatus, true);
							isChanged = true;
						}
					}
				}
				return isChanged;
			}
		}

		return false;
	}

	private void handleMode(final boolean isInit)
	{
		int[] stepPoints = null;

		switch (mode)
		{
			case MODE_LIST:
				if (isInit)
				{
					itemList.showCursor = false;
					infoPanel.layout("");
					
					equipList.commitSelection();
				}

				break;

			case MODE_ITEMLIST:

				if (isInit)
				{
					refreshLists( 2);

					for (int j = 0; j < 5; j++)
					{
						owner.infoPanel.statDeltas[j] = 0;
					}

					itemList.commitSelection();
					
					infoPanel.layout((String) itemNames.elementAt(itemList.cursor));
				}

				break;

			case MODE_SLOT:

			{
				if (isInit)
				{
					slotList.showCursor = true;
					slotList.commitSelection();

					Item itemStatus = (Item)slots.elementAt(slotList.cursor);
					infoPanel.layout(itemStatus.hint);
					selectedSlot = -1;
				}
				else
				{
					slotList.showCursor = false;
				}
			}
			break;

			case MODE_EQUIPOPT1:
			case MODE_EQUIPOPT2:
			{
				stepPoints = new int[5];

				if (isInit)
				{
					if (mode == MODE_EQUIPOPT1)
					{
						itemList.showCursor = false;
					}

					if (mode == MODE_EQUIPOPT1)
					{
						// preview the result of auto equipment
						refreshLists(2);
						infoPanel.layout("一键自动装备列表中最好装备");
						stepPoints = applyEquipment(null, false, true);
					}
					else
					{
						infoPanel.layout("卸载选择的装备");
						short itemIndex = currentOfficer.cardSlots[itemList.cursor];
						
						if (itemIndex != -1)
						{
							stepPoints = applyEquipment(GameData.getOwnedItem(itemIndex), true, false);
						}
					}
				}
				else if (mode == MODE_EQUIPOPT1)
				{
					itemList.showCursor = true;
				}
			}
			break;

			case MODE_ERROR:

			{
				if (isInit)
				{
					String[] s = new String[]{"", "121292", "等级不够,不能装备", "0", "1", "9",  "20"};

					dialog = GameEngine.getInstance().parseWindow(s);
				}
				else
				{
					dialog.reset();
					dialog = null;
				}
			}
			break;
		}

		if (stepPoints != null)
		{
			for (int i = 0; i < stepPoints.length; i++)
			{
				owner.infoPanel.statDeltas[i] = (short)stepPoints[i];
			}
		}
	}

	public final void reset()
	{
		sideBox.release();
		sideBox=null;
		
		hintBox.release();
		hintBox=null;
		GameData.releaseImage("/system/43");		
		sectionIcon = null;

		GameData.releaseImage("/system/45");
		equipIcon = null;

		equipList.releaseImages();
		equipList = null;

		itemList.releaseImages();
		itemList = null;

		slotList.releaseImages();
		slotList = null;

		headerBox.release();
		headerBox = null;

		infoPanel.reset();
		infoPanel = null;

		GameData.releaseImage("/system/13");
		arrowIcon = null;
	}
	
}
