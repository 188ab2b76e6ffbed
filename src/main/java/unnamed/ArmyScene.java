package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ArmyScene extends Sprite {
    private byte state;
    private ListView activeList;
    private ListView reserveList;
    private Vector selectedUnits;
    private Vector pendingUnits;
    private MessageItem infoBox;
    private BattleUnit currentUnit;
    private short lastIndex;

    private AnimatedSprite panel;
    private Image selectIcon;
    private AnimatedSprite arrowIcon;
    private Image confirmIcon;
    private byte blinkTick;
    private Image pointerImage;
    boolean exitRequested;
    private final SceneController context;

    private void setState(byte newState) {
        if (this.context.scene == newState) return;
        this.state = newState;
        switch (this.state) {
            case 0: {
                this.reserveList.active = false;
                this.activeList.active = false;
                SceneController.showHelp(this.infoBox, 3);
                break;
            }
            case 1: {
                this.activeList.active = true;
                this.currentUnit = (BattleUnit)GameEngine.getInstance().sprites.elementAt(this.activeList.selectedIndex);
                this.context.infoPanel.showUnit(this.currentUnit.typeId, (int)this.currentUnit.stats[5], (int)this.currentUnit.stats[6]);
                SceneController.showHelp(this.infoBox, 0);
                break;
            }
            case 2: {
                this.context.buttonPanel.ready = false;
                this.context.buttonPanel.setUnit(this.currentUnit);
                SceneController.showHelp(this.infoBox, 1);
                break;
            }
            case 3: {
                // start a new ordering: every unit waits in the reserve list
                this.reserveList.confirm();
                this.reserveList.setIndex(0);
                this.selectedUnits = new Vector();
                this.pendingUnits = new Vector();
                Vector vector = GameEngine.getInstance().sprites;
                for (int i = 0; i < vector.size(); ++i) {
                    this.pendingUnits.addElement(vector.elementAt(i));
                }
                this.activeList.clear();
                this.reserveList.active = true;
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
        if (sceneController.scenePanel == null) {
            sceneController.scenePanel = new HeroPanel(sceneController);
        }
        if (sceneController.infoPanel == null) {
            sceneController.infoPanel = new InfoPanel(sceneController);
        }
        if (sceneController.buttonPanel == null) {
            sceneController.buttonPanel = new ButtonPanel();
        }
        this.panel = new AnimatedSprite("/system/11", 6, 1);
        this.activeList = new ListView(6);
        this.activeList.setLayout((byte) 0, UiHelper.getWideCharWidth() * 3 + 4);
        this.fillList(true);
        this.reserveList = new ListView(6);
        this.reserveList.setLayout((byte) 0, UiHelper.getWideCharWidth() * 3);
        this.fillList(false);
        sceneController.infoPanel.setPosition(0, 0, false);
        this.activeList.setBounds(0, 0, sceneController.scenePanel.getWidth() - sceneController.infoPanel.content.width, this.activeList.rowHeight * 5);
        this.activeList.setBounds(0, 0, this.activeList.width, sceneController.infoPanel.getHeight());
        this.activeList.setScroll(0, this.activeList.getRowOffset(0), (byte) 0);
        this.reserveList.setBounds(0, 0, sceneController.infoPanel.content.width, this.reserveList.rowHeight * 5);
        this.reserveList.setBounds(0, 0, this.reserveList.width, sceneController.infoPanel.getHeight());
        this.infoBox = GameEngine.parseSpriteSpec(new String[]{"", "446", "1", "20", "1", Integer.toString(sceneController.scenePanel.getWidth()), "1", ""});
        SceneController.showHelp(this.infoBox, 0);
        super.posX = (short)(240 - sceneController.scenePanel.getWidth() >> 1);
        this.posY = (short)(320 - (sceneController.scenePanel.getTotalHeight() + sceneController.infoPanel.getHeight() + this.infoBox.getHeight()) >> 1);
        sceneController.scenePanel.setPosition(super.posX, this.posY);
        this.activeList.setPosition(super.posX, sceneController.scenePanel.getTop() + sceneController.scenePanel.getHeight());
        sceneController.infoPanel.setPosition(this.activeList.x + this.activeList.width, this.activeList.y, false);
        ((Sprite) sceneController.infoPanel).width = (short)(sceneController.scenePanel.getWidth() - (this.activeList.width + 8));
        this.activeList.padding = 8;
        this.activeList.contentY = (short)(((this.activeList.height - (this.activeList.getContentHeight() + this.selectIcon.getHeight() + 4) >> 1) + this.selectIcon.getHeight() + 4));
        sceneController.buttonPanel.setBounds(this.activeList.x, this.activeList.y, sceneController.scenePanel.getWidth(), sceneController.infoPanel.getHeight());
        this.reserveList.setPosition(sceneController.infoPanel.getX(), this.activeList.y);
        this.reserveList.contentY = (short)(((this.reserveList.height - (this.reserveList.getContentHeight() + this.confirmIcon.getHeight() + 4) >> 1) + this.confirmIcon.getHeight() + 4));
        this.infoBox.setPosition(this.activeList.x, this.activeList.y + sceneController.infoPanel.getHeight());
        this.setState((byte) 0);
    }

    private void fillList(boolean useActiveList) {
        BattleUnit unit;
        int i;
        ListView listView = useActiveList ? this.activeList : this.reserveList;
        listView.clear();
        Vector vector = GameEngine.getInstance().sprites;
        for (i = 0; i < vector.size(); ++i) {
            unit = (BattleUnit)vector.elementAt(i);
            listView.addItem(listView.items.size(), 0);
            listView.setItem(listView.items.size() - 1, 0, unit.getName());
        }
    }

    private void selectCurrentUnit() {
        if (this.lastIndex != this.activeList.selectedIndex) {
            this.lastIndex = (short)this.activeList.selectedIndex;
            this.currentUnit = (BattleUnit)GameEngine.getInstance().sprites.elementAt(this.lastIndex);
            this.context.infoPanel.showUnit(this.currentUnit.typeId, (int)this.currentUnit.stats[5], (int)this.currentUnit.stats[6]);
        }
    }

    public final void update() {
        switch (this.state) {
            case 0: {
                ++this.blinkTick;
                this.blinkTick = (byte)(this.blinkTick % 4);
                if (KeyInput.getKey() != 0) {
                    if (KeyInput.getKey() == 64) {
                        this.exitRequested = true;
                    } else if (this.activeList.items.size() != 0) {
                        switch (KeyInput.getKey()) {
                            case 2: {
                                this.setState((byte) 1);
                                this.activeList.setIndex(0);
                                this.selectCurrentUnit();
                                break;
                            }
                            case 1: {
                                this.setState((byte) 1);
                                this.activeList.setIndex(this.activeList.items.size() - 1);
                                this.selectCurrentUnit();
                                break;
                            }
                            case 16: 
                            case 32: {
                                this.setState((byte) 3);
                            }
                        }
                    }
                    KeyInput.consume();
                    break;
                }
                break;
            }
            case 1: {
                int atEdge;
                if (KeyInput.getKey() == 1 || KeyInput.getKey() == 2) {
                    atEdge = 0;
                    switch (KeyInput.getKey()) {
                        case 1: {
                            if (this.activeList.selectedIndex != 0) break;
                            atEdge = 1;
                            break;
                        }
                        case 2: {
                            if (this.activeList.selectedIndex != this.activeList.items.size() - 1) break;
                            atEdge = 1;
                        }
                    }
                    if (atEdge != 0) {
                        this.setState((byte) 0);
                        KeyInput.consume();
                    } else if (this.state == 0) {
                        this.setState((byte) 1);
                        if (this.activeList.selectedIndex == 0 && KeyInput.getKey() == 2 || this.activeList.selectedIndex == this.activeList.items.size() - 1 && KeyInput.getKey() == 1) {
                            KeyInput.consume();
                        }
                    }
                } else if (KeyInput.getKey() == 128) {
                    this.setState((byte) 2);
                    KeyInput.consume();
                }
                this.activeList.update();
                if (!this.activeList.done) {
                    this.selectCurrentUnit();
                } else if (this.activeList.selectedIndex != -1) {
                    this.activeList.confirm();
                } else {
                    this.exitRequested = true;
                }
                break;
            }
            case 2: {
                this.context.buttonPanel.update();
                if (this.context.buttonPanel.ready) {
                    this.setState((byte) 1);
                }
                break;
            }
            case 3: {
                this.reserveList.update();
                if (this.reserveList.done) {
                    if (this.reserveList.selectedIndex != -1) {
                        // move the picked unit from the reserve to the end of the new order
                        BattleUnit unit = (BattleUnit)this.pendingUnits.elementAt(this.reserveList.selectedIndex);
                        this.selectedUnits.addElement(unit);
                        this.pendingUnits.removeElementAt(this.reserveList.selectedIndex);
                        this.activeList.addItem(this.activeList.items.size(), 0);
                        this.activeList.setItem(this.activeList.items.size() - 1, 0, unit.getName());
                        this.reserveList.removeItem(this.reserveList.selectedIndex);
                        if (this.reserveList.items.size() == 0) {
                            GameEngine.getInstance().sprites = this.selectedUnits;
                            this.setState((byte) 0);
                            this.fillList(false);
                        }
                        this.reserveList.confirm();
                    } else {
                        // cancelled: the remaining units keep their order after the picked ones
                        int i;
                        for (i = 0; i < this.pendingUnits.size(); ++i) {
                            BattleUnit unit = (BattleUnit)this.pendingUnits.elementAt(i);
                            this.selectedUnits.addElement(unit);
                        }
                        GameEngine.getInstance().sprites = this.selectedUnits;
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

    public final void reset() {
        GameData.releaseImage("/system/13");
        this.pointerImage = null;
        this.arrowIcon.release();
        this.arrowIcon = null;
        GameData.releaseImage("/system/47");
        this.selectIcon = null;
        GameData.releaseImage("/system/48");
        this.confirmIcon = null;
        this.activeList.release();
        this.activeList = null;
        this.reserveList.release();
        this.reserveList = null;
        this.infoBox.reset();
        this.infoBox = null;
        this.panel.release();
        this.panel = null;
    }

    public final void paint(Graphics graphics) {
        this.context.scenePanel.paint(graphics);
        switch (this.state) {
            case 0: 
            case 1: 
            case 3: {
                this.activeList.paint(graphics);
                int iconY = this.activeList.y + this.activeList.contentY - 4 - this.selectIcon.getHeight();
                if (this.state == 0) {
                    int pointerX = this.activeList.x + this.activeList.getColumnOffset(0);
                    graphics.drawImage(this.pointerImage, pointerX + (this.blinkTick >> 1), iconY + (this.activeList.rowHeight >> 1), 6);
                }
                int iconX = this.activeList.x + this.activeList.getColumnOffset(1);
                this.arrowIcon.renderFrame(graphics, iconX, iconY, 1);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.selectIcon, iconX + this.arrowIcon.frameWidth + 1, iconY, 20);
                if (this.state != 3 && this.state != 0) {
                    this.context.infoPanel.paint(graphics);
                    break;
                }
                this.reserveList.paint(graphics);
                graphics.drawImage(this.confirmIcon, this.reserveList.x + (this.reserveList.width >> 1), this.reserveList.y + this.reserveList.contentY - 4, 33);
                break;
            }
            case 2: {
                this.context.buttonPanel.paint(graphics);
            }
        }
        this.infoBox.paint(graphics);
    }
}
