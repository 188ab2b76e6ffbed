/*
 * Applies an item to a chosen squad member outside battle and reports the result in a dialog. The
 * scene lists the squad's names with health bars and animates the highlighted unit's sprite in the
 * list's corner. When the player confirms a row while item is set, item.params[0] selects the
 * effect, showMessage opens a dialog, and a successful use takes one from the item's count. While
 * a dialog is open, update feeds only the dialog. finished is set after a use or a cancel, and
 * closing the dialog then raises the list's action again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemUseScene extends Sprite {
    /**
     * While non-null it takes all input, and the list is neither ticked nor drawn underneath it.
     */
    private MessageBox dialog;
    ListView unitList;
    private AnimatedSprite rowIcon;
    private AnimatedSprite rowFrame;
    /**
     * Row whose unit is displayed; -1 until the constructor's selectUnit(0).
     */
    private short selectedIndex;
    private BattleUnit selectedUnit;
    private MessageItem titleText;
    private Image barFill;
    private Image barBackground;
    private SceneController host;
    /**
     * Item to apply; when null, confirming a row does nothing, not even commitSelection.
     */
    Item item;
    /**
     * True once an item has been used or the list cancelled; a dialog closing in this state sets
     * the list's actionPending again.
     */
    private boolean finished;
    private final SceneController context;

    public ItemUseScene(SceneController sceneController) {
        this.context = sceneController;
        this.selectedIndex = -1;
        this.host = null;
        if (sceneController.heroPanel == null) {
            sceneController.heroPanel = new HeroPanel(sceneController);
        }
        this.rowIcon = new AnimatedSprite("/system/14", 1, 2);
        this.rowFrame = new AnimatedSprite("/system/12", 1, 11);
        this.barFill = GameData.acquireImage("/system/35").frames[0];
        this.barBackground = GameData.acquireImage("/system/34").frames[0];
        // Left edge that centres the hero panel's width on the 240-pixel screen.
        int left = 240 - sceneController.heroPanel.getWidth() >> 1;
        this.unitList = new ListView(6);
        this.unitList.addColumn((byte) 0, UiHelper.getWideCharWidth() * 3);
        Vector vector = GameEngine.getInstance().squad;
        for (int i = 0; i < vector.size(); ++i) {
            BattleUnit battleUnit = (BattleUnit)vector.elementAt(i);
            // Row i is squad element i, so list indices index the squad directly.
            this.unitList.insertRow(i, 0);
            this.unitList.setCellText(i, 0, battleUnit.getName());
        }
        this.titleText = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(sceneController.heroPanel.getWidth()), "1", "\u83dc\u5355\u4e2d\u6b66\u5c06\u7f16\u961f"});
        // Centres the hero panel, a 90-pixel list plus 16 pixels, and the title on the 320-pixel
        // screen.
        int top = 320 - (sceneController.heroPanel.getTotalHeight() + 90 + 16 + this.titleText.getHeight()) >> 1;
        sceneController.heroPanel.setPosition(left, top);
        top += sceneController.heroPanel.getTotalHeight();
        this.unitList.setBounds(left, top, sceneController.heroPanel.getWidth(), 90);
        // Grows the list by 16 pixels, and paddingY 8 moves the rows down by half of that.
        this.unitList.setBounds(left, top, this.unitList.clipWidth, this.unitList.clipHeight + 16);
        this.unitList.paddingY = 8;
        top += this.unitList.clipHeight;
        this.titleText.setPosition(left, top);
        // Requires a non-empty squad, since Vector.elementAt(0) throws on an empty one.
        this.selectUnit(0);
        this.finished = false;
    }

    /**
     * When withName is true the selected unit's name is put before the text; the dialog is stored
     * in this.dialog and opened with parseWindow.
     */
    private void showMessage(String text, boolean withName) {
        if (withName) {
            text = new StringBuffer().append(this.selectedUnit.getName()).append(text).toString();
        }
        String[] spec = new String[]{"", "121292", text, "0", "1", "9", "20"};
        this.dialog = GameEngine.getInstance().parseWindow(spec);
    }

    /**
     * Shows the unit at a squad index, putting its sprite 40 pixels left of and 20 pixels above
     * the list's bottom-right corner in sprite state 0.
     */
    private void selectUnit(int index) {
        this.selectedIndex = (short)index;
        this.selectedUnit = (BattleUnit)GameEngine.getInstance().squad.elementAt(this.selectedIndex);
        this.selectedUnit.setPosition(this.unitList.clipX + this.unitList.clipWidth - 40, this.unitList.clipY + this.unitList.clipHeight - 20);
        this.selectedUnit.setSpriteState((byte) 0);
    }

    public final void update() {
        if (this.dialog != null) {
            this.dialog.update();
            if (this.dialog.isDone()) {
                this.dialog.reset();
                this.dialog = null;
                // After a use or a cancel, the closed dialog makes the list report an action
                // again.
                if (this.finished) {
                    this.unitList.actionPending = true;
                }
            }
        } else {
            this.unitList.tick();
            if (this.unitList.actionPending) {
                // A cursor of -1 marks a cancel, which only sets finished.
                if (this.unitList.cursor != -1) {
                    if (this.item != null) {
                        int used = 0;
                        // texts[0] is the item kind, texts[1] its amount
                        switch (this.item.params[0]) {
                            case 0: {
                                int before;
                                if (this.selectedUnit.dead) {
                                    this.showMessage("\u5df2\u7ecf\u6b7b\u4ea1,\u4e0d\u80fd\u4f7f\u7528", true);
                                    break;
                                }
                                // stats[3] is compared with maxHealth here and drawn as the health
                                // bar in paint.
                                if (this.selectedUnit.stats[3] >= this.selectedUnit.maxHealth) {
                                    this.showMessage("\u5175\u529b\u5df2\u6ee1,\u4e0d\u80fd\u4f7f\u7528", true);
                                    break;
                                }
                                before = (int)this.selectedUnit.stats[3];
                                this.selectedUnit.addHealth(this.item.params[1]);
                                int after = (int)this.selectedUnit.stats[3];
                                if (after >= this.selectedUnit.maxHealth) {
                                    this.showMessage("\u5175\u529b\u5df2\u5b8c\u5168\u6062\u590d", true);
                                } else {
                                    // The gain shown is after minus before, so any limit applied
                                    // inside addHealth shows up; for example, 50 rising to 80
                                    // reports 30.
                                    this.showMessage(new StringBuffer().append("\u5175\u529b\u6062\u590d").append(after - before).toString(), true);
                                }
                                used = 1;
                                break;
                            }
                            case 1: {
                                this.showMessage("\u6218\u6597\u5916\u4e0d\u80fd\u4f7f\u7528", false);
                                break;
                            }
                            case 2: {
                                int after;
                                int i;
                                BattleUnit advisor;
                                // Accepted only when the battle scene has an advisor and this unit
                                // has the same typeId.
                                if ((advisor = BattleScene.getInstance().advisor) == null || this.selectedUnit.typeId != advisor.typeId) {
                                    this.showMessage("\u8be5\u9053\u5177\u53ea\u80fd\u5bf9\u519b\u5e08\u4f7f\u7528", false);
                                    break;
                                }
                                if (this.selectedUnit.stats[4] >= this.selectedUnit.maxEnergy) {
                                    this.showMessage("\u8ba1\u8c0b\u503c\u5df2\u6ee1,\u4e0d\u80fd\u4f7f\u7528", false);
                                    break;
                                }
                                int before = (int)this.selectedUnit.stats[4];
                                this.selectedUnit.addEnergy(this.item.params[1]);
                                after = (int)this.selectedUnit.stats[4];
                                GameData.adjustPropertyCap((int)(this.selectedUnit.stats[4] - this.selectedUnit.maxEnergy));
                                // Every squad member reloads its stats with loadStats(true) after
                                // the energy change.
                                for (i = 0; i < GameEngine.getInstance().squad.size(); ++i) {
                                    BattleUnit unit = (BattleUnit)GameEngine.getInstance().squad.elementAt(i);
                                    unit.loadStats(true);
                                }
                                if (after >= this.selectedUnit.maxEnergy) {
                                    this.showMessage("\u8ba1\u8c0b\u503c\u5df2\u5b8c\u5168\u6062\u590d", false);
                                } else {
                                    this.showMessage(new StringBuffer().append("\u8ba1\u8c0b\u503c\u6062\u590d").append(after - before).toString(), false);
                                }
                                // The hero panel is switched to show this unit as commander.
                                this.context.heroPanel.setCommander(this.selectedUnit);
                                GameData.adjustPropertyCap((int)(this.selectedUnit.stats[4] - this.selectedUnit.maxEnergy));
                                used = 1;
                                break;
                            }
                            case 5: {
                                // Reviving clears both dead and lethal before health is added, and
                                // the full-health check here uses equality.
                                if (this.selectedUnit.dead) {
                                    this.selectedUnit.dead = false;
                                    this.selectedUnit.lethal = false;
                                    int before = (int)this.selectedUnit.stats[3];
                                    this.selectedUnit.addHealth(this.item.params[1]);
                                    int after = (int)this.selectedUnit.stats[3];
                                    if (after == this.selectedUnit.maxHealth) {
                                        this.showMessage("\u5175\u529b\u5df2\u5b8c\u5168\u6062\u590d", true);
                                    } else {
                                        this.showMessage(new StringBuffer().append("\u5175\u529b\u6062\u590d").append(after - before).toString(), true);
                                    }
                                    used = 1;
                                    break;
                                }
                                this.showMessage("\u6ca1\u6709\u6b7b\u4ea1,\u4e0d\u80fd\u4f7f\u7528", true);
                                break;
                            }
                            case 3: {
                                // texts[3] picks the raised attribute: 0 max health, 1-3 stats[0..2]
                                switch (this.item.params[3]) {
                                    case 0: {
                                        // Max health is capped at 99999; for example, 99990 plus
                                        // 20 is clamped to 99999 and reported as a gain of 9.
                                        if (this.selectedUnit.maxHealth >= 99999) {
                                            this.showMessage("\u5175\u529b\u5df2\u7ecf\u8fbe\u4e0a\u9650", true);
                                            break;
                                        }
                                        int before = (int)this.selectedUnit.maxHealth;
                                        this.selectedUnit.maxHealth += this.item.params[1];
                                        if (this.selectedUnit.maxHealth > 99999) {
                                            this.selectedUnit.maxHealth = 99999;
                                        }
                                        int gain = (int)(this.selectedUnit.maxHealth - before);
                                        this.showMessage(new StringBuffer().append("\u5175\u529b\u4e0a\u9650\u63d0\u5347").append(gain).toString(), true);
                                        used = 1;
                                        break;
                                    }
                                    case 1: 
                                    case 2: 
                                    case 3: {
                                        // Values 1 to 3 map to stats[0] to stats[2] and to the
                                        // matching name in statNames, each capped at 999; for
                                        // example, 990 plus 20 becomes 999 with a gain of 9.
                                        int statIndex = this.item.params[3] - 1;
                                        String[] statNames = new String[]{"\u6b66\u529b", "\u667a\u529b", "\u901f\u5ea6"};
                                        if (this.selectedUnit.stats[statIndex] >= 999) {
                                            this.showMessage(new StringBuffer().append(statNames[statIndex]).append("\u5df2\u8fbe\u4e0a\u9650").toString(), true);
                                            break;
                                        }
                                        int before = (int)this.selectedUnit.stats[statIndex];
                                        this.selectedUnit.stats[statIndex] = this.selectedUnit.stats[statIndex] + this.item.params[1];
                                        if (this.selectedUnit.stats[statIndex] > 999) {
                                            this.selectedUnit.stats[statIndex] = 999;
                                        }
                                        int gain = (int)(this.selectedUnit.stats[statIndex] - before);
                                        this.showMessage(new StringBuffer().append(statNames[statIndex]).append("\u63d0\u5347").append(gain).toString(), true);
                                        used = 1;
                                    }
                                }
                            }
                        }
                        // Only a successful use consumes one item; at zero, GameData's count for
                        // this id is set to 0, and the unit's stats are reloaded with
                        // loadStats(false).
                        if (used != 0) {
                            this.item.setCount(this.item.count - 1);
                            if (this.item.count == 0) {
                                GameData.changeItemCount(this.item.id, 0);
                            }
                            this.finished = true;
                            this.selectedUnit.loadStats(false);
                        }
                        // Committed after any confirmation with an item set, whether or not the
                        // item was accepted.
                        this.unitList.commitSelection();
                    }
                } else {
                    this.finished = true;
                }
            } else if (this.selectedIndex != this.unitList.selectedIndex()) {
                this.selectUnit(this.unitList.selectedIndex());
            }
            // The sprite and the title animate only on frames without a dialog.
            this.selectedUnit.advanceSprite();
            this.titleText.update();
        }
    }

    /**
     * Closes any open dialog and releases the images by the paths used in the constructor; the
     * selected unit's sprite is left as it is.
     */
    public final void reset() {
        if (this.dialog != null) {
            this.dialog.reset();
            this.dialog = null;
        }
        GameData.releaseImage("/system/35");
        this.barFill = null;
        GameData.releaseImage("/system/34");
        this.barBackground = null;
        this.unitList.releaseImages();
        this.unitList = null;
        this.rowIcon.release();
        this.rowIcon = null;
        this.rowFrame.release();
        this.rowFrame = null;
        this.titleText.reset();
        this.titleText = null;
    }

    public final void paint(Graphics graphics) {
        this.context.heroPanel.paint(graphics);
        this.unitList.paint(graphics);
        // The first bar's top is placed so the icon height plus the bar background height ends at
        // the bottom of the first row.
        int barY = this.unitList.clipY + this.unitList.paddingY + this.unitList.rowHeight - (this.rowIcon.frameHeight + this.barBackground.getHeight());
        int barX = this.unitList.clipX + this.unitList.columnX(1) + this.unitList.columnWidth(1) + 2;
        short rowHeight = this.unitList.rowHeight;
        Vector vector = GameEngine.getInstance().squad;
        // Each bar is one icon width, 1 pixel, and nine frame widths long.
        int barWidth = this.rowIcon.frameWidth + 1 + this.rowFrame.frameWidth * 9;
        for (int i = 0; i < vector.size(); ++i) {
            BattleUnit unit = (BattleUnit)vector.elementAt(i);
            // One bar per squad member shows stats[3] against maxHealth, and each next bar moves
            // down one row height.
            UiHelper.drawProgressBar(graphics, this.rowIcon, barX, barY, 0, unit.stats[3], unit.maxHealth, barWidth, this.barFill, this.barBackground, (byte) 0);
            barY += rowHeight;
        }
        if (this.selectedUnit != null) {
            // Clips to the list area so the unit sprite cannot draw outside it.
            graphics.setClip(this.unitList.clipX, this.unitList.clipY, this.unitList.clipWidth, this.unitList.clipHeight);
            this.selectedUnit.paintSprite(graphics);
        }
        this.titleText.paint(graphics);
        // The dialog is drawn last so it covers the list and the title.
        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }
    }
}
