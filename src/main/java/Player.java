/**
 * The player: walks, jumps and crouches on the held keys; the game starts its attacks and hurts
 * it. Animation numbers 0 and 9 to 11 are the ones the yakuza counts as busy.
 */
public final class Player extends BaseSprite {
	public static final int NORMAL = 0;
	public static final int ATTACKING = 1;
	public static final int HURT = 2;
	public static final int DEAD = 3;

	private static final int MIRROR = 8192;
	private static final int JUMP_SPEED = 9;
	private static final int HURT_TICKS = 4;
	/** Ticks without harm after a hurt. */
	private static final int GRACE_TICKS = 12;

	// Key bits of GameCanvas.keyMask: game keys up, down, left, right.
	private static final int KEY_UP = 1 << 19;
	private static final int KEY_DOWN = 1 << 20;
	private static final int KEY_LEFT = 1 << 21;
	private static final int KEY_RIGHT = 1 << 22;

	private static final int[][] animations = {
		{0},          // 0 stand
		{1, 0, 2, 0}, // 1 walk
		{3},          // 2 in the air
		{4},          // 3 crouch
		{4, 5},       // 4 crouch walk
		{0}, {0}, {0}, {0},
		{6, 6, 0},    // 9 attack
		{7, 7, 4},    // 10 crouching attack
		{8}           // 11 hurt
	};

	public boolean crouching;
	/** How loud the player is this tick; enemies hear it by distance. */
	public int noise;
	public int power = 1;
	public int guard = 1;
	public int vitalsMax = 30;

	private final Game game;
	private final int startX;
	private final int startY;
	private int timer;

	public Player(Game game, int x, int y) throws Exception {
		super(game);
		this.game = game;
		startX = x;
		startY = y;
		sprite = game.map.createSprite(x, y, "hero.lmb", animations, null, null, vitalsMax, MIRROR, true, null);
		sprite.active = true;
		reset();
	}

	public boolean isOnGround() {
		return sprite.isOnGround();
	}

	/** Back at the start, healthy and standing. */
	public void reset() {
		sprite.x = startX;
		sprite.y = startY;
		sprite.health = vitalsMax;
		dead = false;
		hurt = 0;
		setState(NORMAL);
	}

	public void setState(int state) {
		this.state = (byte) state;
		switch (state) {
		case ATTACKING:
			timer = Game.itemStats[game.selectedItem][3];
			noise = Game.itemStats[game.selectedItem][5];
			sprite.setAnimation(crouching ? 10 : 9, true, false);
			break;
		case HURT:
			timer = HURT_TICKS;
			sprite.setAnimation(11, true, false);
			break;
		case DEAD:
			dead = true;
			sprite.setAnimation(11, true, false);
			break;
		default:
			sprite.setAnimation(0, true, false);
		}
	}

	/** Called once the game has taken health: hurt, or dead at 0. */
	public void onHit() {
		hurt = GRACE_TICKS;
		setState(sprite.health > 0 ? HURT : DEAD);
	}

	/** Moves on the held or tapped keys; an attack or a hurt runs out its time first. */
	public void update() {
		if (hurt > 0)
			hurt--;
		if (state == DEAD)
			return;
		if (state != NORMAL) {
			if (--timer <= 0)
				setState(NORMAL);
			return;
		}
		int keys = GameCanvas.keyMask | game.tappedKeys;
		boolean onGround = isOnGround();
		crouching = onGround && (keys & KEY_DOWN) != 0;
		if (onGround && !crouching && (keys & KEY_UP) != 0)
			sprite.speedY = -JUMP_SPEED;
		int dir = (keys & KEY_RIGHT) != 0 ? 1 : (keys & KEY_LEFT) != 0 ? -1 : 0;
		if (dir != 0) {
			sprite.flip = dir > 0 ? MIRROR : 0;
			sprite.moveTo(sprite.x + dir * (crouching ? 1 : 2));
		}
		noise = dir == 0 ? 0 : crouching ? 4 : 24;
		int animation = !onGround ? 2 : crouching ? (dir != 0 ? 4 : 3) : (dir != 0 ? 1 : 0);
		if (animation != sprite.animation)
			sprite.setAnimation(animation, true, true);
	}
}
