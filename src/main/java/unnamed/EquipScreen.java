/*
 * Runs the equipment screen, which has three lists: the squad's officers, the four slots of the
 * selected officer, and the items that can fill a slot. update() is a state machine keyed on mode.
 * setMode tears down the old mode and sets up the new one through handleMode, and that is where
 * cursors, hint text and stat previews change. refreshLists rebuilds slot labels and candidate
 * rows from currentOfficer, and applyEquipment previews stat changes by equipping for a moment and
 * then reverting. The constructor lays every list out around owner.infoPanel before the first
 * paint or update, and reset releases the images afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Equipment screen
final class EquipScreen extends Sprite
{
	private ListView officerList;
	private ListView equippedList;
	private ListView candidateList;

	private final SceneController owner;

	/**
	 * part 0 rebuilds both lists, part 1 only the four slot rows and part 2 only the candidate
	 * rows. Part 0 or 1 also reloads the info panel for currentOfficer and zeroes its five stat
	 * deltas.
	 */
	private void refreshLists(final int part)
	{
		Item item;
		BattleUnit warrior;
		String label;
		String hint;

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

			// Cleared first so that equippedHints keeps exactly one entry per slot row, index for
			// index, which update and handleMode rely on when they read elementAt(cursor).
			equippedHints.removeAllElements();
			warrior = currentOfficer;

			for (int j = 0; j < 4; j++)
			{
				if (warrior.equipSlots[j] != -1)
				{
					item = GameData.getItemInfo(warrior.equipSlots[j]);
					equippedList.setCellText(j, 0, item.label);

					label = item.label;
					hint = item.hint;
				}
				else
				{
					label = "无装备";
					hint = "";
				}

				equippedHints.addElement(hint);
				equippedList.setCellText(j, 0, label);
			}
		}

		// items available for equipping
		if (part == 0
		        || part == 2)
		{
			// In MODE_EQUIPPED and MODE_UNEQUIP, candidates are gathered for the slot under the
			// equipped-list cursor. In every other mode -1 is passed instead, so auto-equip sees
			// the unrestricted collection.
			if (mode == 1
			        || mode == 4)
			{
				GameData.collectEquipmentFor(currentOfficer, candidates, equippedList.cursor);
			}
			else
			{
				GameData.collectEquipmentFor(currentOfficer, candidates, -1);
			}

			candidateList.clearRows();

			// Rows are rebuilt in candidates order, so candidate row j always matches
			// candidates.elementAt(j). Column 1 shows the count from getAvailable.
			for (int j = 0; j < candidates.size(); j++)
			{
				candidateList.insertRow(j, 0);

				item = (Item)candidates.elementAt(j);
				candidateList.setCellText(j, 0, item.label);
				candidateList.setCellText(j, 1, Integer.toString(item.getAvailable()));
			}
		}
	}

	/**
	 * Starts at -1 so the first cursor comparison in MODE_EQUIPPED always differs and loads a
	 * hint.
	 */
	private short lastEquipped;

	private MessageBox dialog;
	private MessageItem infoBox;
	private BattleUnit currentOfficer;

	private Vector candidates;
	/**
	 * Holds one of the MODE_ constants below and is changed only through setMode.
	 */
	private byte mode;
	private static final byte MODE_OFFICERS = 0;
	private static final byte MODE_EQUIPPED = 1;
	private static final byte MODE_CANDIDATE = 2;
	private static final byte MODE_AUTO_EQUIP = 3;
	private static final byte MODE_UNEQUIP = 4;
	private static final byte MODE_ERROR = 5;

	private short lastOfficer;
	private short lastCandidate;

	/**
	 * Cycles 0..3 in the option-row modes, and paint shifts the arrow by blinkTick>>1, so it moves
	 * between 0 and 1 pixel.
	 */
	private byte blinkTick;

	private AnimatedSprite sideBox;
	private AnimatedSprite hintBox;

	private Vector equippedHints;

	private Image equipIcon;

	private AnimatedSprite headerBox;
	
	private Image sectionIcon;
	private Image arrowIcon;

	/**
	 * handleMode(false) runs while this.mode still holds the old mode, so each mode cleans up its
	 * own state before the new one initialises.
	 */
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

		lastCandidate =-1;
		lastEquipped = -1;

		sectionIcon =  GameData.acquireImage("/system/43").frames[0];

		equipIcon =  GameData.acquireImage("/system/45").frames[0];

		hintBox = new AnimatedSprite("/system/54",  1, 3);
		hintBox.ticksPerFrame = 2;

		// The first column is at least four wide characters wide. For example, icon 16 + frame 20
		// + 1 = 37 against a character width of 12 gives 48, so inset becomes 48.
		int inset = 1 + equipIcon.getWidth() + hintBox.frameWidth;
		
		if (inset < (UiHelper.getWideCharWidth() << 2))
		{
			inset = (UiHelper.getWideCharWidth() << 2);
		}

		sideBox = new AnimatedSprite("/system/17", 1, 8);

		// init children sprites
		equippedHints = new Vector();
		candidates = new Vector();

		// init info panel
		if (owner.infoPanel==null)
		{
			owner.infoPanel = new InfoPanel(owner);
		}

		lastCandidate = -1;
		lastEquipped = -1;
		
		// init warrior selection list
		headerBox = new AnimatedSprite("/system/29",
		                               3,
		                               4);
		arrowIcon = GameData.acquireImage("/system/13").frames[0];

		officerList = new ListView(6);
		officerList.setColumnWidth(0,
		                    officerList.columnWidth(0),
		                    (byte)0);

		officerList.addColumn((byte)0,
		                         inset);

		Vector actorList = GameEngine.getInstance().squad;

		for (int j = 0; j < actorList.size(); j++)
		{
			officerList.insertRow(j, 0);

			BattleUnit warrior = (BattleUnit)actorList.elementAt(j);

			officerList.setCellText(j, 0, warrior.getName());
		}

		// The first call fixes the width to the column total. The second keeps clipX, adds 4 to
		// the width and matches the height to the info panel's.
		officerList.setBounds(24, 0, officerList.totalColumnWidth(), 90);
		officerList.setBounds(officerList.clipX,
		                    0,
		                    officerList.clipWidth + 4, owner.infoPanel.getHeight());

		int indentY = sectionIcon.getHeight();
		
		// Centres the rows in the space left below the section icon. For example, clipHeight 120,
		// viewHeight 60 and icon 16 give ((120 - 80) >> 1) + 20 = 40.
		officerList.paddingY = (short) ((( officerList.clipHeight - (officerList.viewHeight() + indentY + 4)) >> 1) + indentY + 4);
		
		officerList.setSelected(0);

		// init equipped list
		equippedList =  new ListView(6);
		// turn-off cursor
		equippedList.showCursor = false;
		equippedList.addColumn((byte)0,
		                        inset);
		for (int j = 0; j < 4; j++)
		{
			equippedList.insertRow(j, 0);
		}

		equippedList.setBounds(0,
		                   0,
		                   officerList.clipWidth,
		                   72);

		indentY = equipIcon.getHeight();
		
		// Grows the slot list by the icon height plus 20 so the icon and hint box fit above the
		// four rows.
		equippedList.setBounds(0,
		                   0,
		                   equippedList.clipWidth,
		                   equippedList.clipHeight + indentY + 20);

		equippedList.paddingY = (short) ((( equippedList.clipHeight - (equippedList.viewHeight() + indentY + 4)) >> 1) + indentY + 4);

		candidateList = new ListView(6 | 256);
		candidateList.setColumnWidth(0, candidateList.columnWidth(0) - 4, (byte) 0);

		candidateList.addColumn((byte)0, UiHelper.getWideCharWidth() << 2);
		candidateList.addColumn((byte)1, UiHelper.largeFont.frameWidth << 1);

		// aligned
		owner.infoPanel.setPosition(0, 0, true);
		// The width comes from the info panel's list, and the height is then matched to the slot
		// list so the two rows of panels line up.
		candidateList.setBounds(0, 0, owner.infoPanel.listView.clipWidth, candidateList.rowHeight << 2);
		candidateList.setBounds(0, 0, candidateList.clipWidth, equippedList.clipHeight);

		// Centres five row heights in the slot list's height and then skips one row, which leaves
		// the header row that paint draws at paddingY - rowHeight. For example, height 100 and
		// rowHeight 16 give 10 + 16 = 26.
		candidateList.paddingY = (short) (((equippedList.clipHeight - (candidateList.rowHeight) * 5) >> 1) + candidateList.rowHeight) ;
		candidateList.showCursor = false;

		// set up information description bar
		int totalWidth =  officerList.clipWidth + candidateList.clipWidth;
		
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
		
		// 320 is the screen height, so the info panel, slot list and message bar are centred
		// vertically as one stack.
		indentY = (320 - (owner.infoPanel.getHeight() + equippedList.clipHeight + item.getHeight())) >> 1;

		// The officers go top-left with the info panel to their right, the slot list goes under
		// the officers, the candidates go under the info panel, and the message bar goes under the
		// candidates.
		officerList.setOrigin(indentX, indentY);
		
		owner.infoPanel.setPosition(officerList.clipX +  officerList.clipWidth, indentY,true);
		
		equippedList.setOrigin(officerList.clipX, officerList.clipY + officerList.clipHeight);
		candidateList.setOrigin(owner.infoPanel.getPosX(), owner.infoPanel.getPosY() + owner.infoPanel.getHeight());
		
		this.infoBox = item;
		infoBox.translate(indentX, candidateList.clipY + candidateList.clipHeight);
		
		this.lastOfficer = (short)this.officerList.cursor;
		// currentOfficer must be set before refreshLists(0), which reads its typeId and
		// equipSlots.
		currentOfficer = (BattleUnit) (GameEngine.getInstance().squad.elementAt(this.officerList.cursor));
		
		refreshLists(0);
	}

	public final void paint(Graphics g)
	{
		final int panelLeft = officerList.clipX + 8;

		officerList.paint(g);

		// The clip is reset to the full screen after each list paint so that the frame, icons and
		// arrows drawn outside the list bounds are visible.
		sideBox.renderFrame(g, panelLeft, officerList.clipY + officerList.paddingY - (4 + sideBox.frameHeight), 6);
		g.setClip(0,0,240,320);
		g.drawImage(sectionIcon,
		            panelLeft + sideBox.frameWidth + 2,
		            officerList.clipY+officerList.paddingY - 4,
		            Graphics.LEFT|Graphics.BOTTOM);

		equippedList.paint(g);
		g.setClip(0,0,240,320);
		final int lineStepX =1;
		
		int itemListY = equippedList.clipY + equippedList.paddingY - 4;
		// In auto-equip mode the arrow marks the option row above the slots and jitters by
		// blinkTick.
		if (mode == MODE_AUTO_EQUIP)
		{
			g.drawImage(arrowIcon, equippedList.clipX + equippedList.columnX(0) + (blinkTick>>1), itemListY - (equipIcon.getHeight()>>1), Graphics.LEFT|Graphics.VCENTER);
		}
		
		g.drawImage(equipIcon,
		            equippedList.clipX + equippedList.columnX(1) ,
		            itemListY,
		            Graphics.LEFT|Graphics.BOTTOM);
		
		hintBox.renderFrame(g, 
		                    equippedList.clipX + equippedList.columnX(1) + equipIcon.getWidth() + lineStepX,
		                    itemListY - (hintBox.frameHeight),
		                    -1);

		owner.infoPanel.paint(g);

		// The candidate list is painted in the secondary font, and the primary font is restored
		// straight away for the text that follows.
		UiHelper.selectSecondaryFont();
		candidateList.paint(g);
		UiHelper.selectPrimaryFont();
		
		// One row above the first candidate, which is the header row reserved by paddingY. The
		// label drawn there is the unequip option.
		final int baseY = candidateList.clipY + candidateList.paddingY - candidateList.rowHeight;
		g.setColor(0x00FFFFFF);
		UiHelper.drawRichText(g, "卸除装备", candidateList.clipX + candidateList.columnX(1), baseY, -1, false);
		
		if (mode == MODE_UNEQUIP)
		{
			g.drawImage(arrowIcon, candidateList.clipX + candidateList.columnX(0) + (blinkTick>>1), baseY + 9, Graphics.LEFT|Graphics.VCENTER);
		}

		infoBox.paint(g);

		if (dialog != null)
		{
			dialog.paint(g);
		}
	}

	public final void update()
	{
		owner.infoPanel.update();
		infoBox.update();
		hintBox.nextFrame();

		switch (mode)
		{
			case MODE_OFFICERS:

				officerList.tick();

				// A pending action with cursor -1 closes the screen. Any other row moves on to the
				// auto-equip option row for that officer.
				if (officerList.actionPending)
				{
					if (officerList.cursor == -1)
					{
						finished = true;
					}
					else
					{
						setMode(MODE_AUTO_EQUIP);
					}
				}
				else if (officerList.cursor != lastOfficer)
				{
					// Changing the highlighted officer reloads currentOfficer and both lists, so
					// slots and candidates always belong to the shown officer.
					lastOfficer = (short)officerList.cursor;

					currentOfficer = (BattleUnit) (GameEngine.getInstance().squad.elementAt(this.officerList.cursor));

					refreshLists(0);
				}

				break;

			case MODE_EQUIPPED:
				{
					// leaving the list past its first or last row returns to the option row
					if (KeyInput.getKeys() != 0)
					{
						// Key 1 on the first row, or key 2 on the last row or an empty list,
						// leaves for the option row. The keys are cleared and the method returns
						// before equippedList.tick can also move the cursor.
						switch (KeyInput.getKeys())
						{
							case 1:
								if (equippedList.cursor == 0)
								{
									setMode(MODE_AUTO_EQUIP);
									KeyInput.clearKeys();
									return;
								}
								break;

							case 2:
								if (equippedList.rows.size() == 0
								    || (equippedList.cursor == equippedList.rows.size() -1))
								{
									setMode(MODE_AUTO_EQUIP);
									KeyInput.clearKeys();
									return;
								}
								break;

							default:
								break;
						}
					}

					equippedList.tick();

					if (equippedList.actionPending)
					{
						// Cursor -1 returns to the officer list. Otherwise the unequip option row
						// opens for the selected slot.
						if (equippedList.cursor == -1)
						{
							setMode(MODE_OFFICERS);
						}
						else
						{
							setMode(MODE_UNEQUIP);
						}
					}
					else if (equippedList.cursor != lastEquipped)
					{
						lastEquipped = (short)equippedList.cursor;
						
						// A new slot shows its hint, and refreshLists(0) runs while mode is
						// MODE_EQUIPPED, so the candidates are rebuilt for that slot.
						infoBox.layout((String)equippedHints.elementAt(lastEquipped));
						
						refreshLists(0);
					}
				}
				break;

			case MODE_CANDIDATE:
				{
					if (KeyInput.getKeys() != 0)
					{
						switch (KeyInput.getKeys())
						{
							case 1:
								if (candidateList.cursor == 0)
								{
									setMode(MODE_UNEQUIP);
									KeyInput.clearKeys();
									return;
								}
								break;

							case 2:
								// Same edge rule as the slot list, but leaving goes to the unequip
								// option row above the candidates.
								if (candidateList.rows.size() == 0
								    || (candidateList.cursor == candidateList.rows.size() -1))
								{
									setMode(MODE_UNEQUIP);
									KeyInput.clearKeys();
									return;
								}
								break;

							default:
								break;
						}
					}

					candidateList.tick();

					if (candidateList.actionPending)
					{
						if (candidateList.cursor == -1)
						{
							setMode(MODE_EQUIPPED);
						}
						else
						{
							Item itemStatus = (Item)candidates.elementAt(candidateList.cursor);

							// An item is equipped only when armyLevel is at least params[4].
							// Otherwise the error dialog opens and the officer is unchanged.
							if (GameEngine.getInstance().armyLevel >= itemStatus.params[4])
							{
								currentOfficer.setEquipped(itemStatus, true);
								refreshLists(0);
								setMode(MODE_EQUIPPED);
							}
							else
							{
								setMode(MODE_ERROR);
							}
						}
					}
					else if (candidateList.cursor != lastCandidate)
					{
						lastCandidate = (short)candidateList.cursor;
						Item itemStatus = (Item)candidates.elementAt(candidateList.cursor);
						infoBox.layout(itemStatus.hint);
						
						// preview stat changes without keeping them
						final int[] deltas = applyEquipment(itemStatus, false, false);
						
						for (int i =0; i < deltas.length; i++)
						{
							owner.infoPanel.statDeltas[i] = (short)deltas[i];
						}
					}
				}
				break;
			case MODE_AUTO_EQUIP:
			case MODE_UNEQUIP:
			{
				// Only these two option-row modes animate the arrow.
				blinkTick++;
				blinkTick %= 4;

				if (KeyInput.getKeys() != 0)
				{
					if (mode == MODE_AUTO_EQUIP)
					{
						switch (KeyInput.getKeys())
						{
							case 1:

								// From the auto-equip row, key 1 wraps to the last slot and key 2
								// to the first. Keys 16 and 32 apply autoEquip for real and key 64
								// returns to the officers.
								equippedList.setSelected(equippedList.rows.size() - 1);
								setMode(MODE_EQUIPPED);

								break;

							case 2:

								equippedList.setSelected(0);
								setMode(MODE_EQUIPPED);

								break;

							case 16:
							case 32:
							{
								// trigger auto equipment
								autoEquip(currentOfficer);
								refreshLists(0);
								setMode(MODE_OFFICERS);
							}
							break;

							case 64:
							{
								setMode(MODE_OFFICERS);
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
								// Keys 1 and 2 enter the candidate list only when it has rows,
								// because MODE_CANDIDATE setup reads candidates.elementAt(cursor).
								if (candidateList.rows.size() > 0)
								{
									candidateList.setSelected(candidateList.rows.size() - 1);
									setMode(MODE_CANDIDATE);
								}
								break;

							case 2:
								if (candidateList.rows.size() > 0)
								{
									candidateList.setSelected(0);
									setMode(MODE_CANDIDATE);
								}
								break;
							case 16:
							case 32:
							{
								// unload equipment
								Item itemStatus;
								// Removes the item in the slot under the equipped-list cursor and
								// then rebuilds both lists.
								itemStatus = GameData.getOwnedItem(currentOfficer.equipSlots[equippedList.cursor]);
								currentOfficer.setEquipped(itemStatus, false);
								refreshLists(0);
								setMode(MODE_EQUIPPED);
							}
							break;

							case 64:
								setMode(MODE_EQUIPPED);
								break;
							default:
								break;
						}
					}

					// Any key in these modes, handled or not, is consumed here so it cannot reach
					// another list on the next tick.
					KeyInput.clearKeys();
					return;
				}
			}
			break;
			case MODE_ERROR:
				dialog.update();

				// When the dialog finishes, control returns to the candidate list, and leaving
				// MODE_ERROR drops the dialog.
				if (dialog.isDone())
				{
					setMode(MODE_CANDIDATE);
				}

				break;
			default:
				break;
		}
	}

	// Returns the stat changes that equipping, removing or auto-equipping would cause; the officer's equipment is restored afterwards
	private int[] applyEquipment(final Item item, final boolean isRemove, final boolean isAuto)
	{
		// Snapshots five stats taken from bonuses indices 0, 1, 2, 5 and 6, in the same order as
		// the info panel's statDeltas.
		final int[] before = {currentOfficer.bonuses[0], currentOfficer.bonuses[1], currentOfficer.bonuses[2], currentOfficer.bonuses[5], currentOfficer.bonuses[6]};

		Item itemStatus;

		Item previous = null;
		
		short[] savedSlots = null;

		if (!isAuto)
		{
			// item.params[0] is the slot index. Whatever sits there now is remembered so it can be
			// put back after the trial change.
			if (currentOfficer.equipSlots[item.params[0]] != -1)
			{
				previous = GameData.getOwnedItem(currentOfficer.equipSlots[item.params[0]]);
			}
			// With isRemove this unequips the item, otherwise it equips it. Either way bonuses are
			// recomputed before the after snapshot.
			currentOfficer.setEquipped(item, !isRemove);
		}
		else
		{
			// remember the current candidates, then auto-equip
			savedSlots = new short[4];
			System.arraycopy(currentOfficer.equipSlots, 0, savedSlots, 0, currentOfficer.equipSlots.length);
			autoEquip(currentOfficer);
		}

		final int[] after = {currentOfficer.bonuses[0], currentOfficer.bonuses[1], currentOfficer.bonuses[2], currentOfficer.bonuses[5], currentOfficer.bonuses[6]};

		// restore the previous equipment
		if (!isAuto)
		{
			// Undo: the prior occupant is re-equipped if there was one, otherwise the trial item
			// is removed. For a removal, previous is the item itself, so re-equipping it restores
			// the slot.
			if (previous != null)
			{
				currentOfficer.setEquipped(previous, true);
			}
			else
			{
				currentOfficer.setEquipped(item, false);
			}
		}
		else
		{
			// Slot by slot, anything autoEquip changed is reverted. A saved item is re-equipped,
			// and a slot that was empty has the new item removed.
			for (int i =0; i < savedSlots.length; i++)
			{
				if (currentOfficer.equipSlots[i] != savedSlots[i])
				{
					if (savedSlots[i] != -1)
					{
						itemStatus = GameData.getOwnedItem(savedSlots[i]);
						currentOfficer.setEquipped(itemStatus, true);
					}
					else
					{
						itemStatus = GameData.getOwnedItem(currentOfficer.equipSlots[i]);
						currentOfficer.setEquipped(itemStatus, false);
					}
				}
			}
		}

		final int[] deltas = new int[5];

		for (int i =0; i < deltas.length; i++)
		{
			// Each delta is after minus before. For example, bonuses[5] going from 10 to 14 yields
			// 4 at index 3.
			deltas[i] = (short)(after[i] - before[i]);
		}

		return deltas;
	}

	/**
	 * Fills each of slot types 0..3 from the candidates the army level allows, taking the first
	 * usable item of each type found by findFirstByType. It returns true if any slot changed.
	 */
	private boolean autoEquip(final BattleUnit warrior)
	{
		if (candidates.size() > 0)
		{
			final Vector usable = new Vector();

			for (int i = 0; i < candidates.size(); i++)
			{
				Item itemStatus = (Item)candidates.elementAt(i);

				if (GameEngine.getInstance().armyLevel >= itemStatus.params[4])
				{
					usable.addElement(itemStatus);
				}
			}

			if (usable.size() > 0)
			{
				boolean isChanged = false;

				for (int i = 0; i < 4; i++)
				{
					Item itemStatus = UiHelper.findFirstByType(usable, (byte)i);

					if (itemStatus != null)
					{
						boolean isLoadable = true;

						// An occupied slot is replaced only if the new item wins on every compared
						// value.
						if (warrior.equipSlots[itemStatus.params[0]] !=-1)
						{
							Item previous = GameData.getItemInfo(warrior.equipSlots[itemStatus.params[0]]);
							boolean loadNewEquipment = true;

							// the new item is taken only if every compared attribute is higher
							short firstStat = 5;

							int limit = previous.params.length;

							if (limit > itemStatus.params.length)
							{
								limit = itemStatus.params.length;
							}

							// The values compared are params[6], params[8] and so on, up to the
							// shorter params array. For example, old params[6]=8 against new 10
							// passes, but old params[8]=5 against new 5 fails, so the old item
							// stays.
							for (int index = firstStat; index < limit; index += 2)
							{
								if (previous.params[index + 1] >= itemStatus.params[index + 1])
								{
									loadNewEquipment = false;
									break;
								}
							}

							isLoadable = loadNewEquipment;
						}

						if (isLoadable)
						{
							warrior.setEquipped( itemStatus, true);
							isChanged = true;
						}
					}
				}
				return isChanged;
			}
		}

		return false;
	}

	/**
	 * isInit is true when entering the current mode and false when leaving it. deltas stays null
	 * except in the two option-row modes.
	 */
	private void handleMode(final boolean isInit)
	{
		int[] deltas = null;

		switch (mode)
		{
			case MODE_OFFICERS:
				if (isInit)
				{
					equippedList.showCursor = false;
					infoBox.layout("");
					
					officerList.commitSelection();
				}

				break;

			case MODE_EQUIPPED:

				if (isInit)
				{
					// mode is already MODE_EQUIPPED here, so the candidates are rebuilt for the
					// selected slot, and the stat preview is cleared.
					refreshLists( 2);

					for (int j = 0; j < 5; j++)
					{
						owner.infoPanel.statDeltas[j] = 0;
					}

					equippedList.commitSelection();
					
					infoBox.layout((String) equippedHints.elementAt(equippedList.cursor));
				}

				break;

			case MODE_CANDIDATE:

			{
				if (isInit)
				{
					candidateList.showCursor = true;
					candidateList.commitSelection();

					// Entry assumes at least one candidate. Callers check rows.size() > 0, or
					// return here from the error dialog.
					Item itemStatus = (Item)candidates.elementAt(candidateList.cursor);
					infoBox.layout(itemStatus.hint);
					lastCandidate = -1;
				}
				else
				{
					candidateList.showCursor = false;
				}
			}
			break;

			case MODE_AUTO_EQUIP:
			case MODE_UNEQUIP:
			{
				// Allocated before the isInit test, so leaving either option row writes zeros to
				// statDeltas at the end and clears the preview.
				deltas = new int[5];

				if (isInit)
				{
					if (mode == MODE_AUTO_EQUIP)
					{
						equippedList.showCursor = false;
					}

					if (mode == MODE_AUTO_EQUIP)
					{
						// preview the result of auto equipment
						refreshLists(2);
						infoBox.layout("一键自动装备列表中最好装备");
						deltas = applyEquipment(null, false, true);
					}
					else
					{
						infoBox.layout("卸载选择的装备");
						short itemIndex = currentOfficer.equipSlots[equippedList.cursor];
						
						// An empty slot has nothing to remove, so the preview stays at zero.
						if (itemIndex != -1)
						{
							deltas = applyEquipment(GameData.getOwnedItem(itemIndex), true, false);
						}
					}
				}
				else if (mode == MODE_AUTO_EQUIP)
				{
					equippedList.showCursor = true;
				}
			}
			break;

			case MODE_ERROR:

			{
				if (isInit)
				{
					String[] spec = new String[]{"", "121292", "等级不够,不能装备", "0", "1", "9",  "20"};

					// The level-error dialog is created on entry. On exit it is reset and nulled,
					// which lets paint skip it.
					dialog = GameEngine.getInstance().parseWindow(spec);
				}
				else
				{
					dialog.reset();
					dialog = null;
				}
			}
			break;
		}

		if (deltas != null)
		{
			for (int i = 0; i < deltas.length; i++)
			{
				owner.infoPanel.statDeltas[i] = (short)deltas[i];
			}
		}
	}

	/**
	 * Releases the images and sprites acquired in the constructor and nulls the fields, so paint
	 * and update must not run afterwards.
	 */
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

		officerList.releaseImages();
		officerList = null;

		equippedList.releaseImages();
		equippedList = null;

		candidateList.releaseImages();
		candidateList = null;

		headerBox.release();
		headerBox = null;

		infoBox.reset();
		infoBox = null;

		GameData.releaseImage("/system/13");
		arrowIcon = null;
	}
	
}
