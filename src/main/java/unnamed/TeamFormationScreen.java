/*
 * Lets the player choose which units join the squad before a start is requested. Every
 * non-deployed unit id is sorted into one of five tabs through typeIndexMap. Picking a row opens a
 * two-item menu that adds the unit to, or removes it from, the GameEngine squad and reserve lists,
 * while acting with no row chosen checks the squad and sets startRequested. A key toggles a second
 * view that lists the selected unit's tactics and formations. update handles one modal layer per
 * frame, in this order: tactics view, then any pending message, then the confirm menu, then the
 * roster. The constructor must run before enter, and enter before update, paint or reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TeamFormationScreen extends Sprite {
   /**
    * Holds the shared info panel and button panel; the constructor creates them only when the
    * context lacks them.
    */
   private final SceneController screenContext;
   /**
    * Unit type ids that must all be in the squad before a start is accepted; null means no
    * requirement.
    */
   private int[] requiredIds;
   private OptionMenu tabMenu;
   private MessageItem helpLabel;
   private ListView rosterList;
   private ListView tacticList;
   private ListView formationList;
   private Image titleImage;
   private Image markerImage;
   /**
    * Parallel to slotUnitIds: element i is the preview widget for slotUnitIds element i, an
    * Animation when tileIndices[10] is 0 and a ComposedSprite otherwise.
    */
   private Vector slotWidgets;
   private IntArrayList slotUnitIds;
   private Animation selectedUnitWidget;
   private ComposedSprite selectedSlotWidget;
   private AnimatedSprite iconSprite;
   private AnimatedSprite frameSprite;
   private OptionMenu confirmMenu;
   /**
    * One flag per row of the loaded tab, true when that unit is in the squad; null when the tab
    * has no list.
    */
   private boolean[] markedRows;
   private IntArrayList unitIdList;
   /**
    * Indexed by tab; an entry stays null when no property maps to that tab, and lists hold only
    * ids that are not deployed.
    */
   private IntArrayList[] unitIdListsByType;
   /**
    * Tab whose rows are loaded; starting at -1 makes the first switchGroup call build the rows.
    */
   private short lastGroup;
   /**
    * Counts 0 to 3 once per roster frame; paint shifts the markers by blinkPhase >> 1, so they bob
    * by one pixel.
    */
   private byte blinkPhase;
   /**
    * While non-null, update drives only this dialog, so every other input waits until it finishes.
    */
   private MessageBox pendingDialog;
   boolean startRequested;
   private boolean tacticsShown;
   /**
    * True only while the cursor rests on an assignable unit; the tactics toggle is ignored
    * otherwise.
    */
   private boolean hasSelection;
   /**
    * Lets update call refreshSelection only when the cursor moves; -1 forces a refresh once the
    * cursor leaves -1.
    */
   private short lastSelectedRow;
   // Maps a unit's type value to the tab that lists it
   private byte[] typeIndexMap;
   private boolean confirmVisible;

   /**
    * Linear scan of the squad by typeId; false when the squad is empty.
    */
   private static boolean isInSquad(int unitId) {
      Vector squad = GameEngine.getInstance().squad;

      for(int index = 0; index < squad.size(); ++index) {
         if (((BattleUnit)squad.elementAt(index)).typeId == unitId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Scans deployedIds up to its size, not its backing array length.
    */
   private static boolean isDeployed(int unitId) {
      IntArrayList deployed = GameEngine.getInstance().deployedIds;

      for(int index = 0; index < deployed.size; ++index) {
         if (deployed.elements[index] == unitId) {
            return true;
         }
      }

      return false;
   }

   /**
    * With includeSquad true a squad member counts as assignable; otherwise only ids in reserveIds
    * do.
    */
   private static boolean isAssignable(int unitId, boolean includeSquad) {
      if (includeSquad && isInSquad(unitId)) {
         return true;
      } else {
         IntArrayList available = GameEngine.getInstance().reserveIds;

         for(int index = 0; index < available.size; ++index) {
            if (available.elements[index] == unitId) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Needs typeIndexMap from the constructor. Each tab list must be built before switchGroup fills
    * the roster, and the rows must exist before layout so that viewHeight counts them.
    */
   public final void enter(int[] requiredIds) {
      this.iconSprite = new AnimatedSprite("/system/49", 3, 1);
      this.frameSprite = new AnimatedSprite("/system/17", 1, 8);
      this.markerImage = GameData.acquireImage("/system/62").frames[0];
      this.slotWidgets = new Vector();
      this.slotUnitIds = new IntArrayList(10);
      this.requiredIds = requiredIds;
      this.rosterList = new ListView(260);
      this.rosterList.addColumn((byte)0, UiHelper.getWideCharWidth() * 3);
      this.tacticList = new ListView(0);
      this.tacticList.addColumn((byte)2, UiHelper.getWideCharWidth() << 2);
      this.formationList = new ListView(0);
      this.formationList.addColumn((byte)2, UiHelper.getWideCharWidth() << 2);
      this.unitIdList = new IntArrayList(25);
      GameData.fillPropertyIds(this.unitIdList);
      this.unitIdListsByType = new IntArrayList[5];

      for(int index = 0; index < this.unitIdList.size; ++index) {
         int unitId = this.unitIdList.elements[index];
         SpriteDef def = GameData.getProperty(unitId);
         // tileIndices[8] picks the tab through typeIndexMap, so it must lie in 0..4; type 0 goes
         // to tab 2 and type 2 to tab 0.
         if (this.unitIdListsByType[this.typeIndexMap[def.tileIndices[8]]] == null) {
            // Created before the deployed check, so a tab whose units are all deployed has an
            // empty, non-null list.
            this.unitIdListsByType[this.typeIndexMap[def.tileIndices[8]]] = new IntArrayList(5);
         }

         if (!isDeployed(unitId)) {
            this.unitIdListsByType[this.typeIndexMap[def.tileIndices[8]]].add(unitId);
            // Preview widgets are built only for units assignable at entry, and the id is stored
            // at the same index as its widget.
            if (isAssignable(unitId, true)) {
               if (def.tileIndices[10] == 0) {
                  // tileIndices[9] names the resource, and a nonzero tileIndices[11] sets the
                  // constructor's flag.
                  Animation animation = new Animation(Integer.toString(def.tileIndices[9]), def.tileIndices[11] != 0);
                  animation.setSequenceIndex(0);
                  animation.setLoopLimit(-1);
                  this.slotWidgets.addElement(animation);
               } else {
                  ComposedSprite composed = new ComposedSprite(Integer.toString(def.tileIndices[9]), def.tileIndices[11] != 0);
                  composed.setState(0);
                  this.slotWidgets.addElement(composed);
               }

               this.slotUnitIds.add(unitId);
            }
         }
      }

      this.titleImage = GameData.acquireImage("/system/61").frames[0];
      this.confirmMenu = new OptionMenu(0);

      // The first item starts with an empty label that update replaces with the join or leave
      // label before the menu is shown.
      for(int option = 0; option < 2; ++option) {
         this.confirmMenu.addItem(option == 0 ? "" : "返回", 0, UiHelper.getWideCharWidth() << 1, (UiHelper.getWideCharWidth() << 1) + 4);
      }

      int menuWidth = this.confirmMenu.totalWidth();
      // Centered horizontally: a menu 60 wide starts at (240 - 60) / 2 = 90.
      this.confirmMenu.setBounds(240 - menuWidth >> 1, 147, menuWidth, 26, 8);
      this.confirmMenu.layout();
      this.tabMenu = new OptionMenu(0);
      this.tabMenu.flags &= -4;
      this.tabMenu.addOption("/system/60", 5, 1);
      AnimatedSprite tabIcon = this.tabMenu.options[0];

      // One tab per entry of unitIdListsByType, each as wide as a frame of the tab icon.
      for(int tab = 0; tab < 5; ++tab) {
         this.tabMenu.addItem(Integer.toString(tab), 8, tabIcon.frameWidth, tabIcon.frameWidth);
         this.tabMenu.clearItemFlag(tab);
      }

      this.tabMenu.setBounds(0, 0, 240, tabIcon.frameHeight + 8, 8);
      this.tabMenu.layout();
      this.helpLabel = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(this.tabMenu.getWidth()), "1", ""});
      // Fills the roster for the initial tab now so the layout below measures real rows.
      this.switchGroup(this.tabMenu.selectedIndex);
      this.screenContext.infoPanel.setPosition(0, 0, false);
      // The info panel takes half the tab bar's width and is 80 taller than its own height, which
      // leaves the 80-pixel band used for the unit preview.
      this.screenContext.infoPanel.listView.setBounds(0, 0, this.tabMenu.getWidth() >> 1, this.screenContext.infoPanel.getHeight() + 80);
      // This first call only fixes the roster's width; the next call keeps that width and gives
      // the roster the info panel's height.
      this.rosterList.setBounds(0, 0, this.tabMenu.getWidth() - this.screenContext.infoPanel.listView.clipWidth, this.rosterList.rowHeight * 5);
      this.rosterList.setBounds(0, 0, this.rosterList.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      this.rosterList.layout();
      // Centers the rows together with the title image and puts the rows just below it, since
      // paint anchors the title's bottom at clipY + paddingY; clipHeight 200, viewHeight 100 and a
      // title 20 tall give (200 - 120) / 2 + 20 = 60.
      this.rosterList.paddingY = (short)(((this.rosterList.clipHeight - (this.rosterList.viewHeight() + this.titleImage.getHeight())) >> 1) + this.titleImage.getHeight());
      this.screenContext.infoPanel.listView.setBounds(this.rosterList.clipX + this.rosterList.clipWidth, this.rosterList.clipY, this.screenContext.infoPanel.listView.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      // Sets the panel's horizontal padding to half the roster's unused width.
      this.screenContext.infoPanel.listView.paddingX = (short)(this.rosterList.clipWidth - this.rosterList.totalColumnWidth() >> 1);
      // Pushes the panel's content below the 80-pixel preview band where refreshSelection places
      // the selected widget.
      this.screenContext.infoPanel.listView.paddingY = (short)(this.screenContext.infoPanel.listView.paddingY + 80);
      this.helpLabel.setPosition(this.rosterList.clipX, this.rosterList.clipY + this.rosterList.clipHeight);
      // Center the tab bar, the list and the help panel vertically on the screen
      int top = 320 - (this.tabMenu.getHeight() + this.rosterList.clipHeight + this.helpLabel.getHeight()) >> 1;
      // With a total height of 280, top = (320 - 280) / 2 = 20; the roster and the help panel then
      // follow one below the other.
      this.tabMenu.setPosition(this.tabMenu.getPosX(), top);
      top += this.tabMenu.getHeight();
      this.rosterList.setOrigin(this.tabMenu.getPosX(), top);
      // The info panel sits directly right of the roster, sharing its top edge.
      this.screenContext.infoPanel.listView.setOrigin(this.tabMenu.getPosX() + this.rosterList.clipWidth, top);
      top += this.rosterList.clipHeight;
      this.helpLabel.setPosition(this.tabMenu.getPosX(), top);
      this.tacticList.setBounds(0, 0, 0, 108);
      // The tactic list takes over the roster's rectangle and, below, the formation list takes the
      // info panel's, so the tactics view replaces both panes in place.
      this.tacticList.setBounds(this.rosterList.clipX, this.rosterList.clipY, this.rosterList.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      this.tacticList.layout();
      // Leaves one frameSprite frame of height above the rows for the header paint draws there.
      this.tacticList.paddingY = (short)(((this.tacticList.clipHeight - (this.frameSprite.frameHeight + this.tacticList.viewHeight())) >> 1) + this.frameSprite.frameHeight);
      this.formationList.setBounds(0, 0, 0, 108);
      this.formationList.setBounds(this.screenContext.infoPanel.listView.clipX, this.screenContext.infoPanel.listView.clipY, this.screenContext.infoPanel.listView.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      this.formationList.layout();
      this.formationList.paddingY = (short)(((this.formationList.clipHeight - (this.frameSprite.frameHeight + this.formationList.viewHeight())) >> 1) + this.frameSprite.frameHeight);
      // Shows stats and a preview for whatever row the cursor starts on.
      this.refreshSelection();
   }

   private void showMessage(String text) {
      String[] spec = new String[]{"", "121292", text, "0", "1", "9", "20"};
      // Each call replaces pendingDialog, so only the latest message is shown.
      this.pendingDialog = GameEngine.getInstance().parseWindow(spec);
   }

   /**
    * Reads the unit under the cursor, shows its stats, finds its preview widget through
    * slotUnitIds and rebuilds the tactic and formation lists from GameData.getPropertyStats. When
    * no assignable unit is chosen, it clears the stats and leaves both lists as they were, which
    * stays hidden because hasSelection blocks the toggle.
    */
   private void refreshSelection() {
      this.selectedUnitWidget = null;
      this.selectedSlotWidget = null;
      // The cursor indexes the tab list directly, which works because switchGroup inserts exactly
      // one row per list element, in order.
      if (this.unitIdListsByType[this.tabMenu.selectedIndex] != null && this.rosterList.cursor != -1 && isAssignable(this.unitIdListsByType[this.tabMenu.selectedIndex].elements[this.rosterList.cursor], true)) {
         this.hasSelection = true;
         int unitId = this.unitIdListsByType[this.tabMenu.selectedIndex].elements[this.rosterList.cursor];
         this.screenContext.infoPanel.showStats(unitId, -1, -1);
         SceneController.showHelp(this.helpLabel, 0);

         for(int slot = 0; slot < this.slotUnitIds.size; ++slot) {
            int slotUnitId = this.slotUnitIds.elements[slot];
            if (slotUnitId == unitId) {
               // A value of 1 means the slot holds a ComposedSprite; its inner sprite is moved to
               // the panel's horizontal center, 80 below its top.
               if (GameData.getProperty(slotUnitId).tileIndices[10] == 1) {
                  this.selectedSlotWidget = (ComposedSprite)this.slotWidgets.elementAt(slot);
                  int centerX = this.screenContext.infoPanel.listView.clipX + (this.screenContext.infoPanel.listView.clipWidth >> 1);
                  int baseY = this.screenContext.infoPanel.listView.clipY + 80;
                  this.selectedSlotWidget.current.sprite.setPosition(centerX, baseY);
               } else {
                  this.selectedUnitWidget = (Animation)this.slotWidgets.elementAt(slot);
                  this.selectedUnitWidget.setPosition(this.screenContext.infoPanel.listView.clipX + (this.screenContext.infoPanel.listView.clipWidth >> 1), this.screenContext.infoPanel.listView.clipY + 80);
               }

               // stats[1] holds item ids listed as tactics, and stats[2] holds indexes into
               // GameData.lineups; either may be null, which leaves that list empty.
               int[][] stats = GameData.getPropertyStats(slotUnitId);
               this.tacticList.clearRows();
               if (stats[1] != null) {
                  for(int row = 0; row < stats[1].length; ++row) {
                     Item item = GameData.getItemInfo(stats[1][row]);
                     this.tacticList.insertRow(row, 0);
                     this.tacticList.setCellText(row, 0, item.label);
                  }
               }

               this.formationList.clearRows();
               if (stats[2] != null) {
                  for(int row = 0; row < stats[2].length; ++row) {
                     Formation formation = GameData.lineups[stats[2][row]];
                     this.formationList.insertRow(row, 0);
                     this.formationList.setCellText(row, 0, formation.name);
                  }
               }
               break;
            }
         }

      } else {
         this.hasSelection = false;
         this.screenContext.infoPanel.showStats(-1, -1, -1);
         SceneController.showHelp(this.helpLabel, 4);
      }
   }

   /**
    * Sets the tab mapping and the -1 sentinels before enter uses them, and creates the shared
    * panels only if the context has none yet.
    */
   public TeamFormationScreen(SceneController context) {
      this.screenContext = context;
      this.lastGroup = -1;
      this.typeIndexMap = new byte[]{2, 3, 0, 1, 4};
      this.lastSelectedRow = -1;
      if (context.infoPanel == null) {
         context.infoPanel = new InfoPanel(context);
      }

      if (context.buttonPanel == null) {
         context.buttonPanel = new ButtonPanel();
      }

   }

   /**
    * Does nothing when the tab is unchanged, so update can call it every frame. On a change it
    * rebuilds the rows and markedRows for the new tab and refreshes the selection.
    */
   private void switchGroup(int group) {
      if (group != this.lastGroup) {
         this.lastGroup = (short)group;
         if (this.rosterList.rows.size() != 0) {
            this.rosterList.clearRows();
         }

         if (this.unitIdListsByType[group] != null) {
            this.markedRows = new boolean[this.unitIdListsByType[group].size];

            for(int row = 0; row < this.unitIdListsByType[group].size; ++row) {
               int unitId = this.unitIdListsByType[group].elements[row];
               SpriteDef def = GameData.getProperty(unitId);
               this.rosterList.insertRow(row, 0);
               String text = def.name;
               // Squad members get the prefix and a marker; units that are neither in the squad
               // nor in the reserve are shown as "???".
               if (isInSquad(unitId)) {
                  text = "\\5" + text;
                  this.markedRows[row] = true;
               } else if (!isAssignable(unitId, false)) {
                  text = "???";
               }

               this.rosterList.setCellText(row, 0, text);
            }
         } else {
            this.markedRows = null;
         }

         this.refreshSelection();
      }

   }

   // Adds or strips the two-character "\5" prefix on the selected row's text
   private void setRowMarked(boolean marked) {
      // The caller must ensure the cursor is on a valid row and markedRows is non-null; unmarking
      // assumes the text begins with the prefix, or two real characters would be cut.
      short row = this.rosterList.cursor;
      int column = (this.rosterList.flags & 1) != 0 ? 1 : 0;
      String oldText = ((String[][])this.rosterList.rows.elementAt(row))[column][0];
      String newText;
      if (marked) {
         newText = "\\5" + oldText;
      } else {
         newText = oldText.substring(2, oldText.length());
      }

      this.markedRows[this.rosterList.cursor] = marked;
      this.rosterList.setCellText(this.rosterList.cursor, 0, newText);
   }

   /**
    * Only one branch runs per frame: the tactics view, then a pending message, then the confirm
    * menu, and only when all three are inactive does the roster take input.
    */
   public final void update() {
      if (!this.tacticsShown) {
         if (this.pendingDialog == null) {
            if (!this.confirmVisible) {
               this.screenContext.infoPanel.update();
               this.helpLabel.update();
               this.tabMenu.update();
               ++this.blinkPhase;
               this.blinkPhase = (byte)(this.blinkPhase % 4);
               // Polls the tab bar each frame; switchGroup ignores an unchanged tab.
               this.switchGroup(this.tabMenu.selectedIndex);
               this.rosterList.tick();
               if (this.selectedUnitWidget != null) {
                  this.selectedUnitWidget.advance(true);
               }

               if (this.selectedSlotWidget != null) {
                  this.selectedSlotWidget.updateAll();
               }

               if (this.rosterList.actionPending) {
                  // Cursor -1: no list row chosen, try to start with the current squad
                  if (this.rosterList.cursor == -1) {
                     Vector squad = GameEngine.getInstance().squad;
                     if (squad.size() <= 0) {
                        this.showMessage("至少有一个武将入队");
                        this.rosterList.commitSelection();
                     } else {
                        boolean allPresent = true;
                        if (this.requiredIds != null) {
                           for(int required = 0; required < this.requiredIds.length; ++required) {
                              boolean found = false;

                              for(int member = 0; member < squad.size(); ++member) {
                                 if (((BattleUnit)squad.elementAt(member)).typeId == this.requiredIds[required]) {
                                    found = true;
                                    break;
                                 }
                              }

                              // On the first missing id the message names every required unit,
                              // joined by "、"; with required {3, 7} and only 3 in the squad, the
                              // check for 7 fails and both names appear.
                              if (!found) {
                                 String names = "";

                                 for(int index = 0; index < this.requiredIds.length; ++index) {
                                    SpriteDef def = GameData.getProperty(this.requiredIds[index]);
                                    names = names + def.name;
                                    if (index < this.requiredIds.length - 1) {
                                       names = names + "、";
                                    }
                                 }

                                 this.showMessage(names + "必须入队");
                                 allPresent = false;
                                 break;
                              }
                           }
                        }

                        if (allPresent) {
                           // Leaves startRequested set; the commitSelection below still runs.
                           this.startRequested = true;
                        } else {
                           this.rosterList.commitSelection();
                        }
                     }
                  } else {
                     int unitId = this.unitIdListsByType[this.tabMenu.selectedIndex].elements[this.rosterList.cursor];
                     // Units outside both the squad and the reserve cannot be picked, so only a
                     // message appears.
                     if (!isAssignable(unitId, true)) {
                        this.showMessage("该武将还未投靠");
                     } else {
                        String label;
                        if (isInSquad(unitId)) {
                           label = "出队";
                        } else {
                           label = "入队";
                        }

                        int labelWidth = UiHelper.getWideCharWidth() << 1;
                        int labelSpan = UiHelper.getWideCharWidth() << 1;
                        // Relabels the first confirm item as leave or join and resets entries 1
                        // and 2 of its metrics to two wide characters, keeping the other four
                        // entries.
                        this.confirmMenu.labels.setElementAt(label, 0);
                        int[] metrics = (int[])this.confirmMenu.itemData.elementAt(0);
                        this.confirmMenu.itemData.setElementAt(new int[]{metrics[0], labelWidth, labelSpan, metrics[3], metrics[4], metrics[5]}, 0);
                        this.confirmVisible = true;
                        this.confirmMenu.selectedIndex = 0;
                     }
                  }

                  // Runs after every handled action, even when a message was shown.
                  this.rosterList.commitSelection();
               } else if (this.lastSelectedRow != this.rosterList.cursor) {
                  this.lastSelectedRow = this.rosterList.cursor;
                  this.refreshSelection();
               }

               // Opens the tactics view only when the key state is exactly 128 and a unit is
               // selected; clearing the keys keeps the same press from toggling back at once.
               if (this.hasSelection && KeyInput.getKeys() == 128) {
                  this.tacticsShown = true;
                  KeyInput.clearKeys();
                  SceneController.showHelp(this.helpLabel, 1);
                  return;
               }
            } else {
               this.confirmMenu.update();
               if (this.confirmMenu.finished) {
                  // Cancel (-1) and the second item only close the menu; item 0 joins or removes
                  // the unit under the cursor.
                  switch(this.confirmMenu.selectedIndex) {
                  case -1:
                  case 1:
                     this.confirmVisible = false;
                     break;
                  case 0: {
                     int unitId = this.unitIdListsByType[this.tabMenu.selectedIndex].elements[this.rosterList.cursor];
                     SpriteDef def = GameData.getProperty(unitId);
                     if (isInSquad(unitId)) {
                        Vector squad = GameEngine.getInstance().squad;

                        for(int index = 0; index < squad.size(); ++index) {
                           BattleUnit unit = (BattleUnit)squad.elementAt(index);
                           if (unit.typeId == unitId) {
                              // A dirty unit is not removed and a message is shown instead.
                              // Removal unequips the unit, frees its sprite, returns its id to the
                              // reserve and unmarks its row.
                              if (!unit.dirty) {
                                 unit.unequipAll();
                                 unit.disposeSprite();
                                 squad.removeElementAt(index);
                                 GameEngine.getInstance().reserveIds.add(unitId);
                                 this.showMessage(unit.getName() + "已经离队");
                                 this.setRowMarked(false);
                                 // A formation that needs a member count is reset to lineups[0]
                                 // against the smaller squad.
                                 if (BattleScene.getInstance().ownFormation.requiredCount != 0) {
                                    BattleScene.getInstance().changeFormation(GameData.lineups[0], false, false, false, GameEngine.getInstance().squad);
                                 }

                                 // Clears the advisor when it was the removed unit, and with it
                                 // the info panel highlight.
                                 if (BattleScene.getInstance().advisor != null && BattleScene.getInstance().advisor.typeId == unitId) {
                                    BattleScene.getInstance().advisor = null;
                                    this.screenContext.infoPanel.highlight = false;
                                 }
                              } else {
                                 this.showMessage(unit.getName() + "不能出队");
                              }
                              break;
                           }
                        }

                        this.confirmVisible = false;
                        // Leaves the switch, so the join code below is skipped for a unit that was
                        // in the squad.
                        break;
                     }

                     // Joining is allowed while the squad has at most 4 members, so it holds at
                     // most 5: at size 4 the unit joins and makes 5, and at size 5 the full-squad
                     // message appears.
                     if (GameEngine.getInstance().squad.size() <= 4) {
                        IntArrayList available = GameEngine.getInstance().reserveIds;

                        // Removes only the first matching id from the reserve.
                        for(int index = 0; index < available.size; ++index) {
                           if (available.elements[index] == unitId) {
                              available.removeAt(index);
                              break;
                           }
                        }

                        GameEngine.getInstance().squad.addElement(new BattleUnit(unitId, false));
                        this.showMessage(def.name + "加入队伍");
                        this.setRowMarked(true);
                     } else {
                        this.showMessage("队列已满");
                     }

                     this.confirmVisible = false;
                     break;
                  }
                  default:
                     break;
                  }

                  // Clears the finished state so the menu can be reused the next time it opens.
                  this.confirmMenu.resetSelection();
                  return;
               }
            }
         } else {
            this.pendingDialog.update();
            // Once the message is done it is released and cleared, and input returns to the roster
            // on the next frame.
            if (this.pendingDialog.isDone()) {
               this.pendingDialog.reset();
               this.pendingDialog = null;
               return;
            }
         }
      } else {
         this.tacticList.tick();
         this.formationList.tick();
         // The same key and selection test as above returns to the roster view and restores its
         // help text.
         if (this.hasSelection && KeyInput.getKeys() == 128) {
            this.tacticsShown = false;
            KeyInput.clearKeys();
            SceneController.showHelp(this.helpLabel, 0);
         }
      }

   }

   /**
    * Releases each preview widget by the same tileIndices[10] test enter used, then every image,
    * list and menu. The shared info panel and button panel are left alone, and enter must run
    * again before this screen is reused.
    */
   public final void reset() {
      for(int slot = 0; slot < this.slotWidgets.size(); ++slot) {
         // A value of 0 means the slot holds an Animation; any other value means a ComposedSprite.
         if (GameData.getProperty(this.slotUnitIds.elements[slot]).tileIndices[10] == 0) {
            ((Animation)this.slotWidgets.elementAt(slot)).reset();
         } else {
            ((ComposedSprite)this.slotWidgets.elementAt(slot)).release();
         }
      }

      GameData.releaseImage("/system/61");
      this.titleImage = null;
      this.tabMenu.reset();
      this.tabMenu = null;
      this.rosterList.releaseImages();
      this.rosterList = null;
      this.helpLabel.reset();
      this.helpLabel = null;
      this.tacticList.releaseImages();
      this.tacticList = null;
      this.formationList.releaseImages();
      this.formationList = null;
      this.confirmMenu.reset();
      this.confirmMenu = null;
      this.iconSprite.release();
      this.iconSprite = null;
      this.frameSprite.release();
      this.frameSprite = null;
      GameData.releaseImage("/system/62");
      this.markerImage = null;
   }

   public final void paint(Graphics g) {
      if (!this.tacticsShown) {
         this.rosterList.paint(g);
         // Limits the loop to rows actually present, so markedRows is indexed only within the
         // list.
         if (this.markedRows != null) {
            short visible = (short)this.rosterList.visibleRows;
            if (visible > this.rosterList.rows.size()) {
               visible = (short)this.rosterList.rows.size();
            }

            // Draw the squad marker next to every visible marked row
            for(int row = 0; row < visible; ++row) {
               if (this.markedRows[row + this.rosterList.scrollOffset]) {
                  // Anchor 6 is VCENTER|LEFT: the marker starts at the right edge of column 1 and
                  // centers on the row's midline, plus 0 or 1 pixel from blinkPhase.
                  g.drawImage(this.markerImage, this.rosterList.clipX + this.rosterList.columnX(1) + this.rosterList.columnWidth(1), this.rosterList.clipY + this.rosterList.paddingY + row * this.rosterList.rowHeight + (this.rosterList.rowHeight >> 1) + (this.blinkPhase >> 1), 6);
               }
            }
         }

         // Anchor 33 is HCENTER|BOTTOM, which puts the title directly above the first row.
         g.drawImage(this.titleImage, this.rosterList.clipX + (this.rosterList.clipWidth >> 1), this.rosterList.clipY + this.rosterList.paddingY, 33);
         this.screenContext.infoPanel.paint(g);
         // Resets the clip left by the panels so the preview widgets can draw outside them.
         g.setClip(0, 0, 240, 320);
         if (this.selectedUnitWidget != null) {
            this.selectedUnitWidget.paint(g);
         }

         if (this.selectedSlotWidget != null) {
            this.selectedSlotWidget.paint(g);
         }
      } else {
         this.tacticList.paint(g);
         // Centers a header made of a frame, a 2-pixel gap and an icon over the list; frame 0
         // marks tactics and frame 1 formations.
         int headerX = this.tacticList.clipX + (this.tacticList.clipWidth - (this.iconSprite.frameWidth + this.frameSprite.frameWidth + 2) >> 1);
         int headerY = this.tacticList.clipY + this.tacticList.paddingY;
         this.frameSprite.renderFrame(g, headerX, headerY - this.frameSprite.frameHeight, 0);
         headerX += this.frameSprite.frameWidth + 2;
         this.iconSprite.renderFrame(g, headerX, headerY - this.iconSprite.frameHeight, 0);
         // An empty list gets placeholder text three wide characters wide, centered in an
         // 18-pixel-high band of the list's view.
         if (this.tacticList.rows.size() == 0) {
            g.setClip(0, 0, 240, 320);
            UiHelper.drawRichText(g, "\\1\\b无计谋", this.tacticList.clipX + (this.tacticList.clipWidth - UiHelper.getWideCharWidth() * 3 >> 1), this.tacticList.clipY + this.tacticList.paddingY + (this.tacticList.viewHeight() - 18 >> 1), -1, true);
         }

         this.formationList.paint(g);
         // Reuses headerY from the tactic list, so both headers share one baseline.
         headerX = this.formationList.clipX + (this.formationList.clipWidth - (this.iconSprite.frameWidth + this.frameSprite.frameWidth + 2) >> 1);
         this.frameSprite.renderFrame(g, headerX, headerY - this.frameSprite.frameHeight, 1);
         headerX += this.frameSprite.frameWidth + 2;
         this.iconSprite.renderFrame(g, headerX, headerY - this.iconSprite.frameHeight, 1);
         if (this.formationList.rows.size() == 0) {
            g.setClip(0, 0, 240, 320);
            UiHelper.drawRichText(g, "\\1\\b无阵法", this.formationList.clipX + (this.formationList.clipWidth - UiHelper.getWideCharWidth() * 3 >> 1), this.formationList.clipY + this.formationList.paddingY + (this.formationList.viewHeight() - 18 >> 1), -1, true);
         }
      }

      // Painted after both views so the help panel, tab bar, confirm menu and message overlay them
      // in that order.
      this.helpLabel.paint(g);
      this.tabMenu.paint(g);
      if (this.confirmVisible) {
         this.confirmMenu.paint(g);
      }

      if (this.pendingDialog != null) {
         this.pendingDialog.paint(g);
      }

   }
}
