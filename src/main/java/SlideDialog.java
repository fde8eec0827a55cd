/*
 * Shows a framed text box on the canvas and runs its whole animation on the calling thread.
 * runAnimation lays the box out, then repeats animate and redraw at a fixed frame delay until
 * state reaches S_END. The frame slides in from the right, stretches out from its centre line,
 * then shows wrapped, scrollable text under an optional caption. A fire key makes it shrink back
 * and slide out to the left. GameCanvas key events only set flags or state here, and the loop
 * reads them on its next frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SlideDialog extends BaseScreen {
	private static final int MARGIN = 4;
	private static final int PADDING = 8;
	private static final int SCROLL_SPEED = 5;
	/**
	 * Frame period in milliseconds, passed to ticker.waitFor after every frame.
	 */
	private static final long SLIDE_DELAY = 70;
	
	// Animation states.
	private static final int S_SLIDE_IN_LEFT = 1;
	/**
	 * The normal order is 1, 2, 5, then after a fire key 3, 4, 6.
	 */
	private static final int S_RESIZE_VERT = 2;
	private static final int S_RESIZE_VERT2 = 3;
	private static final int S_SLIDE_OUT_LEFT = 4;
	private static final int S_WRITE_TEXT = 5;
	private static final int S_END = 6;
	
	private FrameTimer ticker;
	private SpriteSet background;
	
	/** Animation state */
	private int state;
	
	private int left;
	private int top;
	private int width;
	private int height;
	
	/**
	 * Animated frame rectangle, used while the box is moving; S_WRITE_TEXT paints from left, top
	 * and width instead.
	 */
	private int slideX;
	private int slideY;
	private int slideWidth;
	private int slideHeight;

	private String font;
	private int[] colors;
	private String caption;
	private int captionHeight;
	
	private int textY;
	private String text;
	private int textAlign;
	private int textHeight;

	private int contentTop;
	private int contentHeight;

	/**
	 * Held-key flags: keyDown sets them, keyUp clears them, and S_WRITE_TEXT scrolls while they
	 * are set.
	 */
	private boolean downTouch;
	private boolean upTouch;
	/**
	 * animate recomputes these each frame; paintBox lights an arrow bright green while text stays
	 * hidden on that side.
	 */
	private boolean limitBottom = false;
	private boolean limitTop = false;

	public SlideDialog(int left, int top, int height, String font, String body, int[] color, int up, int align, String caption, SpriteSet background) {
		this.background = background;

		this.left = left;
		this.top = top;
		// Leaves a gap of left on both sides; for example, a 176-pixel screen with left 8 gives
		// width 160.
		width = GameCanvas.screenWidth - left * 2;
		this.height = height;
		
		this.font = font;
		Text.selectFont(this.font);
		
		this.text = body;
		this.textAlign = align;
		// Wrapped to width - MARGIN to match the text clip that paintBox sets.
		this.text = Text.wrap(this.text, this.width - MARGIN);
		this.textHeight = Text.textHeight(this.text);
		
		// Measure sample strings; the results are not used.
		Text.textWidth("M");
		Text.textHeight("TJ");
		
		this.caption = caption;
		this.colors = color;
		
		if (this.caption != null) {
			Text.selectFont("fontBig");
			this.caption = Text.wrap(this.caption, this.width);
			// captionHeight stays 0 without a caption, so the content starts MARGIN below top.
			this.captionHeight = Text.lineHeight() + 2;
		}
	}

	public final void dispose() {
		ticker = null;
	}

	
	private void initLayout() throws Exception {
		Text.selectFont(font);
		Text.setPalette(colors);
		Text.rebuildFont();
		
		// Using the box width,
		// calculate how much space we'd occupy.
		contentTop = top + captionHeight + MARGIN;
		// Content is sized to the text but capped at the screen bottom; for example, screen height
		// 208 with top 10 and no caption gives contentTop 14 and h 186, and a 60-pixel text gives
		// needed 68, so contentHeight is 68 and height is 76.
		int h = GameCanvas.screenHeight - contentTop - PADDING;
		int needed = Text.textHeight(Text.wrap(text, width)) + PADDING;
		if (h > needed) {
			// Enough room: size the content to the text.
			contentHeight = needed;
		} else {
			contentHeight = h;
		}
		height = contentHeight + captionHeight + PADDING;
		
		textY = contentTop;
		
		slideX = GameCanvas.screenWidth;
		// + binds before &, so this is (top + height / 2) with its low bit cleared; top 10 and
		// height 76 give 48.
		slideY = top + height / 2 & ~1;
		slideWidth = width;
		slideHeight = 1;
		
		state = S_SLIDE_IN_LEFT;
	}
	

	public final void runAnimation() throws Exception {
		// Kept invisible until the layout is ready, because GameCanvas.paint skips widgets that
		// are not visible.
		visible = false;
		ticker = new FrameTimer();

		initLayout();
		
		try {
			// Animate! At fixed frame delays.
			state = S_SLIDE_IN_LEFT;
			visible = true;
			do {
				ticker.start();
				
				animate();
				redraw();
				ticker.waitFor(SLIDE_DELAY);
			} while (state != S_END);
			visible = false;
			
			// Free the resources.
			Text.freeFont(font);
			Text.unloadFont(font);
		} catch (Exception e) {
			throw e;
		}
	}

	private void animate() {
		limitBottom = false;
		limitTop = false;
		switch (state) {
		case S_SLIDE_IN_LEFT:
			if (slideX > left) {
				// Halves the gap to left on each frame; from 176 with left 8 it goes 92, 50, 29,
				// 18, 13, 10, 9, 8, and the following frame changes state.
				slideX = (slideX + left) / 2;
			} else
				state = S_RESIZE_VERT;
			break;
		case S_RESIZE_VERT:
			if (slideY > top) {
				// Move up:
				int delta = slideY - (slideY + top) / 2;
				slideY -= delta;
				slideY &= ~0x01;
				// Stretch down:
				slideHeight += delta * 2;
			} else {
				state = S_WRITE_TEXT;
				
				// Draw the widget onto the off-screen buffer.
				GameCanvas.drawWidget(this);
			}
			break;
		case S_RESIZE_VERT2:
			int centerY = top + height / 2;
			// Shrinks until within 3 pixels of the centre, then snaps to the one-pixel line that
			// S_SLIDE_OUT_LEFT starts from.
			if (slideY < centerY - 3) {
				int delta = (centerY - slideY) / 2 & ~0x01;
				slideY += delta;
				slideHeight /= 2;
			} else {
				state = S_SLIDE_OUT_LEFT;
				slideY = top + height / 2 & ~0x01;
				slideHeight = 1;
				
				// Redraw the widget onto the off-screen buffer.
				GameCanvas.drawWidget(this);
			}
			break;
		case S_SLIDE_OUT_LEFT:
			// Moves toward the point where the frame is fully off the left edge; with width 160
			// and left 8, x runs 8, -84, -130, -153, -165, -170, and the state then becomes S_END.
			if (slideX > -slideWidth - left) {
				slideX = -slideWidth - left + (slideX + slideWidth) / 2;
			} else {
				state = S_END;
			}
			break;
		case S_WRITE_TEXT:
			// Holding a direction scrolls SCROLL_SPEED pixels per frame only while text remains
			// hidden on that side.
			if (textY + textHeight > contentTop + contentHeight - PADDING) {
				limitBottom = true;
				if (downTouch) {
					textY -= SCROLL_SPEED;
				}
			}
			if (textY < contentTop) {
				limitTop = true;
				if (upTouch) {
					textY += SCROLL_SPEED;
				}
			}
			break;
		}
	}

	public final void paintBox(Graphics g, boolean fullRepaint) {
		switch (state) {
		case S_SLIDE_IN_LEFT:
		case S_RESIZE_VERT:
		case S_RESIZE_VERT2:
		case S_SLIDE_OUT_LEFT:
			paintBackground(g, background);
			drawFrame(g, slideX, slideY, slideWidth, slideHeight);
			break;
		case S_WRITE_TEXT:
			paintBackground(g, background);
			drawFrame(g, left, top, width, contentHeight + PADDING + captionHeight);

			if (caption != null) {
				Text.selectFont("fontBig");
				Text.setPalette(colors);
				Text.setClip(left, top, width, captionHeight);
				Text.drawString(g, left + width / 2, top, Graphics.HCENTER | Graphics.TOP, caption);

				g.setColor(0x95fd8a);
				g.drawLine(left - 1, top + captionHeight - 3, left + width, top + captionHeight - 3);
				g.setColor(0x13c600);
				g.drawLine(left - 2, top + captionHeight - 2, left + width + 2, top + captionHeight - 2);
			}

			Text.selectFont(font);
			Text.setClip(left + 2, contentTop, width - MARGIN, contentHeight);
			// Centred text is anchored at the middle of the box; any other alignment starts 2
			// pixels inside the left edge.
			if ((textAlign & Graphics.HCENTER) == Graphics.HCENTER)
				Text.drawString(g, left + 2 + width / 2, textY, textAlign, text);
			else
				Text.drawString(g, left + 2, textY, textAlign, text);
			// MARGIN-high bars above and below the content area hold the scroll arrows.
			g.setColor(0x008800);
			g.fillRect(left, contentTop - MARGIN, width, MARGIN);

			g.setColor(0x008800);
			g.fillRect(left, contentTop + contentHeight, width, MARGIN);
			if (limitTop) {
				g.setColor(0x00ff00);
			} else
				g.setColor(0x005500);
			// Four lines, widening from 1 to 7 pixels, form an up-pointing triangle; the bottom
			// loop mirrors it to point down.
			for (int i = 0; i < 4; i++)
				g.drawLine(left + width / 2 - i, contentTop - MARGIN + i, left + width / 2 + i, contentTop - MARGIN + i);
			if (limitBottom) {
				g.setColor(0x00ff00);
			} else
				g.setColor(0x005500);

			for (int i = 0; i < 4; i++)
				g.drawLine(left + width / 2 - i, contentTop + contentHeight + MARGIN - i, left + width / 2
						+ i, contentTop + contentHeight + MARGIN - i);
			break;
		}
	}

	static void paintBackground(Graphics g, SpriteSet background) {
		if (background != null) {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Draws the layers from the last index down to 0, each centred horizontally at layer
			// times the height of frame 0.
			int layer = background.count;
			while (--layer >= 0)
				background.draw(g, layer, GameCanvas.centerX, layer * background.getHeight(0), Graphics.HCENTER
						| Graphics.TOP, 0);
		}
	}

	/**
	 * Draw a box with an indented outline.
	 */
	static void drawFrame(Graphics g, int x1, int y1, int w, int h) {
		g.setColor(0x12601d);
		// Fills w + 1 by h + 1, then adds a light outline one pixel outside and a darker one two
		// pixels outside.
		g.fillRect(x1, y1, w + 1, h + 1);
		g.setColor(0x95fd8a);
		g.drawRect(x1 - 1, y1 - 1, w + 2, h + 2);
		g.setColor(0x13c600);
		g.drawRect(x1 - 2, y1 - 2, w + 4, h + 4);
	}

	public final void keyDown(int keyCode, int gameKey) {
		// down
		if (gameKey == 2)
			downTouch = true;
		// up
		if (gameKey == 1)
			upTouch = true;
		
		// Take any fire keystrokes as a signal to close the window.
		if (keyCode == '5' || gameKey == 9 || keyCode == -5) {
			// Works from any state, including mid slide-in; '5' is Canvas.KEY_NUM5, and -5 is
			// passed through by GameCanvas.normalizeKey.
			state = S_RESIZE_VERT2;
		}
	}

	public final void keyUp(int keyCode, int gameKey) {
		// down
		if (gameKey == 2)
			downTouch = false;
		// up
		if (gameKey == 1)
			upTouch = false;
	}
}
