import javax.microedition.lcdui.Graphics;

/**
 * Owner of a scene sprite: the scene updates it every tick and lets it paint before the sprite's
 * image is drawn.
 */
public interface Drawable {
	void update();

	void paint(Graphics g);
}
