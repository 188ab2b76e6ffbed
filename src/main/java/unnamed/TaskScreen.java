/*
 * Task log with two branches. It loads task titles, summaries and rewards from /bin/task.bin into
 * GameData.tasks, splits the tasks into a main and a side list by their available flag, and opens
 * a detail view for a picked task. Input runs through four states: even states choose a branch
 * with an animated arrow, odd states move the cursor in list 0 or 1, and setState keeps each
 * list's cursor visibility in step. While the detail overlay is open, it takes all input until it
 * is confirmed. reset() drops the loaded strings from GameData.tasks, and the constructor reads
 * the file again each time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TaskScreen extends Sprite {
   /**
    * States 0 and 2 select the main or side branch header; states 1 and 3 send input to
    * branchLists[0] or branchLists[1].
    */
   private byte state;
   private Image arrowIcon;
   /**
    * Arrow animation counter, cycling 0..3 while a branch header is chosen.
    */
   private byte frame;
   private ListView[] branchLists = new ListView[2];
   /**
    * Set by key 64 in a branch-choosing state; nothing in this class clears it.
    */
   boolean quitRequested;
   private String[] branchTitles;
   private TaskInfo selectedTask;
   private boolean showingDetail;
   /**
    * Task ids per branch in row order, so a list cursor indexes directly into its branch's ids.
    */
   private IntArrayList[] branchTaskIds = new IntArrayList[2];
   /**
    * Detail layout boxes as {x, y, w, h}: [0] holds the title and description, [1] holds the
    * reward.
    */
   private short[][] rects;
   private TextListView detailView;
   /**
    * Markup color code per task status 0..3, used as a backslash prefix on list cells and the
    * detail title.
    */
   private byte[] statusColors;
   private MessageItem rewardLabel;

   public TaskScreen() {
      BinaryReader reader = new BinaryReader();
      reader.open("/bin/task.bin");
      short taskCount = reader.readShort();

      // Records are read in file order into GameData.tasks[index], so that array must hold at
      // least taskCount entries; the 4 bytes at the start of each record are skipped.
      for(int index = 0; index < taskCount; ++index) {
         reader.skip(4);
         GameData.tasks[index].title = reader.readString();
         GameData.tasks[index].summary = reader.readString();
         GameData.tasks[index].reward = reader.readString();
         // per-task records that this screen does not use
         short extraCount;
         if ((extraCount = reader.readShort()) > 0) {
            for(int extra = 0; extra < extraCount; ++extra) {
               reader.skip(6);
            }
         }
      }

      reader.close();
      this.branchTaskIds[0] = new IntArrayList(10);
      this.branchTaskIds[1] = new IntArrayList(10);
      this.state = 0;
      this.arrowIcon = GameData.acquireImage("/system/13").frames[0];
      this.branchTitles = new String[]{"\\1\\b主线", "\\1\\b支线"};

      int index;
      for(index = 0; index < 2; ++index) {
         // Both lists get identical columns, so the width taken from branchLists[0] below fits
         // either list.
         this.branchLists[index] = new ListView(14);
         this.branchLists[index].flags &= -17;
         this.branchLists[index].addColumn((byte)0, UiHelper.getWideCharWidth() * 7);
         this.branchLists[index].addColumn((byte)1, UiHelper.getWideCharWidth() * 3);
         this.branchLists[index].setBounds(0, 0, 0, 72);
         int listWidth = this.branchLists[0].totalColumnWidth() + 8;
         int listHeight = this.branchLists[index].viewHeight() + 8;
         // Both lists are first placed at the same spot: centered horizontally, and vertically so
         // that two lists plus two 18px title strips fit in 320px, 18px below the first strip.
         // List 1 is moved below list 0 afterwards.
         this.branchLists[index].setBounds(240 - listWidth >> 1, (320 - (36 + (listHeight << 1)) >> 1) + 18, listWidth, listHeight);
         this.branchLists[index].layout();
         this.branchLists[index].showCursor = false;
      }

      this.width = (short)(this.branchLists[0].clipWidth + 16);
      // The panel covers two lists, two 18px title strips and 8px margins on each side.
      this.height = (short)((this.branchLists[0].clipHeight << 1) + 36 + 16);
      this.posX = (short)(240 - this.width >> 1);
      this.posY = (short)(320 - this.height >> 1);
      // List 1 follows list 0 after an 18px gap for its title.
      this.branchLists[1].setOrigin(this.branchLists[1].clipX, this.branchLists[0].clipY + this.branchLists[0].clipHeight + 18);
      this.statusColors = new byte[]{5, 9, 1, 1};
      String[] statusTexts = new String[]{"完成", "未接受", "未完成", "未完成"};
      // Row of the first status-2 task in each branch, or -1 if there is none; that row becomes
      // the initial selection.
      int[] firstActive = new int[]{-1, -1};

      for(index = 0; index < GameData.tasks.length; ++index) {
         TaskInfo task = GameData.tasks[index];
         // Tasks with available set go to main branch 0, all others to side branch 1.
         int branch = 0;
         if (!task.available) {
            branch = 1;
         }

         this.branchTaskIds[branch].add(task.id);
         if (firstActive[branch] == -1 && task.status == 2) {
            firstActive[branch] = this.branchTaskIds[branch].size - 1;
         }

         // Rows are appended, so the row number equals the id's position in branchTaskIds.
         this.branchLists[branch].insertRow(this.branchTaskIds[branch].size - 1, 0);
         String title = task.title;
         // Status 1 hides the title as ???; such tasks also don't open the detail view.
         if (task.status == 1) {
            title = "???";
         }

         this.branchLists[branch].setCellText(this.branchTaskIds[branch].size - 1, 0, "\\" + this.statusColors[task.status] + title);
         this.branchLists[branch].setCellText(this.branchTaskIds[branch].size - 1, 1, "\\" + this.statusColors[task.status] + statusTexts[task.status]);
      }

      for(index = 0; index < 2; ++index) {
         if (firstActive[index] != -1) {
            this.branchLists[index].setSelected(firstActive[index]);
         }
      }

      // The inner height minus 34 is split into quarters: three for the description box, and one
      // for the reward box placed 18px lower to leave room for its heading. For example, height
      // 200 gives rowUnit 41, so the boxes are 123px and 41px tall.
      int rowUnit = this.height - 34 >> 2;
      this.rects = new short[2][];
      this.rects[0] = new short[]{(short)(this.posX + 8), (short)(this.posY + 8), (short)(this.width - 16), (short)(rowUnit * 3)};
      this.rects[1] = new short[]{this.rects[0][0], (short)(this.rects[0][1] + this.rects[0][3] + 18), this.rects[0][2], (short)rowUnit};
      this.rewardLabel = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(this.rects[1][2]), "1", ""});
      // The reward label is centered vertically in the reward box.
      this.rewardLabel.setPosition(this.rects[1][0], this.rects[1][1] + (this.rects[1][3] - this.rewardLabel.getHeight() >> 1));
      this.rewardLabel.drawFrame = false;
   }

   private void setState(byte newState) {
      this.state = newState;
      // Only the list being browsed shows its cursor; in states 0 and 2 neither does.
      this.branchLists[0].showCursor = newState == 1;
      this.branchLists[1].showCursor = newState == 3;
   }

   public final void update() {
      if (this.showingDetail) {
         this.detailView.update();
         this.rewardLabel.update();
         // The detail view stays until it reports confirmed, and keys are cleared so the
         // confirming press is not read again.
         if (this.detailView.confirmed) {
            this.showingDetail = false;
            KeyInput.clearKeys();
            return;
         }
      } else {
         switch(this.state) {
         case 0:
         case 2:
            // Counts 0..3 on each update in these states; paint uses frame>>1 to bob the arrow by
            // 0 or 1px.
            ++this.frame;
            this.frame = (byte)(this.frame % 4);
            if (KeyInput.getKeys() != 0) {
               switch(KeyInput.getKeys()) {
               case 1:
               case 2:
                  // Keys 1 and 2 toggle between the branch headers: (0+2)%4 = 2 and (2+2)%4 = 0.
                  this.setState((byte)((this.state + 2) % 4));
                  break;
               case 16:
               case 32:
                  // Keys 16 and 32 enter the chosen branch's list, moving from state 0 to 1 or
                  // from 2 to 3.
                  this.setState((byte)(this.state + 1));
                  break;
               case 64:
                  this.quitRequested = true;
                  break;
               }

               // Any nonzero key is cleared here, including unhandled ones, so it is consumed
               // within one frame.
               KeyInput.clearKeys();
               return;
            }
            break;
         case 1:
         case 3:
            // Maps state 1 to list 0 and state 3 to list 1: ((1+1)>>1)-1 = 0 and ((3+1)>>1)-1 = 1.
            int listIndex = (this.state + 1 >> 1) - 1;
            this.branchLists[listIndex].tick();
            if (this.branchLists[listIndex].actionPending) {
               // A pending action with no row selected leaves the list and returns to its branch
               // header state.
               if (this.branchLists[listIndex].cursor == -1) {
                  this.setState((byte)(this.state - 1));
                  this.branchLists[listIndex].commitSelection();
                  return;
               }

               IntArrayList taskIds = this.branchTaskIds[listIndex];
               short selected = this.branchLists[listIndex].cursor;
               // The cursor indexes the branch's id list, and the id maps back to the task through
               // GameData.getTask.
               this.selectedTask = GameData.getTask(taskIds.elements[selected]);
               this.detailView = new TextListView(this.selectedTask.summary);
               this.detailView.showFrame = false;
               // The description sits in box 0, 8px in from each side and below the 36px taken by
               // the title and description heading lines.
               this.detailView.setBounds(this.rects[0][0] + 8, this.rects[0][1] + 36, this.rects[0][2] - 16, this.rects[0][3] - 52);
               this.rewardLabel.layout(this.selectedTask.reward);
               this.detailView.centerText();
               this.detailView.textY = 8;
               this.branchLists[listIndex].commitSelection();
               // The detail is built for every pick but shown only when the task's title is not
               // hidden as status 1.
               if (this.selectedTask.status != 1) {
                  this.showingDetail = true;
               }
            }
            break;
         }
      }

   }

   public final void reset() {
      int index = 0;
      this.branchLists[0].releaseImages();
      this.branchLists[1].releaseImages();
      GameData.releaseImage("/system/13");
      this.arrowIcon = null;

      // Clears the texts the constructor loaded into every task; the other task fields keep their
      // values.
      while(index < GameData.tasks.length) {
         GameData.tasks[index].title = null;
         GameData.tasks[index].summary = null;
         GameData.tasks[index].reward = null;
         ++index;
      }

   }

   public final void paint(Graphics g) {
      int index = 0;
      UiHelper.drawPanel(g, 9, this.posX, this.posY, this.width, this.height);
      // In detail mode the lists are hidden, and both boxes get a double border, one outer and one
      // inset by 2px.
      if (this.showingDetail) {
         this.rewardLabel.paint(g);
         g.setColor(3817025);

         for(index = 0; index < 2; ++index) {
            g.drawRect(this.rects[index][0], this.rects[index][1], this.rects[index][2], this.rects[index][3]);
            g.drawRect(this.rects[index][0] + 2, this.rects[index][1] + 2, this.rects[index][2] - 4, this.rects[index][3] - 4);
         }

         g.setColor(16777215);
         // The title line shows the task's branch name, then its title colored by status.
         UiHelper.drawRichText(g, "" + this.branchTitles[this.selectedTask.available ? 0 : 1] + "  \\" + this.statusColors[this.selectedTask.status] + this.selectedTask.title, this.rects[0][0] + 8, this.rects[0][1] + 4, -1, true);
         UiHelper.drawRichText(g, "\\1\\b描述", this.rects[0][0] + 8, this.rects[0][1] + 4 + 18, -1, true);
         this.detailView.paint(g);
         g.setColor(16711679);
         // The reward heading sits in the 18px gap above box 1.
         UiHelper.drawRichText(g, "奖励", this.rects[1][0] + 8, this.rects[1][1] - 18, -1, true);
      } else {
         for(index = 0; index < 2; ++index) {
            // The clip is reset to the full screen before each branch, because the arrow and title
            // are drawn above the list's own area.
            g.setClip(0, 0, 240, 320);
            // The arrow appears only while choosing a branch, beside that branch's title; anchor
            // 10 is VCENTER|RIGHT, so it ends at the title column and bobs by frame>>1.
            if (this.state == 0 && index == 0 || this.state == 2 && index == 1) {
               g.drawImage(this.arrowIcon, this.branchLists[index].clipX + this.branchLists[index].columnX(1) + (this.frame >> 1), this.branchLists[index].clipY - 9, 10);
            }

            UiHelper.drawRichText(g, this.branchTitles[index], this.branchLists[index].clipX + this.branchLists[index].columnX(1), this.branchLists[index].clipY - 18, -1, true);
            g.setColor(3817025);
            // Each list gets the same double border as the detail boxes.
            g.drawRect(this.branchLists[index].clipX, this.branchLists[index].clipY, this.branchLists[index].clipWidth, this.branchLists[index].clipHeight);
            g.drawRect(this.branchLists[index].clipX + 2, this.branchLists[index].clipY + 2, this.branchLists[index].clipWidth - 4, this.branchLists[index].clipHeight - 4);
            this.branchLists[index].paint(g);
         }
      }

   }
}
