import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The string table and text drawing in the phone's own fonts: "fontSmall" small plain, "fontBig"
 * large bold. '~' separates the lines of a string. A palette is int[4] ARGB: entry 1 is the text
 * colour, entry 2 an outline drawn where its alpha is not 0.
 */
public final class Text {
	private static String[] strings;

	/** Loaded fonts by name, and the line heights of those whose metrics are loaded. */
	private static final Hashtable fonts = new Hashtable();
	private static final Hashtable heights = new Hashtable();

	private static Font font = Font.getDefaultFont();
	private static int height = font.getHeight();

	private static int[] palette = newPalette();
	private static int color;
	private static int outline;

	/** Text draws only inside this box. */
	private static int clipX, clipY, clipW = Short.MAX_VALUE, clipH = Short.MAX_VALUE;

	/** The string last given to layout, split into its lines. */
	private static String laidOut;
	private static String[] lines;

	private Text() {
	}

	/** Reads the UTF-8 resource res, one string a line; a line's number from 0 is its id. */
	public static void loadStrings(String res) throws Exception {
		InputStream in = Text.class.getResourceAsStream("/" + res);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0)
			b.write(c);
		in.close();
		strings = split(new String(b.toByteArray(), "UTF-8"), '\n');
	}

	public static String get(int id) {
		return strings[id];
	}

	public static void loadFont(String name) {
		if (fonts.get(name) == null) {
			boolean big = name.equals("fontBig");
			fonts.put(name, Font.getFont(Font.FACE_SYSTEM, big ? Font.STYLE_BOLD : Font.STYLE_PLAIN, big ? Font.SIZE_LARGE
					: Font.SIZE_SMALL));
		}
	}

	public static void loadFontMetrics(String name) {
		heights.put(name, new Integer(((Font) fonts.get(name)).getHeight()));
	}

	/** Drops the font's metrics and, as the text drawn with it is done, the layout and clip. */
	public static void freeFont(String name) {
		heights.remove(name);
		resetLayout();
	}

	public static void unloadFont(String name) {
		fonts.remove(name);
	}

	/** Makes name the font Text draws and measures with, loading it first if it is not. */
	public static void selectFont(String name) {
		loadFont(name);
		loadFontMetrics(name);
		font = (Font) fonts.get(name);
		height = ((Integer) heights.get(name)).intValue();
	}

	/** A fresh palette: white text, no outline. */
	public static int[] newPalette() {
		return new int[] {0, 0xffffffff, 0, 0};
	}

	public static void setPalette(int[] colors) {
		palette = colors;
		rebuildFont();
	}

	/** Takes the colours from the palette again, so changes made to its entries show. */
	public static void rebuildFont() {
		color = palette[1];
		outline = palette[2];
	}

	public static void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/** Splits s into its lines once; drawString and textHeight reuse them while s is drawn. */
	public static void layout(String s) {
		lines = split(s, '~');
		laidOut = s;
	}

	/** Drops the laid out lines and lets Text draw on the whole screen again. */
	public static void resetLayout() {
		laidOut = null;
		lines = null;
		setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static int lineHeight() {
		return height;
	}

	public static int textHeight(String s) {
		return linesOf(s).length * height;
	}

	/** The width of the widest line. */
	public static int textWidth(String s) {
		String[] l = linesOf(s);
		int w = 0;
		for (int i = 0; i < l.length; i++)
			w = Math.max(w, font.stringWidth(l[i]));
		return w;
	}

	/**
	 * Breaks s into lines no wider than width, at spaces where it can, inside a word that is wider
	 * than a line; the lines it had stay. Returns the lines with '~' between them.
	 */
	public static String wrap(String s, int width) {
		StringBuffer b = new StringBuffer();
		int start = 0;
		int space = -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '~') {
				b.append(s.substring(start, i)).append('~');
				start = i + 1;
				space = -1;
			} else if (c == ' ') {
				space = i;
			} else if (i > start && font.substringWidth(s, start, i + 1 - start) > width) {
				int end = space > start ? space : i;
				b.append(s.substring(start, end)).append('~');
				start = space > start ? space + 1 : i;
				space = -1;
			}
		}
		return b.append(s.substring(start)).toString();
	}

	public static void drawText(Graphics g, int x, int y, int anchor, int id) {
		drawString(g, x, y, anchor, get(id));
	}

	public static void drawChar(Graphics g, int x, int y, int anchor, int c) {
		drawString(g, x, y, anchor, String.valueOf((char) c));
	}

	/**
	 * Draws the lines of s in the selected font and palette, inside the clip. The anchor places
	 * the whole block of lines; each line is aligned by its horizontal part.
	 */
	public static void drawString(Graphics g, int x, int y, int anchor, String s) {
		String[] l = linesOf(s);
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= l.length * height;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= l.length * height / 2;
		anchor &= Graphics.HCENTER | Graphics.RIGHT;
		anchor |= anchor == 0 ? Graphics.LEFT | Graphics.TOP : Graphics.TOP;

		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(clipX, clipY, clipW, clipH);
		g.setFont(font);
		for (int i = 0; i < l.length; i++, y += height) {
			if (outline >>> 24 != 0) {
				g.setColor(outline);
				// One pixel left, above, right and below.
				for (int d = 0; d < 4; d++)
					g.drawString(l[i], x + (d - 1) % 2, y + (d - 2) % 2, anchor);
			}
			g.setColor(color);
			g.drawString(l[i], x, y, anchor);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private static String[] linesOf(String s) {
		return s == laidOut ? lines : split(s, '~');
	}

	private static String[] split(String s, char separator) {
		Vector v = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) >= 0) {
			v.addElement(s.substring(start, end));
			start = end + 1;
		}
		v.addElement(s.substring(start));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
