import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * Frame pacing, held keys, random numbers and the phone's vibration and backlight settings.
 */
public final class Engine {
	private static final FrameTimer timer = new FrameTimer();
	private static final Random random = new Random();
	private static final Object lock = new Object();

	private static boolean active = true;
	private static boolean vibrationOn;
	private static boolean backlightOn;

	private Engine() {
	}

	/** Starts timing a frame. */
	public static void markTime() {
		timer.start();
	}

	/**
	 * Sleeps until ms have passed since markTime, then holds while the canvas is hidden.
	 */
	public static void waitUntil(long ms) {
		timer.waitFor(ms);
		synchronized (lock) {
			while (!active) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public static void setActive(boolean on) {
		synchronized (lock) {
			active = on;
			lock.notifyAll();
		}
	}

	/** Treats every key as released. */
	public static void resetKeys() {
		GameCanvas.keyMask = 0;
	}

	/** A random number from min to max, both included. */
	public static int random(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static void setVibrationOn(boolean on) {
		vibrationOn = on;
		if (on)
			display().vibrate(200);
	}

	public static boolean isVibrationOn() {
		return vibrationOn;
	}

	public static void setBacklightOn(boolean on) {
		backlightOn = on;
		display().flashBacklight(on ? Integer.MAX_VALUE : 0);
	}

	public static boolean isBacklightOn() {
		return backlightOn;
	}

	private static Display display() {
		return Display.getDisplay(AppLink.midlet);
	}
}
