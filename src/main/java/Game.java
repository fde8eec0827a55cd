import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * One level: loads the slot and the level file, runs the tick loop and ends with result 1 (quit
 * from the pause screen), 2 (level done, slot saved) or 3 (player dead).
 */
public final class Game extends BaseScreen {
	/** Text ids of the item names. */
	public static final int[] itemTextIds = {130, 131, 132, 133, 134};
	/** Per item: damage from, damage to, clean-hit percent, attack ticks, reach in pixels, noise. */
	public static final int[][] itemStats = {
		{1, 4, 10, 4, 12, 10},
		{3, 8, 30, 4, 14, 4},
		{4, 12, 15, 6, 18, 12},
		{6, 20, 20, 6, 22, 8},
		{8, 18, 5, 8, 80, 30}
	};

	private static final int TICK_MS = 75;
	/** Seconds to reach the exit; what is left scores ten points a second. */
	private static final int TIME_LIMIT = 180;
	private static final int MIRROR = 8192;
	/** Enemy.kind of the still mine. */
	private static final int MINE = 5;
	private static final int MINE_DAMAGE = 8;
	private static final int HEAL = 10;
	private static final int DAMAGE_SLOTS = 4;
	private static final int DAMAGE_TICKS = 12;

	public final int cellWidth = 16;
	public final int cellHeight = 16;
	/** First passable tile; the exit door is this tile. */
	public final int tileBase = 4;

	public Scene map;
	public Player player;
	public int ticks;
	public int result;

	public int basePoints;
	public int bonusPoints;
	public int timePoints;
	public int itemPoints;
	public int extraPoints;
	/** The score carried in; at the level's end the five pools are added. */
	public int score;

	public int nextScreen;
	public int nextScreenMode;
	public int nextScreenParam;
	/** Sound on. */
	public boolean settingEnabled;
	public byte selectedItem;
	public boolean[] itemAvailable = {true, false, false, false, false};
	/** Levels of traits 1 to 6; index 0 is unused. */
	public byte[] traitLevels = new byte[7];
	/** Entry 6 is the trait base value, less 7 a learned trait on the pause screen. */
	public int[] attributes = {0, 0, 0, 0, 0, 0, 49};
	/** The last message, shown on the pause screen. */
	public String statusText;

	private final byte slot;
	private int level;
	private final Vector enemies = new Vector();
	private final Vector pickups = new Vector();
	private EffectManager effects;
	private final CharacterSheetScreen sheet;
	private int exitColumn;
	private int exitRow;
	private boolean sheetRequested;
	private boolean fireRequested;
	/** Keys held at some moment since the last tick, so that a short tap still counts. */
	int tappedKeys;

	private final int[] damageValue = new int[DAMAGE_SLOTS];
	private final int[] damageX = new int[DAMAGE_SLOTS];
	private final int[] damageY = new int[DAMAGE_SLOTS];
	private final int[] damageSpeed = new int[DAMAGE_SLOTS];
	private final int[] damageColor = new int[DAMAGE_SLOTS];
	private final int[] damageTicks = new int[DAMAGE_SLOTS];
	private final int[] damagePalette = Text.newPalette();

	/**
	 * Reads the slot (byte level, int score); a new game starts at level 1 with score 0 and
	 * writes the slot at once.
	 */
	public Game(byte slot, boolean isNew, boolean soundOn) throws Exception {
		this.slot = slot;
		settingEnabled = soundOn;
		if (isNew) {
			level = 1;
			save(level, 0);
		} else {
			SaveStore store = new SaveStore("reg" + slot + ".dat");
			store.open();
			DataInputStream in = store.getInput();
			level = in.readByte();
			score = in.readInt();
			in.close();
			store.close();
		}
		load("/level.txt");
		effects = new EffectManager(this);
		sheet = new CharacterSheetScreen(this);
		statusText = Text.get(103) + ": " + level;
	}

	private void save(int level, int score) throws Exception {
		SaveStore store = new SaveStore("reg" + slot + ".dat");
		store.open();
		DataOutputStream out = store.getOutput();
		out.writeByte(level);
		out.writeInt(score);
		out.close();
		store.close();
	}

	/**
	 * The level file: rows of tiles ('.' empty, a digit a tile), a blank line, then one object a
	 * line: a letter and numbers, columns and rows counted in cells.
	 */
	private void load(String res) throws Exception {
		InputStream in = getClass().getResourceAsStream(res);
		StringBuffer text = new StringBuffer();
		for (int c; (c = in.read()) != -1;)
			if (c != '\r')
				text.append((char) c);
		in.close();
		Vector lines = new Vector();
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.toString().indexOf('\n', start);
			if (end < 0)
				end = text.length();
			lines.addElement(text.toString().substring(start, end));
		}
		int rows = 0;
		while (((String) lines.elementAt(rows)).length() > 0)
			rows++;
		Grid grid = new Grid(((String) lines.elementAt(0)).length(), rows, cellWidth, cellHeight);
		for (int row = 0; row < rows; row++) {
			String line = (String) lines.elementAt(row);
			for (int column = 0; column < grid.columns; column++) {
				char c = line.charAt(column);
				grid.setTile(column, row, (short) (c == '.' ? 0 : c - '0'));
			}
		}
		map = new Scene(grid, new SpriteSet("tiles.lmb"), tileBase);
		for (int i = rows + 1; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.length() > 0)
				place(line.charAt(0), numbers(line), grid);
		}
	}

	private static int[] numbers(String line) {
		int[] values = new int[8];
		int count = 0;
		for (int i = 1; i < line.length();) {
			while (i < line.length() && line.charAt(i) == ' ')
				i++;
			int start = i;
			while (i < line.length() && line.charAt(i) != ' ')
				i++;
			if (i > start)
				values[count++] = Integer.parseInt(line.substring(start, i));
		}
		return values;
	}

	/** Places one object of the level file; n[0] and n[1] are its column and row. */
	private void place(char type, int[] n, Grid grid) throws Exception {
		int x = grid.columnToX(n[0]);
		// The cell's bottom, where feet stand.
		int y = (n[1] + 1) * cellHeight;
		switch (type) {
		case 'G':
			map.groundOffset = n[0];
			break;
		case 'P':
			player = new Player(this, x, y);
			break;
		case 'E':
			exitColumn = n[0];
			exitRow = n[1];
			grid.setTile(exitColumn, exitRow, (short) tileBase);
			break;
		case 'S':
			enemies.addElement(Enemy.createSoldier(this, x, y, grid.columnToX(n[2]), grid.columnToX(n[3]), n[4], level, n[5]));
			break;
		case 'C':
			enemies.addElement(Enemy.createCyborg(this, x, y, n[2], level));
			break;
		case 'Y':
			enemies.addElement(Enemy.createYakuza(this, x, y, n[2], level));
			break;
		case 'B':
			enemies.addElement(Enemy.createFlyingBall(this, x, y, n[2], level));
			break;
		case 'M':
			enemies.addElement(Enemy.createStillMine(this, x, y));
			break;
		case 'I':
			pickups.addElement(new PulseEffect(this, n[0], y, (byte) n[2], (byte) n[3]));
			break;
		case 'O':
			new SpriteSpawner(this, n[0], y, n[2]);
			break;
		}
	}

	/** Runs the level a tick each 75 ms until it has a result. */
	public void runAnimation() throws Exception {
		visible = true;
		while (result == 0) {
			Engine.markTime();
			if (sheetRequested) {
				showSheet();
				continue;
			}
			tick();
			redraw();
			Engine.waitUntil(TICK_MS);
		}
		visible = false;
	}

	/** Pauses under the character sheet; quitting there ends the level. */
	private void showSheet() throws Exception {
		sheetRequested = false;
		visible = false;
		sheet.show();
		visible = true;
		Engine.resetKeys();
		if (nextScreen != 0)
			result = nextScreenMode;
	}

	void tick() {
		// Effects age first, so one started during this tick is drawn before it can end.
		effects.updateEffects();
		player.update();
		tappedKeys = 0;
		if (fireRequested && player.state == Player.NORMAL) {
			player.setState(Player.ATTACKING);
			strike();
		}
		fireRequested = false;
		Enemy.setTarget(player.sprite.x, player.sprite.y, player.sprite.flip);
		map.update();
		fight();
		pickUp();
		for (int i = 0; i < DAMAGE_SLOTS; i++)
			if (damageTicks[i] > 0) {
				damageTicks[i]--;
				damageY[i] -= damageSpeed[i];
			}
		map.follow(player.sprite.x, player.sprite.y - player.sprite.height / 2);
		ticks++;
		if (player.dead)
			result = 3;
		else if (map.grid.toColumn(player.sprite.x) == exitColumn && map.grid.toRow(player.sprite.y - 1) == exitRow)
			finishLevel();
	}

	/** Hits every enemy within the selected item's reach in front of the player. */
	private void strike() {
		int[] item = itemStats[selectedItem];
		Sprite p = player.sprite;
		// The enemy turns to face the player.
		int direction = p.flip == 0 ? MIRROR : 0;
		for (int i = 0; i < enemies.size(); i++) {
			Enemy e = (Enemy) enemies.elementAt(i);
			int dx = e.sprite.x - p.x;
			if (!e.sprite.active || !e.sprite.visible || Math.abs(e.sprite.y - p.y) >= cellHeight * 2
					|| (p.flip == 0 ? -dx : dx) < 0 || Math.abs(dx) > item[4])
				continue;
			int damage = Engine.random(item[0], item[1]) + player.power;
			boolean clean = e.isExposed() || Engine.random(1, 100) <= item[2];
			int health = e.sprite.health;
			if (e.hit(direction, damage, clean)) {
				tone();
				if (clean)
					bonusPoints += 10;
				if (health > 0 && e.sprite.health <= 0) {
					basePoints += 100;
					statusText = Text.get(147);
				}
			}
		}
	}

	/** Mines blow up on touch; an enemy's strike within its reach and facing the player hurts. */
	private void fight() {
		Sprite p = player.sprite;
		for (int i = 0; i < enemies.size(); i++) {
			Enemy e = (Enemy) enemies.elementAt(i);
			if (!e.sprite.active)
				continue;
			int dx = p.x - e.sprite.x;
			if (e.kind == MINE) {
				if (overlaps(p, e.sprite)) {
					e.hit(dx > 0 ? MIRROR : 0, MINE_DAMAGE);
					hurtPlayer(MINE_DAMAGE);
				}
			} else if ((e.threatening || e.attackConnected) && Math.abs(dx) <= e.getReach()
					&& Math.abs(p.y - e.sprite.y) < cellHeight * 2 && (e.getFacing() == 0 ? dx <= 0 : dx >= 0)) {
				hurtPlayer(e.attackPower);
			}
		}
	}

	private void hurtPlayer(int power) {
		int damage = power - player.guard;
		if (player.hurt > 0 || player.dead || damage <= 0)
			return;
		player.sprite.health -= damage;
		extraPoints -= damage;
		showDamage(1, damage, player.sprite.x, player.sprite.y - player.sprite.height, 0xFFFF00);
		statusText = Text.get(146);
		tone();
		if (Engine.isVibrationOn())
			Display.getDisplay(AppLink.midlet).vibrate(100);
		player.onHit();
	}

	private void pickUp() {
		for (int i = 0; i < pickups.size(); i++) {
			PulseEffect item = (PulseEffect) pickups.elementAt(i);
			if (item.sprite == null || !item.sprite.visible || !overlaps(player.sprite, item.sprite))
				continue;
			item.sprite.visible = false;
			item.sprite.active = false;
			if (item.kind <= 4) {
				itemAvailable[item.kind] = true;
				statusText = Text.get(142) + " " + Text.get(itemTextIds[item.kind]);
			} else if (item.kind == 5) {
				player.sprite.health = Math.min(player.vitalsMax, player.sprite.health + HEAL);
				statusText = Text.get(143);
			} else if (item.kind == 6) {
				traitLevels[item.variant]++;
				statusText = Text.get(144) + " " + Text.get(62 + item.variant);
			} else {
				statusText = Text.get(145);
			}
			itemPoints += item.kind == 7 ? item.variant * 100 : 50;
		}
	}

	private static boolean overlaps(Sprite a, Sprite b) {
		return Math.abs(a.x - b.x) * 2 < a.width + b.width && a.y > b.y - b.height && b.y > a.y - a.height;
	}

	/** Adds the pools to the score and saves the slot at the next level. */
	private void finishLevel() {
		timePoints = timeLeft() * 10;
		score += basePoints + bonusPoints + timePoints + itemPoints + extraPoints;
		statusText = Text.get(148);
		try {
			save(level + 1, score);
		} catch (Exception e) {
			e.printStackTrace();
		}
		result = 2;
	}

	private int timeLeft() {
		return Math.max(0, TIME_LIMIT - ticks * TICK_MS / 1000);
	}

	private void tone() {
		if (settingEnabled) {
			try {
				Manager.playTone(76, 60, 60);
			} catch (Exception e) {
			}
		}
	}

	/** Shows the effect count times; each type replays from its start. */
	public void spawnParticles(byte type, int x, int y, int facing, int count, int animation) {
		for (int i = 0; i < count; i++)
			effects.spawnEffect(type, x, y, facing, animation);
	}

	/** A number that rises speed pixels a tick for a moment. */
	public void showDamage(int speed, int value, int x, int y, int color) {
		int slot = 0;
		for (int i = 1; i < DAMAGE_SLOTS; i++)
			if (damageTicks[i] < damageTicks[slot])
				slot = i;
		damageValue[slot] = value;
		damageX[slot] = x;
		damageY[slot] = y;
		damageSpeed[slot] = speed;
		damageColor[slot] = color;
		damageTicks[slot] = DAMAGE_TICKS;
	}

	/** A solid cell on y's row between x1 and x2. */
	public boolean isWallBetween(int x1, int x2, int y) {
		int row = map.grid.toRow(y);
		for (int column = map.grid.toColumn(Math.min(x1, x2)); column <= map.grid.toColumn(Math.max(x1, x2)); column++)
			if (map.isSolidCell(column, row))
				return true;
		return false;
	}

	public void paintBox(Graphics g, boolean fullRepaint) {
		int width = GameCanvas.screenWidth;
		g.setClip(0, 0, width, GameCanvas.screenHeight);
		g.setColor(0x101830);
		g.fillRect(0, 0, width, GameCanvas.screenHeight);
		for (int i = 0; i < enemies.size(); i++) {
			Enemy e = (Enemy) enemies.elementAt(i);
			e.applyPalette();
			e.prePaint(g);
		}
		map.paint(g);
		for (int i = 0; i < 10; i++)
			if (effects.effectActive[i])
				effects.explosion.draw(g, effects.stepIndices[effects.effectTimers[i]], effects.effectX[i] - map.scrollX,
						effects.effectY[i] - map.scrollY, Graphics.HCENTER | Graphics.VCENTER, 0);
		Text.selectFont("fontSmall");
		Text.setClip(0, 0, width, GameCanvas.screenHeight);
		for (int i = 0; i < DAMAGE_SLOTS; i++)
			if (damageTicks[i] > 0) {
				damagePalette[1] = 0xFF000000 | damageColor[i];
				Text.setPalette(damagePalette);
				Text.drawString(g, damageX[i] - map.scrollX, damageY[i] - map.scrollY, Graphics.BOTTOM | Graphics.HCENTER, "" + damageValue[i]);
			}
		Text.setPalette(GameScreen.palettes[0]);
		Text.drawString(g, 2, 1, Graphics.TOP | Graphics.LEFT, Text.get(140) + " " + player.sprite.health + "/" + player.vitalsMax + "  "
				+ Text.get(141) + " " + timeLeft());
	}

	/** Soft keys pause under the character sheet; fire or 5 attacks. */
	public void keyDown(int keyCode, int gameKey) {
		tappedKeys |= GameCanvas.keyMask;
		if (keyCode == -6 || keyCode == -7)
			sheetRequested = true;
		else if (gameKey == 9 || keyCode == -5 || keyCode == '5')
			fireRequested = true;
	}

	public void dispose() {
		effects.dispose();
		map.release();
	}
}
