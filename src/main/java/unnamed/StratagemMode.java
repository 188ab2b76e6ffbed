/*
 * Lets the player pick one of the advisor's stratagems. It shows a two-column list of names and
 * costs, a two-item OptionMenu beneath it and a caption with the highlighted entry's hint, and
 * prints the energy text above the rows. options and kinds run parallel to the list rows, so
 * update() can show each row's hint and decide whether the menu takes input. The constructor
 * builds everything and then calls layout(), which also refreshes the energy text; both need
 * owner.advisor to be non-null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StratagemMode extends Sprite {
    ListView panel;
    private AnimatedSprite title;  // 计策消耗前缀
    OptionMenu menu;
    private MessageItem caption;
    private String[] options;

    // assets
    private Image background;
    private Image frame;

    /**
     * Kind of each row: -1 for the guaranteed-success row, otherwise the stratagem's params[0].
     */
    private byte[] kinds;
    /**
     * Row last reflected in the caption and menu; -1 forces a refresh on the next update.
     */
    private short lastIndex;
    private final BattleScene owner;
    private String summary;
    private int summaryX;
    /**
     * When set, menu.update() is skipped so the forced menu choice cannot change.
     */
    private boolean locked;

    public final void layout() {
        this.panel.commitSelection();
        byte flag = 0;
        // This is the same flag test as in the constructor, so it is true exactly when the extra
        // first row exists.
        if (Controller.getInstance().isFlagSet(1) && !Controller.getInstance().isFlagSet(23)) {
            flag = 1;
        }

        // If that extra row is the only row, the menu loses focus.
        if (this.panel.rows.size() < 2 && flag == 1) {
            this.menu.focused = false;
        }

        // The energy text is the current value and the maximum separated by a space, for example
        // "30 100".
        this.summary = new StringBuffer().append(this.owner.energy).append(" ").append(this.owner.advisor.maxEnergy).toString();
        // Right-aligns the title sprite and the text: with a 6-character summary and 8 px digits,
        // the block reserves 48 + 12 px plus the title width from the list's right edge, and
        // paint() starts the digits 4 px after the title, leaving 8 px spare.
        this.summaryX = this.panel.clipX + this.panel.clipWidth - (UiHelper.largeFont.frameWidth * this.summary.length() + 12 + this.title.frameWidth);
        this.lastIndex = -1;
    }

    public final void reset() {
        this.title.release();
        this.title = null;
        this.panel.releaseImages();
        this.panel = null;
        this.menu.reset();
        this.menu = null;
        this.caption.reset();
        this.caption = null;
        GameData.releaseImage("/system/21");
        this.background = null;
        GameData.releaseImage("/system/38");
        this.frame = null;
    }

    public StratagemMode(BattleScene owner) {
        this.owner = owner;
        this.lastIndex = -1;
        this.title = new AnimatedSprite("/system/17", 1, 8);
        this.frame = GameData.acquireImage("/system/38").frames[0];
        this.width = 192;
        this.posX = (short) (240 - this.width >> 1);
        this.height = 108;
        byte extraRow = 0;
        this.panel = new ListView(262);
        this.panel.addColumn((byte) 2, 110);
        this.panel.addColumn((byte) 1, UiHelper.currentFont.frameWidth << 2);
        // The extra row is added when flag 1 is set and flag 23 is not.
        if (Controller.getInstance().isFlagSet(1) && !Controller.getInstance().isFlagSet(23)) {
            extraRow = 1;
        }

        // Stratagem count plus the optional extra row; with no stratagem list the arrays get one
        // slot.
        this.options = new String[this.owner.advisor.stratagemIds != null ? this.owner.advisor.stratagemIds.length + extraRow : 1];  // 可用计策
        this.kinds = new byte[this.options.length];
        if (extraRow == 1) {
            this.panel.insertRow(0, 0);
            this.panel.setCellText(0, 0, "\\1\\b技能100%成功");
            this.panel.setCellText(0, 1, "\\1\\b2元");
            this.options[0] = "使用计谋必定成功";
            this.kinds[0] = -1;
        }

        if (this.owner.advisor.stratagemIds != null) {
            for(int skillIndex = 0; skillIndex < this.owner.advisor.stratagemIds.length; ++skillIndex) {
                Item skill = GameData.getItemInfo(this.owner.advisor.stratagemIds[skillIndex]);
                this.panel.insertRow(skillIndex + extraRow, 0);
                this.panel.setCellText(skillIndex + extraRow, 0, skill.label);
                // The second column shows params[2].
                this.panel.setCellText(skillIndex + extraRow, 1, Integer.toString(skill.params[2]));
                this.options[skillIndex + extraRow] = skill.hint;
                this.kinds[skillIndex + extraRow] = (byte)skill.params[0];
            }
        }

        this.menu = new OptionMenu(0);
        this.menu.flags &= -4;
        this.menu.addOption("/system/37", 2, 1);
        this.menu.addOption("/system/17", 1, 8);
        String[] labels = new String[]{"0", "1"};
        AnimatedSprite option0 = this.menu.options[0];
        // The menu items receive the values 7 and 1.
        int[] labelWidths = new int[]{7, 1};

        for(int i = 0; i < labels.length; ++i) {
            this.menu.addItem(labels[i], 14, option0.frameWidth, option0.frameWidth);
            this.menu.clearItemFlag(i);
            this.menu.setItemValue(i, labelWidths[i]);
        }

        this.menu.setBounds(0, 0, this.width, this.menu.rowHeight + 8, 16);
        this.menu.layout();
        this.caption = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "2", Integer.toString(this.width), "9", ""});
        this.caption.layout(this.options[0]);
        // Centres the list, frame image, menu and margins as one block on the 320 px screen.
        this.posY = (short) (320 - (short) (this.height + this.frame.getHeight() + 20 + this.menu.getHeight() + 18) >> 1);
        short top = this.posY;
        this.panel.setBounds(this.posX, top, this.width, this.height);
        this.panel.layout();
        // The list grows by the frame height plus 20 px and its rows move down by the frame height
        // plus 12 px, leaving room for the frame image and the energy line.
        this.panel.setBounds(this.posX, top, this.width, this.panel.clipHeight + this.frame.getHeight() + 20);
        this.panel.paddingY = (short) (this.panel.paddingY + this.frame.getHeight() + 12);
        // The menu goes directly under the enlarged list, and the caption under the menu.
        int menuY = top + this.panel.clipHeight;
        this.menu.setPosition(this.posX, menuY);
        int captionY = menuY + this.menu.getHeight();
        this.caption.setPosition(this.posX, captionY);
        this.background = GameData.acquireImage("/system/21").frames[0];
        this.layout();
    }

    public final void update() {
        this.panel.tick();
        this.caption.update();
        if (this.panel.cursor != -1 && this.panel.cursor != this.lastIndex) {
            this.lastIndex = (short)this.panel.cursor;
            this.caption.layout(this.options[this.lastIndex]);
            // Kind 6 forces menu item 0 and locks it. The extra row unfocuses the menu and leaves
            // locked as it was. Any other kind focuses the menu and unlocks it.
            switch(this.kinds[this.lastIndex]) {
                case -1:
                    this.menu.focused = false;
                    break;
                case 6:
                    this.menu.focused = true;
                    this.menu.selectedIndex = 0;
                    this.locked = true;
                    break;
                default:
                    this.menu.focused = true;
                    this.locked = false;
            }
        }

        if (!this.locked) {
            this.menu.update();
        }
    }

    public final void paint(Graphics g) {
        // 背景条幅
        UiHelper.drawImageWithShadow(g, this.background, this.posX, this.posY, this.width, this.panel.clipHeight + this.caption.getHeight() + this.menu.getHeight());
        this.panel.paint(g);
        // The frame is drawn top-left (anchor 20 is TOP|LEFT), 8 px inside the list.
        g.drawImage(this.frame, this.panel.clipX + 8, this.panel.clipY + 8, 20);
        // This line sits 4 px above the first row; the digits are drawn with their bottoms on it
        // and the title sprite 1 px lower.
        int y = this.panel.clipY + this.panel.paddingY - 4;
        this.title.renderFrame(g, this.summaryX, y - this.title.frameHeight + 1, 0);
        UiHelper.drawNumberString(g, UiHelper.largeFont, this.summary, this.summaryX + this.title.frameWidth + 4, y - UiHelper.largeFont.frameHeight);
        this.menu.paint(g);
        this.caption.paint(g);
    }
}
