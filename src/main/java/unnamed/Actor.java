package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Base of the map actors: the player (PlayerActor), NPCs (Npc) and map enemies (PathWalker).
public abstract class Actor extends Sprite {
	// Global switch: map actors think only while it is set.
	public static boolean enabled = true;
	// Tile delta {dx, dy} per direction: 0 up, 1 right, 2 down, 3 left.
	public static final byte[][] directionOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
	// Pixels moved by one step call; divides TileMap.tileSize.
	private static final int STEP_PIXELS = 4;

	public short id;
	// Display name (MessageBox speaker prefix).
	public String name;
	// Portrait id (/action/<iconId>), -1 = none.
	public int iconId = -1;
	// Indicator shown over the actor while the player can talk to it.
	public ActorSprite indicator;
	// Command rows queued when the player talks to the actor.
	public String[][] commands;
	public byte direction;
	public byte lastDirection;
	public boolean directionChanged;
	// Standing on a tile boundary.
	public boolean stepReady = true;
	// A step has ended on a tile; zones must be checked again.
	public boolean pendingRecalc;
	protected short targetIndex = -1;
	private byte moveState;
	private int count;
	// The actor's look: /action/<spriteName>, one sequence per direction.
	private Animation body;

	public Actor(String name, String spriteName, short id) {
		super();
		this.name = name;
		this.id = id;
		this.body = new Animation(spriteName, false);
		this.body.setVisible(true);
	}

	public void update() {
	}

	// Draws the actor at its map position, and its indicator (if shown) over it.
	public void paint(Graphics graphics) {
		this.body.setPosition(this.posX, this.posY);
		this.body.paint(graphics);
		if (this.indicator != null) {
			this.indicator.setPosition(this.posX, this.posY);
			this.indicator.paint(graphics);
		}
	}

	public void reset() {
		this.body.reset();
		if (this.indicator != null) {
			this.indicator.reset();
			this.indicator = null;
		}
	}

	public void setSpawn(int x, int y) {
		setPosition(x, y);
	}

	public final void setInitialDirection(byte dir) {
		this.lastDirection = dir;
		setDirection(dir);
	}

	public final void setDirection(byte dir) {
		this.direction = dir;
		this.body.setSequenceIndex(dir);
	}

	// Faces a new direction, remembering the old one.
	public final void turn(byte dir) {
		this.lastDirection = this.direction;
		setDirection(dir);
		this.directionChanged = true;
	}

	// Moves STEP_PIXELS toward dir; a step that would leave a tile is refused when isBlocked(dir) says blocked.
	public final void step(byte dir) {
		if (this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0 && isBlocked(dir)) {
			return;
		}
		setPosition(this.posX + directionOffsets[dir][0] * STEP_PIXELS, this.posY + directionOffsets[dir][1] * STEP_PIXELS);
		this.stepReady = this.posX % TileMap.tileSize == 0 && this.posY % TileMap.tileSize == 0;
		if (this.stepReady) {
			this.pendingRecalc = true;
		}
	}

	// True when the tile next to the actor in direction dir is blocked: a solid tile or an NPC on it.
	public boolean isBlocked(byte dir) {
		TileMap map = GameEngine.getInstance().mapView;
		int x = this.posX + directionOffsets[dir][0] * TileMap.tileSize;
		int y = this.posY + directionOffsets[dir][1] * TileMap.tileSize;
		if (map.isBlocked(x, y)) {
			return true;
		}
		Vector objects = GameEngine.getInstance().sceneObjects;
		for (int i = 0; i < objects.size(); i++) {
			Object object = objects.elementAt(i);
			if (object != this && object instanceof Npc && ((Actor) object).isEnabled()
					&& UiHelper.rectsOverlap(x + 1, y + 1, TileMap.tileSize - 2, TileMap.tileSize - 2, ((Actor) object).posX, ((Actor) object).posY, TileMap.tileSize, TileMap.tileSize)) {
				return true;
			}
		}
		return false;
	}

	// Plays the walk frames of the current direction.
	public final void animate(boolean moving) {
		if (moving) {
			this.body.advance(true);
		}
	}

	public final byte getMoveState() {
		return this.moveState;
	}

	public final void setState(byte state) {
		this.moveState = state;
	}

	public final int getCount() {
		return this.count;
	}

	public final void moveTo(short target) {
	}
}
