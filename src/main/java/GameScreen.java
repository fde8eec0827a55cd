/*
 * Runs the application's front end. init plays five timed splash phases, loads fonts, palettes and
 * strings, and reads the config record. runAnimation then loops, blinking a prompt until a key
 * arrives and then showing a main menu that leads to slot selection, options, help, about or exit.
 * playSlot runs Game sessions for one save slot, with a result screen between them. The int field
 * state selects what paintBox and render draw, and keyDown feeds keyHit and keyAccepted back to
 * the loops, so each loop sets state before it calls redraw.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
	private byte difficulty;
	public boolean soundOn = true;
	private SpriteSet logos;
	/**
	 * Built in init; index 0 and index 1 are passed as the pair of palettes to every MenuDialog,
	 * and index 0 colours text in the other dialogs and painters.
	 */
	public static int[][] palettes;
	private SpriteSet title;
	/**
	 * Wraps from 99 back to 0 in runAnimation; paintBox uses it to blink the prompt.
	 */
	public int frame;
	/**
	 * Chooses the splash screen (0 to 4) that paintBox draws while state is still at its default
	 * of 0.
	 */
	private int logoPhase = 0;
	/**
	 * Values painted by paintBox: 0 splash, 2 background, 3 black while a Game runs, 4 blinking
	 * prompt, 6 result screen, 7 title only; runAnimation's menu branch runs while it is 5.
	 */
	private int state;
	/**
	 * Set to 1 by keyDown; the result-screen loop in playSlot polls it and resets it to 0
	 * afterwards.
	 */
	private int keyAccepted;
	/**
	 * Reset to 0 on each pass of runAnimation; the value 4 ends that loop.
	 */
	private int menuResult;
	private boolean keyHit;

	// info block
	public String statusText = null;
	/**
	 * The three fields below are filled from the finished Game in playSlot and drawn together on
	 * the result screen.
	 */
	public String statsText;
	public String summaryText;
	public String scoreText;

	private void init() throws Exception {
		keyAccepted = 0;
		Engine.setActive(true);

		if (!GameCanvas.hasBuffer()) {
			GameCanvas.createBuffer();
		}
		// Each splash phase resets the time mark, sets logoPhase, redraws and then calls
		// Engine.waitUntil(3000), so the phases are paced one after another.
		Engine.markTime();

		// load resources
		Text.loadFont("fontSmall");
		logos = new SpriteSet("logos.lmb");
		palettes = new int[2][];
		Text.loadStrings("txts.str");
		visible = true;
		Engine.markTime();

		// state is still 0 here, so these redraws go through the splash branch of paintBox.
		logoPhase = 0;
		loadTitle();
		redraw();
		Engine.waitUntil(3000);
		Engine.markTime();

		logoPhase = 1;
		redraw();
		Text.loadFont("fontBig");
		Text.selectFont("fontSmall");

		// Both palettes start from Text.newPalette(), and only entries 1 and 2 are overwritten.
		palettes[0] = Text.newPalette();
		palettes[0][1] = -3998849;
		palettes[0][2] = -13798051;

		palettes[1] = Text.newPalette();
		palettes[1][1] = -7752108;
		palettes[1][2] = -14922179;

		Engine.waitUntil(3000);

		Engine.markTime();
		logoPhase = 2;
		redraw();
		Engine.setBacklightOn(true);
		Engine.setVibrationOn(true);
		Engine.waitUntil(3000);

		Engine.markTime();
		logoPhase = 3;
		redraw();
		Engine.waitUntil(3000);

		Engine.markTime();
		logoPhase = 4;
		redraw();
		Engine.waitUntil(3000);

		// From here on paintBox leaves the splash branch and paints the background.
		state = 2;


		if (!SaveStore.exists()) {
			SaveStore.create("rms.bin");
		}
		SaveStore.openAll();

		// The three bytes are read in the same order saveSettings writes them: vibration,
		// backlight, difficulty.
		SaveStore rmsConfig = new SaveStore("config.dat");
		rmsConfig.open();
		DataInputStream in = rmsConfig.getInput();
		Engine.setVibrationOn(in.readByte() == 1);
		Engine.setBacklightOn(in.readByte() == 1);
		difficulty =  in.readByte();
		rmsConfig.close();

		// The logos are only needed for splash phases 0 to 2, so they are released once the splash
		// ends.
		logos.release();
		logos = null;
	}

	private void saveSettings() throws Exception {
		SaveStore rmsConfig = new SaveStore("config.dat");
		rmsConfig.open();
		DataOutputStream out = rmsConfig.getOutput();
		// Each flag is stored as 1 or 0, which init turns back into a boolean by comparing with 1.
		out.writeByte(Engine.isVibrationOn() ? 1 : 0);
		out.writeByte(Engine.isBacklightOn() ? 1 : 0);
		out.writeByte(difficulty);
		out.close();
		rmsConfig.close();
	}

	/**
	 * Loads the title sprites only when none are held, so calling it again is cheap.
	 */
	private void loadTitle() throws Exception {
		if (title == null) {
			title = new SpriteSet("title.lmb");
		}
	}

	private void unloadTitle() {
		if (title != null) {
			title.release();
		}
		// Setting null makes runAnimation() reload and repaint the title on its next pass.
		title = null;
	}

	private void paintBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The clip keeps the title above the divider line drawn at centerY; it is then widened
		// again for the glyph and the frame.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.centerY);
		paintTitle(g, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Text.selectFont("fontBig");
		Text.setPalette(palettes[0]);
		Text.drawChar(g, GameCanvas.screenWidth / 2 - 1, GameCanvas.centerY + 20, Graphics.HCENTER | Graphics.BOTTOM, 32);
		g.setColor(0xaa00);
		g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
		g.drawLine(0, GameCanvas.centerY, GameCanvas.screenWidth, GameCanvas.centerY);
	}

	/**
	 * Stacks every title frame downward using the height of frame 0 as the row pitch; with a
	 * height of 20 the frames land at yOfs, yOfs+20, yOfs+40.
	 */
	private void paintTitle(Graphics g, int yOfs) {
		if (title != null) {
			for (int line = 0; line < title.count; line++) {
				title.draw(g, line, GameCanvas.centerX, yOfs + (line * title.getHeight(0)), Graphics.TOP | Graphics.HCENTER, 0);
			}
		}
	}

	/**
	 * Runs init once, then loops at one pass per waitUntil(100) until the menu's exit item sets
	 * menuResult to 4. It releases the buffer and closes the stores only when that loop ends.
	 */
	public final void runAnimation() throws Exception {
		init();
		keyHit = false;
		state = 4;

		do {
			Text.loadFont("fontSmall");
			Engine.markTime();
			if (++frame >= 100) {
				frame = 0;
			}
			// After playSlot releases the title, this reloads it and repaints it into the back
			// buffer before the next redraw.
			if (title == null) {
				loadTitle();
				GameCanvas.getBufferGraphics().setColor(0x0);
				GameCanvas.getBufferGraphics().fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				paintTitle(GameCanvas.getBufferGraphics(), 0);
			}
			visible = true;
			redraw();
			Engine.waitUntil(100);

			menuResult = 0;

			if (state == 4) {
				// Any key in state 4 sets keyHit and moves on to the main menu; keyHit is cleared
				// at the end of every pass.
				if (keyHit) {
					state = 5;
				}

			} else if (state == 5) {
				visible = false;
				MenuDialog menu = new MenuDialog(5, 5, "fontBig", "fontBig", palettes[0], palettes[1],
						111, 6, true, Text.get(100), title);
				menu.show();
				visible = true;
				Text.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				byte choice = menu.selected;
				int proceed;
				// Items 0 and 1 both pick a save slot; 1 starts a new game in it and 0 continues
				// the game stored there.
				switch (choice) {
				case 0:
				case 1:
					String[] item = new String[6];
					// Entries 0 to 4 describe slots 1 to 5, and entry 5 is the back item, so a
					// selection of 5 leaves the slot menu.
					for (int slIdx = 0; slIdx < 5; slIdx++) {
						item[slIdx] = describeRegister(slIdx + 1);
					}
					item[5] = Text.get(80);

					MenuDialog slotMenu = new MenuDialog(5, 5, "fontBig", "fontSmall", palettes[0], palettes[1], item, true, Text.get(102), title);
					slotMenu.show();

					slotMenu.dispose();
					byte registerIndex = slotMenu.selected;
					if (registerIndex == 5) {
						break;
					}

					proceed = 1;
					if (choice == 1) {
						// Overwriting asks for confirmation only when the slot is not empty,
						// meaning its description differs from the empty-slot text; proceed
						// becomes 1 only when the first option is chosen.
						if (!describeRegister(registerIndex + 1).equals(Text.get(108))) {
							String confirmText = Text.get(106) + "~" + describeRegister(registerIndex + 1) + "~" + Text.get(107);
							slotMenu = new MenuDialog(5, 5, "fontSmall", "fontBig", palettes[0], palettes[1], 97, 2, true, confirmText, title);
							slotMenu.show();

							slotMenu.dispose();
							proceed = slotMenu.selected == 0 ? 1 : 0;
						}

						if (proceed != 0) {
							slotMenu = new MenuDialog(5, 5, "fontBig", "fontBig", palettes[0], palettes[1], true, Text.get(8), title);
							slotMenu.show();

							// The first option of this yes/no dialog turns sound on; the choice
							// travels to Game through soundOn.
							soundOn = slotMenu.selected == 0;
							slotMenu.dispose();
						}
					}

					if (proceed != 0) {
						// Continuing an empty slot shows a notice and goes back to the menu
						// without playing.
						if (choice == 0 && describeRegister(registerIndex + 1).equals(Text.get(108))) {
							SlideDialog notice = new SlideDialog(5, 5, GameCanvas.screenHeight - 55, "fontSmall", Text.get(109),
									palettes[0], 0, 20, Text.get(110), title);
							notice.show();

							notice.dispose();
							break;
						}
						// The state set here decides what the redraw below paints just before
						// playSlot takes over.
						state = choice == 1 ? 7 : 2;
						GameCanvas.drawWidget(this);
						redraw();
						Engine.waitUntil(400L);
						visible = false;
						menu.dispose();
						System.gc();
						playSlot(registerIndex + 1, choice == 1);
					}
					break;
				case 2:
					boolean optionsDone = false;
					do {
						String[] toggleItem = new String[3];
						// Only the two toggle labels are shortened: a label longer than 8
						// characters is cut to its first 9.
						for (int k = 0; k < 2; k++) {
							toggleItem[k] = Text.get(7 + k);
							if (toggleItem[k].length() > 8) {
								toggleItem[k] = toggleItem[k].substring(0, 9);
							}
						}
						// Each toggle label gets the on or off word appended for its current
						// value, so the menu is rebuilt on every pass to show fresh values.
						toggleItem[0] += (Engine.isVibrationOn() ? (" " + Text.get(10)) : (" " + Text.get(11)));
						toggleItem[1] += (soundOn ? (" " + Text.get(10)) : (" " + Text.get(11)));
						toggleItem[2] = Text.get(119);

						MenuDialog optionsMenu = new MenuDialog(7, 5, "fontBig", "fontBig", palettes[0], palettes[1], toggleItem, true, Text.get(113), title);
						optionsMenu.show();

						optionsMenu.dispose();

						MenuDialog confirm;
						switch (optionsMenu.selected) {
						case 0:
							confirm = new MenuDialog(5, 5, "fontBig", "fontBig", palettes[0], palettes[1], true, Text.get(7), title);
							confirm.show();

							Engine.setVibrationOn(confirm.selected == 0);
							confirm.dispose();
							break;
						case 1:
							confirm = new MenuDialog(5, 5, "fontBig", "fontBig", palettes[0], palettes[1], true, Text.get(8), title);
							confirm.show();

							soundOn = confirm.selected == 0;
							confirm.dispose();
							break;
						case 2:
							optionsDone = true;
							break;
						}

						// Settings are written on every pass, including the one that leaves
						// through item 2; soundOn is not among the stored bytes.
						saveSettings();
						optionsMenu.dispose();
					} while (!optionsDone);
					break;
				case 3:
					Text.selectFont("fontSmall");
					Text.resetLayout();
					SlideDialog help = new SlideDialog(5, 5, GameCanvas.screenHeight - 55, "fontSmall", Text.get(33),
							palettes[0], 0, 20, Text.get(114), title);
					visible = false;
					help.show();
					visible = true;

					help.dispose();
					// The small font is unloaded and loaded again after the dialog, before
					// returning to the menu.
					Text.unloadFont("fontSmall");
					Text.loadFont("fontSmall");
					break;
				case 4:
					Text.selectFont("fontSmall");
					Text.resetLayout();
					// The about text is assembled from string-table entries, the MIDlet-Version
					// property of the running MIDlet and "~" separators.
					String aboutText = Text.get(171) + "~" + Text.get(172) + " " + AppLink.midlet.getAppProperty("MIDlet-Version") + "~" + Text.get(173) + "~~" + Text.get(14);
					SlideDialog about = new SlideDialog(5, 5, GameCanvas.screenHeight - 5 - 10, "fontSmall", aboutText, palettes[0], 0, 17, Text.get(115), title);
					visible = false;
					about.show();
					visible = true;

					about.dispose();
					Text.unloadFont("fontSmall");
					Text.loadFont("fontSmall");
					break;
				case 5:
					menuResult = 4;
				}

				// Every menu branch falls back to state 5, so the menu shows again on the next
				// pass unless menuResult is 4.
				state = 5;
			}
			keyHit = false;
			Text.unloadFont("fontSmall");
		} while (menuResult != 4);

		GameCanvas.releaseBuffer();
		SaveStore.closeAll();
	}

	/**
	 * Reads the level byte of slot file regN.dat. Level 0 gives the empty-slot text; otherwise it
	 * reads an int after the level and pads one-digit levels with a space, so level 7 with 1500
	 * gives "<103>:  7   <56>: 1500" while level 12 gives "<103>: 12   <56>: 1500".
	 */
	private static String describeRegister(int slotIdx) throws Exception {
		String regState = "";
		SaveStore rms = new SaveStore("reg" + slotIdx + ".dat");
		rms.open();
		DataInputStream in = rms.getInput();
		byte level = in.readByte();
		if (level == 0) {
			regState = Text.get(108);
		} else {
			regState += Text.get(103) + ": " + (level <= 9 ? " " : "") + level + "   ";
			regState += Text.get(56) + ": " + in.readInt();
		}
		in.close();
		rms.close();
		return regState;
	}

	/**
	 * Reads only the leading level byte of the slot file, the same byte describeRegister tests for
	 * zero.
	 */
	private static int readRegister(int slotIdx) throws Exception {
		SaveStore rms = new SaveStore("reg" + slotIdx + ".dat");
		rms.open();
		DataInputStream in = rms.getInput();
		int level = in.readByte();
		in.close();
		rms.close();
		return level;
	}

	/**
	 * Keeps starting Games for the slot until a result of 1, 3 or 4 ends the loop. After the first
	 * round isNew is false, so later rounds read the saved level again. Any exception is printed,
	 * and the screen always returns to state 2.
	 */
	private void playSlot(int slot, boolean isNew) {
		try {
			int result;
			do {
				visible = true;
				int savedLevel = !isNew ? readRegister(slot) : 0;
				loadTitle();

				SlideDialog dialog;
				// A new game first shows two text dialogs below the title, offset by the height of
				// its first frame.
				if (isNew) {
					state = 7;
					redraw();
					int y = title.getHeight(0);

					dialog = new SlideDialog(5, 5 + y, GameCanvas.screenHeight - 20 - y, "fontSmall", Text.get(178), palettes[0], 0, 20, null, title);
					dialog.show();
					dialog.dispose();
					redraw();

					dialog = new SlideDialog(5, 5 + y, GameCanvas.screenHeight - 20 - y, "fontSmall", Text.get(179), palettes[0], 0, 20, null, title);
					dialog.show();
					dialog.dispose();
					redraw();
				}

				state = 2;
				Engine.resetKeys();
				// A saved level of 10 or more does not start a Game; instead it shows a notice and
				// forces result 4 to leave the loop.
				if (savedLevel < 10) {
					visible = true;
					redraw();
					visible = false;
					// The title is released before the Game is built and reloaded after it is
					// disposed.
					unloadTitle();
					System.gc();
					Game game = new Game((byte) slot, isNew, soundOn);
					state = 3;
					game.show();
					result = game.result;
					statsText = "" + game.basePoints + "~" + game.bonusPoints + "~" + game.timePoints + "~"
							+ game.itemPoints + "~" + game.extraPoints;
					summaryText = "" + (game.basePoints + game.bonusPoints + game.timePoints + game.itemPoints + game.extraPoints);
					// A negative score is shown as 0; a score of -50 shows "0".
					scoreText = "" + (game.score < 0 ? 0 : game.score);
					game.dispose();
					System.gc();
					state = 2;
					visible = true;
					redraw();
					loadTitle();
					redraw();
					visible = false;
					System.gc();

					// show the result screen until a key is pressed
					if (result != 1 && result != 4 && result != 3) {
						Text.selectFont("fontSmall");
						statusText = Text.get(151);
						state = 6;
						visible = true;
						do {
							Engine.markTime();
							redraw();
							Engine.waitUntil(100);
						} while (keyAccepted != 1);
					}

					state = 2;
					visible = true;
					redraw();
					visible = false;
					// keyAccepted is cleared so the next result screen waits for a fresh key.
					keyAccepted = 0;
					isNew = false;
					state = 0;
				} else {
					result = 4;

					dialog = new SlideDialog(5, 5, GameCanvas.screenHeight - 55, "fontSmall", Text.get(121),
							palettes[0], 0, 20, null, title);
					dialog.show();
					dialog.dispose();
				}
			} while (result != 1 && result != 4 && result != 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = 2;
		visible = true;
		redraw();
	}

	/**
	 * Chooses what to paint from state, and from logoPhase while state is 0. States 2 and 6 paint
	 * the background into both the given graphics and the back buffer. States 3 and 5, and state 7
	 * without a title, end with a plain black screen.
	 */
	public final void paintBox(Graphics g, boolean fullRepaint) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (state == 0) {
			switch (logoPhase) {
			case 0:
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				Text.setPalette(new int[]{0, 0xff000000, 0, 0});
				// The text sits below the logo: with centerY 160 and a logo height of 40 it is
				// centred at y = 160 + 20 + 20 = 200. Phases 1 and 2 place it above instead.
				Text.drawString(g, GameCanvas.centerX, GameCanvas.centerY + logos.getHeight(0) / 2 + 20, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.get(0), GameCanvas.screenWidth));
				break;
			case 1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				Text.setPalette(new int[]{0, 0xff000000, 0, 0});
				Text.drawString(g, GameCanvas.centerX, GameCanvas.centerY - logos.getHeight(1) / 2 - 20, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.get(1), GameCanvas.screenWidth));
				break;
			case 2:
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				Text.setPalette(new int[]{0, 0xff000000, 0, 0});
				Text.drawString(g, GameCanvas.centerX, GameCanvas.centerY - logos.getHeight(2) / 2 - 20, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.get(2),
						GameCanvas.screenWidth * 2 / 3));
				break;
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				title.draw(g, 0, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
				break;
			case 4:
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				String str = Text.wrap(Text.get(177), GameCanvas.screenWidth);
				Text.layout(str);
				Text.setPalette(new int[]{0, 0xff000000, 0, 0});
				Text.drawString(g, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER, str);
				break;
			}

			// Only phases 0 to 2 draw a logo frame, indexed by the phase itself; phase 3 draws the
			// first title frame instead.
			if (logos != null && logoPhase < 3) {
				logos.draw(g, logoPhase, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
				return;
			}
		} else {
			if (state == 2) {
				paintBackground(g);
				paintBackground(GameCanvas.getBufferGraphics());
				return;
			}
			if (state == 6) {
				paintBackground(g);
				paintBackground(GameCanvas.getBufferGraphics());
				Text.selectFont("fontSmall");
				Text.layout(statusText);
				g.setColor(0);
				// Blacks out the area below the divider, inside the border, so the left-aligned
				// status line and the right-aligned columns of stats, total and score are drawn on
				// a clean area.
				g.fillRect(1, GameCanvas.centerY + 2, GameCanvas.screenWidth - 2, GameCanvas.centerY - 4);
				Text.drawString(g, 3, GameCanvas.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM, statusText);
				Text.drawString(
						g,
						GameCanvas.screenWidth - 3,
						GameCanvas.screenHeight - 3,
						Graphics.RIGHT | Graphics.BOTTOM,
						statsText + "~" + summaryText + "~" + scoreText);

				return;

			} else if (state != 3) {
				if (state == 4) {
					if (title != null) {
						g.setColor(0);
						g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						paintTitle(g, 0);
					} else {
						g.setColor(0);
						g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
					// The prompt shows while frame % 10 is 0 to 4 and hides for 5 to 9, so it
					// blinks on a ten-pass cycle.
					if (frame % 10 < 5) {
						Text.selectFont("fontBig");
						Text.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						Text.setPalette(palettes[0]);
						Text.drawString(g, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.get(101), GameCanvas.screenWidth - 2));
					}

					return;
				}
				if (state != 7) {
					return;
				}
				if (title != null) {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					paintTitle(g, 0);
					return;
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}

	}

	/**
	 * Draws the background only in state 2 and plain black in every other state.
	 */
	public final void render(Graphics g) {
		switch (state) {
		case 2:
			paintBackground(g);
			return;

		default:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
	}

	public final void keyDown(int keyCode, int gameKey) {
		// keyHit is set for every key, whatever the state; runAnimation tests it only in state 4.
		keyHit = true;

		// In the menu only game key 9 or key codes -5 and 53 (MIDP KEY_NUM5) count. On the result
		// screen any key counts.
		if ((gameKey == 9 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) && state == 5) {
			keyAccepted = 1;
		}
		if (state == 6) {
			keyAccepted = 1;
		}
	}
}
