package unnamed;

import java.util.Vector;

public final class PieceController extends Actor {
    private short targetIndex;
    public static byte cursorX = 0;
    private byte lastZoneId;

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        PathWalker.goalX = (short) x;
        PathWalker.goalY = (short) y;
    }

    public PieceController(String name) {
        super("", name, (short) 0);
        this.targetIndex = -1;
        this.lastZoneId = 0;
        this.setInitialDirection((byte) 1);
    }

    public final void update() {
        super.update();
        CyclicList queue = GameEngine.getInstance().scriptQueue;
        if (queue.items.size() == 0 && stepReady && this.getMoveState() == 1 && isEnabled()) {
            if (pendingRecalc) {
                pendingRecalc = false;
                PieceController self = this;
                Vector zones = GameEngine.getInstance().zones;
                boolean found = false;
                short sx = 0, sy = 0, ex = 0, ey = 0;

                // probe points just outside the edge the controller is facing
                switch (self.direction) {
                    case 1:
                    case 3: {
                        sy = (short) (self.getPosY() + 1);
                        if (self.direction == 3) {
                            sx = (short) (self.getPosX() - 1);
                        } else {
                            sx = (short) (self.getPosX() + TileMap.tileSize + 1);
                        }

                        ey = (short) (self.getPosY() + TileMap.tileSize - 1);
                        ex = sx;
                    }
                    break;
                    case 0:
                    case 2: {
                        sx = (short) (self.getPosX() + 1);
                        if (self.direction == 0) {
                            sy = (short) (self.getPosY() - 1);
                        } else {
                            sy = (short) (self.getPosY() + TileMap.tileSize + 1);
                        }

                        ex = (short) (self.getPosX() + TileMap.tileSize - 1);
                        ey = sy;
                    }
                    break;
                }
                for (int i = 0; i < zones.size(); i++) {
                    Zone zone;
                    if ((zone = (Zone) zones.elementAt(i)).active) {
                        boolean collides = false;
                        switch (zone.kind) {
                            case 0: {
                                if (UiHelper.pointInRect((int) (self.getPosX() + 1), (int) (self.getPosY() + 1), (int) zone.originX, (int) zone.originY, (int) zone.width(), (int) zone.height())
                                        && UiHelper.pointInRect((int) (self.getPosX() + TileMap.tileSize - 1), (int) (self.getPosY() + TileMap.tileSize - 1), (int) zone.originX, (int) zone.originY, (int) zone.width(),
                                        (int) zone.height())) {
                                    collides = true;
                                }
                            }
                            break;
                            case 1: {
                                if (UiHelper.pointInRect(sx, sy, (int) zone.originX, (int) zone.originY, (int) zone.width(), (int) zone.height()) || UiHelper.pointInRect(ex, ey, (int) zone.originX, (int) zone.originY, (int) zone.width(), (int) zone.height())) {
                                    collides = true;
                                }
                            }
                            break;
                            case 2: {
                                if (UiHelper.pointInRect((int) (self.getPosX() + (TileMap.tileSize >> 1)), (int) (self.getPosY() + (TileMap.tileSize >> 1)), (int) zone.originX, (int) zone.originY, (int) zone.width(), (int) zone.height())) {
                                    collides = true;
                                }
                            }
                            break;
                        }
                        if (collides) {
                            found = true;
                            if (zone.id != self.lastZoneId) {
                                self.lastZoneId = zone.id;

                                if (zone.commands != null) { // transition zone
                                    GameEngine.getInstance().pendingTransition = true;
                                    GameEngine.getInstance().pendingZone = zone;
                                    if (self.targetIndex != -1) {
                                        GameEngine.getInstance().findActor(self.targetIndex).sprite.setEnabled(false);
                                        self.targetIndex = -1;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                if (!found) {
                    self.lastZoneId = -1;
                }
                PathWalker.goalX = posX;
                PathWalker.goalY = posY;
            }

            PieceController self = this;
            short candidateId = -1;
            int maxOverlap = 0;

            short rx1 = self.getPosX();
            short ry1 = self.getPosY();
            byte rx2 = (byte) TileMap.tileSize;
            byte ry2 = (byte) TileMap.tileSize;
            int rect3comp3, rect3comp4;
            rect3comp3 = TileMap.tileSize + 2;
            rect3comp4 = TileMap.tileSize + 2;

            for (int i = 0; i < GameEngine.getInstance().sceneObjects.size(); i++) {
                Sprite candidate;
                if ((candidate = (Sprite) GameEngine.getInstance().sceneObjects.elementAt(i)) instanceof Npc && candidate.isEnabled()) {
                    Actor actor;
                    if ((actor = (Actor) candidate).id != self.id) {
                        int rect2ComponentLength = (int) actor.getPosX();
                        int rect2ComponentHeight = (int) actor.getPosY();
                        rect2ComponentLength -= 1;
                        rect2ComponentHeight -= 1;
                        int overlap;

                        // check if sprite touches piece controller
                        if (UiHelper.rectsOverlap(rx1, ry1, rx2, ry2, rect2ComponentLength, rect2ComponentHeight, rect3comp3, rect3comp4)) {
                            if ((overlap = UiHelper.intersectionArea(rx1, ry1, rx2, ry2, rect2ComponentLength, rect2ComponentHeight, rect3comp3, rect3comp4)) > maxOverlap) {
                                candidateId = actor.id;
                                maxOverlap = overlap;
                            }
                        }
                    }
                }
            }
            if (candidateId != -1) {
                if (candidateId != self.targetIndex) {
                    if (self.targetIndex != -1) {
                        Actor previous;
                        if ((previous = GameEngine.getInstance().findActor(self.targetIndex)) != null) {
                            previous.sprite.setEnabled(false);
                        }
                    }
                    self.targetIndex = (short) candidateId;
                    Actor target = GameEngine.getInstance().findActor(self.targetIndex);
                    target.sprite.setFrame(1);
                    target.sprite.setEnabled(true);
                }
            } else if (self.targetIndex != -1) {
                Actor target = GameEngine.getInstance().findActor(self.targetIndex);
                if (target != null) {
                    target.sprite.setEnabled(false);
                }
                self.targetIndex = -1;
            }
            if (targetIndex != -1 && KeyInput.getKeys() == 16) {
                Actor actor = GameEngine.getInstance().findActor(targetIndex);
                Npc npc = (Npc) actor;
                if (npc.commands != null) {
                    int dx, dy, facing, otherFacing;
                    if (Math.abs(dx = this.posX - actor.getPosX()) > Math.abs(dy = this.posY - actor.getPosY())) {
                        if (dx < 0) { // controller is to the left
                            facing = 1;
                            otherFacing = 3;
                        } else {
                            facing = 3;
                            otherFacing = 1;
                        }
                    } else if (dy < 0) { // controller is above
                        facing = 2;
                        otherFacing = 0;
                    } else {
                        facing = 0;
                        otherFacing = 2;
                    }

                    if (facing != this.direction) {
                        this.lastDirection = this.direction;
                        this.setDirection((byte) facing);
                        this.directionChanged = true;
                    }

                    if (otherFacing != npc.direction) {
                        npc.lastDirection = npc.direction;
                        npc.setDirection((byte) otherFacing);
                        npc.directionChanged = true;
                    }

                    npc.sprite.setEnabled(false);
                    targetIndex = -1;
                    GameEngine.getInstance().queueCommands(npc.commands, false);
                }

                KeyInput.clearKeys();
            }
        }
    }
}
