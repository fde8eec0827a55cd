import javax.microedition.lcdui.Graphics;

/**
 * A list of choices under a caption, in SlideDialog's framed box over a background. Up and down
 * move the cursor, fire chooses; selected is then the row chosen.
 */
public final class MenuDialog extends BaseScreen {
	private static final int PADDING = 4;
	private static final long FRAME_DELAY = 70;

	/** The row under the cursor, after show the row chosen. */
	public byte selected;

	private int left;
	private int top;
	private int width;
	private int height;

	private String captionFont;
	private String itemFont;
	private int[] palette;
	private int[] selectedPalette;
	private String[] items;
	/** When true the cursor wraps from the last row to the first and back; else it stops. */
	private boolean wrap;
	private String caption;
	private int captionHeight;
	private int itemHeight;
	private SpriteSet background;
	private boolean chosen;

	public MenuDialog(int left, int top, String captionFont, String itemFont, int[] palette, int[] selectedPalette,
			String[] items, boolean wrap, String caption, SpriteSet background) {
		this.left = left;
		this.top = top;
		width = GameCanvas.screenWidth - left * 2;
		this.captionFont = captionFont;
		this.itemFont = itemFont;
		this.palette = palette;
		this.selectedPalette = selectedPalette;
		this.items = items;
		this.wrap = wrap;
		this.background = background;

		Text.selectFont(captionFont);
		this.caption = Text.wrap(caption, width);
		captionHeight = Text.textHeight(this.caption) + 2;
		Text.selectFont(itemFont);
		itemHeight = Text.lineHeight();
		height = captionHeight + items.length * itemHeight + PADDING;
	}

	/** The rows are the count texts from firstTextId on. */
	public MenuDialog(int left, int top, String captionFont, String itemFont, int[] palette, int[] selectedPalette,
			int firstTextId, int count, boolean wrap, String caption, SpriteSet background) {
		this(left, top, captionFont, itemFont, palette, selectedPalette, texts(firstTextId, count), wrap, caption, background);
	}

	/** A yes/no question: row 0 is yes, row 1 no. */
	public MenuDialog(int left, int top, String captionFont, String itemFont, int[] palette, int[] selectedPalette,
			boolean wrap, String caption, SpriteSet background) {
		this(left, top, captionFont, itemFont, palette, selectedPalette, 97, 2, wrap, caption, background);
	}

	private static String[] texts(int firstTextId, int count) {
		String[] a = new String[count];
		for (int i = 0; i < count; i++)
			a[i] = Text.get(firstTextId + i);
		return a;
	}

	public final void dispose() {
		items = null;
		background = null;
	}

	/** Shows the list at a fixed frame delay until a row is chosen. */
	public final void runAnimation() throws Exception {
		chosen = false;
		visible = true;
		do {
			Engine.markTime();
			redraw();
			Engine.waitUntil(FRAME_DELAY);
		} while (!chosen);
		visible = false;
	}

	public final void paintBox(Graphics g, boolean fullRepaint) {
		SlideDialog.paintBackground(g, background);
		SlideDialog.drawFrame(g, left, top, width, height);

		Text.setClip(left, top, width, height);
		Text.selectFont(captionFont);
		Text.setPalette(palette);
		Text.drawString(g, left + width / 2, top, Graphics.HCENTER | Graphics.TOP, caption);
		g.setColor(0x95fd8a);
		g.drawLine(left - 1, top + captionHeight - 3, left + width, top + captionHeight - 3);
		g.setColor(0x13c600);
		g.drawLine(left - 2, top + captionHeight - 2, left + width + 2, top + captionHeight - 2);

		Text.selectFont(itemFont);
		for (int i = 0; i < items.length; i++) {
			Text.setPalette(i == selected ? selectedPalette : palette);
			Text.drawString(g, left + width / 2, top + captionHeight + PADDING / 2 + i * itemHeight, Graphics.HCENTER
					| Graphics.TOP, items[i]);
		}
	}

	/**
	 * gameKey codes follow GameCanvas.toGameKey: 1 up, 2 down, 9 fire.
	 */
	public final void keyDown(int keyCode, int gameKey) {
		int n = items.length;
		int row = selected;
		// up
		if (gameKey == 1)
			row--;
		// down
		if (gameKey == 2)
			row++;
		selected = (byte) (wrap ? (row + n) % n : Math.max(0, Math.min(n - 1, row)));

		if (keyCode == '5' || gameKey == 9 || keyCode == -5)
			chosen = true;
	}
}
