/*
 * Plays one booted game as a player would: the logo, menus, a level, the results, continue, exit
 * and a restart. The tests run in name order, a_ to z_, because each begins on the screen the one
 * before left on top. They share the title screen and a saved score through static fields. The
 * helpers read private fields by reflection, press keys through Phone, and record the strings a
 * paint draws with a Graphics whose other calls do nothing. Save slots are written directly, so
 * the continue and overwrite cases can be set up. The last two tests exit the MIDlet and start it
 * again through MicroEmulator.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The player's path through one booted game: start, menus, a level, results, exit, restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
	/**
	 * Fixed key codes used for up, down and fire. MAIN is the main menu as pick returns it: the
	 * caption, then the items.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5;
	static final String MAIN = "Main menu|Continue|New game|Options|Help|About|Exit";
	static GameScreen gs;
	static int savedScore;

	@Test public void a_start() throws Exception {
		Phone.bootGame();
		gs = (GameScreen) Phone.waitForTop(GameScreen.class, 5000);
		assertEquals(320, GameCanvas.screenHeight);
		Phone.waitFor("the strings", () -> gs.visible, 3000);
		// String ids to look for in each logo phase, 0 to 4; -1 means that phase is not checked
		// for text.
		int[] texts = {0, 1, 2, -1, 177}; // per logo phase; phase 3 shows the title alone
		long last = 0;
		for (int p = 0; p < 6; p++) {
			final int q = p;
			// The first five waits follow logoPhase 0 to 4; the sixth waits for the title screen,
			// state 4.
			Phone.waitFor("phase " + p, () -> q < 5 ? (int) get(gs, "logoPhase") == q : (int) get(gs, "state") == 4, 5000);
			long now = System.currentTimeMillis();
			if (p > 0)
				assertEquals(3000, now - last, 800);
			last = now;
			if (p < 5 && texts[p] >= 0)
				Phone.waitFor("text " + texts[p], () -> String.join(" ", drawn()).contains(Text.get(texts[q])), 1000);
		}
		// Thirty paints, 50 ms apart, must catch text 101 both drawn and missing, so the set ends
		// with two entries.
		Set<Boolean> blink = new HashSet<>();
		for (int i = 0; i < 30; i++, Thread.sleep(50))
			blink.add(drawn().contains(Text.get(101)));
		assertEquals(2, blink.size());
	}

	@Test public void b_keys() throws Exception {
		Thread.sleep(300);
		assertEquals(4, get(gs, "state"));
		// '7' brings the main menu up; pick(-1) only reads it and chooses nothing.
		Phone.press('7');
		assertEquals(MAIN, pick(-1));
	}

	@Test public void c_helpAndAbout() throws Exception {
		pick(3);
		final SlideDialog d = (SlideDialog) Phone.waitForTop(SlideDialog.class, 3000);
		// trace returns the states in the order they appear and stops at 5.
		assertEquals("125", trace(d, 5));
		Phone.waitFor("the down arrow", () -> get(d, "limitBottom").equals(true), 500);
		assertEquals(false, get(d, "limitTop"));
		final int y = (int) get(d, "textY");
		// Holding down for half a second scrolls the text up, so textY gets smaller and the top
		// limit flag turns on.
		Phone.hold(DOWN);
		Thread.sleep(500);
		Phone.canvas().keyReleased(DOWN);
		assertTrue((int) get(d, "textY") < y);
		assertEquals(true, get(d, "limitTop"));
		Phone.hold(UP);
		// Holding up scrolls back until textY is at its start and the top flag clears; then fire
		// closes the dialog.
		Phone.waitFor("the top", () -> (int) get(d, "textY") == y && get(d, "limitTop").equals(false), 3000);
		Phone.canvas().keyReleased(UP);
		Phone.press(FIRE);
		assertTrue(trace(d, 6).startsWith("34"));
		pick(4);
		assertTrue(close().contains("Version 1.0.0"));
	}

	@Test public void d_options() throws Exception {
		pick(2);
		// Options row 0 opens the Vibration question; its row 1, No, turns vibration off, and
		// Options then reads "Vibration off".
		assertEquals("Options|Vibration on|Sound on|Back", pick(0));
		assertEquals("Vibration|Yes|No", pick(1));
		assertFalse(Engine.isVibrationOn());
		assertEquals("Options|Vibration off|Sound on|Back", pick(1));
		// Row 1 of Options chose Sound; this picks No, and the next pick reads Options with "Sound
		// off" and takes row 2, Back.
		pick(1);
		assertEquals("Options|Vibration off|Sound off|Back", pick(2));
		assertEquals(MAIN, pick(-1));
	}

	@Test public void e_newGame() throws Exception {
		// Slot 2 is written with level 3 and 120 points, so the slot list shows it in row 1 and
		// the others as empty.
		slot(2, 3, 120);
		pick(1);
		String slots = "Choose a slot|Empty|Level:  3   Points: 120|Empty|Empty|Empty|Back";
		assertEquals(slots, pick(1));
		assertTrue(pick(1).contains("Overwrite it?"));
		// Row 1 of the overwrite question returns to the main menu without starting a game.
		assertEquals(MAIN, pick(1));
		assertEquals(slots, pick(5));
		assertEquals(MAIN, pick(1));
		// Row 0 is the empty slot 1; Yes to sound shows as settingEnabled in the new game after
		// the two dialogs close.
		pick(0);
		assertEquals("Sound|Yes|No", pick(0));
		assertEquals(Text.get(178), close());
		assertEquals(Text.get(179), close());
		Game g = (Game) Phone.waitForTop(Game.class, 5000);
		assertTrue(g.settingEnabled);
		assertEquals("Level: 1", g.statusText);
	}

	@Test public void f_pause() throws Exception {
		Game g = (Game) Phone.top();
		// hideNotify stops the ticks and showNotify starts them again; the 200 ms wait lets a tick
		// already under way finish before the count is taken.
		Phone.canvas().hideNotify();
		Thread.sleep(200);
		int t = g.ticks;
		Thread.sleep(500);
		assertEquals(t, g.ticks);
		Phone.canvas().showNotify();
		Thread.sleep(300);
		assertTrue(g.ticks > t);
	}

	@Test public void g_results() throws Exception {
		Game g = (Game) Phone.top();
		g.basePoints = 100;
		g.bonusPoints = 20;
		g.itemPoints = 3;
		g.extraPoints = -4;
		g.score = 50000; // distinct numbers on the screen
		// Moving the player to column 37 brings GameScreen to its results screen, state 6, within
		// three seconds.
		g.player.sprite.x = g.map.grid.columnToX(37);
		Phone.waitFor("results", () -> (int) get(gs, "state") == 6, 3000);
		// Text 151's lines are the labels. The five point values follow, then their sum and the
		// score, e.g. 100 + 20 + time + 3 - 4.
		String shown = Text.get(151).replace('~', '|');
		int sum = 0;
		for (int v : new int[] {g.basePoints, g.bonusPoints, g.timePoints, g.itemPoints, g.extraPoints}) {
			shown += "|" + v;
			sum += v;
		}
		// Kept so that h_continue can check the score saved with level 2.
		savedScore = g.score;
		assertTrue(String.join("|", drawn()).endsWith(shown + "|" + sum + "|" + g.score));
		Thread.sleep(300);
		assertEquals(6, get(gs, "state"));
		// '1' leaves the results screen and starts level 2 as a new Game on top. Setting its
		// result to 1 leaves the next test on the main menu.
		Phone.press('1');
		Phone.waitFor("level 2", () -> Phone.top() instanceof Game && Phone.top() != g, 5000);
		assertEquals("Level: 2", ((Game) Phone.top()).statusText);
		((Game) Phone.top()).result = 1;
	}

	@Test public void h_continue() throws Exception {
		// Slot 3 gets level 10 and no points. Rows map to slots from 0, so row 2 is slot 3 and row
		// 3 is the empty slot 4.
		slot(3, 10, 0);
		assertEquals(MAIN, pick(0));
		pick(3);
		assertEquals(Text.get(109), close());
		assertEquals(MAIN, pick(0));
		// Neither slot starts a game; each shows a dialog and the main menu comes back.
		pick(2);
		assertEquals(Text.get(121), close());
		assertEquals(MAIN, pick(0));
		// Row 0 is slot 1, saved at level 2 with savedScore when g_results finished level 1.
		pick(0);
		Game g = (Game) Phone.waitForTop(Game.class, 5000);
		assertEquals("Level: 2", g.statusText);
		assertEquals(savedScore, g.score);
		g.result = 1;
	}

	@Test public void y_mainMenuAndExit() throws Exception {
		assertEquals(MAIN, pick(-1));
		MenuDialog m = (MenuDialog) Phone.top();
		// Two downs reach row 2; three ups go 1, 0 and wrap to 5, the Exit row of the six.
		Phone.press(DOWN);
		Phone.press(DOWN);
		assertEquals(2, m.selected);
		Phone.press(UP);
		Phone.press(UP);
		Phone.press(UP);
		assertEquals(5, m.selected);
		Thread main = null; // ending it ends notifyDestroyed too, so a restart does not race it
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains("AppLink.run"))
				main = t;
		GameCanvas c = Phone.canvas();
		c.keyPressed(FIRE);
		c.keyReleased(FIRE);
		// The MIDlet's main thread must end within three seconds, and MicroEmulator then has no
		// context for it.
		main.join(3000);
		assertFalse(main.isAlive());
		assertNull(MIDletBridge.getMIDletContext(AppLink.midlet));
	}

	@Test public void z_settingsAfterRestart() throws Exception {
		Field f = Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		((Common) f.get(null)).initMIDlet(true); // what the phone's launcher does on Start
		Phone.waitFor("the title", () -> Phone.top() instanceof GameScreen && Phone.top() != gs
				&& (int) get(Phone.top(), "state") == 4, 25000);
		assertFalse(Engine.isVibrationOn());
		assertTrue(Engine.isBacklightOn());
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only at o's own class, so a field inherited from a superclass is
		// not found here.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The menu on top as "caption|item|...", after choosing row (none if row < 0). */
	static String pick(int row) throws Exception {
		BaseScreen m = Phone.waitForTop(MenuDialog.class, 5000);
		// Caption and items are read before any key is pressed, so the text is the menu chosen
		// from, not the one that follows.
		String s = get(m, "caption") + "|" + String.join("|", (String[]) get(m, "items"));
		for (int i = 0; i < row; i++)
			Phone.press(DOWN);
		if (row >= 0)
			Phone.press(FIRE);
		return s;
	}

	/** Closes the dialog on top once its text shows; returns the text unwrapped. */
	static String close() throws Exception {
		SlideDialog d = (SlideDialog) Phone.waitForTop(SlideDialog.class, 5000);
		// Waiting for state 5 before pressing fire lets the dialog finish its opening before it is
		// closed.
		trace(d, 5);
		Phone.press(FIRE);
		Phone.waitFor("the dialog to close", () -> Phone.top() != d, 3000);
		return ((String) get(d, "text")).replace('~', ' ');
	}

	/** The dialog's animation states in turn until end or until it leaves the top. */
	static String trace(BaseScreen d, int end) throws Exception {
		String s = "";
		// Polls every 5 ms for at most five seconds. A state is added only when it differs from
		// the last one added, so "125" means 1, then 2, then 5.
		for (long t = System.currentTimeMillis() + 5000; Phone.top() == d && System.currentTimeMillis() < t; Thread.sleep(5)) {
			int st = (int) get(d, "state");
			if (st != 0 && !s.endsWith("" + st))
				s += st;
			if (st == end)
				break;
		}
		return s;
	}

	static void slot(int n, int level, int score) throws Exception {
		// The slot layout is a level byte followed by a score int, the same layout
		// GameTest.readSlot reads.
		SaveStore s = new SaveStore("reg" + n + ".dat");
		s.open();
		DataOutputStream out = s.getOutput();
		out.writeByte(level);
		out.writeInt(score);
		s.close();
	}

	/** The strings a paint of the canvas draws, a line's outline copies once. */
	static List<String> drawn() {
		List<String> s = new ArrayList<>();
		Phone.canvas().paint(new Graphics() {
			public void drawString(String t, int x, int y, int a) {
				// Text draws an outline line four times and then the line itself, so equal strings
				// in a row are kept once.
				if (s.isEmpty() || !s.get(s.size() - 1).equals(t))
					s.add(t);
			}
			public void setClip(int x, int y, int w, int h) {}
			public void clipRect(int x, int y, int w, int h) {}
			public void setColor(int c) {}
			public void setFont(Font f) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void drawLine(int x, int y, int w, int h) {}
			public void drawImage(Image i, int x, int y, int a) {}
			// The clip getters return 0, which is enough because Text only restores the clip it
			// reads.
			public int getClipX() { return 0; }
			public int getClipY() { return 0; }
			public int getClipWidth() { return 0; }
			public int getClipHeight() { return 0; }
		});
		return s;
	}
}
