package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageDialogScreen extends Sprite {
   private Image bannerImage;
   ListView formList;
   private Animation listItem;
   private Image iconImage;

   public final void enter(String[] lines) {
      this.bannerImage = GameData.acquireImage("/system/21").images[0];
      this.listItem = new Animation("/action/8", false);
      this.iconImage = GameData.acquireImage("/system/4").images[0];
      this.formList = new ListView(6);
      this.formList.setMetric((byte)0, BattleUI.getWideCharWidth() << 3);

      for(int row = 0; row < lines.length; ++row) {
         this.formList.addItem(row, 0);
         this.formList.setItemText(row, 0, lines[row]);
      }

      this.formList.setBounds(0, 0, this.formList.getContentWidth(), 90);
      int boxWidth = this.formList.width + 8;
      // Room above the text for the animation and icon
      int boxHeight = this.formList.height + 80 + 16;
      this.formList.setBounds(240 - boxWidth >> 1, 320 - boxHeight >> 1, boxWidth, boxHeight);
      this.formList.layout();
      this.formList.contentTop = (short)(((this.formList.height - (this.formList.getHeight() + 60)) >> 1) + 60);
      this.listItem.setPosition(this.formList.posX + (this.formList.width >> 1), this.formList.posY + this.formList.contentTop - 30);
   }

   public final void update() {
      this.formList.scroll();
      this.listItem.setPlaying(true);
   }

   public final void reset() {
      GameData.releaseImage("/system/21");
      this.bannerImage = null;
      this.formList.release();
      this.listItem.reset();
      this.listItem = null;
      GameData.releaseImage("/system/4");
      this.iconImage = null;
   }

   public final void paint(Graphics g) {
      this.formList.paint(g);
      this.listItem.paint(g);
      g.drawImage(this.iconImage, this.listItem.getPosX(), this.listItem.getPosY(), 3);
      BattleUI.drawImageWithShadow(g, this.bannerImage, this.formList.posX, this.formList.posY, this.formList.width, this.formList.height);
   }
}
