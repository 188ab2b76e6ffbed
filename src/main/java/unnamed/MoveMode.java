/*
 * Runs a six-row icon command list with a confirmation button above the rows, using the same
 * wrap-around confirmation flow as AttackMode. The cursor row is kept in the owner's lastMenuRow
 * rather than in this object. onEnter() puts the list back on row 1 with its hint and turns
 * confirmation off. hints[0] is the confirmation text and hints[row + 1] is each row's hint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MoveMode extends Sprite {
    // state
    boolean confirming;  // 进入确认流程（用方向键循环触发）

    // assets
    private Image icon;
    private Animation button;

    ListView panel;

    private String[] hints;
    private final BattleScene owner;

    public final void onEnter() {
        this.panel.commitSelection();
        this.owner.dialog.layout(this.hints[2]);
        // Row 1's hint is hints[2], which is laid out just above to match.
        this.panel.setSelected(1);
        this.confirming = false;
        this.panel.showCursor = true;
    }

    public MoveMode(BattleScene owner) {
        this.owner = owner;
        this.icon = GameData.acquireImage("/system/10").frames[0];
        this.button = new Animation("8", false);

        this.hints = new String[]{"一击必杀", "购买药品", "进入单个武将指令操作", "群体作战", "设置当前阵型", "可以使用自身配备的道具,有恢复和辅助两种,道具一般放回血会蓝复活的,辅助一般放会心丹、攻击性道具。", "观察某个武将的资料"};

        this.panel = new ListView(6);
        // Clears flag bit 64 of the list.
        this.panel.flags &= -65;
        this.panel.addAnimation("/system/32", 6);
        AnimatedSprite icon0 = this.panel.animations[0];
        // 列：仅 icon，窄列宽
        this.panel.addColumn((byte) 6, icon0.frameWidth + 8);
        // 占位尺寸
        this.height = (short) (this.panel.clipHeight + 18 + 50);

        this.panel.finishLayout();
        for (int i = 0; i < 6; i++) {
            this.panel.insertRow(i, 0);
            this.panel.setCellText(i, 0, Integer.toString(i));
        }
        // Six rows of frame height plus 1 px each, plus an 8 px margin.
        this.height = (short) ((icon0.frameHeight + 1) * 6 + 8);
        this.panel.setBounds(0, 0, this.panel.totalColumnWidth() + 16, this.height);
        this.panel.layout();
        // Rows move down 58 px and the list grows by 58 px, opening the strip where the button is
        // placed.
        this.panel.paddingY = (short) (this.panel.paddingY + 50 + 8);
        this.height = (short) (this.height + 58);
        this.panel.setBounds(0, 0, this.panel.clipWidth, this.height);
        // Centres the finished list on the 240x320 screen.
        this.panel.setBounds(240 - this.panel.clipWidth >> 1, 320 - this.panel.clipHeight >> 1, this.panel.clipWidth, this.panel.clipHeight);
        int x = this.panel.clipX + (this.panel.clipWidth >> 1);
        // The button centre sits 29 px above the first row.
        int y = this.panel.clipY + this.panel.paddingY - 54 + 25;
        this.button.setPosition(x, y);
        this.panel.setSelected(1);
    }

    public final void reset() {
        GameData.releaseImage("/system/10");
        this.icon = null;
        this.button.reset();
        this.button = null;
        this.panel.releaseImages();
        this.panel = null;
    }

    // ---------------- draw ----------------
    public final void paint(Graphics g) {
        this.panel.paint(g);
        this.button.paint(g);
        g.drawImage(this.icon, this.button.getRightX() + 8, this.button.getPosY(), 3);
    }

    // ---------------- update ----------------
    public final void update() {
        // Key 1 on the first row or key 2 on the last row enters confirmation; while confirming,
        // either key leaves it.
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
                this.owner.dialog.layout(this.hints[0]);
                this.panel.showCursor = false;
                // Consumes the press so that panel.tick() does not also move the cursor.
                KeyInput.clearKeys();
            } else if (this.confirming) {
                this.confirming = false;
                this.panel.showCursor = true;
                this.owner.dialog.layout(this.hints[this.panel.cursor + 1]);
                // The leaving press is consumed only when it is the opposite key for the list end
                // the cursor is on.
                if (this.panel.cursor == 0 && KeyInput.getKeys() == 2 || this.panel.cursor == this.panel.rows.size() - 1 && KeyInput.getKeys() == 1) {
                    KeyInput.clearKeys();
                }
            }
        }

        this.panel.tick();
        if (this.panel.showCursor || !this.confirming) {
            // Because the comparison uses the owner's stored row, a cursor that already matches it
            // does not lay out the dialog again.
            if (this.owner.lastMenuRow != this.panel.cursor) {
                this.owner.lastMenuRow = (byte)this.panel.cursor;
                this.owner.dialog.layout(this.hints[this.owner.lastMenuRow + 1]);
            }

        } else {
            this.button.advance(true);
        }
    }
}
