package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TeamFormationScreen extends Sprite {
   private final SceneController screenContext;
   private int[] ids;
   private OptionMenu actionMenu;
   private MessageItem infoPanel;
   private ListView formGrid;
   private ListView leftGrid;
   private ListView rightGrid;
   private Image titleImage;
   private Image markerImage;
   private Vector slotWidgets;
   private IntArrayList slotUnitIds;
   private Animation selectedUnitWidget;
   private ComposedSprite selectedSlotWidget;
   private AnimatedSprite iconSprite;
   private AnimatedSprite frameSprite;
   private OptionMenu confirmMenu;
   private boolean[] markedRows;
   private IntArrayList unitIdList;
   private IntArrayList[] unitIdListsByType;
   private short lastGroup;
   private byte blinkPhase;
   private MessageBox pendingDialog;
   boolean startRequested;
   private boolean finished;
   private boolean hasSelection;
   private short lastSelectedRow;
   // Maps a unit's type value to the tab that lists it
   private byte[] typeIndexMap;
   private boolean confirmVisible;

   private static boolean isInSquad(int unitId) {
      Vector squad = GameEngine.getInstance().squad;

      for(int index = 0; index < squad.size(); ++index) {
         if (((BattleUnit)squad.elementAt(index)).typeId == unitId) {
            return true;
         }
      }

      return false;
   }

   private static boolean isDeployed(int unitId) {
      IntArrayList deployed = GameEngine.getInstance().deployedIds;

      for(int index = 0; index < deployed.size; ++index) {
         if (deployed.elements[index] == unitId) {
            return true;
         }
      }

      return false;
   }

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

   public final void enter(int[] requiredIds) {
      this.iconSprite = new AnimatedSprite("/system/49", 3, 1);
      this.frameSprite = new AnimatedSprite("/system/17", 1, 8);
      this.markerImage = GameData.acquireImage("/system/62").frames[0];
      this.slotWidgets = new Vector();
      this.slotUnitIds = new IntArrayList(10);
      this.ids = requiredIds;
      this.formGrid = new ListView(260);
      this.formGrid.addColumn((byte)0, UiHelper.getWideCharWidth() * 3);
      this.leftGrid = new ListView(0);
      this.leftGrid.addColumn((byte)2, UiHelper.getWideCharWidth() << 2);
      this.rightGrid = new ListView(0);
      this.rightGrid.addColumn((byte)2, UiHelper.getWideCharWidth() << 2);
      this.unitIdList = new IntArrayList(25);
      GameData.fillPropertyIds(this.unitIdList);
      this.unitIdListsByType = new IntArrayList[5];

      for(int index = 0; index < this.unitIdList.size; ++index) {
         int unitId = this.unitIdList.elements[index];
         SpriteDef def = GameData.getProperty(unitId);
         if (this.unitIdListsByType[this.typeIndexMap[def.tileIndices[8]]] == null) {
            this.unitIdListsByType[this.typeIndexMap[def.tileIndices[8]]] = new IntArrayList(5);
         }

         if (!isDeployed(unitId)) {
            this.unitIdListsByType[this.typeIndexMap[def.tileIndices[8]]].add(unitId);
            if (isAssignable(unitId, true)) {
               if (def.tileIndices[10] == 0) {
                  Animation animation;
                  (animation = new Animation(Integer.toString(def.tileIndices[9]), def.tileIndices[11] != 0)).setSequenceIndex(0);
                  animation.setLoopLimit(-1);
                  this.slotWidgets.addElement(animation);
               } else {
                  ComposedSprite composed;
                  (composed = new ComposedSprite(Integer.toString(def.tileIndices[9]), def.tileIndices[11] != 0)).setState(0);
                  this.slotWidgets.addElement(composed);
               }

               this.slotUnitIds.add(unitId);
            }
         }
      }

      this.titleImage = GameData.acquireImage("/system/61").frames[0];
      this.confirmMenu = new OptionMenu(0);

      for(int option = 0; option < 2; ++option) {
         this.confirmMenu.addItem(option == 0 ? "" : "返回", 0, UiHelper.getWideCharWidth() << 1, (UiHelper.getWideCharWidth() << 1) + 4);
      }

      int menuWidth = this.confirmMenu.totalWidth();
      this.confirmMenu.setBounds(240 - menuWidth >> 1, 147, menuWidth, 26, 8);
      this.confirmMenu.layout();
      this.actionMenu = new OptionMenu(0);
      this.actionMenu.flags &= -4;
      this.actionMenu.addOption("/system/60", 5, 1);
      AnimatedSprite tabIcon = this.actionMenu.options[0];

      for(int tab = 0; tab < 5; ++tab) {
         this.actionMenu.addItem(Integer.toString(tab), 8, tabIcon.frameWidth, tabIcon.frameWidth);
         this.actionMenu.clearItemFlag(tab);
      }

      this.actionMenu.setBounds(0, 0, 240, tabIcon.frameHeight + 8, 8);
      this.actionMenu.layout();
      this.infoPanel = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(this.actionMenu.getWidth()), "1", ""});
      this.switchGroup(this.actionMenu.selectedIndex);
      this.screenContext.infoPanel.setPosition(0, 0, false);
      this.screenContext.infoPanel.listView.setBounds(0, 0, this.actionMenu.getWidth() >> 1, this.screenContext.infoPanel.getHeight() + 80);
      this.formGrid.setBounds(0, 0, this.actionMenu.getWidth() - this.screenContext.infoPanel.listView.clipWidth, this.formGrid.rowHeight * 5);
      this.formGrid.setBounds(0, 0, this.formGrid.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      this.formGrid.layout();
      this.formGrid.paddingY = (short)(((this.formGrid.clipHeight - (this.formGrid.viewHeight() + this.titleImage.getHeight())) >> 1) + this.titleImage.getHeight());
      this.screenContext.infoPanel.listView.setBounds(this.formGrid.clipX + this.formGrid.clipWidth, this.formGrid.clipY, this.screenContext.infoPanel.listView.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      this.screenContext.infoPanel.listView.paddingX = (short)(this.formGrid.clipWidth - this.formGrid.totalColumnWidth() >> 1);
      this.screenContext.infoPanel.listView.paddingY = (short)(this.screenContext.infoPanel.listView.paddingY + 80);
      this.infoPanel.setPosition(this.formGrid.clipX, this.formGrid.clipY + this.formGrid.clipHeight);
      // Center the tab bar, the list and the help panel vertically on the screen
      int top = 320 - (this.actionMenu.getHeight() + this.formGrid.clipHeight + this.infoPanel.getHeight()) >> 1;
      this.actionMenu.setPosition(this.actionMenu.getPosX(), top);
      top += this.actionMenu.getHeight();
      this.formGrid.setOrigin(this.actionMenu.getPosX(), top);
      this.screenContext.infoPanel.listView.setOrigin(this.actionMenu.getPosX() + this.formGrid.clipWidth, top);
      top += this.formGrid.clipHeight;
      this.infoPanel.setPosition(this.actionMenu.getPosX(), top);
      this.leftGrid.setBounds(0, 0, 0, 108);
      this.leftGrid.setBounds(this.formGrid.clipX, this.formGrid.clipY, this.formGrid.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      this.leftGrid.layout();
      this.leftGrid.paddingY = (short)(((this.leftGrid.clipHeight - (this.frameSprite.frameHeight + this.leftGrid.viewHeight())) >> 1) + this.frameSprite.frameHeight);
      this.rightGrid.setBounds(0, 0, 0, 108);
      this.rightGrid.setBounds(this.screenContext.infoPanel.listView.clipX, this.screenContext.infoPanel.listView.clipY, this.screenContext.infoPanel.listView.clipWidth, this.screenContext.infoPanel.listView.clipHeight);
      this.rightGrid.layout();
      this.rightGrid.paddingY = (short)(((this.rightGrid.clipHeight - (this.frameSprite.frameHeight + this.rightGrid.viewHeight())) >> 1) + this.frameSprite.frameHeight);
      this.refreshSelection();
   }

   private void showMessage(String text) {
      String[] spec = new String[]{"", "121292", text, "0", "1", "9", "20"};
      this.pendingDialog = GameEngine.getInstance().parseWindow(spec);
   }

   private void refreshSelection() {
      this.selectedUnitWidget = null;
      this.selectedSlotWidget = null;
      if (this.unitIdListsByType[this.actionMenu.selectedIndex] != null && this.formGrid.cursor != -1 && isAssignable(this.unitIdListsByType[this.actionMenu.selectedIndex].elements[this.formGrid.cursor], true)) {
         this.hasSelection = true;
         int unitId = this.unitIdListsByType[this.actionMenu.selectedIndex].elements[this.formGrid.cursor];
         this.screenContext.infoPanel.showStats(unitId, -1, -1);
         SceneController.showHelp(this.infoPanel, 0);

         for(int slot = 0; slot < this.slotUnitIds.size; ++slot) {
            int slotUnitId = this.slotUnitIds.elements[slot];
            if (slotUnitId == unitId) {
               if (GameData.getProperty(slotUnitId).tileIndices[10] == 1) {
                  this.selectedSlotWidget = (ComposedSprite)this.slotWidgets.elementAt(slot);
                  ComposedSprite composed = this.selectedSlotWidget;
                  int centerX = this.screenContext.infoPanel.listView.clipX + (this.screenContext.infoPanel.listView.clipWidth >> 1);
                  int baseY = this.screenContext.infoPanel.listView.clipY + 80;
                  composed.current.sprite.setPosition(centerX, baseY);
               } else {
                  this.selectedUnitWidget = (Animation)this.slotWidgets.elementAt(slot);
                  this.selectedUnitWidget.setPosition(this.screenContext.infoPanel.listView.clipX + (this.screenContext.infoPanel.listView.clipWidth >> 1), this.screenContext.infoPanel.listView.clipY + 80);
               }

               int[][] stats = GameData.getPropertyStats(slotUnitId);
               this.leftGrid.clearRows();
               if (stats[1] != null) {
                  for(int row = 0; row < stats[1].length; ++row) {
                     Item item = GameData.getItemInfo(stats[1][row]);
                     this.leftGrid.insertRow(row, 0);
                     this.leftGrid.setCellText(row, 0, item.label);
                  }
               }

               this.rightGrid.clearRows();
               if (stats[2] != null) {
                  for(int row = 0; row < stats[2].length; ++row) {
                     Formation formation = GameData.lineups[stats[2][row]];
                     this.rightGrid.insertRow(row, 0);
                     this.rightGrid.setCellText(row, 0, formation.name);
                  }
               }
               break;
            }
         }

      } else {
         this.hasSelection = false;
         this.screenContext.infoPanel.showStats(-1, -1, -1);
         SceneController.showHelp(this.infoPanel, 4);
      }
   }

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

   private void switchGroup(int group) {
      if (group != this.lastGroup) {
         this.lastGroup = (short)group;
         if (this.formGrid.rows.size() != 0) {
            this.formGrid.clearRows();
         }

         if (this.unitIdListsByType[group] != null) {
            this.markedRows = new boolean[this.unitIdListsByType[group].size];

            for(int row = 0; row < this.unitIdListsByType[group].size; ++row) {
               int unitId = this.unitIdListsByType[group].elements[row];
               SpriteDef def = GameData.getProperty(unitId);
               this.formGrid.insertRow(row, 0);
               String text = def.name;
               if (isInSquad(unitId)) {
                  text = "\\5" + text;
                  this.markedRows[row] = true;
               } else if (!isAssignable(unitId, false)) {
                  text = "???";
               }

               this.formGrid.setCellText(row, 0, text);
            }
         } else {
            this.markedRows = null;
         }

         this.refreshSelection();
      }

   }

   // Adds or strips the two-character "\5" prefix on the selected row's text
   private void setRowMarked(boolean marked) {
      ListView grid = this.formGrid;
      short row = this.formGrid.cursor;
      int column = (grid.flags & 1) != 0 ? 1 : 0;
      String oldText = ((String[][])grid.rows.elementAt(row))[column][0];
      String newText;
      if (marked) {
         newText = "\\5" + oldText;
      } else {
         newText = oldText.substring(2, oldText.length());
      }

      this.markedRows[this.formGrid.cursor] = marked;
      this.formGrid.setCellText(this.formGrid.cursor, 0, newText);
   }

   public final void update() {
      if (!this.finished) {
         if (this.pendingDialog == null) {
            if (!this.confirmVisible) {
               this.screenContext.infoPanel.update();
               this.infoPanel.update();
               this.actionMenu.update();
               ++this.blinkPhase;
               this.blinkPhase = (byte)(this.blinkPhase % 4);
               this.switchGroup(this.actionMenu.selectedIndex);
               this.formGrid.tick();
               if (this.selectedUnitWidget != null) {
                  this.selectedUnitWidget.advance(true);
               }

               if (this.selectedSlotWidget != null) {
                  this.selectedSlotWidget.updateAll();
               }

               if (this.formGrid.actionPending) {
                  // Cursor -1: no list row chosen, try to start with the current squad
                  if (this.formGrid.cursor == -1) {
                     Vector squad;
                     if ((squad = GameEngine.getInstance().squad).size() <= 0) {
                        this.showMessage("至少有一个武将入队");
                        this.formGrid.commitSelection();
                     } else {
                        boolean allPresent = true;
                        if (this.ids != null) {
                           for(int required = 0; required < this.ids.length; ++required) {
                              boolean found = false;

                              for(int member = 0; member < squad.size(); ++member) {
                                 if (((BattleUnit)squad.elementAt(member)).typeId == this.ids[required]) {
                                    found = true;
                                    break;
                                 }
                              }

                              if (!found) {
                                 String names = "";

                                 for(int index = 0; index < this.ids.length; ++index) {
                                    SpriteDef def = GameData.getProperty(this.ids[index]);
                                    names = names + def.name;
                                    if (index < this.ids.length - 1) {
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
                           this.startRequested = true;
                        } else {
                           this.formGrid.commitSelection();
                        }
                     }
                  } else {
                     int unitId = this.unitIdListsByType[this.actionMenu.selectedIndex].elements[this.formGrid.cursor];
                     if (!isAssignable(unitId, true)) {
                        this.showMessage("该武将还未投靠");
                     } else {
                        String label;
                        if (isInSquad(unitId)) {
                           label = "出队";
                        } else {
                           label = "入队";
                        }

                        OptionMenu menu = this.confirmMenu;
                        int labelWidth = UiHelper.getWideCharWidth() << 1;
                        int labelSpan = UiHelper.getWideCharWidth() << 1;
                        menu.labels.setElementAt(label, 0);
                        int[] metrics = (int[])menu.itemData.elementAt(0);
                        menu.itemData.setElementAt(new int[]{metrics[0], labelWidth, labelSpan, metrics[3], metrics[4], metrics[5]}, 0);
                        this.confirmVisible = true;
                        this.confirmMenu.selectedIndex = 0;
                     }
                  }

                  this.formGrid.commitSelection();
               } else if (this.lastSelectedRow != this.formGrid.cursor) {
                  this.lastSelectedRow = this.formGrid.cursor;
                  this.refreshSelection();
               }

               if (this.hasSelection && KeyInput.getKeys() == 128) {
                  this.finished = true;
                  KeyInput.clearKeys();
                  SceneController.showHelp(this.infoPanel, 1);
                  return;
               }
            } else {
               this.confirmMenu.update();
               if (this.confirmMenu.finished) {
                  switch(this.confirmMenu.selectedIndex) {
                  case -1:
                  case 1:
                     this.confirmVisible = false;
                     break;
                  case 0: {
                     int unitId = this.unitIdListsByType[this.actionMenu.selectedIndex].elements[this.formGrid.cursor];
                     SpriteDef def = GameData.getProperty(unitId);
                     if (isInSquad(unitId)) {
                        Vector squad = GameEngine.getInstance().squad;

                        for(int index = 0; index < squad.size(); ++index) {
                           BattleUnit unit;
                           if ((unit = (BattleUnit)squad.elementAt(index)).typeId == unitId) {
                              if (!unit.dirty) {
                                 unit.reapplySkills();
                                 unit.disposeSprite();
                                 squad.removeElementAt(index);
                                 GameEngine.getInstance().reserveIds.add(unitId);
                                 this.showMessage(unit.getName() + "已经离队");
                                 this.setRowMarked(false);
                                 if (BattleScene.getInstance().leftFormation.count != 0) {
                                    BattleScene.getInstance().changeFormation(GameData.lineups[0], false, false, false, GameEngine.getInstance().squad);
                                 }

                                 if (BattleScene.getInstance().targetUnit != null && BattleScene.getInstance().targetUnit.typeId == unitId) {
                                    BattleScene.getInstance().targetUnit = null;
                                    this.screenContext.infoPanel.highlight = false;
                                 }
                              } else {
                                 this.showMessage(unit.getName() + "不能出队");
                              }
                              break;
                           }
                        }

                        this.confirmVisible = false;
                        break;
                     }

                     if (GameEngine.getInstance().squad.size() <= 4) {
                        IntArrayList available = GameEngine.getInstance().reserveIds;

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

                  this.confirmMenu.resetSelection();
                  return;
               }
            }
         } else {
            this.pendingDialog.update();
            if (this.pendingDialog.isDone()) {
               this.pendingDialog.reset();
               this.pendingDialog = null;
               return;
            }
         }
      } else {
         this.leftGrid.tick();
         this.rightGrid.tick();
         if (this.hasSelection && KeyInput.getKeys() == 128) {
            this.finished = false;
            KeyInput.clearKeys();
            SceneController.showHelp(this.infoPanel, 0);
         }
      }

   }

   public final void reset() {
      for(int slot = 0; slot < this.slotWidgets.size(); ++slot) {
         if (GameData.getProperty(this.slotUnitIds.elements[slot]).tileIndices[10] == 0) {
            ((Animation)this.slotWidgets.elementAt(slot)).reset();
         } else {
            ((ComposedSprite)this.slotWidgets.elementAt(slot)).release();
         }
      }

      GameData.releaseImage("/system/61");
      this.titleImage = null;
      this.actionMenu.reset();
      this.actionMenu = null;
      this.formGrid.releaseImages();
      this.formGrid = null;
      this.infoPanel.reset();
      this.infoPanel = null;
      this.leftGrid.releaseImages();
      this.leftGrid = null;
      this.rightGrid.releaseImages();
      this.rightGrid = null;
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
      if (!this.finished) {
         this.formGrid.paint(g);
         if (this.markedRows != null) {
            short visible = (short)this.formGrid.visibleRows;
            if (visible > this.formGrid.rows.size()) {
               visible = (short)this.formGrid.rows.size();
            }

            // Draw the squad marker next to every visible marked row
            for(int row = 0; row < visible; ++row) {
               if (this.markedRows[row + this.formGrid.scrollOffset]) {
                  g.drawImage(this.markerImage, this.formGrid.clipX + this.formGrid.columnX(1) + this.formGrid.columnWidth(1), this.formGrid.clipY + this.formGrid.paddingY + row * this.formGrid.rowHeight + (this.formGrid.rowHeight >> 1) + (this.blinkPhase >> 1), 6);
               }
            }
         }

         g.drawImage(this.titleImage, this.formGrid.clipX + (this.formGrid.clipWidth >> 1), this.formGrid.clipY + this.formGrid.paddingY, 33);
         this.screenContext.infoPanel.paint(g);
         g.setClip(0, 0, 240, 320);
         if (this.selectedUnitWidget != null) {
            this.selectedUnitWidget.paint(g);
         }

         if (this.selectedSlotWidget != null) {
            this.selectedSlotWidget.paint(g);
         }
      } else {
         this.leftGrid.paint(g);
         int headerX = this.leftGrid.clipX + (this.leftGrid.clipWidth - (this.iconSprite.frameWidth + this.frameSprite.frameWidth + 2) >> 1);
         int headerY = this.leftGrid.clipY + this.leftGrid.paddingY;
         this.frameSprite.renderFrame(g, headerX, headerY - this.frameSprite.frameHeight, 0);
         headerX += this.frameSprite.frameWidth + 2;
         this.iconSprite.renderFrame(g, headerX, headerY - this.iconSprite.frameHeight, 0);
         if (this.leftGrid.rows.size() == 0) {
            g.setClip(0, 0, 240, 320);
            UiHelper.drawRichText(g, "\\1\\b无计谋", this.leftGrid.clipX + (this.leftGrid.clipWidth - UiHelper.getWideCharWidth() * 3 >> 1), this.leftGrid.clipY + this.leftGrid.paddingY + (this.leftGrid.viewHeight() - 18 >> 1), -1, true);
         }

         this.rightGrid.paint(g);
         headerX = this.rightGrid.clipX + (this.rightGrid.clipWidth - (this.iconSprite.frameWidth + this.frameSprite.frameWidth + 2) >> 1);
         this.frameSprite.renderFrame(g, headerX, headerY - this.frameSprite.frameHeight, 1);
         headerX += this.frameSprite.frameWidth + 2;
         this.iconSprite.renderFrame(g, headerX, headerY - this.iconSprite.frameHeight, 1);
         if (this.rightGrid.rows.size() == 0) {
            g.setClip(0, 0, 240, 320);
            UiHelper.drawRichText(g, "\\1\\b无阵法", this.rightGrid.clipX + (this.rightGrid.clipWidth - UiHelper.getWideCharWidth() * 3 >> 1), this.rightGrid.clipY + this.rightGrid.paddingY + (this.rightGrid.viewHeight() - 18 >> 1), -1, true);
         }
      }

      this.infoPanel.paint(g);
      this.actionMenu.paint(g);
      if (this.confirmVisible) {
         this.confirmMenu.paint(g);
      }

      if (this.pendingDialog != null) {
         this.pendingDialog.paint(g);
      }

   }
}
