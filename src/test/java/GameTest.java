/*
 * Builds a Game for save slot 1 straight from the resources, with no thread, and drives it by
 * calling tick and keyDown and by setting GameCanvas.keyMask, the held-key bits. Private fields
 * are read through reflection. Checks compare the world with level.txt, count colours in a 240×320
 * paint of the screen, and read the save slot back. boot is shared with CharacterSheetTest, so its
 * setup must stay enough for a Game and for text drawing.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.*;

/** The game world, each part played on a Game built from the level file and driven by ticks and keys. */
public class GameTest {
	/**
	 * Bits in keyMask for held keys; MIRROR is the Sprite flip value that faces right. The other
	 * constants are enemy kind numbers as the Game uses them, and DEAD is an enemy state.
	 */
	static final int UP = 1 << 19, DOWN = 1 << 20, RIGHT = 1 << 22, MIRROR = 8192;
	static final int SOLDIER = 1, BALL = 3, CYBORG = 4, MINE = 5, YAKUZA = 6, DEAD = 4;

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		if (!SaveStore.exists())
			SaveStore.create("rms.bin");
		SaveStore.openAll();
		Text.loadStrings("txts.str");
		// Both palettes come fresh from Text.newPalette, so text draws without a GameScreen having
		// loaded its own.
		GameScreen.palettes = new int[][] {Text.newPalette(), Text.newPalette()};
	}

	static Game game(boolean isNew) throws Exception {
		// Held keys are cleared so keys from an earlier test do not act on the new game; isNew
		// false loads the slot.
		GameCanvas.keyMask = 0;
		return new Game((byte) 1, isNew, false);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Enemy enemy(Game g, int kind) throws Exception {
		// Returns the first enemy of that kind in the private list; a missing kind fails the test.
		for (Object e : (Vector) field(g, "enemies"))
			if (((Enemy) e).kind == kind)
				return (Enemy) e;
		throw new AssertionError("no enemy of kind " + kind);
	}

	/** Ticks until the check holds, at most max ticks. */
	static boolean until(Game g, int max, BooleanSupplier check) {
		// The check runs before each tick, so nothing ticks if it holds at once. With max n, at
		// most n ticks run before false is returned.
		for (; !check.getAsBoolean(); g.tick())
			if (max-- == 0)
				return false;
		return true;
	}

	/** The screen as the game paints it, as 0xRRGGBB. */
	static int[] paint(Game g) {
		Image image = Image.createImage(240, 320);
		g.paintBox(image.getGraphics(), true);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	static int count(int[] rgb, int color) {
		int n = 0;
		for (int c : rgb)
			if (c == color)
				n++;
		return n;
	}

	static List<String> level() throws Exception {
		// The level file holds the grid rows first, one character per cell, then a blank line,
		// then object lines such as "O" and "E".
		BufferedReader in = new BufferedReader(new InputStreamReader(GameTest.class.getResourceAsStream("/level.txt")));
		List<String> lines = new ArrayList<>();
		for (String line; (line = in.readLine()) != null;)
			lines.add(line);
		return lines;
	}

	static int[] readSlot() throws Exception {
		SaveStore s = new SaveStore("reg1.dat");
		s.open();
		DataInputStream in = s.getInput();
		return new int[] {in.readByte(), in.readInt()};
	}

	@Test
	public void playLevel() throws Exception {
		GameFlowTest.slot(1, 3, 0);
		Game g = game(false);
		List<String> file = level();
		Grid grid = g.map.grid;
		// The line right after the grid rows must be blank, proving the grid has exactly that many
		// rows.
		assertEquals("", file.get(grid.rows));
		for (int row = 0; row < grid.rows; row++)
			for (int column = 0; column < grid.columns; column++)
				if (file.get(row).charAt(column) != '.')
					assertEquals(file.get(row).charAt(column) - '0', grid.getTile(column, row));
		// Slot 1 was set to level 3, so a soldier's guard is 2 × 3 + 3 = 9.
		assertEquals("the slot's level makes the enemies", 2 * 3 + 3, enemy(g, SOLDIER).guard);

		Sprite p = g.player.sprite;
		int x = p.x, y = p.y;
		GameCanvas.keyMask = RIGHT;
		for (int i = 0; i < 5; i++)
			g.tick();
		// Five ticks with right held move 10 pixels, Sprite's walk step of 2 on each tick.
		assertEquals(x + 10, p.x);
		g.keyDown(0, 4);
		GameCanvas.keyMask = 0;
		g.tick();
		assertEquals("a tap released before the tick walks a step", x + 12, p.x);
		GameCanvas.keyMask = UP;
		g.tick();
		GameCanvas.keyMask = 0;
		// Up for one tick starts a jump that must rise over 20 pixels in 10 ticks, then land back
		// at the starting y within 30.
		assertTrue("rises", until(g, 10, () -> p.y < y - 20));
		assertTrue("lands", until(g, 30, () -> g.player.isOnGround()));
		assertEquals(y, p.y);
		GameCanvas.keyMask = DOWN | RIGHT;
		x = p.x;
		g.tick();
		assertTrue(g.player.crouching);
		assertEquals("crouching walks slowly", x + 1, p.x);
		GameCanvas.keyMask = 0;
		g.keyDown(-5, 0);
		g.tick();
		assertEquals(Player.ATTACKING, g.player.state);

		p.x = 300;
		g.tick();
		// The view scrolls so the player sits at the screen's centre: scrollX is 300 minus
		// centerX.
		assertEquals(300 - GameCanvas.centerX, g.map.scrollX);
		// The first 16 rows, 240 × 16 pixels, hold the health and time; changing either must
		// change those pixels.
		int[] hud = Arrays.copyOf(paint(g), 240 * 16);
		p.health--;
		assertFalse("health shows", Arrays.equals(hud, Arrays.copyOf(paint(g), 240 * 16)));
		p.health++;
		g.ticks += 20;
		assertFalse("time shows", Arrays.equals(hud, Arrays.copyOf(paint(g), 240 * 16)));
	}

	@Test
	public void enemiesFightAndDie() throws Exception {
		Game g = game(true);
		g.tick();
		int[] screen = paint(g);
		assertTrue("level 1 soldier recoloured", count(screen, 0xB3E6EE) > 0 && count(screen, 0x4060FF) == 0);
		// The mark's colour switches with bit 1 of ticks: when it is clear, (ticks & 2) < 2 and
		// 0xFF5555 is expected.
		assertTrue("team mark", count(screen, (g.ticks & 2) < 2 ? 0xFF5555 : 0xAA0000) > 0);

		for (int kind : new int[] {SOLDIER, BALL, CYBORG, YAKUZA}) {
			Game w = game(true);
			Enemy e = enemy(w, kind);
			Sprite p = w.player.sprite, s = e.sprite;
			// The player is placed 12 pixels on the side the enemy faces: with flip 0 it faces
			// left, so the player stands left of it.
			p.x = s.x + (s.flip == 0 ? -12 : 12);
			p.y = s.y;
			assertTrue(kind + " hurts", until(w, 150, () -> p.health < w.player.vitalsMax));
			w.selectedItem = 4;
			int health = s.health;
			// Each tick refills the player's health so the fight cannot end in the player's death,
			// turns to face the enemy, fires, and reports a drop in the enemy's health.
			BooleanSupplier fire = () -> {
				p.health = w.player.vitalsMax;
				p.flip = s.x < p.x ? 0 : MIRROR;
				w.keyDown(-5, 0);
				return s.health < health;
			};
			assertTrue(kind + " is hit", until(w, 50, fire));
			int[] hit = paint(w);
			assertTrue(kind + " damage number", count(hit, 0xFF0000) > 0);
			// White is counted below the first 20 rows, so the status bar's pixels cannot satisfy
			// the check.
			assertTrue(kind + " hit effect", count(Arrays.copyOfRange(hit, 240 * 20, hit.length), 0xFFFFFF) > 0);
			assertTrue(kind + " dies", until(w, 200, () -> fire.getAsBoolean() && !s.active && e.state == DEAD));
			assertTrue(w.basePoints >= 100);
		}

		Game b = game(true);
		Enemy ball = enemy(b, BALL);
		b.player.sprite.x = ball.sprite.x - 64;
		b.player.sprite.y = 80;
		int high = ball.sprite.y;
		assertTrue("ball sinks toward the floor two cells below", until(b, 20, () -> ball.sprite.y > high));

		Game w = game(true);
		Enemy mine = enemy(w, MINE);
		Sprite p = w.player.sprite;
		p.x = mine.sprite.x + 48;
		p.y = mine.sprite.y;
		// Standing 48 pixels away arms the mine (animation 15); stepping onto it makes it explode
		// within three ticks.
		assertTrue("mine arms", until(w, 10, () -> mine.sprite.animation == 15));
		p.x = mine.sprite.x;
		assertTrue("mine explodes", until(w, 3, () -> !mine.sprite.visible && mine.state == DEAD));
		// The blast costs 8 minus the player's guard, so the player's health ends at vitalsMax - 8
		// + guard.
		assertEquals(w.player.vitalsMax - 8 + w.player.guard, p.health);

		Enemy yakuza = enemy(w, YAKUZA);
		// The yakuza is approached from 96 pixels on its facing side; it must vanish, then
		// reappear within 24 pixels of the player.
		p.x = yakuza.sprite.x + (yakuza.sprite.flip == 0 ? -96 : 96);
		p.y = yakuza.sprite.y;
		assertTrue("yakuza vanishes", until(w, 100, () -> !yakuza.sprite.visible));
		assertTrue("and lands by the player", until(w, 50, () -> yakuza.sprite.visible && Math.abs(yakuza.sprite.x - p.x) <= 24));
	}

	@Test
	public void effectsReplayAndExplode() throws Exception {
		Game g = game(true);
		EffectManager effects = (EffectManager) field(g, "effects");
		for (byte type = 0; type < 4; type++)
			for (int run = 0; run < 2; run++) {
				Sprite s = effects.sprites[type];
				g.spawnParticles(type, 100, 100, 0, 1, 0);
				g.tick();
				assertTrue("replays from its start", s.visible && s.frame == 0);
				assertTrue("hides when done", until(g, 8, () -> !s.visible));
			}
		Enemy mine = enemy(g, MINE);
		g.player.sprite.x = mine.sprite.x;
		assertTrue(until(g, 5, () -> mine.state == DEAD));
		assertTrue("explosion drawn from exp.lmb", count(paint(g), 0xFF4000) > 0);
	}

	@Test
	public void pickupsAndObjects() throws Exception {
		Game g = game(true);
		Sprite p = g.player.sprite;
		for (Object o : (Vector) field(g, "pickups")) {
			PulseEffect item = (PulseEffect) o;
			g.map.follow(item.sprite.x, item.sprite.y);
			// The box's red rises and falls over ten ticks: phase 0 gives 54, phase 5 gives 154,
			// phase 6 gives 134 again.
			int phase = g.ticks % 10, red = 54 + (phase < 5 ? phase : 10 - phase) * 20;
			assertTrue("pulsing box", item.kind < 5 || count(paint(g), red << 16) > 0);
			int points = g.itemPoints, trait = item.kind == 6 ? g.traitLevels[item.variant] : 0;
			p.x = item.sprite.x;
			p.y = item.sprite.y;
			p.health = 5;
			g.tick();
			assertFalse(item.sprite.visible);
			// A kind 7 pickup gives variant × 100 points, every other kind 50.
			assertEquals(item.kind == 7 ? item.variant * 100 : 50, g.itemPoints - points);
			if (item.kind <= 4)
				assertTrue(g.itemAvailable[item.kind]);
			// Health is set to 5 before the pickup; only kind 5 heals, by 10 to 15.
			assertEquals("heals", item.kind == 5 ? 15 : 5, p.health);
			if (item.kind == 6)
				assertEquals(trait + 1, g.traitLevels[item.variant]);
		}
		for (String line : level()) {
			String[] o = line.split(" ");
			// For each "O" line except kinds 2 and 3, the player stands one column left of it with
			// feet at (row + 1) × 16. Eight ticks of walking right must leave x where it was.
			if (o[0].equals("O") && !o[3].equals("2") && !o[3].equals("3")) {
				int column = Integer.parseInt(o[1]);
				p.x = g.map.grid.columnToX(column - 1);
				p.y = (Integer.parseInt(o[2]) + 1) * 16;
				GameCanvas.keyMask = RIGHT;
				for (int i = 0; i < 8; i++)
					g.tick();
				assertEquals("an object blocks the way", g.map.grid.columnToX(column - 1), p.x);
			}
		}
	}

	@Test
	public void levelEnds() throws Exception {
		Game g = game(true);
		// Starting a new game writes slot 1 as level 1 and 0 points.
		assertArrayEquals("a new game saves the slot", new int[] {1, 0}, readSlot());
		Enemy mine = enemy(g, MINE);
		// With 1 health, walking onto the mine ends the game with result 3.
		g.player.sprite.health = 1;
		g.player.sprite.x = mine.sprite.x;
		assertTrue(until(g, 5, () -> g.result != 0));
		assertEquals("dead", 3, g.result);

		GameFlowTest.slot(1, 9, 1000);
		Game last = game(false);
		Sprite p = last.player.sprite;
		// The first "E" line gives the exit's column and row; walking right from one column before
		// it ends the level with result 2.
		String[] exit = level().stream().filter(line -> line.startsWith("E ")).findFirst().get().split(" ");
		p.x = last.map.grid.columnToX(Integer.parseInt(exit[1]) - 1);
		p.y = (Integer.parseInt(exit[2]) + 1) * 16;
		GameCanvas.keyMask = RIGHT;
		assertTrue(until(last, 20, () -> last.result != 0));
		assertEquals("level done", 2, last.result);
		assertTrue(last.timePoints > 0);
		// The final score is the slot's 1000 plus every kind of points earned; the slot then
		// stores level 10 and that score.
		assertEquals(1000 + last.basePoints + last.bonusPoints + last.timePoints + last.itemPoints + last.extraPoints, last.score);
		assertArrayEquals("finished slot", new int[] {10, last.score}, readSlot());
	}
}
