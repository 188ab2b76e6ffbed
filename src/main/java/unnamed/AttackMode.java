/*
 * Runs a battle command panel: a list of four icon rows with a confirmation button above the rows
 * and, when the owning scene has a selected unit, a detail card above the list showing the unit's
 * name and two progress bars. The constructor loads images and rows and then calls layout().
 * update() reads the key state once per frame, moves the list and refreshes the owner's dialog
 * text, and paint() draws the card, list and button. reset() releases every image path it acquired
 * and nulls the widgets, so the object cannot be updated or painted afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 攻击模式面板：4 项指令 + 详情卡，确认流程展示
final class AttackMode extends Sprite {
    // state
    boolean confirming;

    // assets and widgets
    private Image hpBarFill, spBarFill, barBack, icon, arrow;

    private AnimatedSprite barLabels;
    private Animation button;

    ListView panel;

    /**
     * Row whose hint the dialog last showed; it starts at -1 so the first update always lays out a
     * hint.
     */
    private byte lastIndex;
    /**
     * detailHeight is the card height fixed in the constructor; top is the y where the card
     * starts, or where the list starts when there is no card.
     */
    private short detailHeight, top;  // hp和能量的面板

    // text
    String[] options;
    final BattleScene owner;

    final void layout() {
        // This first pass sizes the list for four rows plus 8 px, so its clip size is known before
        // centring.
        this.panel.setBounds(0, 0, this.width, (this.panel.rowHeight << 2) + 8);
        this.panel.layout();
        // Panel height plus a 50 px button area plus a 4 px margin.
        this.height = (short) (this.panel.clipHeight + 50 + 4);
        short offset = 0;
        if (this.owner.selectedUnit != null) {
            offset = this.detailHeight;
        }

        // The shift binds after the subtraction, so this centres card and panel together on the
        // 320 px screen; for example, height 150 and card 80 give top (320-230)>>1 = 45.
        this.top = (short) (320 - (this.height + offset) >> 1);
        // The list is lengthened by 58 px and its rows are pushed down by the same amount through
        // paddingY, leaving a strip above the rows for the button; the list sits below the card
        // when one is shown.
        this.panel.setBounds(240 - this.panel.clipWidth >> 1, this.top + offset, this.panel.clipWidth, this.panel.clipHeight + 50 + 8);
        this.panel.paddingY = (short) (this.panel.paddingY + 50 + 8);
        this.panel.setBounds(240 - this.panel.clipWidth >> 1, this.top + offset, this.panel.clipWidth, this.panel.clipHeight);
        int buttonX = this.panel.clipX + (this.panel.clipWidth >> 1);
        // The button centre lands 29 px above the first row, inside that strip.
        int buttonY = this.panel.clipY + this.panel.paddingY - 54 + 25;
        this.button.setPosition(buttonX, buttonY);
    }

    public final void reset() {
        GameData.releaseImage("/system/35");
        this.hpBarFill = null;
        GameData.releaseImage("/system/36");
        this.spBarFill = null;
        GameData.releaseImage("/system/34");
        this.barBack = null;
        GameData.releaseImage("/system/10");
        this.icon = null;
        GameData.releaseImage("/system/22");
        this.arrow = null;
        this.button.reset();
        this.button = null;
        this.barLabels.release();
        this.barLabels = null;
        this.panel.releaseImages();
        this.panel = null;
    }

    public AttackMode(BattleScene owner) {
        this.owner = owner;
        this.lastIndex = -1;
        this.hpBarFill = GameData.acquireImage("/system/35").frames[0];
        this.spBarFill = GameData.acquireImage("/system/36").frames[0];
        this.barBack = GameData.acquireImage("/system/34").frames[0];
        this.icon = GameData.acquireImage("/system/10").frames[0];
        this.button = new Animation("8", false);
        this.barLabels = new AnimatedSprite("/system/14", 1, 2);
        this.arrow = GameData.acquireImage("/system/22").frames[0];
        // Card height is two bar label frames, two bar backgrounds, 18 px for the name line and a
        // 16 px margin; paint() steps through the same pieces.
        this.detailHeight = (short) ((this.barLabels.frameHeight << 1) + 16 + (this.barBack.getHeight() << 1) + 18);
        // options[0] is the confirmation text, and options[row + 1] is the hint for each of the
        // four rows.
        this.options = new String[]{"一击必杀", "攻击某个敌人", "使用技能攻击敌方", "观察某个武将的资料", "返回上一级"};
        this.panel = new ListView(6);
        this.panel.addAnimation("/system/31", 4);
        AnimatedSprite icon0 = this.panel.animations[0];
        this.panel.addColumn((byte) 6, icon0.frameWidth + 8);

        this.panel.finishLayout();
        for(int i = 0; i < 4; ++i) {
            this.panel.insertRow(i, 0);
            this.panel.setCellText(i, 0, Integer.toString(i));
        }

        // 设置宽度
        this.width = (short) (this.arrow.getWidth() +
             UiHelper.getWideCharWidth() * 3 + 20);

        // Width is the larger of the list's need (arrow plus three wide characters) and the card's
        // need (bar label plus nine large-font digits), each with a 20 px margin.
        int width = this.barLabels.frameWidth +  UiHelper.largeFont.frameWidth * 9 + 20;
        if (this.width < width) {
            this.width = (short) width;
        }
        this.layout();
    }

    public final void update() {
        // Only key codes 1 and 2 affect confirmation: pressing 1 on the first row or 2 on the last
        // row enters it instead of moving the cursor.
        if (KeyInput.getKeys() == 1 || KeyInput.getKeys() == 2) {
            boolean trigger = false;
            if (!this.confirming) {
                switch(KeyInput.getKeys()) {
                    case 1:
                        trigger = this.panel.cursor == 0;
                        break;
                    case 2:
                        trigger = this.panel.cursor == this.panel.rows.size() - 1;
                }
            }

            if (trigger) {
                this.confirming = true;
                this.owner.dialog.layout(this.options[0]);
                this.panel.showCursor = false;
                // Clearing the keys stops panel.tick() below from also moving the cursor with this
                // press.
                KeyInput.clearKeys();
            } else if (this.confirming) {
                this.confirming = false;
                this.panel.showCursor = true;
                this.owner.dialog.layout(this.options[this.panel.cursor + 1]);
                // The press that leaves confirmation is consumed when it is the opposite key for
                // that end of the list; otherwise it also reaches panel.tick().
                if (this.panel.cursor == 0 && KeyInput.getKeys() == 2 || this.panel.cursor == this.panel.rows.size() - 1 && KeyInput.getKeys() == 1) {
                    KeyInput.clearKeys();
                }
            }
        }

        this.panel.tick();
        // While confirming with the cursor hidden, only the button animates; otherwise the dialog
        // follows cursor changes.
        if (this.panel.showCursor || !this.confirming) {
            if (this.lastIndex != this.panel.cursor) {
                this.lastIndex = (byte)this.panel.cursor;
                this.owner.dialog.layout(this.options[this.lastIndex + 1]);
            }

        } else {
            this.button.advance(true);
        }
    }

    public final void paint(Graphics g) {
        // 固定背景条 + 详情卡
        if (this.owner.selectedUnit != null) {
            // startX is 8 px inside the list's left edge, so the card starts at the list's x and
            // spans the full width.
            int startX = this.panel.clipX + 8, startY = this.top;
            UiHelper.drawPanel(g, 9, startX - 8,
                    startY, this.width,
                    this.detailHeight);
            g.setColor(16711424);
            // The clip is reset to the whole 240x320 screen before the text and bars are drawn.
            g.setClip(0, 0, 240, 320);

            startY += this.barBack.getHeight() << 1;
            // 姓名
            UiHelper.drawRichText(g, this.owner.selectedUnit.getName(),
                startX, startY, -1, false);
            // An arrow follows the name when the selected unit has the same typeId as the scene's
            // advisor.
            if (this.owner.advisor != null &&
                    this.owner.advisor.typeId == this.owner.selectedUnit.typeId) {
                g.drawImage(this.arrow,
                    startX + UiHelper.measureTextWidth(this.owner.selectedUnit.getName()) + 4,
                    startY + (18 - this.arrow.getHeight() >> 1), 0x14);
            }

            startY += 18;
            // drawProgressBar returns the height it used, and a 1 px gap then places the second
            // bar; this health bar compares stats[3] with maxHealth.
            startY += UiHelper.drawProgressBar(g, this.barLabels, startX, startY, 0, this.owner.selectedUnit.stats[3], this.owner.selectedUnit.maxHealth, this.width - 16, this.hpBarFill, this.barBack, (byte)0) + 1;
            if (this.owner.advisor != null) {
                UiHelper.drawProgressBar(g, this.barLabels, startX, startY, 1, this.owner.energy, this.owner.advisor.maxEnergy, this.width - 16, this.spBarFill, this.barBack, (byte)0);
            } else {
                // Without an advisor the energy bar is still drawn, with a value and maximum of
                // zero.
                UiHelper.drawProgressBar(g, this.barLabels, startX, startY, 1, 0L, 0L, this.width - 16, this.spBarFill, this.barBack, (byte)0);
            }
        }

        this.panel.paint(g);
        this.button.paint(g);
        // The icon is centred (anchor 3 is HCENTER|VCENTER) 8 px to the right of the button.
        g.drawImage(this.icon, this.button.getRightX() + 8, this.button.getPosY(), 3);
    }
}
