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
        this.panel.init();
        this.owner.dialog.layout(this.hints[2]);
        this.panel.select(1);
        this.confirming = false;
        this.panel.active = true;
    }

    public MoveMode(BattleScene owner) {
        this.owner = owner;
        this.icon = GameData.acquireImage("/system/10").images[0];
        this.button = new Animation("8", false);

        this.hints = new String[]{"一击必杀", "购买药品", "进入单个武将指令操作", "群体作战", "设置当前阵型", "可以使用自身配备的道具,有恢复和辅助两种,道具一般放回血会蓝复活的,辅助一般放会心丹、攻击性道具。", "观察某个武将的资料"};

        this.panel = new ListView(6);
        this.panel.flags &= -65;
        this.panel.loadIcons("/system/32", 6);
        AnimatedSprite icon0 = this.panel.sprites[0];
        // 列：仅 icon，窄列宽
        this.panel.setColumnWidth((byte) 6, icon0.frameWidth + 8);
        // 占位尺寸
        this.height = (short) (this.panel.height + 18 + 50);

        this.panel.clear();
        for (int i = 0; i < 6; i++) {
            this.panel.startRow(i, 0);
            this.panel.setCell(i, 0, Integer.toString(i));
        }
        this.height = (short) ((icon0.frameHeight + 1) * 6 + 8);
        this.panel.setBox(0, 0, this.panel.getInnerWidth() + 16, this.height);
        this.panel.layout();
        this.panel.contentHeight = (short) (this.panel.contentHeight + 50 + 8);
        this.height = (short) (this.height + 58);
        this.panel.setBox(0, 0, this.panel.width, this.height);
        this.panel.setBox(240 - this.panel.width >> 1, 320 - this.panel.height >> 1, this.panel.width, this.panel.height);
        int x = this.panel.left + (this.panel.width >> 1);
        int y = this.panel.top + this.panel.contentHeight - 54 + 25;
        this.button.setPosition(x, y);
        this.panel.select(1);
    }

    public final void reset() {
        GameData.releaseImage("/system/10");
        this.icon = null;
        this.button.reset();
        this.button = null;
        this.panel.release();
        this.panel = null;
    }

    // ---------------- draw ----------------
    public final void paint(Graphics g) {
        this.panel.paint(g);
        this.button.paint(g);
        g.drawImage(this.icon, this.button.getWidth() + 8, this.button.getY(), 3);
    }

    // ---------------- update ----------------
    public final void update() {
        if (KeyInput.getKey() == 1 || KeyInput.getKey() == 2) {
            boolean trigger = false;
            if (!this.confirming) {
                switch(KeyInput.getKey()) {
                    case 1:
                        trigger = this.panel.selectedIndex == 0;
                        break;
                    case 2:
                        trigger = this.panel.selectedIndex == this.panel.items.size() - 1;
                }
            }

            if (trigger) {
                this.confirming = true;
                this.owner.dialog.layout(this.hints[0]);
                this.panel.active = false;
                KeyInput.consume();
            } else if (this.confirming) {
                this.confirming = false;
                this.panel.active = true;
                this.owner.dialog.layout(this.hints[this.panel.selectedIndex + 1]);
                if (this.panel.selectedIndex == 0 && KeyInput.getKey() == 2 || this.panel.selectedIndex == this.panel.items.size() - 1 && KeyInput.getKey() == 1) {
                    KeyInput.consume();
                }
            }
        }

        this.panel.handleInput();
        if (this.panel.scrolling || !this.confirming) {
            if (this.owner.frameCounter != this.panel.selectedIndex) {
                this.owner.frameCounter = (byte)this.panel.selectedIndex;
                this.owner.dialog.layout(this.hints[this.owner.frameCounter + 1]);
            }

        } else {
            this.button.setPaused(true);
        }
    }
}
