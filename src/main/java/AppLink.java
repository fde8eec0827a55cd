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

			// run() sets running, so a later startApp, such as after a resume, does not start a
			// second main thread.
			if (!running)
				new Thread(this).start();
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
		running = true;

		try {
			GameScreen gameScreen = new GameScreen();
			gameScreen.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		notifyDestroyed();
	}
}
