/*
 * Lets the player browse the squad, open a per-unit button panel, and rebuild the squad's order by
 * picking units one at a time. A byte state drives the scene: 0 idle with a blinking pointer, 1
 * browsing the active list with stats in the shared info panel, 2 handing input to the button
 * panel, and 3 moving units from the reserve list to the end of a new order. update reads KeyInput
 * each frame and moves between states through setState, and paint draws whatever the current state
 * shows. The hero, info and button panels live on the SceneController and are shared with other
 * scenes, while the lists and icons belong to this scene until reset releases them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ArmyScene extends Sprite {
    /**
     * Current mode, 0 to 3, entered only through setState so that each mode's setup runs.
     */
    private byte state;
    /**
     * Lists unit names in squad order, so a row index is also a squad index; state 3 clears it and
     * appends each picked unit.
     */
    private ListView activeList;
    /**
     * During reordering it holds the units not yet placed, and its row i always matches
     * pendingUnits element i.
     */
    private ListView reserveList;
    /**
     * The new order built in state 3; it replaces GameEngine's squad when reordering ends.
     */
    private Vector selectedUnits;
    /**
     * Kept parallel to reserveList's rows, so one cursor value removes the same unit from both.
     */
    private Vector pendingUnits;
    private MessageItem infoBox;
    private BattleUnit currentUnit;
    /**
     * Active-list row last shown in the info panel; -1 forces the first selectCurrentUnit call to
     * load stats.
     */
    private short lastIndex;

    private AnimatedSprite panel;
    private Image selectIcon;
    private AnimatedSprite arrowIcon;
    private Image confirmIcon;
    /**
     * Counts 0 to 3; shifted right by one it nudges the pointer by 0 or 1 pixel, so the pointer
     * moves every two frames.
     */
    private byte blinkTick;
    private Image pointerImage;
    /**
     * Set when key 64 is pressed in state 0 or when the active list reports an action with cursor
     * -1; nothing here clears it.
     */
    boolean exitRequested;
    private final SceneController context;

    /**
     * Runs the setup for the entered state, but returns without any change when newState equals
     * the controller's sceneId.
     */
    private void setState(byte newState) {
        if (this.context.sceneId == newState) return;
        this.state = newState;
        switch (this.state) {
            case 0: {
                this.reserveList.showCursor = false;
                this.activeList.showCursor = false;
                SceneController.showHelp(this.infoBox, 3);
                break;
            }
            case 1: {
                this.activeList.showCursor = true;
                // The squad is indexed with the list cursor, which relies on fillList and state 3
                // keeping rows in squad order.
                this.currentUnit = (BattleUnit)GameEngine.getInstance().squad.elementAt(this.activeList.cursor);
                this.context.infoPanel.showStats(this.currentUnit.typeId, (int)this.currentUnit.stats[5], (int)this.currentUnit.stats[6]);
                SceneController.showHelp(this.infoBox, 0);
                break;
            }
            case 2: {
                // Clearing ready makes state 2 in update wait until the button panel sets it
                // again.
                this.context.buttonPanel.ready = false;
                this.context.buttonPanel.setUnit(this.currentUnit);
                SceneController.showHelp(this.infoBox, 1);
                break;
            }
            case 3: {
                // start a new ordering: every unit waits in the reserve list
                this.reserveList.commitSelection();
                this.reserveList.setSelected(0);
                this.selectedUnits = new Vector();
                this.pendingUnits = new Vector();
                // Only a copy of the squad entries goes into pendingUnits; the squad itself is
                // replaced only when reordering ends.
                Vector vector = GameEngine.getInstance().squad;
                for (int i = 0; i < vector.size(); ++i) {
                    this.pendingUnits.addElement(vector.elementAt(i));
                }
                // The active list is emptied so it shows only the units picked so far.
                this.activeList.clearRows();
                this.reserveList.showCursor = true;
            }
        }
    }

    public ArmyScene(SceneController sceneController) {
        this.context = sceneController;
        this.lastIndex = -1;
        this.pointerImage = GameData.acquireImage("/system/13").frames[0];
        this.selectIcon = GameData.acquireImage("/system/47").frames[0];
        this.confirmIcon = GameData.acquireImage("/system/48").frames[0];
        this.arrowIcon = new AnimatedSprite("/system/17", 1, 8);
        // Each shared panel is created only if the controller does not already hold one, so other
        // scenes reuse the same instances.
        if (sceneController.heroPanel == null) {
            sceneController.heroPanel = new HeroPanel(sceneController);
        }
        if (sceneController.infoPanel == null) {
            sceneController.infoPanel = new InfoPanel(sceneController);
        }
        if (sceneController.buttonPanel == null) {
            sceneController.buttonPanel = new ButtonPanel();
        }
        this.panel = new AnimatedSprite("/system/11", 6, 1);
        this.activeList = new ListView(6);
        this.activeList.addColumn((byte) 0, UiHelper.getWideCharWidth() * 3 + 4);
        this.fillList(true);
        this.reserveList = new ListView(6);
        this.reserveList.addColumn((byte) 0, UiHelper.getWideCharWidth() * 3);
        this.fillList(false);
        sceneController.infoPanel.setPosition(0, 0, false);
        // The first call sets the width to the hero width minus the info panel's list width; the
        // second keeps that width but matches the info panel's height.
        this.activeList.setBounds(0, 0, sceneController.heroPanel.getWidth() - sceneController.infoPanel.listView.clipWidth, this.activeList.rowHeight * 5);
        this.activeList.setBounds(0, 0, this.activeList.clipWidth, sceneController.infoPanel.getHeight());
        this.activeList.setColumnWidth(0, this.activeList.columnWidth(0), (byte) 0);
        this.reserveList.setBounds(0, 0, sceneController.infoPanel.listView.clipWidth, this.reserveList.rowHeight * 5);
        this.reserveList.setBounds(0, 0, this.reserveList.clipWidth, sceneController.infoPanel.getHeight());
        // A full-width help box below the lists; showHelp replaces its text whenever the state
        // changes.
        this.infoBox = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(sceneController.heroPanel.getWidth()), "1", ""});
        SceneController.showHelp(this.infoBox, 0);
        // Additive operators bind tighter than shifts, so this is (240 - width) / 2; for example,
        // a width of 200 gives x = 20 on the 240-pixel screen.
        super.posX = (short)(240 - sceneController.heroPanel.getWidth() >> 1);
        // Centres the stacked height of the hero panel, the list row and the help box on the
        // 320-pixel screen.
        this.posY = (short)(320 - (sceneController.heroPanel.getTotalHeight() + sceneController.infoPanel.getHeight() + this.infoBox.getHeight()) >> 1);
        sceneController.heroPanel.setPosition(super.posX, this.posY);
        this.activeList.setOrigin(super.posX, sceneController.heroPanel.getPosY() + sceneController.heroPanel.getHeight());
        // The info panel sits right of the active list, and the reserve list gets the same origin
        // below, so they share one area and paint picks which one appears.
        sceneController.infoPanel.setPosition(this.activeList.clipX + this.activeList.clipWidth, this.activeList.clipY, false);
        sceneController.infoPanel.width = (short)(sceneController.heroPanel.getWidth() - (this.activeList.clipWidth + 8));
        this.activeList.paddingX = 8;
        // Centres the rows while leaving the icon height plus 4 above them; for example,
        // clipHeight 100, viewHeight 60 and icon 12 give (100 - 76) / 2 + 16 = 28.
        this.activeList.paddingY = (short)(((this.activeList.clipHeight - (this.activeList.viewHeight() + this.selectIcon.getHeight() + 4) >> 1) + this.selectIcon.getHeight() + 4));
        sceneController.buttonPanel.setBounds(this.activeList.clipX, this.activeList.clipY, sceneController.heroPanel.getWidth(), sceneController.infoPanel.getHeight());
        this.reserveList.setOrigin(sceneController.infoPanel.getPosX(), this.activeList.clipY);
        this.reserveList.paddingY = (short)(((this.reserveList.clipHeight - (this.reserveList.viewHeight() + this.confirmIcon.getHeight() + 4) >> 1) + this.confirmIcon.getHeight() + 4));
        this.infoBox.setPosition(this.activeList.clipX, this.activeList.clipY + sceneController.infoPanel.getHeight());
        this.setState((byte) 0);
    }

    /**
     * Rebuilds one list from the squad's names in squad order, so row indices match squad indices
     * again.
     */
    private void fillList(boolean useActiveList) {
        BattleUnit unit;
        int i;
        ListView listView = useActiveList ? this.activeList : this.reserveList;
        listView.clearRows();
        Vector vector = GameEngine.getInstance().squad;
        for (i = 0; i < vector.size(); ++i) {
            unit = (BattleUnit)vector.elementAt(i);
            // Inserting at the current row count appends, and the new row is then at size - 1.
            listView.insertRow(listView.rows.size(), 0);
            listView.setCellText(listView.rows.size() - 1, 0, unit.getName());
        }
    }

    /**
     * Reloads the info panel only when the cursor has moved since the last call, so stats are not
     * refetched every frame.
     */
    private void selectCurrentUnit() {
        if (this.lastIndex != this.activeList.cursor) {
            this.lastIndex = (short)this.activeList.cursor;
            this.currentUnit = (BattleUnit)GameEngine.getInstance().squad.elementAt(this.lastIndex);
            this.context.infoPanel.showStats(this.currentUnit.typeId, (int)this.currentUnit.stats[5], (int)this.currentUnit.stats[6]);
        }
    }

    /**
     * Advances one frame. Key handling depends on the state, and the help box animates in every
     * state.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                ++this.blinkTick;
                this.blinkTick = (byte)(this.blinkTick % 4);
                // In state 0, key 64 exits, and other keys act only when the list has rows; all
                // keys are then cleared so they do not carry into the new state.
                if (KeyInput.getKeys() != 0) {
                    if (KeyInput.getKeys() == 64) {
                        this.exitRequested = true;
                    } else if (this.activeList.rows.size() != 0) {
                        switch (KeyInput.getKeys()) {
                            // Key 2 enters browsing on the first row and key 1 on the last, with
                            // stats loaded at once.
                            case 2: {
                                this.setState((byte) 1);
                                this.activeList.setSelected(0);
                                this.selectCurrentUnit();
                                break;
                            }
                            case 1: {
                                this.setState((byte) 1);
                                this.activeList.setSelected(this.activeList.rows.size() - 1);
                                this.selectCurrentUnit();
                                break;
                            }
                            // Either key 16 or key 32 starts a new ordering.
                            case 16: 
                            case 32: {
                                this.setState((byte) 3);
                            }
                        }
                    }
                    KeyInput.clearKeys();
                    break;
                }
                break;
            }
            case 1: {
                int atEdge;
                // Key 1 on the first row or key 2 on the last leaves browsing for state 0 and
                // consumes the key before activeList.tick can see it.
                if (KeyInput.getKeys() == 1 || KeyInput.getKeys() == 2) {
                    atEdge = 0;
                    switch (KeyInput.getKeys()) {
                        case 1: {
                            if (this.activeList.cursor != 0) break;
                            atEdge = 1;
                            break;
                        }
                        case 2: {
                            if (this.activeList.cursor != this.activeList.rows.size() - 1) break;
                            atEdge = 1;
                        }
                    }
                    if (atEdge != 0) {
                        this.setState((byte) 0);
                        KeyInput.clearKeys();
                    } else if (this.state == 0) {
                        this.setState((byte) 1);
                        if (this.activeList.cursor == 0 && KeyInput.getKeys() == 2 || this.activeList.cursor == this.activeList.rows.size() - 1 && KeyInput.getKeys() == 1) {
                            KeyInput.clearKeys();
                        }
                    }
                } else if (KeyInput.getKeys() == 128) {
                    this.setState((byte) 2);
                    KeyInput.clearKeys();
                }
                this.activeList.tick();
                // With no action, the stats follow the cursor; an action on a row is committed,
                // and an action with cursor -1 requests exit.
                if (!this.activeList.actionPending) {
                    this.selectCurrentUnit();
                } else if (this.activeList.cursor != -1) {
                    this.activeList.commitSelection();
                } else {
                    this.exitRequested = true;
                }
                break;
            }
            case 2: {
                this.context.buttonPanel.update();
                // The button panel signals completion through ready, which brings the scene back
                // to browsing.
                if (this.context.buttonPanel.ready) {
                    this.setState((byte) 1);
                }
                break;
            }
            case 3: {
                this.reserveList.tick();
                if (this.reserveList.actionPending) {
                    if (this.reserveList.cursor != -1) {
                        // move the picked unit from the reserve to the end of the new order
                        BattleUnit unit = (BattleUnit)this.pendingUnits.elementAt(this.reserveList.cursor);
                        this.selectedUnits.addElement(unit);
                        // Removing at the same index from pendingUnits and from reserveList keeps
                        // the two parallel.
                        this.pendingUnits.removeElementAt(this.reserveList.cursor);
                        this.activeList.insertRow(this.activeList.rows.size(), 0);
                        this.activeList.setCellText(this.activeList.rows.size() - 1, 0, unit.getName());
                        this.reserveList.removeRow(this.reserveList.cursor);
                        // An empty reserve means every unit has been placed; the active list
                        // already shows the new order, so only the reserve list is rebuilt.
                        if (this.reserveList.rows.size() == 0) {
                            GameEngine.getInstance().squad = this.selectedUnits;
                            this.setState((byte) 0);
                            this.fillList(false);
                        }
                        this.reserveList.commitSelection();
                    } else {
                        // cancelled: the remaining units keep their order after the picked ones
                        int i;
                        for (i = 0; i < this.pendingUnits.size(); ++i) {
                            BattleUnit unit = (BattleUnit)this.pendingUnits.elementAt(i);
                            this.selectedUnits.addElement(unit);
                        }
                        // Both lists are rebuilt because the active list held only the picked
                        // units.
                        GameEngine.getInstance().squad = this.selectedUnits;
                        this.setState((byte) 0);
                        this.fillList(true);
                        this.fillList(false);
                    }
                }
                break;
            }
        }
        this.infoBox.update();
    }

    /**
     * Releases the images by the same paths the constructor acquired them with and nulls the
     * fields; the shared panels on the controller are left alone.
     */
    public final void reset() {
        GameData.releaseImage("/system/13");
        this.pointerImage = null;
        this.arrowIcon.release();
        this.arrowIcon = null;
        GameData.releaseImage("/system/47");
        this.selectIcon = null;
        GameData.releaseImage("/system/48");
        this.confirmIcon = null;
        this.activeList.releaseImages();
        this.activeList = null;
        this.reserveList.releaseImages();
        this.reserveList = null;
        this.infoBox.reset();
        this.infoBox = null;
        this.panel.release();
        this.panel = null;
    }

    /**
     * The hero panel is drawn in every state. States 0, 1 and 3 draw the active list and its
     * icons, while state 2 draws only the button panel over that area.
     */
    public final void paint(Graphics graphics) {
        this.context.heroPanel.paint(graphics);
        switch (this.state) {
            case 0: 
            case 1: 
            case 3: {
                this.activeList.paint(graphics);
                // Places the icons in the gap that paddingY leaves above the first row, 4 pixels
                // above the rows.
                int iconY = this.activeList.clipY + this.activeList.paddingY - 4 - this.selectIcon.getHeight();
                if (this.state == 0) {
                    int pointerX = this.activeList.clipX + this.activeList.columnX(0);
                    // Anchor 6 is LEFT|VCENTER, and blinkTick >> 1 moves the pointer by 0 or 1
                    // pixel.
                    graphics.drawImage(this.pointerImage, pointerX + (this.blinkTick >> 1), iconY + (this.activeList.rowHeight >> 1), 6);
                }
                int iconX = this.activeList.clipX + this.activeList.columnX(1);
                this.arrowIcon.renderFrame(graphics, iconX, iconY, 1);
                // Restores a full-screen clip before the select icon is drawn beside the arrow.
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.selectIcon, iconX + this.arrowIcon.frameWidth + 1, iconY, 20);
                // Only state 1 shows the info panel; states 0 and 3 draw the reserve list in the
                // same place instead.
                if (this.state != 3 && this.state != 0) {
                    this.context.infoPanel.paint(graphics);
                    break;
                }
                this.reserveList.paint(graphics);
                // Anchor 33 is HCENTER|BOTTOM, which centres the icon over the reserve list with
                // its bottom 4 pixels above the first row.
                graphics.drawImage(this.confirmIcon, this.reserveList.clipX + (this.reserveList.clipWidth >> 1), this.reserveList.clipY + this.reserveList.paddingY - 4, 33);
                break;
            }
            case 2: {
                this.context.buttonPanel.paint(graphics);
            }
        }
        // The help box is drawn last, after everything the state showed.
        this.infoBox.paint(graphics);
    }
}
