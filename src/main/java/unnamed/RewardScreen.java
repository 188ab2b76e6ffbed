/*
 * Shows achievements in five tabs: a tab header, a list of achievement names for the selected tab,
 * a description box below it, and a side panel with reward text and two progress bars. refreshList
 * rebuilds the rows for the current tab. update() watches the list cursor and the tab and lays out
 * the description and reward text again when either changes. The two bar images are acquired by
 * field initializers, which Java runs before the constructor body, and reset() releases them with
 * the other parts. All achievement data comes from the engine's Achievements object, indexed
 * through stageLevels[tab][row].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RewardScreen extends Sprite {
   ListView missionList;
   private OptionMenu header;
   private MessageItem descriptionLabel;
   private byte lastTab;
   private byte lastSelect;
   private MessageItem rewardText;

   public RewardScreen() {
      this.header = new OptionMenu(2);
      // Clears the two lowest flag bits of the header.
      this.header.flags &= -4;
      String[] names = new String[]{"朱雀", "青龙", "白虎", "玄武", "麒麟"};

      for(int index = 0; index < names.length; ++index) {
         this.header.addItem(names[index], 0, UiHelper.getWideCharWidth() << 1, UiHelper.getWideCharWidth() << 1);
      }

      this.header.setBounds(0, 0, 240, this.header.rowHeight + 8, 8);
      this.header.layout();
      this.missionList = new ListView(262);
      // Clears flag bit 0x20 on the list.
      this.missionList.flags &= -33;
      this.missionList.addColumn((byte)0, UiHelper.getWideCharWidth() << 2);
      // The first pass sizes the width to the column plus 16 at a 108px height; the second keeps
      // that width and adds 34px, leaving room for the heading drawn 18px above paddingY.
      this.missionList.setBounds(0, 0, this.missionList.totalColumnWidth() + 16, 108);
      this.missionList.setBounds(0, 0, this.missionList.clipWidth, this.missionList.clipHeight + 18 + 16);
      this.missionList.layout();
      this.missionList.paddingY = 26;
      // The sprite's own posX and width describe the side panel to the right of the list, which
      // fills the rest of the header's width.
      this.posX = (short)(this.missionList.clipX + this.missionList.clipWidth);
      this.width = (short)(this.header.getWidth() - this.missionList.clipWidth);
      this.descriptionLabel = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "2", Integer.toString(this.header.getWidth()), "2", ""});
      // The reward text wraps to the side panel's width and has no frame, because it is drawn
      // inside the panel.
      this.rewardText = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "2", Integer.toString(this.width), "2", ""});
      this.rewardText.drawFrame = false;
      this.refreshList();
      // Centers the header, list and description vertically in 320px; subtraction binds before the
      // shift.
      int top = 320 - (this.header.getHeight() + this.missionList.clipHeight + this.descriptionLabel.getHeight()) >> 1;
      this.header.setPosition(0, top);
      this.missionList.setOrigin(this.header.getPosX(), top + this.header.getHeight());
      this.descriptionLabel.setPosition(this.missionList.clipX, this.missionList.clipY + this.missionList.clipHeight);
      // Places the reward text below 46px of labels and progress bar, centered in the remaining
      // height. For example, clipHeight 150 and a 20px text give 46 + ((150-86)>>1) = 78px below
      // the list top.
      int rewardY = this.missionList.clipY + 36 + 10 + (this.missionList.clipHeight - (66 + this.rewardText.getHeight()) >> 1);
      this.rewardText.setPosition(this.posX, rewardY);
   }

   private void refreshList() {
      // Called from the constructor and on a tab change; rows are refilled so that row r maps to
      // achievement stageLevels[tab][r].
      this.missionList.clearRows();
      byte tab = this.header.selectedIndex;
      Achievements achievements = GameEngine.getInstance().achievements;
      byte[] levels = achievements.stageLevels[tab];

      for(int row = 0; row < levels.length; ++row) {
         this.missionList.insertRow(row, 0);
         String name = achievements.names[levels[row]];
         // Unlocked achievements get a \5 markup prefix.
         if (achievements.unlocked[levels[row]] == 1) {
            name = "\\5" + name;
         }

         this.missionList.setCellText(row, 0, name);
      }

      // Uses whatever cursor the list holds after clearRows; lastTab and lastSelect are recorded
      // so update() can detect the next change.
      this.showReward(levels[this.missionList.cursor]);
      this.descriptionLabel.layout(achievements.descriptions[levels[this.missionList.cursor]]);
      this.lastTab = this.header.selectedIndex;
      this.lastSelect = (byte)this.missionList.cursor;
   }

   private void showReward(int levelIndex) {
      Achievements achievements = GameEngine.getInstance().achievements;
      String text = "";
      // Pieces are appended in the order reputation, item, gold, each only when nonzero. For
      // example, 10 reputation and 2 of an item give 获得10声望，<item label>x2. With none of them, the
      // fallback text is used.
      if (achievements.reputation[levelIndex] != 0) {
         text = text + "获得" + achievements.reputation[levelIndex] + "声望";
      }

      if (achievements.itemCounts[levelIndex] != 0) {
         Item item = GameData.getItemInfo(achievements.itemIds[levelIndex]);
         text = text + "，" + item.label + "x" + achievements.itemCounts[levelIndex];
      }

      if (achievements.gold[levelIndex] != 0) {
         text = text + "，" + achievements.gold[levelIndex] + "金";
      }

      if (text.length() == 0) {
         text = "无奖励";
      }

      this.rewardText.layout(text);
   }

   public final void update() {
      this.missionList.tick();
      // While the list is acting on a press, the header and both labels are not updated.
      if (!this.missionList.actionPending) {
         boolean changed = false;
         if (this.lastSelect != this.missionList.cursor) {
            changed = true;
            this.lastSelect = (byte)this.missionList.cursor;
         }

         this.header.update();
         // A tab switch rebuilds the rows through refreshList, which also resets lastSelect from
         // the new cursor.
         if (this.lastTab != this.header.selectedIndex) {
            changed = true;
            this.refreshList();
         }

         if (changed) {
            // Reads from the current tab and cursor, so a change of either refreshes the
            // description and the reward text.
            byte levelIndex = GameEngine.getInstance().achievements.stageLevels[this.header.selectedIndex][this.missionList.cursor];
            this.descriptionLabel.layout(GameEngine.getInstance().achievements.descriptions[levelIndex]);
            this.showReward(levelIndex);
         }

         this.descriptionLabel.update();
         this.rewardText.update();
      }
   }

   public final void reset() {
      // Releases the bar images acquired by the field initializers along with the sprites built in
      // the constructor.
      this.header.reset();
      this.header = null;
      this.missionList.releaseImages();
      this.missionList = null;
      GameData.releaseImage("/system/34");
      this.barBack = null;
      GameData.releaseImage("/system/35");
      this.barFill = null;
      this.descriptionLabel.reset();
      this.descriptionLabel = null;
      this.rewardText.reset();
      this.rewardText = null;
   }

   public final void paint(Graphics g) {
      this.header.paint(g);
      this.missionList.paint(g);
      this.descriptionLabel.paint(g);
      g.setColor(16711424);
      // The heading sits 18px above the list rows.
      UiHelper.drawRichText(g, "成就列表", this.missionList.clipX + this.missionList.columnX(1), this.missionList.clipY + this.missionList.paddingY - 18, -1, true);
      // The side panel fills the width to the right of the list, at the list's full height.
      UiHelper.drawPanel(g, 9, this.missionList.clipX + this.missionList.clipWidth, this.missionList.clipY, this.width, this.missionList.clipHeight);
      g.setColor(16777215);
      // Side panel text starts 8px in, and each label line takes 18px.
      int left = this.posX + 8;
      int top = this.missionList.clipY + 8;
      g.setColor(16711424);
      UiHelper.drawRichText(g, "奖励条件", left, top, -1, true);
      top += 18;
      UiHelper.drawRichText(g, "目标", left, top, -1, true);
      top += 18;
      byte levelIndex = GameEngine.getInstance().achievements.stageLevels[this.header.selectedIndex][this.missionList.cursor];
      // Progress of the achievement under the cursor against its threshold, with the bar 8px short
      // of each panel edge.
      this.drawProgress(g, left, top, GameEngine.getInstance().achievements.progress[levelIndex], GameEngine.getInstance().achievements.thresholds[levelIndex], this.width - 16);
      // The total row sits 34px above the list's bottom.
      int totalY = this.missionList.clipY + this.missionList.clipHeight - 34;
      g.setColor(16711424);
      UiHelper.drawRichText(g, "总", left + 4, totalY, -1, true);
      // vertically centers the total's text and bar within an 18px row
      int barOffset = 18 - (this.barFill.getHeight() + 2 + UiHelper.largeFont.frameHeight) >> 1;
      // Total reputation is drawn against a fixed maximum of 999, starting one wide character plus
      // 4px right of the label, so the bar is two wide characters plus 8px narrower than the
      // panel.
      this.drawProgress(g, left + (UiHelper.getWideCharWidth() + 4), totalY + barOffset, GameEngine.getInstance().achievements.reputationTotal, 999, this.width - ((UiHelper.getWideCharWidth() << 1) + 8));
      this.rewardText.paint(g);
   }

   /**
    * Draws value/max, then the bar background clipped to barWidth, then the fill clipped to
    * value*barWidth/max; for example, 30/120 with barWidth 100 fills 25px. The max > 0 test avoids
    * dividing by zero. The clip is then restored to the full 240x320 screen, and the y below the
    * bar is returned.
    */
   private int drawProgress(Graphics g, int left, int top, int value, int max, int barWidth) {
      UiHelper.drawNumberString(g, UiHelper.largeFont, "" + value + "/" + max, left, top);
      top += UiHelper.largeFont.frameHeight + 2;
      g.setClip(left, top, barWidth, this.barBack.getHeight());
      g.drawImage(this.barBack, left, top, 20);
      if (max > 0) {
         g.setClip(left, top, (short)(value * barWidth / max), this.barFill.getHeight());
         g.drawImage(this.barFill, left, top, 20);
      }

      top += this.barBack.getHeight() + 2;
      g.setClip(0, 0, 240, 320);
      return top;
   }

   private Image barBack = GameData.acquireImage("/system/34").frames[0];
   private Image barFill = GameData.acquireImage("/system/35").frames[0];
}
