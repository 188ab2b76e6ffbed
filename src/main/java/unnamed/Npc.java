/*
 * An NPC actor that carries a talk indicator sprite and, while the player stands against it,
 * blocks movement in every direction instead of using the Actor's own check.
 */
package unnamed;

public final class Npc extends Actor {

    public Npc(String name, String spriteName, short id) {
        super(name, spriteName, id);
        // talk indicator, shown by the player when it stands beside the NPC
        this.indicator = new ActorSprite("903", -1, 0, 1);
        this.indicator.setVisible(true);
        this.indicator.setEnabled(false);
    }

    public final boolean isBlocked(byte dir) {
        PlayerActor player = GameEngine.getInstance().player;

        // The NPC's tile, grown by one pixel on each side, is tested against the player's tile,
        // and only while the player is in move state 1.
        if (player.getMoveState() == 1 && UiHelper.rectsOverlap(getPosX() - 1, getPosY()
                - 1, TileMap.tileSize + 2, TileMap.tileSize + 2, player.getPosX(),
                player.getPosY(), TileMap.tileSize, TileMap.tileSize)) {
            if (getCount() != 0) {
                setState((byte) 0);
                player.moveTo(targetIndex);
            }

            return true;
        }

        return super.isBlocked(dir);
    }
}
