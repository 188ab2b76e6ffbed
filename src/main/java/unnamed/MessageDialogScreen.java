/*
 * Shows a centered, framed message box: enter lays out one text row per input line, with room
 * above the rows for a looping animation and an icon drawn at the animation's position. update
 * advances the list and the animation, paint draws the list, animation, icon and then the corner
 * frame, and reset releases both acquired images. enter must run before update or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageDialogScreen extends Sprite {
   private Image cornerImage;
   ListView formList;
   private Animation animation;
   private Image iconImage;

   public final void enter(String[] lines) {
      this.cornerImage = GameData.acquireImage("/system/21").frames[0];
      this.animation = new Animation("/action/8", false);
      this.iconImage = GameData.acquireImage("/system/4").frames[0];
      this.formList = new ListView(6);
      this.formList.addColumn((byte)0, UiHelper.getWideCharWidth() << 3);

      for(int row = 0; row < lines.length; ++row) {
         this.formList.insertRow(row, 0);
         this.formList.setCellText(row, 0, lines[row]);
      }

      this.formList.setBounds(0, 0, this.formList.totalColumnWidth(), 90);
      int boxWidth = this.formList.clipWidth + 8;
      // Room above the text for the animation and icon
      int boxHeight = this.formList.clipHeight + 80 + 16;
      // Centers the box in a 240 by 320 area; the shift binds after the subtraction, so a 200-wide
      // box gets x = (240 - 200) / 2 = 20.
      this.formList.setBounds(240 - boxWidth >> 1, 320 - boxHeight >> 1, boxWidth, boxHeight);
      this.formList.layout();
      // Centers the block made of a 60-pixel gap plus the text rows, then moves the rows below the
      // gap; with clipHeight 150 and viewHeight 50, (150 - 110) / 2 + 60 = 80, so the animation
      // sits at clipY + 50.
      this.formList.paddingY = (short)(((this.formList.clipHeight - (this.formList.viewHeight() + 60)) >> 1) + 60);
      this.animation.setPosition(this.formList.clipX + (this.formList.clipWidth >> 1), this.formList.clipY + this.formList.paddingY - 30);
   }

   public final void update() {
      this.formList.tick();
      this.animation.advance(true);
   }

   public final void reset() {
      GameData.releaseImage("/system/21");
      this.cornerImage = null;
      this.formList.releaseImages();
      this.animation.reset();
      this.animation = null;
      GameData.releaseImage("/system/4");
      this.iconImage = null;
   }

   public final void paint(Graphics g) {
      this.formList.paint(g);
      this.animation.paint(g);
      // Anchor 3 is HCENTER|VCENTER, so the icon is centered on the animation's position.
      g.drawImage(this.iconImage, this.animation.getPosX(), this.animation.getPosY(), 3);
      UiHelper.drawImageWithShadow(g, this.cornerImage, this.formList.clipX, this.formList.clipY, this.formList.clipWidth, this.formList.clipHeight);
   }
}
