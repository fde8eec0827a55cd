import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless once per test JVM (the build forks one a test class), with the
 * record store in memory, and plays the phone's keys.
 */
public final class Phone {
	public interface Check {
		boolean holds() throws Exception;
	}

	private static boolean booted;

	/** Shows GameCanvas with no game thread. */
	public static synchronized void boot() throws Exception {
		start("TestLink");
	}

	/** Starts AppLink as the phone does: GameScreen runs on the MIDlet's main thread. */
	public static synchronized void bootGame() throws Exception {
		start("AppLink");
	}

	private static void start(String midlet) throws Exception {
		if (!booted) {
			booted = true;
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "midlet.jad", midlet});
			waitFor("the canvas", new Check() {
				public boolean holds() {
					return AppLink.midlet != null && Display.getDisplay(AppLink.midlet).getCurrent() instanceof GameCanvas;
				}
			}, 10000);
		}
	}

	public static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(AppLink.midlet).getCurrent();
	}

	/** Presses and releases a key. */
	public static void press(int keyCode) throws Exception {
		hold(keyCode);
		Thread.sleep(120);
		canvas().keyReleased(keyCode);
		Thread.sleep(120);
	}

	public static void hold(int keyCode) {
		canvas().keyPressed(keyCode);
	}

	/** The widget on top of GameCanvas's stack, or null. */
	public static BaseScreen top() throws Exception {
		int count = field("widgetCount").getInt(null);
		return count == 0 ? null : ((BaseScreen[]) field("widgets").get(null))[count - 1];
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits up to ms for check to hold; fails the test naming what did not come. */
	public static void waitFor(String what, Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits for a widget of the given class on top. */
	public static BaseScreen waitForTop(final Class type, long ms) throws Exception {
		waitFor(type.getName(), new Check() {
			public boolean holds() throws Exception {
				return type.isInstance(top());
			}
		}, ms);
		return top();
	}

	/** Shows the widget on a thread of its own, as the game's main thread would. */
	public static Thread show(final BaseScreen screen) {
		Thread t = new Thread() {
			public void run() {
				try {
					screen.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}
}
