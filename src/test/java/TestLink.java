/**
 * The MIDlet the tests boot: it shows GameCanvas like AppLink but starts no main thread, so a
 * test runs the screens it needs itself.
 */
public class TestLink extends AppLink {
	public void startApp() {
		GameCanvas.init();
	}
}
