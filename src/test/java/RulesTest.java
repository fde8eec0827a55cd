/*
 * Checks front-end rules with the canvas shown but no game thread running: key translation and the
 * held-key bit mask, the random range, text wrapping, save-store persistence, the save-register
 * summary and menu cursor limits. The one-time setup boots the phone, loads the strings and
 * creates and opens the store before any test runs. The tests share GameCanvas's static widget
 * stack and key mask, so a test that pushes a widget pops it again at its end.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.*;

/** The rules the front end keeps, on a canvas with no game running. */
public class RulesTest {
	/**
	 * Phone.boot returns at once if the emulator is already up, so this only loads text and opens
	 * the store on a second call.
	 */
	@BeforeClass public static void boot() throws Exception {
		Phone.boot();
		Text.loadStrings("txts.str");
		SaveStore.create("rms.bin");
		SaveStore.openAll();
	}

	@Test public void keyMappingAndBits() {
		// Holds the key and game key most recently delivered to the widget's keyDown, checked
		// after each press and release in the table.
		final int[] got = new int[2];
		GameCanvas.addWidget(new BaseScreen() {
			{ visible = true; }
			public void runAnimation() {}
			public void paintBox(Graphics g, boolean full) {}
			public void keyDown(int key, int gameKey) { got[0] = key; got[1] = gameKey; }
		});
		GameCanvas c = Phone.canvas();
		// phone key, key and game key the widget gets
		int[][] keys = {{-1, Canvas.UP, 1}, {-2, Canvas.DOWN, 2}, {-3, Canvas.LEFT, 3}, {-4, Canvas.RIGHT, 4},
				{'2', '2', 1}, {'8', '8', 2}, {'4', '4', 3}, {'6', '6', 4}, {'5', '5', 9}, {-6, -6, 0}, {-7, -7, 0}};
		for (int[] k : keys) {
			c.keyPressed(k[0]);
			c.keyReleased(k[0]);
			assertArrayEquals("key " + k[0], new int[] {k[1], k[2]}, got);
		}
		// Pressing -5 alone sets only bit 18, and releasing it clears that bit again before '5'
		// adds bits 5 and 27.
		c.keyPressed(-5);
		assertEquals(-5, got[0]);
		assertEquals(1 << 18, GameCanvas.keyMask);
		c.keyReleased(-5);
		c.keyPressed('5');
		assertEquals(1 << 5 | 1 << 27, GameCanvas.keyMask);
		c.keyPressed(-1);
		c.keyPressed('2');
		assertEquals(1 << 2 | 1 << 5 | 1 << 19 | 1 << 27, GameCanvas.keyMask);
		// -1 is never released, yet releasing '2' drops both bit 2 and bit 19, as the next assert
		// expects.
		c.keyReleased('2');
		assertEquals(1 << 5 | 1 << 27, GameCanvas.keyMask);
		GameCanvas.removeWidget();
	}

	@Test public void randomStaysInBounds() {
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; i++) {
			int r = Engine.random(3, 5);
			assertTrue(r >= 3 && r <= 5);
			seen[r - 3] = true;
		}
		assertArrayEquals(new boolean[] {true, true, true}, seen);
		// Equal bounds leave a single possible value, which is returned as is.
		assertEquals(-2, Engine.random(-2, -2));
	}

	@Test public void wrapAtWidthAndTilde() {
		Text.selectFont("fontSmall");
		assertEquals("ab cd", Text.wrap("ab cd", Text.textWidth("ab cd")));
		// At the width of "ab c", each "ab cd" breaks at its space, and the tilde already in the
		// text stays a line break.
		assertEquals("ab~cd~ab~cd", Text.wrap("ab cd~ab cd", Text.textWidth("ab c")));
		// A word with no space is split mid-word where it stops fitting: "abc", then "d".
		assertEquals("abc~d", Text.wrap("abcd", Text.textWidth("abc")));
	}

	@Test public void saveStoreWritesOnCloseAndReadsAfterReopen() throws Exception {
		SaveStore s = new SaveStore("reg4.dat");
		s.open();
		DataOutputStream out = s.getOutput();
		out.writeByte(6);
		out.writeInt(4321);
		// Before close the stored bytes still read as zero, so writes stay unseen until close.
		assertEquals(0, read("reg4.dat").readByte());
		s.close();
		// Closing and reopening every store shows the bytes written survive the round trip.
		SaveStore.closeAll();
		SaveStore.openAll();
		DataInputStream in = read("reg4.dat");
		assertEquals(6, in.readByte());
		assertEquals(4321, in.readInt());
	}

	@Test public void describeRegister() throws Exception {
		Method m = GameScreen.class.getDeclaredMethod("describeRegister", int.class);
		m.setAccessible(true);
		assertEquals("Empty", m.invoke(null, 5));
		SaveStore s = new SaveStore("reg5.dat");
		s.open();
		DataOutputStream out = s.getOutput();
		// A level byte followed by a points int is the layout describeRegister reads back.
		out.writeByte(12);
		out.writeInt(250);
		s.close();
		assertEquals("Level: 12   Points: 250", m.invoke(null, 5));
	}

	@Test public void menuCursorAtBothEnds() {
		MenuDialog[] m = new MenuDialog[2];
		for (int i = 0; i < 2; i++) {
			// The flag passed as i == 1 makes the second menu wrap, while the first stops at its
			// ends; game key 1 moves up.
			m[i] = new MenuDialog(5, 5, "fontBig", "fontBig", null, null, new String[] {"a", "b", "c"}, i == 1, "", null);
			m[i].keyDown(0, 1);
		}
		assertEquals("stops, wraps at the top", "0 2", m[0].selected + " " + m[1].selected);
		// Three downs from 0 stop the first menu at 2, and one down from 2 wraps the second back
		// to 0.
		for (int i = 0; i < 3; i++)
			m[0].keyDown(0, 2);
		m[1].keyDown(0, 2);
		assertEquals("stops, wraps at the bottom", "2 0", m[0].selected + " " + m[1].selected);
	}

	/**
	 * Opens a new SaveStore under the given name and hands back its input stream.
	 */
	static DataInputStream read(String name) throws Exception {
		SaveStore s = new SaveStore(name);
		s.open();
		return s.getInput();
	}
}
