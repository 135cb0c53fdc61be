/*
 * Runs a name-entry panel that builds a short string from phone keypad presses using multi-tap
 * cycling and, when confirmed, hands that name and the current score to the game's save data. init
 * must run first to cache the canvas and its size; start then takes over canvas.activeScreen,
 * clears the text and plays a brief sliding white fill. From then on onKeyPressed edits text and
 * resets the framesSinceKey timer, while update redraws the scene each frame, slides the panel in
 * over its first seven calls, draws the text and advances the timer. Either soft key clears active
 * and calls finish, which returns control to the game in its table state.
 */
package renrinia;

public class TextInputScreen extends BaseScreen {

    /**
     * Set only by init; every other method draws, repaints and swaps screens through it, so init
     * must run before start or any callback.
     */
    private GameScreen canvas;

    final int footerHeight = 20;

    final int rightSoftKey = -7;
    final int leftSoftKey = -6;

    // frames since the last key press; 9 means no multi-tap cycle is pending
    int framesSinceKey;
    boolean active = false;

    /**
     * Top-left of the entry area; originY sits 40 pixels above the canvas bottom and also bounds
     * the slide loop in start and places the drawn text.
     */
    int originX;
    int originY;
    /**
     * Longest text the player can build by appending. Cycling replaces the last character in
     * place, so it still works once the text is at this length.
     */
    int maxLength;
    String text;
    GameState game;
    int frame;

    /**
     * One-element holder for the character that was last in text when the current key press began.
     * The multi-tap switches compare against it to decide whether to replace that character or
     * append a new one.
     */
    char[] lastChar;

    /**
     * Copied from the canvas's screenWidth and screenHeight fields rather than getWidth/getHeight,
     * and used by update for sprite placement and the screen-centred title.
     */
    int canvasHeight;
    int canvasWidth;
    int centerX;
    int centerY;

    /**
     * Must be called once before start. The 40-pixel origin offset uses getHeight(), the centre
     * point uses screenHeight.
     */
    public void init(GameScreen canvas) {
        this.canvas = canvas;
        originX = 0;
        originY = this.canvas.getHeight() - 40;

        text = "";
        lastChar = new char[1];
        maxLength = 8;

        canvasHeight = this.canvas.screenHeight;
        canvasWidth = this.canvas.screenWidth;

        centerX = canvasWidth / 2;
        centerY = canvasHeight / 2;
    }

    /**
     * Ignored while already active, so a second call cannot wipe a name being typed.
     * framesSinceKey starts at 9 so the first key press appends rather than trying to cycle a
     * character that does not exist.
     */
    public void start(GameState g) {
        if (active) {
            return;
        }
        game = g;
        framesSinceKey = 9;
        active = true;
        text = "";
        canvas.activeScreen = this;

        // Fills a white band 45 pixels tall, one row higher per step, repainting after each.
        // Example: a 208-pixel canvas gives originY 168, so i runs from 208 down to 169, 40 fills
        // and repaints before start returns.
        for (int i = this.canvas.getHeight(); i > originY; i--) {
            canvas.offscreenGraphics.setColor(255, 255, 255);
            canvas.offscreenGraphics.fillRect(originX + 5, i, this.canvas.getWidth() - 10, 45);

            canvas.repaint();
        }
        // Restarts the panel slide-in animation that update advances.
        frame = 0;
    }

    /**
     * Stops the canvas timer whenever a refresh is signalled for this screen.
     */
    public void onRefresh() {
        canvas.stopTimer();
    }

    public void onKeyReleased(int keyCode) {
        if (!active) {
            return;
        }
    }

    /**
     * Ignores input once active is cleared, which both soft keys do before leaving.
     */
    public void onKeyPressed(int keyCode) {
        if (!active) {
            return;
        }

        // Snapshot taken before the switch. Every cycling branch removes exactly one character
        // with strlen - 1 and appends its replacement, so the length is unchanged. An empty text
        // records a space, which only the '0' key treats as cyclable.
        int strlen = text.length();
        if (strlen > 0) {
            lastChar[0] = text.charAt(strlen - 1);
        } else {
            lastChar[0] = ' ';
        }

        // multi-tap entry: a repeated key press within the timeout cycles the last character
        switch (keyCode) {
            // Confirms the name: the current text, possibly empty, is added to the save data with
            // game.score before the screen closes. active is cleared first so no later press or
            // update acts on this screen.
            case rightSoftKey:
                game.saveData.addScore(text, game.score);
                active = false;
                finish();
                canvas.setCommands(canvas.backCommand, canvas.defaultRightCommand);

                break;
            // Cancels entry. Same exit path as the right soft key but nothing is saved.
            case leftSoftKey:
                active = false;
                finish();
                canvas.setCommands(canvas.backCommand, canvas.defaultRightCommand);
                break;

            // Each digit key follows the same pattern. If a press came within the timeout and the
            // last character belongs to this key's cycle, it is swapped for the next one in that
            // cycle. Otherwise a new first character is appended, but only while text is shorter
            // than maxLength. This key cycles through '.', '@', '&', '1' and back to '.'.
            case '1':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case '.':
                            text = text.substring(0, strlen - 1);
                            text = text + "@";
                            break;
                        case '@':
                            text = text.substring(0, strlen - 1);
                            text = text + "&";
                            break;
                        case '&':
                            text = text.substring(0, strlen - 1);
                            text = text + "1";
                            break;
                        case '1':
                            text = text.substring(0, strlen - 1);
                            text = text + ".";
                            break;
                        // A recent press of another key, such as '2' followed quickly by '1',
                        // lands here because 'a' is not in this cycle, so a new character is
                        // started instead of replacing the old one.
                        default:
                            if (text.length() < maxLength) {
                                text = text + ".";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + ".";
                }
                // Reset even when nothing was appended at full length, so a later quick press of
                // the same key can still cycle the last character.
                framesSinceKey = 0;
                break;

            // Cycle is a, b, c, A, B, C, 2 and back to a. Example: pressing '2' three times
            // quickly on empty text gives "a", then "b", then "c". A fourth press after nine or
            // more updates have passed appends a new "a", making "ca".
            case '2':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 'a':
                            text = text.substring(0, strlen - 1);
                            text = text + "b";
                            break;
                        case 'b':
                            text = text.substring(0, strlen - 1);
                            text = text + "c";
                            break;
                        case 'c':
                            text = text.substring(0, strlen - 1);
                            text = text + "A";
                            break;
                        case 'A':
                            text = text.substring(0, strlen - 1);
                            text = text + "B";
                            break;
                        case 'B':
                            text = text.substring(0, strlen - 1);
                            text = text + "C";
                            break;
                        case 'C':
                            text = text.substring(0, strlen - 1);
                            text = text + "2";
                            break;
                        case '2':
                            text = text.substring(0, strlen - 1);
                            text = text + "a";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "a";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "a";
                }
                framesSinceKey = 0;
                break;

            // Cycle is d, e, f, D, E, F, 3 and back to d.
            case '3':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 'd':
                            text = text.substring(0, strlen - 1);
                            text = text + "e";
                            break;
                        case 'e':
                            text = text.substring(0, strlen - 1);
                            text = text + "f";
                            break;
                        case 'f':
                            text = text.substring(0, strlen - 1);
                            text = text + "D";
                            break;
                        case 'D':
                            text = text.substring(0, strlen - 1);
                            text = text + "E";
                            break;
                        case 'E':
                            text = text.substring(0, strlen - 1);
                            text = text + "F";
                            break;
                        case 'F':
                            text = text.substring(0, strlen - 1);
                            text = text + "3";
                            break;
                        case '3':
                            text = text.substring(0, strlen - 1);
                            text = text + "d";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "d";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "d";
                }
                framesSinceKey = 0;
                break;

            // Cycle is g, h, i, G, H, I, 4 and back to g.
            case '4':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 'g':
                            text = text.substring(0, strlen - 1);
                            text = text + "h";
                            break;
                        case 'h':
                            text = text.substring(0, strlen - 1);
                            text = text + "i";
                            break;
                        case 'i':
                            text = text.substring(0, strlen - 1);
                            text = text + "G";
                            break;
                        case 'G':
                            text = text.substring(0, strlen - 1);
                            text = text + "H";
                            break;
                        case 'H':
                            text = text.substring(0, strlen - 1);
                            text = text + "I";
                            break;
                        case 'I':
                            text = text.substring(0, strlen - 1);
                            text = text + "4";
                            break;
                        case '4':
                            text = text.substring(0, strlen - 1);
                            text = text + "g";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "g";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "g";
                }
                framesSinceKey = 0;
                break;

            // Cycle is j, k, l, J, K, L, 5 and back to j.
            case '5':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 'j':
                            text = text.substring(0, strlen - 1);
                            text = text + "k";
                            break;
                        case 'k':
                            text = text.substring(0, strlen - 1);
                            text = text + "l";
                            break;
                        case 'l':
                            text = text.substring(0, strlen - 1);
                            text = text + "J";
                            break;
                        case 'J':
                            text = text.substring(0, strlen - 1);
                            text = text + "K";
                            break;
                        case 'K':
                            text = text.substring(0, strlen - 1);
                            text = text + "L";
                            break;
                        case 'L':
                            text = text.substring(0, strlen - 1);
                            text = text + "5";
                            break;
                        case '5':
                            text = text.substring(0, strlen - 1);
                            text = text + "j";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "j";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "j";
                }
                framesSinceKey = 0;
                break;

            // Cycle is m, n, o, M, N, O, 6 and back to m.
            case '6':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 'm':
                            text = text.substring(0, strlen - 1);
                            text = text + "n";
                            break;
                        case 'n':
                            text = text.substring(0, strlen - 1);
                            text = text + "o";
                            break;
                        case 'o':
                            text = text.substring(0, strlen - 1);
                            text = text + "M";
                            break;
                        case 'M':
                            text = text.substring(0, strlen - 1);
                            text = text + "N";
                            break;
                        case 'N':
                            text = text.substring(0, strlen - 1);
                            text = text + "O";
                            break;
                        case 'O':
                            text = text.substring(0, strlen - 1);
                            text = text + "6";
                            break;
                        case '6':
                            text = text.substring(0, strlen - 1);
                            text = text + "m";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "m";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "m";
                }
                framesSinceKey = 0;
                break;

            // Four letters here, so the cycle has nine entries: p, q, r, s, P, Q, R, S, 7, then
            // back to p.
            case '7':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 'p':
                            text = text.substring(0, strlen - 1);
                            text = text + "q";
                            break;
                        case 'q':
                            text = text.substring(0, strlen - 1);
                            text = text + "r";
                            break;
                        case 'r':
                            text = text.substring(0, strlen - 1);
                            text = text + "s";
                            break;
                        case 's':
                            text = text.substring(0, strlen - 1);
                            text = text + "P";
                            break;
                        case 'P':
                            text = text.substring(0, strlen - 1);
                            text = text + "Q";
                            break;
                        case 'Q':
                            text = text.substring(0, strlen - 1);
                            text = text + "R";
                            break;
                        case 'R':
                            text = text.substring(0, strlen - 1);
                            text = text + "S";
                            break;
                        case 'S':
                            text = text.substring(0, strlen - 1);
                            text = text + "7";
                            break;
                        case '7':
                            text = text.substring(0, strlen - 1);
                            text = text + "p";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "p";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "p";
                }
                framesSinceKey = 0;
                break;

            // Cycle is t, u, v, T, U, V, 8 and back to t.
            case '8':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 't':
                            text = text.substring(0, strlen - 1);
                            text = text + "u";
                            break;
                        case 'u':
                            text = text.substring(0, strlen - 1);
                            text = text + "v";
                            break;
                        case 'v':
                            text = text.substring(0, strlen - 1);
                            text = text + "T";
                            break;
                        case 'T':
                            text = text.substring(0, strlen - 1);
                            text = text + "U";
                            break;
                        case 'U':
                            text = text.substring(0, strlen - 1);
                            text = text + "V";
                            break;
                        case 'V':
                            text = text.substring(0, strlen - 1);
                            text = text + "8";
                            break;
                        case '8':
                            text = text.substring(0, strlen - 1);
                            text = text + "t";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "t";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "t";
                }
                framesSinceKey = 0;
                break;

            // Four letters again: w, x, y, z, W, X, Y, Z, 9, then back to w.
            case '9':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case 'w':
                            text = text.substring(0, strlen - 1);
                            text = text + "x";
                            break;
                        case 'x':
                            text = text.substring(0, strlen - 1);
                            text = text + "y";
                            break;
                        case 'y':
                            text = text.substring(0, strlen - 1);
                            text = text + "z";
                            break;
                        case 'z':
                            text = text.substring(0, strlen - 1);
                            text = text + "W";
                            break;
                        case 'W':
                            text = text.substring(0, strlen - 1);
                            text = text + "X";
                            break;
                        case 'X':
                            text = text.substring(0, strlen - 1);
                            text = text + "Y";
                            break;
                        case 'Y':
                            text = text.substring(0, strlen - 1);
                            text = text + "Z";
                            break;
                        case 'Z':
                            text = text.substring(0, strlen - 1);
                            text = text + "9";
                            break;
                        case '9':
                            text = text.substring(0, strlen - 1);
                            text = text + "w";
                            break;
                        default:
                            if (text.length() < maxLength) {
                                text = text + "w";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + "w";
                }
                framesSinceKey = 0;
                break;
            // Toggles between a space and '0'. Because the cycle includes a space, a quick '0'
            // press after a typed space turns it into '0' instead of adding a second space.
            case '0':
                if (framesSinceKey < 9) {
                    switch (lastChar[0]) {
                        case ' ':
                            text = text.substring(0, strlen - 1);
                            text = text + "0";
                            break;
                        case '0':
                            text = text.substring(0, strlen - 1);
                            text = text + " ";
                            break;
                        default:
                            if (strlen < maxLength) {
                                text = text + " ";
                            }
                    }
                } else if (text.length() < maxLength) {
                    text = text + " ";
                }
                framesSinceKey = 0;
                break;

            // Key code -3 removes the last character, if any. The timer is forced to 9 so the next
            // digit press starts a fresh character rather than cycling whatever is now last.
            case -3:
                if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                }

                framesSinceKey = 9;
                break;
        }
    }

    /**
     * Does nothing once active is cleared. Draws the background, overlay and title first so the
     * panel and text land on top of them.
     */
    public void update() {
        if (!active) {
            return;
        }

        game.drawBackground();
        game.drawOverlay();

        // Language 1 uses an 80x20 title sprite, any other value a 110x18 one. Both are centred by
        // subtracting half the width from centerX.
        switch (game.language) {
            case 1:
                canvas.drawSprite(centerX - 40, centerY - 20, 80, 20, 0, 0, game.titleImage);
                break;
            default:
                canvas.drawSprite(centerX - 55, centerY - 18, 110, 18, 0, 0, game.titleImage);
                break;
        }

        // Panel slide-in: its top sits 10 pixels per frame above the bottom while the drawn height
        // stops growing at 60. Example: frame 3 draws 30 rows at canvasHeight - 30. Frame 6 draws
        // 60 rows at canvasHeight - 60. Frame 7 moves those 60 rows up to canvasHeight - 70.
        canvas.drawSprite(0, canvasHeight - 10 * frame, 176, 10 * Math.min(frame, 6), 0, 0, game.panelImage);
        if (frame >= 6) {
            // Fills the strip the first sprite no longer covers, using source rows from y = 42 of
            // the same image. Frame 6 draws 2 rows at canvasHeight - 2, and frame 7 draws 12 rows
            // at canvasHeight - 12.
            canvas.drawSprite(0, canvasHeight - 2 - 10 * (frame - 6), 176, 2 + 10 * (frame - 6), 0, 42, game.panelImage);
        }

        // Label and text appear only once frame reaches 7, on the eighth update after start, so
        // key presses made during the slide are applied but not shown until then.
        if (frame >= 7) {

            switch (game.language) {
                case 1:
                    canvas.drawSprite(34, canvasHeight - 39, 64, 11, 0, 0, game.labelImage);
                    break;
                default:
                    canvas.drawSprite(34, canvasHeight - 39, 71, 10, 0, 0, game.labelImage);
                    break;
            }

            // Limits the following drawing to the lower half of the screen. Example: a 208-pixel
            // screen clips to rows 104 through 207.
            canvas.offscreenGraphics.setClip(0, canvas.screenHeight / 2, canvas.screenWidth, canvas.screenHeight / 2);
            canvas.offscreenGraphics.setColor(0xea, 0xff, 0);
            // The underscore cursor shows only when another character can be appended and no
            // multi-tap cycle is pending, so it marks where the next press will start a new
            // character.
            if (text.length() < maxLength && framesSinceKey == 9) {
                drawText(text + '_', originX + 20, originY + 14, 100, 12);
            } else {
                drawText(text, originX + 20, originY + 14, 100, 12);
            }

            // The timer advances once per update, and only after the slide-in, stopping at 9.
            // Example: after a press sets it to 0, nine further updates bring it back to 9, which
            // ends cycling and brings back the cursor.
            if (framesSinceKey < 9) {
                framesSinceKey++;
            }
        }
        // Caps the animation at 7, so the panel stays at its final position for the rest of this
        // screen's life.
        if (frame < 7) {
            frame++;
        }
    }

    /**
     * Draws the string twice, first in orange one pixel right and one pixel up, then in
     * yellow-green at the given point. The second pass covers most of the first, leaving an offset
     * edge. The width and height arguments are not read.
     */
    private void drawText(String text, int x, int y, int width, int height) {
        canvas.offscreenGraphics.setColor(0xff, 0x90, 0);
        canvas.offscreenGraphics.drawString(text, x + 1, y - 1, 0);
        canvas.offscreenGraphics.setColor(0xea, 0xff, 0);
        canvas.offscreenGraphics.drawString(text, x, y, 0);
    }

    /**
     * Hands control back to the game by restoring it as the canvas's active screen in table state
     * with subState reset to 0. It does not clear active itself, so both soft-key paths clear it
     * before calling.
     */
    public void finish() {
        game.subState = 0;
        game.state = GameState.STATE_TABLE;
        canvas.activeScreen = game;
    }
}
