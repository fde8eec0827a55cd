/*
 * Drives the pause screen, CharacterSheetScreen, through the emulated phone. Most tests start a
 * Game on its own thread and press the soft key so the sheet comes on top. They then send key
 * presses and check either Game fields or the strings a full paint draws, captured by a Graphics
 * that records drawString. The @After hook writes the game's result and the sheet's private state
 * byte, then waits for the thread and clears the engine's keys. Two tests run no thread: bare
 * builds the screen around a fresh Game, so its private methods can be called directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pause screen, played with the phone's keys over a running Game. */
public class CharacterSheetTest {
	/**
	 * Arrow key codes are asked from the canvas after boot, as Canvas maps game actions to codes
	 * per device; SELECT is used as a fixed code.
	 */
	static int up, down, left, right;
	static final int SELECT = -5;
	Game game;
	CharacterSheetScreen sheet;
	Thread thread;

	@BeforeClass
	public static void boot() throws Exception {
		// Shares GameTest's setup: phone, save store, string table and text palettes.
		GameTest.boot();
		GameCanvas.createBuffer(); // GameScreen keeps the back buffer while a game runs
		Canvas c = Phone.canvas();
		up = c.getKeyCode(Canvas.UP);
		down = c.getKeyCode(Canvas.DOWN);
		left = c.getKeyCode(Canvas.LEFT);
		right = c.getKeyCode(Canvas.RIGHT);
	}

	@After
	public void end() throws Exception {
		// Only tests that called open have a thread. The join waits at most three seconds, so a
		// thread that does not end cannot stop the suite.
		if (thread != null) {
			game.result = 4;
			if (sheet != null)
				field("state").setByte(sheet, (byte) 2);
			thread.join(3000);
		}
		// Clears held keys so presses from this test do not reach the next one.
		Engine.resetKeys();
	}

	/** A new game on slot 1, shown as GameScreen shows it, paused with a soft key. */
	private void open() throws Exception {
		// Slot 1 and a new game; Phone.show runs it on a thread that the test must end in end().
		game = new Game((byte) 1, true, false);
		thread = Phone.show(game);
		Phone.waitForTop(Game.class, 3000);
		Phone.press(-6);
		sheet = (CharacterSheetScreen) Phone.waitForTop(CharacterSheetScreen.class, 3000);
	}

	private void press(int... keys) throws Exception {
		for (int k : keys)
			Phone.press(k);
	}

	/**
	 * CharacterSheetScreen's private fields are read and written through reflection, as the tests
	 * sit outside the class.
	 */
	private static Field field(String name) throws Exception {
		Field f = CharacterSheetScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The texts the sheet draws in a full paint, each between bars. */
	private String shown() throws Exception {
		final StringBuffer b = new StringBuffer("|");
		// The boolean argument asks paintContent for a full paint, so every text is drawn and not
		// only what changed.
		Method m = CharacterSheetScreen.class.getDeclaredMethod("paintContent", Graphics.class, boolean.class);
		m.setAccessible(true);
		PrintStream err = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream())); // Graphics' unimplemented calls
		try {
			// Only drawString is overridden, so the record holds text alone; each string is
			// followed by a bar, so a contains check matches whole strings, and "|Damage|6-20|"
			// cannot match a longer value.
			m.invoke(sheet, new Graphics() {
				public void drawString(String s, int x, int y, int a) {
					b.append(s).append('|');
				}
			}, true);
		} finally {
			// Restored in finally, so a paint that throws does not leave System.err silenced for
			// later tests.
			System.setErr(err);
		}
		return b.toString();
	}

	@Test
	public void softKeyPausesAndBackResumes() throws Exception {
		open();
		// The points shown are 1095, the score plus basePoints plus extraPoints: 1000 + 100 - 5.
		game.score = 1000;
		game.basePoints = 100;
		game.extraPoints = -5;
		game.traitLevels[2] = 1;
		game.player.power = 7;
		game.player.guard = 5;
		game.player.sprite.health = 17;
		final int t = game.ticks;
		// Ticks unchanged over 300 ms show the game loop is stopped while the sheet is on top.
		Thread.sleep(300);
		assertEquals("paused", t, game.ticks);
		assertFalse(game.visible);
		String s = shown();
		assertTrue(s, s.contains("|Points:|1095|Ski:|Pow:|Gua:|Hea:|42|7|5|17/30|"));
		press(SELECT); // row 0, Back
		assertSame(game, Phone.waitForTop(Game.class, 2000));
		// Resuming is checked by ticks growing past the value taken while paused; result stays 0,
		// so Back does not end the game.
		Phone.waitFor("play", () -> game.ticks > t, 2000);
		assertTrue(game.visible);
		assertEquals(0, game.result);
	}

	@Test
	public void itemsStepOverUnavailableAndArmThePlayer() throws Exception {
		open();
		game.itemAvailable[2] = game.itemAvailable[3] = true;
		// Down and SELECT open the item page; right from item 0 skips the unavailable item 1 and
		// lands on 2, and left goes back to 0.
		press(down, SELECT, right);
		assertEquals(2, game.selectedItem);
		press(left);
		assertEquals(0, game.selectedItem);
		press(down, down);
		assertEquals(3, game.selectedItem);
		String s = shown();
		assertTrue(s, s.contains("|Item|Sword|Damage|6-20|Clean hit|20%|Reach|22|Speed|6|Noise|8|"));
		// '#' turns the damage into dice, 3D6+2 for the same item whose range is 6-20; '*' turns
		// it back.
		press('#');
		assertTrue(shown().contains("|Damage|3D6+2|"));
		press('*');
		assertTrue(shown().contains("|Damage|6-20|"));
		press(SELECT, SELECT); // to the menu, then Back
		Phone.waitForTop(Game.class, 2000);
		// Back in the game, '5' attacks, and the noise 8 matches the Noise the sheet showed for
		// the armed sword.
		press('5');
		Phone.waitFor("a sword attack", () -> game.player.state == Player.ATTACKING && game.player.noise == 8, 1000);
	}

	@Test
	public void traitsPageWithLevelAndDescription() throws Exception {
		open();
		game.traitLevels[3] = 2;
		game.traitLevels[6] = 1;
		// With no trait drawn on the first page, the page ends with "No trait yet".
		press(down, down, SELECT);
		assertTrue(shown().endsWith("|No trait yet|"));
		press('8', '8');
		String s = shown();
		assertTrue(s, s.contains("|Toughness 2|") && s.endsWith("|Toughness|You take much less damage.|"));
		// From the page reached by two '8' presses, three '2' presses go back past the first page
		// and wrap round to the last.
		press('2', '2', '2'); // wraps to the last page
		assertTrue(shown().endsWith("|Strength|Your attacks hit harder.|"));
	}

	@Test
	public void messageShowsLatestStatusWrapped() throws Exception {
		open();
		String msg = game.statusText = "Enemy down near the exit door of the old warehouse by the river bank";
		press(down, down, down, SELECT);
		// "|Message|" is nine characters, so text starts right after the heading; joining its
		// lines with spaces must give back the whole message.
		String s = shown(), text = s.substring(s.lastIndexOf("|Message|") + 9);
		assertEquals(msg, text.replace('|', ' ').trim());
		// A bar before the final one means the message was wrapped onto at least two lines.
		assertTrue(s, text.indexOf('|') < text.length() - 1); // more than one line
	}

	@Test
	public void settingsToggleVibrationAndSound() throws Exception {
		open();
		press(down, down, down, down, SELECT, SELECT);
		assertTrue(Engine.isVibrationOn());
		assertTrue(shown().contains("|Settings|Vib.|Yes|Snd.|No|Back|"));
		// Down and SELECT toggle sound, which sets settingEnabled; the next SELECT on the same row
		// clears it.
		press(down, SELECT);
		assertTrue(game.settingEnabled);
		assertTrue(shown().contains("|Vib.|Yes|Snd.|Yes|"));
		press(SELECT);
		assertFalse(game.settingEnabled);
		press(down, SELECT);
		assertTrue(shown().contains("|Pause|Back|"));
	}

	@Test
	public void quitAsksOnNoThenYesEndsLevel() throws Exception {
		open();
		// Up from the first row wraps to the last, the quit row; its question opens with No
		// selected.
		press(up, SELECT);
		assertTrue(shown().contains("|Quit?|No|Yes|"));
		press(SELECT); // on No: still paused
		assertSame(sheet, Phone.top());
		// Up and SELECT ask again; down moves to Yes, which sets result 1, ends the game thread
		// and leaves nothing on top.
		press(up, SELECT, down, SELECT);
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertEquals(1, game.result);
		assertNull(Phone.top());
	}

	@Test
	public void enabledIndexStopsAtEndsAndSkipsUnavailable() throws Exception {
		bare();
		// Items 0, 2 and 4 are available. next from 0 skips 1 and gives 2; from 4 there is nothing
		// further, so it stays 4; previous mirrors this down to 0.
		game.itemAvailable = new boolean[] {true, false, true, false, true};
		assertEquals(2, step("next", 0));
		assertEquals(4, step("next", 2));
		assertEquals(4, step("next", 4));
		assertEquals(2, step("previous", 4));
		assertEquals(0, step("previous", 2));
		assertEquals(0, step("previous", 0));
		game.itemAvailable[4] = false;
		// With item 4 now unavailable, next from 2 finds nothing ahead and keeps 2.
		assertEquals(2, step("next", 2));
	}

	private int step(String way, int from) throws Exception {
		// The private step methods read the current item from game.selectedItem and return the new
		// index as a Byte.
		game.selectedItem = (byte) from;
		Method m = CharacterSheetScreen.class.getDeclaredMethod(way + "EnabledIndex");
		m.setAccessible(true);
		return (Byte) m.invoke(sheet);
	}

	@Test
	public void menuCursorWraps() throws Exception {
		open();
		// The menu has six rows, 0 to 5: up from 0 wraps to 5, and down from 5 wraps to 0.
		press(up);
		assertEquals(5, field("menuCursor").getInt(sheet));
		press(down);
		assertEquals(0, field("menuCursor").getInt(sheet));
	}

	@Test
	public void diceTextIsWholeD6PlusRest() throws Exception {
		bare();
		field("showDiceFormula").setBoolean(sheet, true);
		// The dice count is the top damage divided by 6, with the remainder added as "+n" when it
		// is not 0: 20 gives 3D6+2, 18 gives 3D6.
		String[] dice = {"2D6", "3D6+2", "3D6"}; // tops 12, 20, 18
		for (int i = 0; i < 3; i++) {
			game.selectedItem = (byte) (i + 2);
			assertTrue(shown().contains("|Damage|" + dice[i] + "|"));
		}
	}

	private void bare() throws Exception {
		// A Game and sheet with no thread or canvas, enough to call the sheet's private methods
		// and paintContent directly.
		game = new Game((byte) 1, true, false);
		sheet = new CharacterSheetScreen(game);
	}
}
