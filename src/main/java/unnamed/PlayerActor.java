/*
 * The player's actor: each update, while no script is queued, it checks map zones and nearby NPCs.
 * When pendingRecalc is set, the first active zone the player collides with, by one of three
 * tests, is compared with lastZoneId. A newly entered zone with commands goes to GameEngine as
 * pendingTransition and pendingZone. The enabled Npc whose grown rectangle overlaps the player's
 * tile most becomes talkTargetId, with its indicator lit. A key state of 16 with a target turns
 * both actors to face each other and queues the NPC's commands.
 */
package unnamed;

import java.util.Vector;

public final class PlayerActor extends Actor {
    private short talkTargetId;
    public static byte cursorX = 0;
    private byte lastZoneId;

    /**
     * PathWalker's goal is kept equal to the player's position here, as update also does after
     * each zone check.
     */
    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        PathWalker.goalX = (short) x;
        PathWalker.goalY = (short) y;
    }

    public PlayerActor(String spriteName) {
        super("", spriteName, (short) 0);
        // -1 means no NPC is currently targeted for talking.
        this.talkTargetId = -1;
        this.lastZoneId = 0;
        this.setInitialDirection((byte) 1);
    }

    public final void update() {
        super.update();
        CyclicList queue = GameEngine.getInstance().scriptQueue;
        // Everything below runs only with an empty script queue, a ready step, move state 1 and
        // the player enabled, so scripts and steps in progress are never interrupted.
        if (queue.items.size() == 0 && stepReady && this.getMoveState() == 1 && isEnabled()) {
            // Clearing the flag makes the zone check run once each time pendingRecalc is raised,
            // not every frame.
            if (pendingRecalc) {
                pendingRecalc = false;
                Vector zones = GameEngine.getInstance().zones;
                boolean found = false;
                short sx = 0, sy = 0, ex = 0, ey = 0;

                // probe points just outside the edge the player is facing
                switch (this.direction) {
                    // For direction 1 the probe is the column one pixel right of the tile, for 3
                    // one pixel left; with tileSize 16 at (32,48) facing 1 it runs from (49,49) to
                    // (49,63).
                    case 1:
                    case 3: {
                        sy = (short) (this.getPosY() + 1);
                        if (this.direction == 3) {
                            sx = (short) (this.getPosX() - 1);
                        } else {
                            sx = (short) (this.getPosX() + TileMap.tileSize + 1);
                        }

                        ey = (short) (this.getPosY() + TileMap.tileSize - 1);
                        ex = sx;
                    }
                    break;
                    // For direction 0 the probe is the row just above the tile, for 2 the row just
                    // below, spanning x from posX+1 to posX+tileSize-1.
                    case 0:
                    case 2: {
                        sx = (short) (this.getPosX() + 1);
                        if (this.direction == 0) {
                            sy = (short) (this.getPosY() - 1);
                        } else {
                            sy = (short) (this.getPosY() + TileMap.tileSize + 1);
                        }

                        ex = (short) (this.getPosX() + TileMap.tileSize - 1);
                        ey = sy;
                    }
                    break;
                }
                // Zones are tried in list order and the first colliding active one ends the
                // search.
                for (int i = 0; i < zones.size(); i++) {
                    Zone zone;
                    if ((zone = (Zone) zones.elementAt(i)).active) {
                        boolean collides = false;
                        switch (zone.kind) {
                            // Kind 0 needs both inner corners, inset by one pixel, inside the
                            // zone, so the tile must lie within it.
                            case 0: {
                                if (UiHelper.pointInRect(this.getPosX() + 1, this.getPosY() + 1, zone.originX, zone.originY, zone.width(), zone.height())
                                        && UiHelper.pointInRect(this.getPosX() + TileMap.tileSize - 1, this.getPosY() + TileMap.tileSize - 1, zone.originX, zone.originY, zone.width(),
                                        zone.height())) {
                                    collides = true;
                                }
                            }
                            break;
                            // Kind 1 fires when either end of the probe segment in front of the
                            // player lies in the zone.
                            case 1: {
                                if (UiHelper.pointInRect(sx, sy, zone.originX, zone.originY, zone.width(), zone.height()) || UiHelper.pointInRect(ex, ey, zone.originX, zone.originY, zone.width(), zone.height())) {
                                    collides = true;
                                }
                            }
                            break;
                            // Kind 2 tests only the tile's centre point.
                            case 2: {
                                if (UiHelper.pointInRect(this.getPosX() + (TileMap.tileSize >> 1), this.getPosY() + (TileMap.tileSize >> 1), zone.originX, zone.originY, zone.width(), zone.height())) {
                                    collides = true;
                                }
                            }
                            break;
                        }
                        if (collides) {
                            found = true;
                            // Only a zone different from the last one fires, so standing inside
                            // the same zone does not trigger it again.
                            if (zone.id != this.lastZoneId) {
                                this.lastZoneId = zone.id;

                                if (zone.commands != null) { // transition zone
                                    // The current talk target's indicator is turned off and
                                    // cleared, since the transition takes over.
                                    GameEngine.getInstance().pendingTransition = true;
                                    GameEngine.getInstance().pendingZone = zone;
                                    if (this.talkTargetId != -1) {
                                        GameEngine.getInstance().findActor(this.talkTargetId).indicator.setEnabled(false);
                                        this.talkTargetId = -1;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                // With no collision, lastZoneId becomes -1, so walking back into the same zone
                // fires it again.
                if (!found) {
                    this.lastZoneId = -1;
                }
                PathWalker.goalX = posX;
                PathWalker.goalY = posY;
            }

            // The talk target is chosen by the largest intersection with each NPC's tile grown by
            // one pixel; the strict greater-than keeps the earlier NPC in sceneObjects on a tie.
            short candidateId = -1;
            int maxOverlap = 0;

            short playerX = this.getPosX();
            short playerY = this.getPosY();
            byte playerWidth = (byte) TileMap.tileSize;
            byte playerHeight = (byte) TileMap.tileSize;
            int reachWidth, reachHeight;
            reachWidth = TileMap.tileSize + 2;
            reachHeight = TileMap.tileSize + 2;

            for (int i = 0; i < GameEngine.getInstance().sceneObjects.size(); i++) {
                Sprite candidate;
                if ((candidate = (Sprite) GameEngine.getInstance().sceneObjects.elementAt(i)) instanceof Npc && candidate.isEnabled()) {
                    Actor actor;
                    // The player's own id is skipped.
                    if ((actor = (Actor) candidate).id != this.id) {
                        int npcX = actor.getPosX();
                        int npcY = actor.getPosY();
                        npcX -= 1;
                        npcY -= 1;
                        int overlap;

                        // check if the NPC touches the player
                        if (UiHelper.rectsOverlap(playerX, playerY, playerWidth, playerHeight, npcX, npcY, reachWidth, reachHeight)) {
                            if ((overlap = UiHelper.intersectionArea(playerX, playerY, playerWidth, playerHeight, npcX, npcY, reachWidth, reachHeight)) > maxOverlap) {
                                candidateId = actor.id;
                                maxOverlap = overlap;
                            }
                        }
                    }
                }
            }
            if (candidateId != -1) {
                // On a change of target the old indicator is hidden, if that actor still exists,
                // and the new one is shown at frame 1.
                if (candidateId != this.talkTargetId) {
                    if (this.talkTargetId != -1) {
                        Actor previous;
                        if ((previous = GameEngine.getInstance().findActor(this.talkTargetId)) != null) {
                            previous.indicator.setEnabled(false);
                        }
                    }
                    this.talkTargetId = (short) candidateId;
                    Actor target = GameEngine.getInstance().findActor(this.talkTargetId);
                    target.indicator.setFrame(1);
                    target.indicator.setEnabled(true);
                }
            } else if (this.talkTargetId != -1) {
                Actor target = GameEngine.getInstance().findActor(this.talkTargetId);
                if (target != null) {
                    target.indicator.setEnabled(false);
                }
                this.talkTargetId = -1;
            }
            if (talkTargetId != -1 && KeyInput.getKeys() == 16) {
                Actor actor = GameEngine.getInstance().findActor(talkTargetId);
                // The cast holds because talkTargetId is only set from Npc entries in the scan
                // above.
                Npc npc = (Npc) actor;
                if (npc.commands != null) {
                    int dx, dy, facing, otherFacing;
                    // The axis with the larger distance decides, and ties go vertical; with the
                    // player at (32,48) and the NPC at (48,48), dx is -16 and dy 0, so the player
                    // turns to 1 and the NPC to 3.
                    if (Math.abs(dx = this.posX - actor.getPosX()) > Math.abs(dy = this.posY - actor.getPosY())) {
                        if (dx < 0) { // player is to the left
                            facing = 1;
                            otherFacing = 3;
                        } else {
                            facing = 3;
                            otherFacing = 1;
                        }
                    } else if (dy < 0) { // player is above
                        facing = 2;
                        otherFacing = 0;
                    } else {
                        facing = 0;
                        otherFacing = 2;
                    }

                    // lastDirection and directionChanged are set only when the facing actually
                    // changes.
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

                    // The indicator is hidden and the target cleared before the commands are
                    // queued, so the next update picks a target afresh.
                    npc.indicator.setEnabled(false);
                    talkTargetId = -1;
                    GameEngine.getInstance().queueCommands(npc.commands, false);
                }

                // Keys are cleared even when the NPC has no commands, so the same press is not
                // handled again.
                KeyInput.clearKeys();
            }
        }
    }
}
