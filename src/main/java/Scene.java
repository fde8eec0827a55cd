import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level's tile grid, its sprites and the camera. Layer 0 is drawn last, in front.
 */
public final class Scene {
	private static final int LAYERS = 3;

	public final Grid grid;
	/** How far scenery stands into the floor tile. */
	public int groundOffset;
	public int scrollX;
	public int scrollY;
	private final SpriteSet tiles;
	/** Tiles from 1 to below this are solid; from it up they are passable, such as the exit. */
	private final int tileBase;
	private final Vector sprites = new Vector();

	public Scene(Grid grid, SpriteSet tiles, int tileBase) {
		this.grid = grid;
		this.tiles = tiles;
		this.tileBase = tileBase;
	}

	public Sprite createSprite(String res, int x, int y, int layer, int anchor, int flip, boolean visible, int health, int[] frames, boolean active, boolean collidable, boolean gravity, Drawable owner) throws Exception {
		Sprite sprite = new Sprite(this, new SpriteSet(res), frames, owner);
		sprite.x = x;
		sprite.y = y;
		sprite.layer = layer;
		sprite.anchor = anchor;
		sprite.flip = flip;
		sprite.visible = visible;
		sprite.health = health;
		sprite.active = active;
		sprite.collidable = collidable;
		sprite.gravity = gravity;
		sprites.addElement(sprite);
		return sprite;
	}

	/** A character on the middle layer that waits to come into view before it acts. */
	public Sprite createSprite(int x, int y, String res, int[][] animations, int[] frameSequence, int[] frameOffsets, int health, int flip, boolean gravity, Drawable owner) throws Exception {
		Sprite sprite = createSprite(res, x, y, 1, Graphics.BOTTOM | Graphics.HCENTER, flip, true, health, animations[0], false, true, gravity, owner);
		sprite.animations = animations;
		sprite.frameSequence = frameSequence;
		sprite.frameOffsets = frameOffsets;
		return sprite;
	}

	public boolean isOnScreen(int x, int y) {
		return x >= scrollX && x < scrollX + GameCanvas.screenWidth && y >= scrollY && y < scrollY + GameCanvas.screenHeight;
	}

	public boolean isSolid(int x, int y) {
		return isSolidCell(grid.toColumn(x), grid.toRow(y));
	}

	/** Outside the map is solid. */
	public boolean isSolidCell(int column, int row) {
		if (column < 0 || row < 0 || column >= grid.columns || row >= grid.rows)
			return true;
		int tile = grid.getTile(column, row);
		return tile > 0 && tile < tileBase;
	}

	/** Updates every sprite's owner, then animates and moves the active sprites. */
	public void update() {
		int margin = grid.cellWidth * 2;
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			s.inView = s.x > scrollX - margin && s.x < scrollX + GameCanvas.screenWidth + margin
					&& s.y > scrollY - margin && s.y - s.height < scrollY + GameCanvas.screenHeight + margin;
			if (s.owner != null)
				s.owner.update();
			if (s.active)
				s.tick();
		}
	}

	/** Centres the camera on a point, kept inside the map. */
	public void follow(int x, int y) {
		scrollX = clamp(x - GameCanvas.centerX, grid.columns * grid.cellWidth - GameCanvas.screenWidth);
		scrollY = clamp(y - GameCanvas.centerY, grid.rows * grid.cellHeight - GameCanvas.screenHeight);
	}

	private static int clamp(int value, int max) {
		return value > max ? (max < 0 ? max / 2 : max) : (value < 0 ? 0 : value);
	}

	/**
	 * Draws the tiles in view, then the visible sprites by layer, each after its owner's paint.
	 * Palettes set for this frame end with it.
	 */
	public void paint(Graphics g) {
		int first = grid.toColumn(scrollX);
		int last = grid.toColumn(scrollX + GameCanvas.screenWidth);
		int top = grid.toRow(scrollY);
		int bottom = grid.toRow(scrollY + GameCanvas.screenHeight);
		for (int row = Math.max(top, 0); row <= bottom && row < grid.rows; row++)
			for (int column = Math.max(first, 0); column <= last && column < grid.columns; column++) {
				int tile = grid.getTile(column, row);
				if (tile > 0)
					tiles.draw(g, tile, column * grid.cellWidth - scrollX, row * grid.cellHeight - scrollY, Graphics.TOP | Graphics.LEFT, 0);
			}
		for (int layer = LAYERS - 1; layer >= 0; layer--)
			for (int i = 0; i < sprites.size(); i++) {
				Sprite s = (Sprite) sprites.elementAt(i);
				if (s.layer == layer && s.visible) {
					if (s.owner != null)
						s.owner.paint(g);
					s.paint(g, scrollX, scrollY);
				}
			}
		for (int i = 0; i < sprites.size(); i++)
			((Sprite) sprites.elementAt(i)).image.setPalette(null);
	}

	public void release() {
		for (int i = 0; i < sprites.size(); i++)
			((Sprite) sprites.elementAt(i)).image.release();
		sprites.removeAllElements();
		tiles.release();
	}
}
