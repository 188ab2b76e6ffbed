/*
 * Lets the player pick a squad member from a name list and appoint or dismiss them as the battle
 * scene's advisor. A second mode hands the chosen unit to the owner's shared button panel. The
 * constructor centers everything on a 240x320 screen: the owner's hero panel on top, the name list
 * and info panel side by side beneath it, and a help box at the bottom. update() sends input to an
 * open popup first, otherwise to the list or button mode, and paint() draws the layer for the
 * current mode. The hero, info and button panels belong to the owner and are created here only
 * when absent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AppointScreen extends Sprite {
   ListView list;
   /**
    * Cursor row last shown in the info panel; it starts at -1 so the first updateSelection call
    * loads stats whenever the list cursor points at a row.
    */
   private short lastIndex;
   private MessageBox popup;
   private MessageItem infoBox;
   /**
    * True while the name list takes input, false while the button panel does; key 128 switches
    * between the two.
    */
   private boolean listMode;
   /**
    * While true, update() feeds only the popup and skips the list and the help box.
    */
   private boolean popupOpen;
   private BattleUnit selectedOfficer;
   private Image rightIcon;
   private Image leftIcon;
   private final SceneController owner;

   public AppointScreen(SceneController owner) {
      this.owner = owner;
      this.lastIndex = -1;
      this.listMode = true;
      this.popupOpen = false;
      // Panels are shared through the owner and reused if another screen already built them; only
      // missing ones are created.
      if (this.owner.heroPanel == null) {
         owner.heroPanel = new HeroPanel(this.owner);
      }

      if (this.owner.infoPanel == null) {
         owner.infoPanel = new InfoPanel(this.owner);
      }

      if (this.owner.buttonPanel == null) {
         owner.buttonPanel = new ButtonPanel();
      }

      this.leftIcon = GameData.acquireImage("/system/22").frames[0];
      this.rightIcon = GameData.acquireImage("/system/46").frames[0];
      this.owner.infoPanel.setPosition(0, 0, false);
      this.infoBox = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(this.owner.heroPanel.getWidth()), "1", ""});
      this.list = new ListView(6);
      this.list.addColumn((byte)0, UiHelper.getWideCharWidth() << 2);
      Vector squad = GameEngine.getInstance().squad;

      // Row index equals squad index, which updateSelection relies on to map the cursor back to a
      // BattleUnit.
      for(int index = 0; index < squad.size(); ++index) {
         this.list.insertRow(index, 0);
         this.list.setCellText(index, 0, ((BattleUnit)squad.elementAt(index)).getName());
      }

      this.height = this.owner.infoPanel.getHeight();
      // The screen width is what remains of the hero panel's width after the info panel's list, so
      // the name list plus the info panel span the hero panel.
      this.width = (short)(this.owner.heroPanel.getWidth() - this.owner.infoPanel.listView.clipWidth);
      // Bounds are set twice: a provisional 90px height lets layout() size the list, then the
      // laid-out width is kept and the height matches the info panel.
      this.list.setBounds(0, 0, this.width, 90);
      this.list.layout();
      this.list.setBounds(0, 0, this.list.clipWidth, this.owner.infoPanel.getHeight());
      // footer line sits below the vertically centered list rows and icon
      int footerY = this.list.clipHeight - (this.list.viewHeight() + this.rightIcon.getHeight() + 4) >> 1;
      // Example: clipHeight 120, rows 60 and icon 16 give footerY (120-80)>>1 = 20 and paddingY
      // 40, and paint() puts the icons' bottoms at paddingY-4.
      this.list.paddingY = (short)(footerY += this.rightIcon.getHeight() + 4);
      // Centers the hero panel, list block and help box vertically in 320px; subtraction binds
      // before the shift, so this is (320 - total) / 2.
      int top = 320 - (this.owner.heroPanel.getTotalHeight() + this.height + this.infoBox.getHeight()) >> 1;
      this.owner.heroPanel.setPosition(240 - this.owner.heroPanel.getWidth() >> 1, top);
      // The list starts under the hero panel, the help box goes under the list block, and the info
      // panel sits to the list's right at the same top.
      this.list.setOrigin(this.owner.heroPanel.getPosX(), this.owner.heroPanel.getPosY() + this.owner.heroPanel.getHeight());
      this.infoBox.setPosition(this.list.clipX, this.list.clipY + this.height);
      this.owner.infoPanel.setPosition(this.list.clipX + this.list.clipWidth, this.list.clipY, false);
      this.updateSelection();
      // The button panel covers the same rectangle as the list and info panel, because paint()
      // shows one or the other.
      this.owner.buttonPanel.setBounds(this.list.clipX, this.list.clipY, this.owner.heroPanel.getWidth(), this.height);
      this.listMode = true;
      SceneController.showHelp(this.infoBox, 0);
   }

   private void updateSelection() {
      if (this.list.cursor != this.lastIndex) {
         this.lastIndex = (short)this.list.cursor;
         if (this.lastIndex != -1) {
            // The unit is looked up by the same index that was used to fill the rows, and its
            // stats go to the info panel.
            this.selectedOfficer = (BattleUnit)GameEngine.getInstance().squad.elementAt(this.lastIndex);
            this.owner.infoPanel.showStats(this.selectedOfficer.typeId, (int)this.selectedOfficer.stats[5], (int)this.selectedOfficer.stats[6]);
         }
      }

   }

   public final void update() {
      if (this.popupOpen) {
         this.popup.update();
         if (this.popup.isDone()) {
            this.popupOpen = false;
            return;
         }
      } else {
         String[] lines;
         if (this.listMode) {
            // Key 128 hands the selected officer to the button panel and switches to help page 1;
            // keys are cleared so the same press is not read again.
            if (KeyInput.getKeys() == 128) {
               this.owner.buttonPanel.setUnit(this.selectedOfficer);
               this.listMode = false;
               SceneController.showHelp(this.infoBox, 1);
               KeyInput.clearKeys();
            } else {
               this.list.tick();
               // With no pending action, only cursor movement matters, and it refreshes the info
               // panel.
               if (!this.list.actionPending) {
                  if (this.list.cursor != this.lastIndex) {
                     this.updateSelection();
                  }
               } else if (this.list.cursor != -1) {
                  // A zero in template slot 7 makes the officer ineligible: only a message popup
                  // follows, and no advisor state changes.
                  if (this.selectedOfficer.template.tileIndices[7] == 0) {
                     String message = this.selectedOfficer.getName() + "  不能当军师";
                     lines = new String[]{"", "121292", message, "0", "1", "9", "20"};
                  } else {
                     BattleUnit current = BattleScene.getInstance().advisor;
                     // Picking the current advisor (matched by typeId) dismisses them; any other
                     // eligible officer replaces the advisor.
                     if (current != null && current.typeId == this.selectedOfficer.typeId) {
                        lines = new String[]{"", "121292", "撤销  " + this.selectedOfficer.getName() + "军师职务", "0", "1", "9", "20"};
                        BattleScene.getInstance().selectAdvisor(-1);
                        this.owner.heroPanel.setCommander((BattleUnit)null);
                     } else {
                        lines = new String[]{"", "121292", "任命  " + this.selectedOfficer.getName() + "为军师", "0", "1", "9", "20"};
                        BattleScene.getInstance().advisor = this.selectedOfficer;
                        this.owner.heroPanel.setCommander(this.selectedOfficer);
                     }

                     // After either change the info panel is refreshed, and if the own formation
                     // requires units, the squad is re-placed in the first lineup and the hero
                     // panel title is updated.
                     this.owner.infoPanel.refresh();
                     if (BattleScene.getInstance().ownFormation.requiredCount != 0) {
                        BattleScene.getInstance().changeFormation(GameData.lineups[0], false, false, false, GameEngine.getInstance().squad);
                        this.owner.heroPanel.refreshTitle();
                     }
                  }

                  // Every branch above ends here: the popup built from lines takes input on the
                  // following frames.
                  this.popup = GameEngine.getInstance().parseWindow(lines);
                  this.list.commitSelection();
                  this.popupOpen = true;
               }
            }
         } else if (KeyInput.getKeys() == 128) {
            this.listMode = true;
            SceneController.showHelp(this.infoBox, 0);
            KeyInput.clearKeys();
         }

         // The help box animates only while no popup is open.
         this.infoBox.update();
      }

   }

   public final void reset() {
      // Images are released under the same paths used to acquire them, while the owner's shared
      // panels are left in place.
      GameData.releaseImage("/system/46");
      this.rightIcon = null;
      GameData.releaseImage("/system/22");
      this.leftIcon = null;
      this.list.releaseImages();
      this.list = null;
      this.infoBox.reset();
      this.infoBox = null;
   }

   public final void paint(Graphics g) {
      this.owner.heroPanel.paint(g);
      this.infoBox.paint(g);
      if (this.listMode) {
         this.list.paint(g);
         // The two icons are centered as a pair with a 2px gap. For example, two 16px icons in a
         // 100px list give 34 in total and a left edge 33px in. Anchor 36 is BOTTOM|LEFT, so their
         // bottoms sit 4px above the paddingY line.
         int iconsWidth = this.leftIcon.getWidth() + 2 + this.rightIcon.getWidth();
         int iconX = this.list.clipX + (this.list.clipWidth - iconsWidth >> 1);
         g.drawImage(this.leftIcon, iconX, this.list.clipY + this.list.paddingY - 4, 36);
         iconX += this.leftIcon.getWidth() + 2;
         g.drawImage(this.rightIcon, iconX, this.list.clipY + this.list.paddingY - 4, 36);
         this.owner.infoPanel.paint(g);
         // The popup is drawn last so it covers the list; it can only be open in list mode, since
         // update() sets it only there and returns early while it is open.
         if (this.popupOpen) {
            this.popup.paint(g);
         }
      } else {
         this.owner.buttonPanel.paint(g);
      }

   }
}
