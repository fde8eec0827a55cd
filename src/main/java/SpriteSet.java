import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of palette indices that share one palette, loaded from an .lmb resource and drawn
 * through the palette in use. A draw makes an RGB image of the frame each time, as
 * MicroEmulator's drawRGB ignores the clip, the translation and alpha.
 *
 * The .lmb format, big-endian as DataInputStream reads it:
 * <pre>
 * int[16]                palette, ARGB; entry 0 is transparent
 * short                  frame count
 * per frame:
 *   short                width
 *   short                height
 *   byte[width*height]   palette indices, row by row from the top left
 * </pre>
 */
public final class SpriteSet {
	public int count;

	private int[] sheetPalette;
	/** The palette draws use: the sheet's own, or one set for the frame being painted. */
	private int[] palette;
	private int[] widths;
	private int[] heights;
	private byte[][] pixels;

	public SpriteSet(String res) throws Exception {
		DataInputStream in = new DataInputStream(SpriteSet.class.getResourceAsStream("/" + res));
		palette = sheetPalette = new int[16];
		for (int i = 0; i < 16; i++)
			sheetPalette[i] = in.readInt();
		count = in.readShort();
		widths = new int[count];
		heights = new int[count];
		pixels = new byte[count][];
		for (int f = 0; f < count; f++) {
			widths[f] = in.readShort();
			heights[f] = in.readShort();
			pixels[f] = new byte[widths[f] * heights[f]];
			in.readFully(pixels[f]);
		}
		in.close();
	}

	/**
	 * Draws frame at x, y placed by the Graphics anchor; transform 8192 mirrors it left to right,
	 * 0 draws it as it is.
	 */
	public void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
		int w = widths[frame];
		int h = heights[frame];
		byte[] src = pixels[frame];
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			int column = i % w;
			rgb[i] = palette[src[transform == 8192 ? i - column + w - 1 - column : i] & 0xff];
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, anchor);
	}

	public int getWidth(int frame) {
		return widths[frame];
	}

	public int getHeight(int frame) {
		return heights[frame];
	}

	/** The palette in use; changes to its entries show in the next draw. */
	public int[] getPalette() {
		return palette;
	}

	/** Draws with colors until the next call; null goes back to the sheet's own palette. */
	public void setPalette(int[] colors) {
		palette = colors == null ? sheetPalette : colors;
	}

	/** Drops the frames; the set then has none. */
	public void release() {
		pixels = null;
		count = 0;
	}
}
