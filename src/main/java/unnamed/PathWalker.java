package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PathWalker extends Actor {

    public static short goalX;

    public static short goalY;

    private byte state;

    private boolean dead;

    public byte wanderRange;

    private short idleTimer;

    private byte nextState;

    private Vector path = new Vector();

    private int[] spawnPos = new int[2];

    private int[] startPos = new int[2];

    private int[] lastGoal = new int[2];

    public byte facing;

    private short waitTimer;

    private byte stepCount;

    private boolean hasPath;

    public static boolean canMove = true;

    public static boolean paused = false;

    public PathWalker(String str, short s) {
        super("", str, s);
    }

    public final void update() {
        byte b;
        if (Actor.enabled && UiHelper.rectsOverlap(this.posX - GameEngine.getInstance().getMapX(), this.posY - GameEngine.getInstance().getMapY(), TileMap.tileSize, TileMap.tileSize, 0, 0, 240, 320)) {
            if (this.dead || paused) {
                int i = this.waitTimer - 1;
                this.waitTimer = (short) i;
                if (i < 0) {
                    this.dead = false;
                    setEnabled(true);
                    this.state = 0;
                }
            } else {
                switch (this.state) {
                    case 0:
                        int i2 = this.posX / TileMap.tileSize;
                        int i3 = this.posY / TileMap.tileSize;
                        if (this.hasPath && (goalX != this.lastGoal[0] || goalY != this.lastGoal[1])) {
                            this.hasPath = false;
                        }
                        if (!this.hasPath && canMove && this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0 && Math.abs(i2 - (goalX / TileMap.tileSize)) + Math.abs(i3 - (goalY / TileMap.tileSize)) < 4) {
                            this.state = 1;
                            this.startPos[0] = this.posX;
                            this.startPos[1] = this.posY;
                            break;
                        } else if (this.idleTimer == 0 && this.wanderRange != 0 && this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0) {
                            if (this.stepCount < 2) {
                                int i4 = this.spawnPos[0] / TileMap.tileSize;
                                int i5 = this.spawnPos[1] / TileMap.tileSize;
                                // pick a random free neighbour tile within the wander range
                                do {
                                    b = (byte) UiHelper.randomInt(4);
                                } while (Math.abs((i2 + directionOffsets[b][0]) - i4) > this.wanderRange || Math.abs((i3 + directionOffsets[b][1]) - i5) > this.wanderRange || GameEngine.getInstance().mapView.solid[((directionOffsets[b][1] + i3) * GameEngine.getInstance().mapView.mapCols) + (directionOffsets[b][0] + i2)] != 0);
                                if (this.direction != b) {
                                    turn(b);
                                }
                                this.stepCount = (byte) (this.stepCount + 1);
                            } else {
                                this.stepCount = 0;
                                this.idleTimer = (short) (UiHelper.randomInt(12) + 12);
                            }
                        }
                        if (this.idleTimer <= 0) {
                            step(this.direction);
                            break;
                        } else {
                            this.idleTimer = (short) (this.idleTimer - 1);
                            break;
                        }
                    case 1:
                        if (this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0) {
                            int i6 = 0;
                            if (canMove && Math.abs((this.startPos[0] / TileMap.tileSize) - (goalX / TileMap.tileSize)) + Math.abs((this.startPos[1] / TileMap.tileSize) - (goalY / TileMap.tileSize)) < 4 && GameEngine.getInstance().scriptQueue.items.size() == 0) {
                                i6 = 1;
                            }
                            TileMap tileMap = GameEngine.getInstance().mapView;
                            if (i6 != 0) {
                                tileMap.setStart(this.posX / TileMap.tileSize, this.posY / TileMap.tileSize);
                                tileMap.setGoal(goalX / TileMap.tileSize, goalY / TileMap.tileSize);
                                if (tileMap.findPath(4)) {
                                    tileMap.copyPath(this.path);
                                } else {
                                    i6 = 0;
                                }
                            }
                            if (i6 == 0) {
                                tileMap.setStart(this.posX / TileMap.tileSize, this.posY / TileMap.tileSize);
                                tileMap.setGoal(this.startPos[0] / TileMap.tileSize, this.startPos[1] / TileMap.tileSize);
                                tileMap.findPath(5);
                                tileMap.copyPath(this.path);
                                if (this.path.size() != 1) {
                                    this.state = 4;
                                    break;
                                } else {
                                    this.lastGoal[0] = goalX;
                                    this.lastGoal[1] = goalY;
                                    this.hasPath = true;
                                    this.state = 0;
                                    break;
                                }
                            } else if (this.path.size() < 2) {
                                spawnReward();
                                break;
                            } else {
                                this.nextState = 1;
                                this.state = 3;
                                break;
                            }
                        } else {
                            this.nextState = 1;
                            this.state = 3;
                            break;
                        }
                    case 3:
                        if (this.path.size() < 2) {
                            spawnReward();
                            break;
                        } else {
                            int[] iArr = (int[]) this.path.elementAt(0);
                            int[] iArr2 = (int[]) this.path.elementAt(1);
                            if (iArr[0] != this.posX || iArr[1] != this.posY) {
                                if (iArr[0] == iArr2[0]) {
                                    if (iArr[1] > iArr2[1]) {
                                        if (this.direction != 0) {
                                            turn((byte) 0);
                                        }
                                        step(this.direction);
                                    } else if (iArr[1] < iArr2[1]) {
                                        if (this.direction != 2) {
                                            turn((byte) 2);
                                        }
                                        step(this.direction);
                                    }
                                } else if (iArr[1] == iArr2[1]) {
                                    if (iArr[0] > iArr2[0]) {
                                        if (this.direction != 3) {
                                            turn((byte) 3);
                                        }
                                        step(this.direction);
                                    } else if (iArr[0] < iArr2[0]) {
                                        if (this.direction != 1) {
                                            turn((byte) 1);
                                        }
                                        step(this.direction);
                                    }
                                }
                                int i7 = this.nextState;
                                if (this.posX == iArr2[0] * TileMap.tileSize && this.posY == iArr2[1] * TileMap.tileSize) {
                                    if (i7 == 4) {
                                        this.path.removeElementAt(0);
                                    }
                                    this.state = (byte) i7;
                                    break;
                                } else if (i7 != 1 || GameEngine.getInstance().scriptQueue.items.size() != 0 || !canMove || !UiHelper.rectsOverlap(this.posX, this.posY, TileMap.tileSize, TileMap.tileSize, goalX, goalY, TileMap.tileSize, TileMap.tileSize) || UiHelper.intersectionArea(this.posX, this.posY, TileMap.tileSize, TileMap.tileSize, goalX, goalY, TileMap.tileSize, TileMap.tileSize) <= 71) {
                                    break;
                                } else {
                                    spawnReward();
                                    break;
                                }
                            } else {
                                if (this.nextState == 4) {
                                    this.path.removeElementAt(0);
                                }
                                this.state = this.nextState;
                                break;
                            }
                        }
                    case 4:
                        if (this.path.size() >= 2) {
                            this.nextState = 1;
                            this.state = 3;
                            break;
                        } else {
                            this.state = 0;
                            if (this.direction != this.facing) {
                                turn(this.facing);
                                break;
                            }
                        }
                        break;
                }
            }
        }
        if (!this.dead) {
            animate(true);
        }
    }

    // caught: return to the spawn point and start a battle
    private void spawnReward() {
        this.state = 0;
        setSpawn(this.spawnPos[0], this.spawnPos[1]);
        if (this.direction != this.facing) {
            turn(this.facing);
        }
        this.waitTimer = 400;
        setEnabled(false);
        this.dead = true;
        KeyInput.clearKeys();
        Vector units = GameEngine.getInstance().sprites;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            Midlet.canvas.battle.addUnit(unit);
        }
        short[] actionIds = GameEngine.getInstance().actionIds;
        BattleScene.getInstance().mapId = actionIds[1];
        BattleScene.getInstance().autoBattle = true;
        int[] iArr = new int[(2 + UiHelper.randomInt(4))];
        for (int i2 = 0; i2 < iArr.length; i2++) {
            iArr[i2] = actionIds[2 + UiHelper.randomInt(actionIds.length - 2)];
        }
        for (int i3 = 0; i3 < iArr.length; i3++) {
            BattleUnit unit2 = new BattleUnit(iArr[i3], true);
            Midlet.canvas.battle.addUnit(unit2);
        }
        GameEngine.getInstance().setState((byte) 17);
    }

    public final void paint(Graphics graphics) {
        if (!paused) {
            super.paint(graphics);
        }
    }

    public final void setSpawn(int i, int i2) {
        super.setSpawn(i, i2);
        this.spawnPos[0] = i;
        this.spawnPos[1] = i2;
    }
}
