import javax.microedition.midlet.MIDlet;

// Main MIDP application entry-point.
public class AppLink extends MIDlet implements Runnable {
	public static AppLink midlet;

	private boolean running;

	public AppLink() {
		midlet = this;
	}

	public void startApp() {
		try {
			GameCanvas.init();

			// running is set before the main thread starts, so a later startApp, such as after a
			// quick resume, does not start a second one.
			if (!running) {
				running = true;
				new Thread(this).start();
			}
		} catch (Exception e) {
			notifyDestroyed();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	// Main thread.
	public void run() {
		try {
			GameScreen gameScreen = new GameScreen();
			gameScreen.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		notifyDestroyed();
	}
}
