/*
 * Drives a map actor that wanders near its spawn tile and chases a shared goal position, starting
 * a battle when it reaches it. update acts only while actors are enabled and the walker's tile
 * overlaps the 240x320 view; its state machine uses 0 to idle or wander, 1 to plan a path with the
 * tile map, 3 to walk one tile along that path and 4 to decide whether to keep returning toward
 * the chase start. goalX, goalY, canMove and paused are static, so every walker reads the same
 * goal and switches. A battle fills the battle scene from the squad and the encounter table,
 * passes the spawn point to setSpawn and makes the walker rest.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PathWalker extends Actor {

    /**
     * Goal position in pixels, divided by the tile size for distance checks and path goals.
     */
    public static short goalX;

    public static short goalY;

    private byte state;

    /**
     * True after a battle; the walker then neither moves nor animates until waitTimer runs out.
     */
    private boolean resting;

    /**
     * Largest tile distance from the spawn tile on each axis while wandering; 0 disables
     * wandering.
     */
    public byte wanderRange;

    /**
     * Updates left before the walker steps again; while positive it stands still.
     */
    private short idleTimer;

    /**
     * State entered when state 3 finishes a step; only 1 is assigned here.
     */
    private byte nextState;

    /**
     * Path nodes as int[] pairs copied from the tile map; node 0 is the current node and node 1
     * the next target.
     */
    private Vector path = new Vector();

    /**
     * Spawn position in pixels, kept by setSpawn: the wander centre and the battle reset point.
     */
    private int[] spawnPos = new int[2];

    /**
     * Pixel position where the chase began; the target when returning.
     */
    private int[] startPos = new int[2];

    /**
     * Goal position at the moment the walker gave up; chasing stays off until the goal differs
     * from it.
     */
    private int[] lastGoal = new int[2];

    /**
     * Direction restored after returning or after a battle.
     */
    public byte facing;

    private short waitTimer;

    /**
     * Random wander picks since the last idle pause; after two the walker idles.
     */
    private byte stepCount;

    /**
     * Set when the walker is back at its chase start with no chase path; blocks state 0 from
     * chasing.
     */
    private boolean gaveUp;

    /**
     * When false, walkers do not begin or continue a chase and state 3's overlap test starts no
     * battle.
     */
    public static boolean canMove = true;

    /**
     * Hides every walker and holds it in update's waiting branch.
     */
    public static boolean paused = false;

    public PathWalker(String spriteName, short id) {
        super("", spriteName, id);
    }

    public final void update() {
        byte dir;
        // Subtracting the map scroll converts the position to view coordinates for the on-screen
        // test.
        if (Actor.enabled && UiHelper.rectsOverlap(this.posX - GameEngine.getInstance().getMapX(), this.posY - GameEngine.getInstance().getMapY(), TileMap.tileSize, TileMap.tileSize, 0, 0, 240, 320)) {
            // waitTimer counts down here; once negative the walker is re-enabled and goes back to
            // state 0.
            if (this.resting || paused) {
                int i = this.waitTimer - 1;
                this.waitTimer = (short) i;
                if (i < 0) {
                    this.resting = false;
                    setEnabled(true);
                    this.state = 0;
                }
            } else {
                switch (this.state) {
                    case 0:
                        // Chasing and wandering only begin when the walker stands exactly on a
                        // tile.
                        int col = this.posX / TileMap.tileSize;
                        int row = this.posY / TileMap.tileSize;
                        if (this.gaveUp && (goalX != this.lastGoal[0] || goalY != this.lastGoal[1])) {
                            this.gaveUp = false;
                        }
                        // Chasing starts when the Manhattan tile distance to the goal is under 4,
                        // e.g. walker at tile (5,5) and goal at (7,6) give 2 + 1 = 3.
                        if (!this.gaveUp && canMove && this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0 && Math.abs(col - (goalX / TileMap.tileSize)) + Math.abs(row - (goalY / TileMap.tileSize)) < 4) {
                            this.state = 1;
                            this.startPos[0] = this.posX;
                            this.startPos[1] = this.posY;
                            break;
                        } else if (this.idleTimer == 0 && this.wanderRange != 0 && this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0) {
                            // Two random picks, then an idle pause of 12 plus randomInt(12)
                            // updates.
                            if (this.stepCount < 2) {
                                int spawnCol = this.spawnPos[0] / TileMap.tileSize;
                                int spawnRow = this.spawnPos[1] / TileMap.tileSize;
                                // pick a random free neighbour tile within the wander range
                                do {
                                    // solid is indexed row * mapCols + col; drawing repeats until
                                    // a direction passes both range checks and reaches a tile
                                    // whose entry is 0.
                                    dir = (byte) UiHelper.randomInt(4);
                                } while (Math.abs((col + directionOffsets[dir][0]) - spawnCol) > this.wanderRange || Math.abs((row + directionOffsets[dir][1]) - spawnRow) > this.wanderRange || GameEngine.getInstance().mapView.solid[((directionOffsets[dir][1] + row) * GameEngine.getInstance().mapView.mapCols) + (directionOffsets[dir][0] + col)] != 0);
                                if (this.direction != dir) {
                                    turn(dir);
                                }
                                this.stepCount = (byte) (this.stepCount + 1);
                            } else {
                                this.stepCount = 0;
                                this.idleTimer = (short) (UiHelper.randomInt(12) + 12);
                            }
                        }
                        // While idleTimer is not positive the walker steps in its current
                        // direction each update, until the next tile boundary lets it pick again.
                        if (this.idleTimer <= 0) {
                            step(this.direction);
                            break;
                        } else {
                            this.idleTimer = (short) (this.idleTimer - 1);
                            break;
                        }
                    case 1:
                        // Replanning only happens on a tile boundary; between tiles the walker
                        // keeps following the current path in state 3.
                        if (this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0) {
                            int chase = 0;
                            // The chase continues only while the chase start is within 4 tiles of
                            // the goal, moving is allowed and no script is queued.
                            if (canMove && Math.abs((this.startPos[0] / TileMap.tileSize) - (goalX / TileMap.tileSize)) + Math.abs((this.startPos[1] / TileMap.tileSize) - (goalY / TileMap.tileSize)) < 4 && GameEngine.getInstance().scriptQueue.items.size() == 0) {
                                chase = 1;
                            }
                            TileMap tileMap = GameEngine.getInstance().mapView;
                            if (chase != 0) {
                                tileMap.setStart(this.posX / TileMap.tileSize, this.posY / TileMap.tileSize);
                                tileMap.setGoal(goalX / TileMap.tileSize, goalY / TileMap.tileSize);
                                // If no path to the goal is found, the walker heads back to its
                                // chase start instead.
                                if (tileMap.findPath(4)) {
                                    tileMap.copyPath(this.path);
                                } else {
                                    chase = 0;
                                }
                            }
                            if (chase == 0) {
                                // A single node means the walker is already at startPos, so it
                                // gives up until the goal moves; otherwise state 4 starts the walk
                                // back.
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
                                    this.gaveUp = true;
                                    this.state = 0;
                                    break;
                                }
                            } else if (this.path.size() < 2) {
                                startBattle();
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
                            startBattle();
                            break;
                        } else {
                            // from is the current node and to the next; direction 0 walks toward
                            // smaller y, 2 toward larger y, 3 toward smaller x and 1 toward larger
                            // x.
                            int[] from = (int[]) this.path.elementAt(0);
                            int[] to = (int[]) this.path.elementAt(1);
                            if (from[0] != this.posX || from[1] != this.posY) {
                                if (from[0] == to[0]) {
                                    if (from[1] > to[1]) {
                                        if (this.direction != 0) {
                                            turn((byte) 0);
                                        }
                                        step(this.direction);
                                    } else if (from[1] < to[1]) {
                                        if (this.direction != 2) {
                                            turn((byte) 2);
                                        }
                                        step(this.direction);
                                    }
                                } else if (from[1] == to[1]) {
                                    if (from[0] > to[0]) {
                                        if (this.direction != 3) {
                                            turn((byte) 3);
                                        }
                                        step(this.direction);
                                    } else if (from[0] < to[0]) {
                                        if (this.direction != 1) {
                                            turn((byte) 1);
                                        }
                                        step(this.direction);
                                    }
                                }
                                int next = this.nextState;
                                // Reaching the to node's pixel position, its tile coordinates
                                // times the tile size, ends the step and enters nextState.
                                if (this.posX == to[0] * TileMap.tileSize && this.posY == to[1] * TileMap.tileSize) {
                                    if (next == 4) {
                                        this.path.removeElementAt(0);
                                    }
                                    this.state = (byte) next;
                                    break;
                                } else if (next != 1 || GameEngine.getInstance().scriptQueue.items.size() != 0 || !canMove || !UiHelper.rectsOverlap(this.posX, this.posY, TileMap.tileSize, TileMap.tileSize, goalX, goalY, TileMap.tileSize, TileMap.tileSize) || UiHelper.intersectionArea(this.posX, this.posY, TileMap.tileSize, TileMap.tileSize, goalX, goalY, TileMap.tileSize, TileMap.tileSize) <= 71) {
                                    break;
                                } else {
                                    startBattle();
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
                        // With at least two nodes left it walks one more tile and replans in state
                        // 1, so a goal that comes near again resumes the chase; otherwise it stops
                        // and turns to its facing direction.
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
        // Animation is skipped while resting.
        if (!this.resting) {
            animate(true);
        }
    }

    // caught: return to the spawn point and start a battle
    private void startBattle() {
        // Before the battle the walker returns to state 0, calls setSpawn with its spawn point,
        // faces its default direction, is disabled and rests, and pending keys are cleared.
        this.state = 0;
        setSpawn(this.spawnPos[0], this.spawnPos[1]);
        if (this.direction != this.facing) {
            turn(this.facing);
        }
        // The 400-update rest keeps the walker out of the state machine after the battle.
        this.waitTimer = 400;
        setEnabled(false);
        this.resting = true;
        KeyInput.clearKeys();
        // Every squad unit is added to the battle before the enemies.
        Vector units = GameEngine.getInstance().squad;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            Midlet.canvas.battle.addUnit(unit);
        }
        short[] encounter = GameEngine.getInstance().encounter;
        BattleScene.getInstance().mapId = encounter[1];
        BattleScene.getInstance().autoBattle = true;
        // Between 2 and 2 + randomInt's range of enemies, each drawn from encounter entries at
        // index 2 onward, so the same id can repeat; encounter[1] selects the battle map.
        int[] enemyIds = new int[(2 + UiHelper.randomInt(4))];
        for (int i = 0; i < enemyIds.length; i++) {
            enemyIds[i] = encounter[2 + UiHelper.randomInt(encounter.length - 2)];
        }
        for (int i = 0; i < enemyIds.length; i++) {
            BattleUnit enemy = new BattleUnit(enemyIds[i], true);
            Midlet.canvas.battle.addUnit(enemy);
        }
        // State 17 is only entered after both sides are added.
        GameEngine.getInstance().setState((byte) 17);
    }

    public final void paint(Graphics graphics) {
        // Paused walkers are not drawn.
        if (!paused) {
            super.paint(graphics);
        }
    }

    public final void setSpawn(int x, int y) {
        // Also keeps the spawn position for wandering and for startBattle.
        super.setSpawn(x, y);
        this.spawnPos[0] = x;
        this.spawnPos[1] = y;
    }
}
