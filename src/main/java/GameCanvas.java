import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that paints the widget stack and dispatches key input
 * to the top widget.
 */
public final class GameCanvas extends FullCanvas {
	/** Shared instance of the canvas, a singleton. */
	private static GameCanvas instance;
        
		public static int screenWidth;
		public static int screenHeight;
		public static int centerX;
		public static int centerY;
		
		private static BaseScreen[] widgets;
		private static int widgetCount;
		
		private static Image buffer;
		private static boolean bufferLocked;

		/** When true, the entire canvas will be repainted. */
		private static boolean fullRepaint;

		/** Current state of the keys. The bit corresponding to that key will be set. */
		public static int keyMask;
		
		public static void init() {
			// Every call re-shows the canvas; only the first builds the shared state.
			if (instance == null) { // Singleton
				instance = new GameCanvas();
				screenWidth = instance.getWidth();
				centerX = screenWidth / 2;
				screenHeight = instance.getHeight();
				centerY = screenHeight / 2;
				
				// Room for 10 widgets; an eleventh add, or removing from an empty stack, throws
				// ArrayIndexOutOfBoundsException.
				widgets = new BaseScreen[10];
				widgetCount = 0;
				
				buffer = null;
				bufferLocked = false;
				
				fullRepaint = true;
				keyMask = 0;
			}
			Display.getDisplay(AppLink.midlet).setCurrent(instance);
		}
		
		public static void addWidget(BaseScreen widget) {
			// The last widget added is the top one and the only one that gets keys.
			widgets[widgetCount++] = widget; 
		}
		
		public static void removeWidget() {
			widgets[--widgetCount] = null;
		}
		
		public static void refresh() {
			instance.repaint();
			// serviceRepaints makes refresh return only after the pending paint has run.
			instance.serviceRepaints();
		}
		
		/**
		 * Creates off-screen buffer to help with double-buffering.
		 */
		public static void createBuffer() throws Exception {
			if (buffer == null)
				buffer = Image.createImage(screenWidth, screenHeight);
		}

		/**
		 * Dispose off-screen buffer.
		 */
		public static void releaseBuffer() {
			buffer = null;
		}

		public static boolean hasBuffer() {
			return buffer != null;
		}
		
		/**
		 * Gets graphics from the off-screen buffer, if it exists.
		 */
		public static Graphics getBufferGraphics() {
			if (buffer == null)
				return null;
			else
				return buffer.getGraphics();
		}
		
		/**
		 * Paints the widget onto the off-screen buffer while holding the buffer lock.
		 */
		public static void drawWidget(BaseScreen widget) {
			if (buffer != null) {
				// Waits, since paint may be copying the buffer on another thread.
				while (!tryLock())
					System.currentTimeMillis();
				try {
					widget.render(buffer.getGraphics());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached even when render throws, as the exception is caught above.
				unlock();
			}
		}
		
		
		private static synchronized boolean tryLock() {
			if (!bufferLocked) {
				bufferLocked = true;
				return true;
			}
			return false;
		}

		private static synchronized void unlock() {
			bufferLocked = false;
		}
		
		/**
		 * Invoked when the Canvas is hidden.
		 */
		public final void hideNotify() {
			for (int i = 0; i < widgetCount; i++)
				widgets[i].onHide();

			// Release events may be missed while hidden, so all keys are treated as up and the
			// next paint is full.
			fullRepaint = true;
			keyMask = 0;
		}
		/**
		 * Invoked when the Canvas is shown.
		 */
		public final void showNotify() {
			for (int i = 0; i < widgetCount; i++)
				widgets[i].onShow();
		}
		
		/**
		 * Called when the canvas must repaint itself
		 */
		public final void paint(Graphics g) {
			try {
				g.setClip(0, 0, screenWidth, screenHeight);
				// tryLock instead of waiting: if drawWidget holds the buffer, this frame skips the
				// copy and paints widgets only.
				if (buffer != null && tryLock()) {
					g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					unlock();
				}
				for (int i = 0; i < widgetCount; i++)
					if (widgets[i].visible)
						widgets[i].paintBox(g, fullRepaint);
				fullRepaint = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Called when the user presses down on a key.
		 */
		public final void keyPressed(int keyCode) {
			int key = normalizeKey(keyCode);
			int gameKey = toGameKey(keyCode);

			setKeyState(key, gameKey, true);
			// The key mask is updated even when no visible widget receives the key.
			if (widgetCount > 0 && widgets[widgetCount - 1].visible)
				widgets[widgetCount - 1].keyDown(key, gameKey);
		}

		/**
		 * Called when the player releases a key.
		 */
		public final void keyReleased(int keyCode) {
			int key = normalizeKey(keyCode);
			int gameKey = toGameKey(keyCode);

			setKeyState(key, gameKey, false);
			if (widgetCount > 0 && widgets[widgetCount - 1].visible)
				widgets[widgetCount - 1].keyUp(key, gameKey);
		}
		
		/**
		 * Keeps standard key codes and maps any other key to its game action
		 * (up, left, right, down), or 0.
		 */
		private int normalizeKey(int keyCode) {
			switch (keyCode) {
				// 0 - 9
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
				case Canvas.KEY_NUM0:
				// # *
				case Canvas.KEY_STAR:
				case Canvas.KEY_POUND:
				// soft keys
				case -5:
				case -6:
				case -7:
					// Standard keys.
					return keyCode;
				default:
					// Directions come back as Canvas action constants, not the codes from
					// toGameKey.
					switch (getGameAction(keyCode)) {
					case UP:
						// Up
						return UP;
					case LEFT:
						// Left
						return LEFT;
					case RIGHT:
						// Right
						return RIGHT;
					case DOWN:
						// Down
						return DOWN;
					default:
						// soft keys
						if (keyCode == -5)
							return -5;
						if (keyCode == -6)
							return -6;
						if (keyCode == -7)
							return -7;
						return 0;
					}
			}
		}

		/**
		 * Maps a key code to a direction: 1 up, 2 down, 3 left, 4 right,
		 * 5 up-left, 6 up-right, 7 down-left, 8 down-right, 9 fire, 0 none.
		 */
		private int toGameKey(int keyCode) {
			// Keypad digits are matched before getGameAction, so they map by their position on the
			// pad.
			switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
				return 0;
			case Canvas.KEY_NUM0:
				return 0;
			case Canvas.KEY_NUM1:
				return 5;
			case Canvas.KEY_NUM2:
				return 1;
			case Canvas.KEY_NUM3:
				return 6;
			case Canvas.KEY_NUM4:
				return 3;
			case Canvas.KEY_NUM5:
				return 9;
			case Canvas.KEY_NUM6:
				return 4;
			case Canvas.KEY_NUM7:
				return 7;
			case Canvas.KEY_NUM8:
				return 2;
			case Canvas.KEY_NUM9:
				return 8;
			default:
				switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case LEFT:
					return 3;
				case RIGHT:
					return 4;
				case DOWN:
					return 2;
				case FIRE:
				case GAME_A:
				case GAME_B:
				case GAME_C:
				case GAME_D:
					return 9;
				default:
					return 0;
				}
			}
		}
		
		/**
		 * Bits 0-9 are digits, 10 pound, 11 star, 16 to 18 soft keys, 19 to 27 game keys 1 to 9;
		 * one key can set two bits, as '5' sets 5 and 27.
		 */
		private static void setKeyState(int keyCode, int gameKey, boolean pressed) {
			int bits = 0;
			switch (keyCode) {
			case -7:
				bits |= 1 << 17;
				break;
			case -6:
				bits |= 1 << 16;
				break;
			case -5:
				bits |= 1 << 18;
				break;
			case Canvas.KEY_POUND:
				bits |= 1 << 10;
				break;
			case Canvas.KEY_STAR:
				bits |= 1 << 11;
				break;
			case Canvas.KEY_NUM0:
				bits |= 1;
				break;
			case Canvas.KEY_NUM1:
				bits |= 1 << 1;
				break;
			case Canvas.KEY_NUM2:
				bits |= 1 << 2;
				break;
			case Canvas.KEY_NUM3:
				bits |= 1 << 3;
				break;
			case Canvas.KEY_NUM4:
				bits |= 1 << 4;
				break;
			case Canvas.KEY_NUM5:
				bits |= 1 << 5;
				break;
			case Canvas.KEY_NUM6:
				bits |= 1 << 6;
				break;
			case Canvas.KEY_NUM7:
				bits |= 1 << 7;
				break;
			case Canvas.KEY_NUM8:
				bits |= 1 << 8;
				break;
			case Canvas.KEY_NUM9:
				bits |= 1 << 9;
				break;
			}
			// Directions from normalizeKey match no case above, so they set only their game-key
			// bit.
			switch (gameKey) {
			case 1:
				bits |= 1 << 19;
				break;
			case 2:
				bits |= 1 << 20;
				break;
			case 3:
				bits |= 1 << 21;
				break;
			case 4:
				bits |= 1 << 22;
				break;
			case 5:
				bits |= 1 << 23;
				break;
			case 6:
				bits |= 1 << 24;
				break;
			case 7:
				bits |= 1 << 25;
				break;
			case 8:
				bits |= 1 << 26;
				break;
			case 9:
				bits |= 1 << 27;
				break;
			}
			// Keys sharing a game key share its bit, so releasing either clears it.
			if (pressed)
				keyMask |= bits;
			else
				keyMask &= ~bits;
		}

}
