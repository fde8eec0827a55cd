import javax.microedition.lcdui.Graphics;

/**
 * One image of the scene: position, animation and the physics the scene runs on it. x/y is the
 * anchor point (bottom-centre by default). A frame list holds image numbers; a negative number
 * is that image mirrored.
 */
public final class Sprite {
	private static final int MIRROR = 8192;
	private static final int WALK_STEP = 2;
	private static final int MAX_FALL_SPEED = 8;

	public int x;
	public int y;
	public int width;
	public int height;
	public int anchor;
	public int layer;
	/** 0 faces left, 8192 mirrors the images to face right. */
	public int flip;
	public boolean visible;
	/** Only an active sprite animates and moves. */
	public boolean active;
	public boolean collidable;
	public boolean gravity;
	public int health;
	public SpriteSet image;

	public int[][] animations;
	public int[] sequence;
	public int animation;
	public int frame;
	/** Replays the current animation from its first image at the next tick. */
	public boolean restart;
	private boolean loop;
	private boolean imageChanged;

	/** Draw offsets by image number: x (mirrored with the image) and y. */
	public int[] frameSequence;
	public int[] frameOffsets;

	/** Set by walk and moveTo when a wall stopped the sprite. */
	public boolean blocked;
	/** Height of the fall that ended on the last tick, else 0. */
	public int fallHeight;
	/** Knock-back per tick. */
	public int pushStep = 2;
	/** Set by the scene each tick: the sprite is on screen or near it. */
	public boolean inView;
	/** Vertical speed under gravity; negative rises. */
	public int speedY;
	private int fallStart;

	private final Scene scene;
	public final Drawable owner;

	Sprite(Scene scene, SpriteSet image, int[] frames, Drawable owner) {
		this.scene = scene;
		this.image = image;
		this.owner = owner;
		animations = new int[][] {frames};
		sequence = frames;
		width = image.getWidth(getFrame());
		height = image.getHeight(getFrame());
	}

	public void setAnimation(int index) {
		setAnimation(index, false, false);
	}

	/** Switches animation; restart or a new index starts it at its first image. */
	public void setAnimation(int index, boolean restart, boolean loop) {
		if (restart || index != animation)
			frame = 0;
		animation = index;
		sequence = animations[index];
		this.loop = loop;
	}

	/** A one-shot animation that shows its last image and has no replay pending. */
	public boolean isAnimationDone() {
		return !loop && !restart && frame >= sequence.length - 1;
	}

	/** The image number shown. */
	public int getFrame() {
		int image = sequence[frame];
		return image < 0 ? -image : image;
	}

	/** One step forward each time the animation moved to another image. */
	public void walk() {
		if (imageChanged)
			moveTo(x + (flip == 0 ? -WALK_STEP : WALK_STEP));
	}

	/** Moves to nx unless a wall stands there. */
	public void moveTo(int nx) {
		int edge = nx > x ? nx + width / 2 - 1 : nx - width / 2;
		blocked = nx != x && (scene.isSolid(edge, y - 1) || scene.isSolid(edge, y - height / 2) || scene.isSolid(edge, y - height + 1));
		if (!blocked)
			x = nx;
	}

	public boolean isOnScreen() {
		return scene.isOnScreen(x, y - height / 2);
	}

	/** The top of the feet's cell is solid. */
	public boolean isOnGround() {
		return scene.isSolid(x, y) && speedY >= 0;
	}

	/** Advances the animation one image and applies gravity. */
	void tick() {
		int shown = getFrame();
		if (restart) {
			frame = 0;
			restart = false;
		} else if (frame < sequence.length - 1) {
			frame++;
		} else if (loop) {
			frame = 0;
		}
		imageChanged = getFrame() != shown;
		fallHeight = 0;
		if (gravity)
			fall();
	}

	private void fall() {
		if (speedY == 0) {
			if (scene.isSolid(x, y)) {
				land();
				return;
			}
			fallStart = y;
		}
		if (speedY < MAX_FALL_SPEED)
			speedY++;
		int ny = y + speedY;
		if (speedY < 0) {
			if (scene.isSolid(x, ny - height)) {
				speedY = 0;
				fallStart = y;
			} else
				y = ny;
		} else if (scene.isSolid(x, ny)) {
			// Lands on the top of the solid cell.
			y = scene.grid.alignToCell(ny);
			speedY = 0;
			fallHeight = y - fallStart;
			land();
		} else
			y = ny;
	}

	/** A character's animation 2 is its fall and 12 its landing, where it has one. */
	private void land() {
		if (animation == 2 && animations.length > 12)
			setAnimation(12, true, false);
	}

	void paint(Graphics g, int scrollX, int scrollY) {
		int shown = sequence[frame];
		int image = shown < 0 ? -shown : shown;
		int transform = shown < 0 ? flip ^ MIRROR : flip;
		int dx = frameSequence != null && image < frameSequence.length ? frameSequence[image] : 0;
		int dy = frameOffsets != null && image < frameOffsets.length ? frameOffsets[image] : 0;
		if (transform == MIRROR)
			dx = -dx;
		this.image.draw(g, image, x + dx - scrollX, y + dy - scrollY, anchor, transform);
	}
}
