import javax.microedition.lcdui.Graphics;

/**
 * A widget on GameCanvas's stack. The canvas paints every visible widget and hands keys to the
 * top one; show() puts this widget on top while its animation runs.
 */
public abstract class BaseScreen {
	/** Painted by GameCanvas only while true. */
	public boolean visible;

	/**
	 * Pushes this widget, runs its animation and pops it again, even when the animation throws.
	 */
	public void show() throws Exception {
		GameCanvas.addWidget(this);
		try {
			runAnimation();
		} finally {
			GameCanvas.removeWidget();
		}
	}

	public abstract void runAnimation() throws Exception;

	/** Repaints the canvas and returns once the paint has run. */
	public final void redraw() {
		GameCanvas.refresh();
	}

	/** Paints this widget into the back buffer. */
	public void render(Graphics g) {
		paintBox(g, true);
	}

	public abstract void paintBox(Graphics g, boolean fullRepaint);

	public abstract void keyDown(int keyCode, int gameKey);

	public void keyUp(int keyCode, int gameKey) {
	}

	public void onHide() {
		Engine.setActive(false);
	}

	public void onShow() {
		Engine.setActive(true);
	}
}
