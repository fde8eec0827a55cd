/*
 * Runs a character-sheet screen as a blocking per-frame loop. keyDown stores one pending command,
 * handleCommand applies it to a small state machine (main menu, items, traits, message, settings
 * and a confirm state numbered 8) and to game.selectedItem, and paintBox and paintContent draw the
 * panels into the canvas buffer. initLayout must run first because every panel's geometry derives
 * from the font's line height. A full repaint draws every panel, while a partial one redraws only
 * the panels tied to the current state. The loop ends on quit or resume, and only quit sets the
 * game's next-screen fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CharacterSheetScreen extends BaseScreen {

    /**
     * Values of state. Only STATE_QUIT and STATE_RESUME end the loop in runAnimation. The literal
     * 8 is used as a further state for the quit confirmation.
     */
    private static final byte STATE_INIT = 0;
    private static final byte STATE_QUIT = 1;
    private static final byte STATE_RESUME = 2;
    private static final byte STATE_MAIN_MENU = 3;
    private static final byte STATE_ITEMS = 4;
    private static final byte STATE_TRAITS = 5;
    private static final byte STATE_MESSAGE = 6;
    private static final byte STATE_SETTINGS = 7;

    /**
     * Values of pendingCommand, set by keyDown. Zero means no command, and handleCommand resets
     * pendingCommand to zero after every frame.
     */
    private static final int CMD_SELECT = 1;
    private static final int CMD_LEFT = 2;
    private static final int CMD_RIGHT = 3;
    private static final int CMD_UP = 4;
    private static final int CMD_DOWN = 5;

    private Game game;

    /**
     * Chooses which branch of handleCommand runs and which panels a partial repaint redraws.
     */
    private byte state;

    /**
     * One-line box at the top of the left column that shows the summed point total.
     */
    private int infoX;
    private int infoY;
    private int infoWidth;
    private int infoHeight;

    /**
     * Top-left corner of the left column. It equals the panel corner.
     */
    private int originX;
    private int originY;
    private int columnWidth;
    private int infoTopOffset;

    /**
     * Four-row box under the info box that holds the stat labels and their values.
     */
    private int statsX;
    private int statsY;
    private int statsHeight;
    private int statsWidth;

    /**
     * Trait list in the right column at the panel top: a header row plus six trait rows.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;

    /**
     * Menu box in the left column. It is aligned with the top of the detail panel and is reused
     * for the settings and confirm views.
     */
    private int menuX;
    private int menuY;
    private int menuHeight;
    private int menuWidth;

    /**
     * Right-column panel below the trait list. It shows item stats, a trait description or the
     * status message.
     */
    private int detailX;
    private int detailY;
    private int detailHeight;
    private int detailWidth;

    /**
     * Backing area painted behind all boxes on a full repaint. Its height is fixed at 128 and it
     * is centred vertically.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Height of one row in every box: the font line height plus one pixel.
     */
    private int lineHeight;

    /**
     * Cursor ranges kept by handleCommand: menuCursor and traitPage run 0..5, optionsCursor runs
     * 0..2 and confirmCursor is 0 or 1.
     */
    private int pendingCommand;
    private int menuCursor;
    private int traitPage;
    private int confirmCursor;
    private int optionsCursor;

    /**
     * RGB components for the pulsing effects. The base components feed fillHighlight and the
     * highlight components feed drawPulseFrame, and each is dimmed by an offset taken from
     * animationTick.
     */
    private int highlightR;
    private int highlightG;
    private int highlightB;
    private int baseHighlightR;
    private int baseHighlightG;
    private int baseHighlightB;
    private int cornerPulseOffset;
    /**
     * Frame counter that runs 0..100 and drives both pulse offsets.
     */
    private int animationTick;

    /**
     * backgroundPending clears the real screen once. showDiceFormula switches the item roll
     * between dice and range form. needsRepaint forces a full buffer redraw on the next paint.
     */
    private boolean backgroundPending;
    private boolean showDiceFormula = false;
    private boolean needsRepaint;

    /**
     * Sets the colours and font, then derives all geometry from lineHeight. Example: if
     * Text.lineHeight() returns 9, then lineHeight is 10, statsHeight is 40, listHeight and
     * detailHeight are 69, and menuHeight is 70.
     */
    private void initLayout() throws Exception {
        backgroundPending = true;
        baseHighlightR = 219;
        baseHighlightG = 92;
        baseHighlightB = 255;
        highlightR = 250;
        highlightG = 243;
        highlightB = 59;
        animationTick = 0;
        needsRepaint = true;

        Text.loadFont("fontSmall");
        Text.loadFontMetrics("fontSmall");
        Text.selectFont("fontSmall");

        // Four palette entries are handed to Text before the font is rebuilt, so the rebuilt font
        // uses them.
        int[] colors = {0, 0xFF000D00, 0, 0};
        Text.setPalette(colors);
        Text.rebuildFont();

        // Must come after the font is selected and rebuilt, because every box height below depends
        // on it.
        lineHeight = Text.lineHeight() + 1;

        statsHeight = lineHeight * 4;
        listHeight = lineHeight * 7 - 1;
        detailHeight = lineHeight * 7 - 1;
        columnWidth = 41;
        infoTopOffset = 0;
        infoHeight = lineHeight;
        infoWidth = columnWidth - 1;
        statsWidth = infoWidth;
        menuHeight = lineHeight * 7;

        // Centres the fixed-height panel on GameCanvas.centerY. Example: centerY 104 gives panelY
        // = 104 - 64 - 1 = 39.
        panelWidth = GameCanvas.screenWidth - 2;
        panelHeight = 128;
        panelY = GameCanvas.centerY - panelHeight / 2 - 1;
        panelX = 0;
        originX = panelX;
        originY = panelY;

        // The info box sits one pixel below the origin, and the stats box starts two pixels below
        // the info box. Example: infoY 40 with lineHeight 10 gives statsY 52.
        infoX = originX;
        infoY = originY + infoTopOffset + 1;

        statsX = infoX;
        statsY = infoY + infoHeight + 2;

        listY = panelY;
        menuWidth = columnWidth - 1;

        // The right column starts two pixels past the 41-pixel left column and stops one pixel
        // short of the screen edge. Example: screenWidth 176 gives detailX 43 and detailWidth 132.
        // The detail panel starts two pixels below the trait list.
        detailX = originX + columnWidth + 2;
        detailY = listY + listHeight + 2;
        detailWidth = GameCanvas.screenWidth - detailX - 1;

        listX = detailX;
        listWidth = detailWidth;

        // The menu shares its top edge with the detail panel, so the two columns line up below the
        // list.
        menuX = originX;
        menuY = detailY;
    }

    /**
     * STATE_INIT covers only the layout setup. The screen is marked visible once the geometry and
     * font are ready, and it then opens on the main menu.
     */
    public final void runAnimation() throws Exception {
        state = STATE_INIT;
        initLayout();
        state = STATE_MAIN_MENU;
        visible = true;

        for (;;) {
            // Each frame applies at most one command, redraws, clears the engine's key state and
            // waits on Engine.waitUntil(75) before advancing the animation counter.
            Engine.markTime();
            handleCommand();
            redraw();
            Engine.resetKeys();
            Engine.waitUntil(75);
            animationTick++;

            // The counter wraps to 0 after 100, so animationTick stays within 0..100.
            if (animationTick > 100) {
                animationTick = 0;
            }

            if (state == STATE_QUIT || state == STATE_RESUME) {
                break;
            }
        }

        // Only quitting writes the next-screen fields. Resuming leaves them as they were.
        if (state == STATE_QUIT) {
            game.nextScreen = 6;
            game.nextScreenMode = 1;
            game.nextScreenParam = 48;
        }

        // Reloads and reselects the small font after the loop ends. The palette set in initLayout
        // is not applied again here.
        Text.loadFont("fontSmall");
        Text.loadFontMetrics("fontSmall");
        Text.selectFont("fontSmall");
        Text.rebuildFont();
    }

    /**
     * Applies pendingCommand once and then clears it, so each key press acts in one frame only.
     * UP, DOWN and SELECT always request a full repaint. LEFT and RIGHT request one only when they
     * act in the item view.
     */
    private void handleCommand() {
        switch (pendingCommand) {
        case CMD_SELECT:
            needsRepaint = true;
            if (state == STATE_MAIN_MENU) {
                // Rows 1..4 open their views, and row 5 opens the confirm state with its cursor on
                // row 0. menuCursor then resets, so returning to the menu starts on row 0.
                switch (menuCursor) {
                case 0:
                    // Row 0 sets STATE_RESUME, which ends the loop in runAnimation without setting a
                    // next screen.
                    state = STATE_RESUME;
                    break;
                case 1:
                    state = STATE_ITEMS;
                    break;
                case 2:
                    state = STATE_TRAITS;
                    break;
                case 3:
                    state = STATE_MESSAGE;
                    break;
                case 4:
                    state = STATE_SETTINGS;
                    break;
                case 5:
                    confirmCursor = 0;
                    state = 8;
                    break;
                default:
                    break;
                }
                menuCursor = 0;
            } else if (state == STATE_SETTINGS) {
                // Rows 0 and 1 toggle a setting and stay in this view. Only row 2 returns to the
                // main menu.
                if (optionsCursor == 0) {
                    Engine.setVibrationOn(!Engine.isVibrationOn());
                } else if (optionsCursor == 1) {
                    game.settingEnabled = !game.settingEnabled;
                } else if (optionsCursor == 2) {
                    state = STATE_MAIN_MENU;
                }
            } else if (state == 8) {
                // Only cursor 1 quits. Any other value goes back to the menu with the cursor
                // reset.
                if (confirmCursor == 1) {
                    state = STATE_QUIT;
                } else {
                    state = STATE_MAIN_MENU;
                    confirmCursor = 0;
                }
            } else {
                // In the items, traits and message views, select returns to the main menu.
                state = STATE_MAIN_MENU;
            }
            break;

        case CMD_LEFT:
            // Moves to the nearest enabled item below the current one. previousEnabledIndex
            // returns the current index when there is none.
            if (state == STATE_ITEMS && game.selectedItem > 0) {
                needsRepaint = true;
                game.selectedItem = previousEnabledIndex();
            }
            break;

        case CMD_RIGHT:
            // Moves to the nearest enabled item above the current one. nextEnabledIndex keeps the
            // current index when none is left.
            if (state == STATE_ITEMS && game.selectedItem < game.itemAvailable.length) {
                needsRepaint = true;
                game.selectedItem = nextEnabledIndex();
            }
            break;

        case CMD_UP:
            needsRepaint = true;
            // The menu, trait page and settings cursors wrap from their first row to their last.
            // Example: menuCursor 0 becomes 5. In the confirm state, UP always selects row 0.
            if (state == STATE_MAIN_MENU) {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 5;
                }
            } else if (state == STATE_TRAITS) {
                if (traitPage > 0) {
                    traitPage--;
                } else {
                    traitPage = 5;
                }
            } else if (state == STATE_ITEMS) {
                if (game.selectedItem < game.itemAvailable.length) {
                    game.selectedItem = previousEnabledIndex();
                }
            } else if (state == STATE_SETTINGS) {
                if (optionsCursor > 0) {
                    optionsCursor--;
                } else {
                    optionsCursor = 2;
                }
            } else if (state == 8) {
                confirmCursor = 0;
            }
            break;

        case CMD_DOWN:
            needsRepaint = true;
            // DOWN mirrors UP: the cursors wrap from their last row to row 0, and in the confirm
            // state DOWN always selects row 1.
            if (state == STATE_MAIN_MENU) {
                if (menuCursor < 5) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
            } else if (state == STATE_TRAITS) {
                if (traitPage < 5) {
                    traitPage++;
                } else {
                    traitPage = 0;
                }
            } else if (state == STATE_ITEMS) {
                if (game.selectedItem < game.itemAvailable.length) {
                    game.selectedItem = nextEnabledIndex();
                }
            } else if (state == STATE_SETTINGS) {
                if (optionsCursor < 2) {
                    optionsCursor++;
                } else {
                    optionsCursor = 0;
                }
            } else if (state == 8) {
                confirmCursor = 1;
            }
            break;

        default:
            break;
        }

        pendingCommand = 0;
    }

    /**
     * Resets the clip to the whole screen and, on the first call only, paints the real screen
     * black. All content then goes into GameCanvas's buffer graphics, not into g.
     */
    public final void paintBox(Graphics g, boolean fullRepaint) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (backgroundPending) {
            backgroundPending = false;
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        Graphics buffer = GameCanvas.getBufferGraphics();
        // A partial repaint draws only the state-driven panels over what the buffer already holds.
        if (!fullRepaint && !needsRepaint) {
            paintContent(buffer, false);
        } else {
            // A full repaint clears the buffer and fills a frame 2 pixels beyond the panel's left
            // and top edges. Its size is panelWidth + 6 by panelHeight + 4. Every panel is then
            // drawn on top of it.
            buffer.setColor(0);
            buffer.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            buffer.setColor(2983168);
            buffer.fillRect(panelX - 2, panelY - 2, panelWidth + 6, panelHeight + 4);
            paintContent(buffer, true);
        }

        // Cleared after every paint, so a later partial repaint draws only the state's own panels.
        needsRepaint = false;
    }

    /**
     * The offset is |tick % 10 - 5| * 5, a triangle wave from 0 to 25 with a 10-tick period.
     * Example: tick 0 gives 25, tick 5 gives 0 and tick 7 gives 10. The smallest base component is
     * 92, so no component goes below 67.
     */
    private void fillHighlight(Graphics g, int x, int y, int w, int h) {
        cornerPulseOffset = Math.abs(animationTick % 10 - 5) * 5;
        g.setColor(baseHighlightR - cornerPulseOffset, baseHighlightG - cornerPulseOffset, baseHighlightB - cornerPulseOffset);
        g.fillRect(x, y, w, h);
    }

    /**
     * The offset is |tick % 20 - 10| * 10, which runs 0..100 with a 20-tick period. Example: tick
     * 3 gives 70, so the colour is 180, 173 and -11, clamped to 0. Clamping is needed because
     * Graphics.setColor(int, int, int) rejects components outside 0..255. Both pulse methods
     * overwrite cornerPulseOffset.
     */
    private void drawPulseFrame(Graphics g, int x, int y, int w, int h) {
        cornerPulseOffset = Math.abs(animationTick % 20 - 10) * 10;
        int r = highlightR - cornerPulseOffset;
        int gr = highlightG - cornerPulseOffset;
        int b = highlightB - cornerPulseOffset;
        if (r < 0) {
            r = 0;
        }
        if (gr < 0) {
            gr = 0;
        }
        if (b < 0) {
            b = 0;
        }
        g.setColor(r, gr, b);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws up to five boxes in a fixed order. Info and stats are drawn only on a full repaint.
     * The list, menu and detail boxes are also redrawn when the current state focuses them.
     */
    private void paintContent(Graphics g, boolean fullRepaint) {
        Text.selectFont("fontSmall");

        if (fullRepaint) {
            g.setColor(0xFFFFFF);
            g.fillRect(infoX, infoY, infoWidth, infoHeight);
            Text.drawString(g, infoX + 1, infoY + 1, Graphics.TOP | Graphics.LEFT, Text.get(56) + ":");

            // The total is the sum of six game point fields, right-aligned at the box's right
            // edge.
            Text.drawString(g, infoX + infoWidth, infoY + 1, Graphics.TOP | Graphics.RIGHT, "" + (game.basePoints + game.bonusPoints + game.timePoints + game.itemPoints + game.extraPoints + game.score));

            g.setColor(0);
            g.drawRect(infoX, infoY, infoWidth, infoHeight);
        }

        if (fullRepaint) {
            paintStripes(g, 4, statsX, statsY, statsWidth);
            // Each label is the first three characters of its text plus a colon. substring(0, 3)
            // throws if a text is shorter than three characters.
            Text.drawString(g, statsX + 1, statsY + 1, Graphics.TOP | Graphics.LEFT, Text.get(57).substring(0, 3) + ":");
            Text.drawString(g, statsX + 1, statsY + lineHeight, Graphics.TOP | Graphics.LEFT, Text.get(58).substring(0, 3) + ":");
            Text.drawString(g, statsX + 1, statsY + lineHeight * 2, Graphics.TOP | Graphics.LEFT, Text.get(59).substring(0, 3) + ":");
            Text.drawString(g, statsX + 1, statsY + lineHeight * 3, Graphics.TOP | Graphics.LEFT, Text.get(60).substring(0, 3) + ":");

            // Counts every trait with a level above zero across the whole array, index 0 included.
            // Example: attributes[6] = 50 with three learned traits shows 50 - 21 = 29.
            int learned = 0;
            for (int n = 0; n < game.traitLevels.length; n++) {
                if (game.traitLevels[n] > 0) {
                    learned++;
                }
            }

            // each learned trait costs 7 of the base value
            Text.drawString(g, statsX + statsWidth - 3, statsY + 1, Graphics.TOP | Graphics.RIGHT, "" + (game.attributes[6] - learned * 7));
            Text.drawString(g, statsX + statsWidth - 3, statsY + lineHeight, Graphics.TOP | Graphics.RIGHT, "" + game.player.power);
            Text.drawString(g, statsX + statsWidth - 3, statsY + lineHeight * 2, Graphics.TOP | Graphics.RIGHT, "" + game.player.guard);
            // Shows the player's current health over vitalsMax.
            Text.drawString(g, statsX + statsWidth - 3, statsY + lineHeight * 3, Graphics.TOP | Graphics.RIGHT, "" + game.player.sprite.health + "/" + game.player.vitalsMax);

            g.setColor(0);
            g.drawRect(statsX, statsY, statsWidth, statsHeight);
        }

        // Draws a header row and six striped rows. In the traits view, the highlight is filled
        // before the text so that the text stays readable on top.
        if (fullRepaint || state == STATE_TRAITS) {
            g.setColor(0x84E254);
            g.fillRect(listX, listY, listWidth, lineHeight);
            paintStripes(g, 6, listX, listY + lineHeight, listWidth);

            if (state == STATE_TRAITS) {
                // Uses row traitPage + 1 because row 0 is the header. traitPage 0..5 matches trait
                // indices 1..6.
                fillHighlight(g, listX, listY + lineHeight * (traitPage + 1), listWidth, lineHeight);
            }

            Text.drawText(g, listX + listWidth / 2, listY + 1, Graphics.TOP | Graphics.HCENTER, 61);

            // Rows 1..6 show trait i's name (text 62 + i) and its level, or "--" when it is not
            // learned. traitLevels needs at least 7 entries.
            for (int i = 1; i < 7; i++) {
                byte value = game.traitLevels[i];
                String text = value > 0 ? Text.get(62 + i) + " " + value : "--";
                Text.drawString(g, listX + listWidth / 2, listY + lineHeight * i, Graphics.TOP | Graphics.HCENTER, text);
            }

            g.setColor(0);
            g.drawLine(listX, listY + lineHeight, listX + listWidth, listY + lineHeight);
            // A pulsing frame marks the panel that has focus. Unfocused panels get a plain black
            // outline.
            if (state == STATE_TRAITS) {
                drawPulseFrame(g, listX, listY, listWidth, listHeight);
            } else {
                g.drawRect(listX, listY, listWidth, listHeight);
            }
        }

        // drawRect covers width + 1 by height + 1 pixels, so the fills below cover only the
        // outline's top and left edges. For that reason each branch draws a frame again at the
        // end.
        if (fullRepaint || state == STATE_SETTINGS || state == 8 || state == STATE_MAIN_MENU) {
            g.setColor(0);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
            g.setColor(0x3B9FFA);
            g.fillRect(menuX, menuY, menuWidth, lineHeight);
            g.setColor(0xB6DBFD);
            g.fillRect(menuX, menuY + lineHeight, menuWidth, menuHeight - lineHeight);

            // Settings rows: vibration, the game setting and back. Labels are cut to four
            // characters. Each value is right-aligned and shows text 97 when the flag is set and
            // 98 when it is not.
            if (state == STATE_SETTINGS) {
                fillHighlight(g, menuX, menuY + lineHeight * (optionsCursor + 1), menuWidth, lineHeight);
                Text.drawText(g, menuX + menuWidth / 2, menuY + 1, Graphics.TOP | Graphics.HCENTER, 84);
                Text.drawString(g, menuX + 1, menuY + lineHeight, Graphics.TOP | Graphics.LEFT, Text.get(93).length() > 4 ? Text.get(93).substring(0, 4) : Text.get(93));
                Text.drawText(g, menuX + menuWidth + 1, menuY + lineHeight, Graphics.TOP | Graphics.RIGHT, Engine.isVibrationOn() ? 97 : 98);
                Text.drawString(g, menuX + 1, menuY + lineHeight * 2, Graphics.TOP | Graphics.LEFT, Text.get(117).length() > 4 ? Text.get(117).substring(0, 4) : Text.get(117));
                Text.drawText(g, menuX + menuWidth + 1, menuY + lineHeight * 2, Graphics.TOP | Graphics.RIGHT, game.settingEnabled ? 97 : 98);
                Text.drawString(g, menuX + 1, menuY + lineHeight * 3, Graphics.TOP | Graphics.LEFT, Text.get(95).length() > 4 ? Text.get(95).substring(0, 4) : Text.get(95));
                g.setColor(0);
                g.drawLine(menuX, menuY + lineHeight, menuX + menuWidth, menuY + lineHeight);
                drawPulseFrame(g, menuX, menuY, menuWidth, menuHeight);
            } else if (state == 8) {
                // Row 1 shows text 98 and row 2 shows text 97, which match confirmCursor 0
                // (return) and 1 (quit).
                fillHighlight(g, menuX, menuY + lineHeight * (confirmCursor + 1), menuWidth, lineHeight);
                Text.drawText(g, menuX + menuWidth / 2, menuY + 1, Graphics.TOP | Graphics.HCENTER, 96);
                Text.drawText(g, menuX + 3, menuY + lineHeight, Graphics.TOP | Graphics.LEFT, 98);
                Text.drawText(g, menuX + 3, menuY + lineHeight * 2, Graphics.TOP | Graphics.LEFT, 97);
                g.setColor(0);
                g.drawLine(menuX, menuY + lineHeight, menuX + menuWidth, menuY + lineHeight);
                drawPulseFrame(g, menuX, menuY, menuWidth, menuHeight);
            } else {
                // The main menu lists six rows (texts 80..85) under header 79. When the menu is
                // drawn only by a full repaint from another state, it has no highlight and a plain
                // outline.
                if (state == STATE_MAIN_MENU) {
                    fillHighlight(g, menuX, menuY + lineHeight * (menuCursor + 1), menuWidth, lineHeight);
                }
                Text.drawText(g, menuX + menuWidth / 2 + 1, menuY + 1, Graphics.TOP | Graphics.HCENTER, 79);
                Text.drawText(g, menuX + 1, menuY + lineHeight + 1, Graphics.TOP | Graphics.LEFT, 80);
                Text.drawText(g, menuX + 1, menuY + lineHeight * 2 + 1, Graphics.TOP | Graphics.LEFT, 81);
                Text.drawText(g, menuX + 1, menuY + lineHeight * 3 + 1, Graphics.TOP | Graphics.LEFT, 82);
                Text.drawText(g, menuX + 1, menuY + lineHeight * 4 + 1, Graphics.TOP | Graphics.LEFT, 83);
                Text.drawText(g, menuX + 1, menuY + lineHeight * 5 + 1, Graphics.TOP | Graphics.LEFT, 84);
                Text.drawText(g, menuX + 1, menuY + lineHeight * 6 + 1, Graphics.TOP | Graphics.LEFT, 85);
                g.setColor(0);
                g.drawLine(menuX, menuY + lineHeight, menuX + menuWidth, menuY + lineHeight);
                if (state == STATE_MAIN_MENU) {
                    drawPulseFrame(g, menuX, menuY, menuWidth, menuHeight);
                } else {
                    g.drawRect(menuX, menuY, menuWidth, menuHeight);
                }
            }
        }

        // The first branch draws item stats. It runs in the items view and, on a full repaint, in
        // the menu, settings and confirm states too. The second branch shows trait or message
        // text.
        if (fullRepaint || state == STATE_MESSAGE || state == STATE_TRAITS || state == STATE_ITEMS) {
            if (state != STATE_MESSAGE && state != STATE_TRAITS) {
                g.setColor(0x84E254);
                g.fillRect(detailX, detailY, detailWidth, lineHeight);
                paintStripes(g, 6, detailX, detailY + lineHeight, detailWidth);

                // Splits the rows into a label column and a value column. Example: detailWidth 132
                // gives labelWidth 79 - 4 = 75 and valueWidth 132 - 79 - 4 = 49. Values are
                // centred at detailX + 75 + 24.
                int labelWidth = detailWidth * 3 / 5 - 4;
                int valueWidth = detailWidth - detailWidth * 3 / 5 - 4;

                g.setColor(0xDB5CFF);
                if (state == STATE_ITEMS) {
                    fillHighlight(g, detailX, detailY + lineHeight, detailWidth, lineHeight);
                }

                Text.drawText(g, detailX + detailWidth / 2, detailY + 1, Graphics.TOP | Graphics.HCENTER, 86);
                // Item name from Game.itemTextIds. selectedItem must be a valid index there and in
                // Game.itemStats.
                Text.drawText(g, detailX + detailWidth / 2, detailY + lineHeight + 1, Graphics.TOP | Graphics.HCENTER, Game.itemTextIds[game.selectedItem]);
                Text.drawText(g, detailX + 3, detailY + lineHeight * 2 + 1, Graphics.TOP | Graphics.LEFT, 87);

                String diceText;
                // Splits itemStats[..][1] into six-sided dice plus a remainder. Example: 15 gives
                // "2D6+3" and 12 gives "2D6". Otherwise the row shows columns 0 and 1 as a range,
                // such as "3-12".
                if (showDiceFormula) {
                    int roll = Game.itemStats[game.selectedItem][1];
                    int dice = roll / 6;
                    int remainder = roll - dice * 6;
                    diceText = "" + dice + "D6" + (remainder > 0 ? "+" + remainder : "");
                    Text.drawString(g, detailX + labelWidth + valueWidth / 2, detailY + lineHeight * 2 + 1, Graphics.TOP | Graphics.HCENTER, diceText);
                } else {
                    diceText = "" + Game.itemStats[game.selectedItem][0] + "-" + Game.itemStats[game.selectedItem][1];
                    Text.drawString(g, detailX + labelWidth + valueWidth / 2, detailY + lineHeight * 2 + 1, Graphics.TOP | Graphics.HCENTER, diceText);
                }

                Text.drawText(g, detailX + 3, detailY + lineHeight * 3, Graphics.TOP | Graphics.LEFT, 88);
                // The remaining rows show stat columns 2 (with a percent sign), 4, 3 and 5, in
                // that order.
                Text.drawString(g, detailX + labelWidth + valueWidth / 2, detailY + lineHeight * 3, Graphics.TOP | Graphics.HCENTER, "" + Game.itemStats[game.selectedItem][2] + "%");

                Text.drawText(g, detailX + 3, detailY + lineHeight * 4, Graphics.TOP | Graphics.LEFT, 89);
                Text.drawString(g, detailX + labelWidth + valueWidth / 2, detailY + lineHeight * 4, Graphics.TOP | Graphics.HCENTER, "" + Game.itemStats[game.selectedItem][4]);

                Text.drawText(g, detailX + 3, detailY + lineHeight * 5, Graphics.TOP | Graphics.LEFT, 90);
                Text.drawString(g, detailX + labelWidth + valueWidth / 2, detailY + lineHeight * 5, Graphics.TOP | Graphics.HCENTER, "" + Game.itemStats[game.selectedItem][3]);

                Text.drawText(g, detailX + 3, detailY + lineHeight * 6, Graphics.TOP | Graphics.LEFT, 91);
                Text.drawString(g, detailX + labelWidth + valueWidth / 2, detailY + lineHeight * 6, Graphics.TOP | Graphics.HCENTER, "" + Game.itemStats[game.selectedItem][5]);

                g.setColor(0);
                g.drawLine(detailX, detailY + lineHeight, detailX + detailWidth, detailY + lineHeight);
                g.drawLine(detailX, detailY + lineHeight * 2, detailX + detailWidth, detailY + lineHeight * 2);
                // This vertical divider runs from row 2 to the bottom and separates labels from
                // values.
                g.drawLine(detailX + labelWidth, detailY + lineHeight * 2, detailX + labelWidth, detailY + lineHeight * 7 - 1);

                if (state == STATE_ITEMS) {
                    // strip of item tabs drawn above the detail panel
                    int blockWidth = detailWidth / game.itemAvailable.length - 1;
                    // Example: detailWidth 132 with 8 items gives blockWidth 15, tabWidth 8 * 15 +
                    // 9 = 129 and tabLeft detailX + 66 - 64 = detailX + 2. itemAvailable must not
                    // be empty, or the division above fails.
                    int tabWidth = blockWidth * game.itemAvailable.length + game.itemAvailable.length + 1;
                    int tabLeft = detailX + detailWidth / 2 - tabWidth / 2;

                    g.setColor(0);
                    g.fillRect(tabLeft - 1, detailY - 10, tabWidth, 10);

                    // Each 8-pixel block sits inside the 10-pixel black strip and leaves a border.
                    // The selected item, enabled items and disabled items each get their own
                    // colour.
                    for (int k = game.itemAvailable.length; --k >= 0;) {
                        if (game.selectedItem == k) {
                            g.setColor(0xDB5CFF);
                        } else if (game.itemAvailable[k]) {
                            g.setColor(0x753487);
                        } else {
                            g.setColor(0x7A8092);
                        }
                        g.fillRect(tabLeft + k * (blockWidth + 1), detailY - 9, blockWidth, 8);
                        drawPulseFrame(g, detailX, detailY, detailWidth, detailHeight);
                    }
                } else {
                    g.setColor(0);
                    g.drawRect(detailX, detailY, detailWidth, detailHeight);
                }
            } else {
                // Trait and message views share a flat panel background.
                g.setColor(0xD2EFC3);
                g.fillRect(detailX, detailY, detailWidth, detailHeight);

                if (state == STATE_TRAITS) {
                    // Same offset as the list: traitPage 0 reads traitLevels[1]. The name text 63
                    // + traitPage equals the list's 62 + i.
                    int level = game.traitLevels[traitPage + 1];
                    // The description text depends on the trait index, and traits 3 and 6 also
                    // depend on the level. Example: traitPage 2 is trait 3, and level 2 selects
                    // text 74.
                    if (level > 0) {
                        Text.drawString(g, detailX + detailWidth / 2, detailY + 1, Graphics.TOP | Graphics.HCENTER, Text.get(63 + traitPage));
                        int textId;
                        switch (traitPage + 1) {
                        case 0:
                            textId = 70;
                            break;
                        case 1:
                            textId = 71;
                            break;
                        case 2:
                            textId = 72;
                            break;
                        case 3:
                            textId = level == 1 ? 73 : 74;
                            break;
                        case 4:
                            textId = 75;
                            break;
                        case 5:
                            textId = 76;
                            break;
                        case 6:
                            textId = level == 1 ? 77 : 78;
                            break;
                        default:
                            textId = 0;
                            break;
                        }
                        // The wrapped description hangs from the panel's bottom edge.
                        Text.drawString(g, detailX + detailWidth / 2, detailY + detailHeight, Graphics.BOTTOM | Graphics.HCENTER, Text.wrap(Text.get(textId), detailWidth - 2));
                    } else {
                        // An unlearned trait shows only text 92.
                        Text.drawString(g, detailX + detailWidth / 2, detailY + 1, Graphics.TOP | Graphics.HCENTER, Text.get(92));
                    }

                    g.setColor(0);
                    g.drawRect(detailX, detailY, detailWidth, detailHeight);
                } else if (state == STATE_MESSAGE) {
                    // Header 83 is the label of menu row 3, the row that opens this view. The
                    // status text is wrapped to the panel width and centred vertically.
                    Text.drawString(g, detailX + detailWidth / 2, detailY + 1, Graphics.TOP | Graphics.HCENTER, Text.get(83));
                    Text.drawString(g, detailX + detailWidth / 2, detailY + detailHeight / 2, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(game.statusText, detailWidth - 2));
                    drawPulseFrame(g, detailX, detailY, detailWidth, detailHeight);
                }
            }
        }
    }

    /**
     * Fills rows of lineHeight, alternating two colours: even rows get 0xD2EFC3 and odd rows
     * white.
     */
    private void paintStripes(Graphics g, int rows, int x, int y, int w) {
        for (int i = 0; i < rows; i++) {
            g.setColor(i % 2 == 1 ? 0xFFFFFF : 0xD2EFC3);
            g.fillRect(x, y + lineHeight * i, w, lineHeight);
        }
    }

    /**
     * Scans upward for the next enabled item. Example: with availability {true, false, false,
     * true}, index 0 gives 3 and index 3 stays 3. The byte result limits indices to 127.
     */
    private byte nextEnabledIndex() {
        int next = game.selectedItem;

        do {
            next++;
            if (next >= game.itemAvailable.length) {
                return game.selectedItem;
            }
        } while (!game.itemAvailable[next]);

        return (byte) next;
    }

    /**
     * Scans downward. Example: with {true, false, false, true}, index 3 gives 0 and index 0 stays
     * 0.
     */
    private byte previousEnabledIndex() {
        int prev = game.selectedItem;

        while (--prev >= 0) {
            if (game.itemAvailable[prev]) {
                return (byte) prev;
            }
        }

        return game.selectedItem;
    }

    /**
     * Only the latest press before a frame is kept, and handleCommand clears it each frame.
     */
    public final void keyDown(int keyCode, int gameKey) {
        // Three negative key codes plus 5 and 0 all map to select.
        switch (keyCode) {
        case -7:
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM0:
            pendingCommand = CMD_SELECT;
            break;
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
            pendingCommand = CMD_LEFT;
            break;
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            pendingCommand = CMD_UP;
            break;
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            pendingCommand = CMD_RIGHT;
            break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            pendingCommand = CMD_DOWN;
            break;
        // Star and pound act at once rather than through pendingCommand. They switch the roll
        // display and force a full repaint.
        case Canvas.KEY_POUND:
        case Canvas.KEY_STAR:
            needsRepaint = true;
            showDiceFormula = !showDiceFormula;
            break;
        default:
            break;
        }
    }

    /**
     * Releases are ignored, so every action happens on press.
     */
    public final void keyUp(int keyCode, int gameKey) {
    }

    /**
     * Only the game is stored here. The layout fields stay zero until runAnimation calls
     * initLayout.
     */
    public CharacterSheetScreen(Game game) {
        this.game = game;
    }
}
