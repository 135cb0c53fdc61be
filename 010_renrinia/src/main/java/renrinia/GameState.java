/*
 * Runs the scene as a state machine with two entry points. update is called once per frame to
 * advance play and redraw into the canvas's off-screen graphics, and onKeyPressed moves between
 * states. Transitions go through setState, which resets subState and installs the command pair for
 * the new state. init must run before either entry point because it sets the canvas, language,
 * scores, volume, images and players. state starts at STATE_INIT, and the first update switches to
 * the menu.
 */
package renrinia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game scene: menu, play, pause, game over, name entry and the high-score table.
 * The play is the plainest round: a box drops in one of five columns and the
 * player moves the catcher under it; each box caught scores, the first one missed ends the round.
 */
class GameState extends BaseScreen {

    /**
     * This local state value is compared alongside GameScreen's STATE_ constants, so it must not
     * equal any of them.
     */
    static final byte STATE_TABLE = 8;

    /**
     * Five 35-pixel columns cover 175 pixels; a box is drawn 8 pixels into its column and the
     * catcher 3 pixels in with width 29.
     */
    static final int COLUMNS = 5;
    static final int COLUMN_WIDTH = 35;
    static final int BOX_SIZE = 20;
    /**
     * A box falling one pixel per update from y 0 reaches the catcher when boxY + 20 >= 150, that
     * is, after 130 updates.
     */
    static final int CATCHER_Y = 150;
    static final int BOX_POINTS = 10;

    static final String[][] menuItems = {
        { "Play", "Volume", "High Scores" },
        { "开始", "音量", "排行榜" }
    };
    static final String[][] texts = {
        { "Score", "Paused", "Game Over", "High Scores" },
        { "得分", "暂停", "游戏结束", "排行榜" }
    };

    private GameScreen canvas;

    int language;
    SoundPlayer[] players;
    SaveData saveData;
    int volume;
    int score;
    int state;
    int subState;
    ImageHolder titleImage;
    ImageHolder panelImage;
    ImageHolder labelImage;

    int menuIndex;
    int boxColumn;
    int boxY;
    int catcherColumn;

    public void init(GameScreen canvas) {
        this.canvas = canvas;
        String locale = System.getProperty("microedition.locale");
        // Any locale starting with zh, such as zh-CN, selects row 1 of the text tables; a missing
        // property falls back to row 0.
        language = (locale != null && locale.startsWith("zh")) ? 1 : 0;

        saveData = new SaveData(language);
        saveData.loadScores();
        volume = saveData.loadVolume();

        titleImage = new ImageHolder("/title.png");
        panelImage = new ImageHolder("/panel.png");
        labelImage = new ImageHolder("/label.png");

        // players[0] plays the catch sound and players[1] the music, which stops on game over, on
        // leaving pause for the menu, and on exit.
        players = new SoundPlayer[2];
        players[0] = new SoundPlayer();
        players[0].loadWav("/catch.wav", true);
        players[1] = new SoundPlayer();
        players[1].loadMidi("/music.mid", false);
        applyVolume();

        state = GameScreen.STATE_INIT;
    }

    void applyVolume() {
        for (int i = 0; i < players.length; i++) {
            players[i].setVolume(volume);
        }
    }

    /**
     * States not listed here change only state and subState. On exit, an exception from destroyApp
     * is ignored so that notifyDestroyed still runs.
     */
    void setState(int newState) {
        state = newState;
        subState = 0;
        switch (newState) {
            case GameScreen.STATE_MENU:
                canvas.setCommands(canvas.exitCommand, canvas.selectCommand);
                break;
            case GameScreen.STATE_PLAYING:
                canvas.setCommands(canvas.defaultLeftCommand, canvas.pauseCommand);
                break;
            case GameScreen.STATE_PAUSED:
                canvas.setCommands(canvas.exitCommand, canvas.resumeCommand);
                break;
            case GameScreen.STATE_OVER:
                canvas.setCommands(canvas.defaultLeftCommand, canvas.continueCommand);
                break;
            case GameScreen.STATE_SAVE:
                canvas.setCommands(canvas.exitCommand, canvas.saveCommand);
                canvas.nameEntry.start(this);
                break;
            case STATE_TABLE:
                canvas.setCommands(canvas.backCommand, canvas.defaultRightCommand);
                break;
            case GameScreen.STATE_EXIT:
                players[1].stopPlayback();
                try {
                    canvas.midlet.destroyApp(true);
                } catch (Exception e) {
                }
                canvas.midlet.notifyDestroyed();
                break;
        }
    }

    void newRound() {
        score = 0;
        // 5 / 2 = 2, the middle column.
        catcherColumn = COLUMNS / 2;
        nextBox();
        players[1].play(0, volume);
        setState(GameScreen.STATE_PLAYING);
    }

    void nextBox() {
        boxColumn = canvas.randomRange(0, COLUMNS - 1);
        boxY = 0;
    }

    /**
     * Game logic runs before drawing, so a state change made here is drawn in the same frame,
     * including the first switch from STATE_INIT to the menu.
     */
    public void update() {
        if (state == GameScreen.STATE_INIT) {
            setState(GameScreen.STATE_MENU);
        }
        if (state == GameScreen.STATE_PLAYING) {
            boxY++;
            // Only the box's column is compared with the catcher's, so moving under the box at any
            // time before it lands is enough to catch it.
            if (boxY + BOX_SIZE >= CATCHER_Y) {
                if (boxColumn == catcherColumn) {
                    score += BOX_POINTS;
                    players[0].play(1, volume);
                    // A catch adds 10 and drops a new box from the top at once.
                    nextBox();
                } else {
                    players[1].stopPlayback();
                    setState(GameScreen.STATE_OVER);
                }
            }
        }

        drawBackground();
        Graphics g = canvas.offscreenGraphics;
        switch (state) {
            case GameScreen.STATE_MENU:
                canvas.drawSprite(33, 30, 110, 18, 0, 0, titleImage);
                for (int i = 0; i < menuItems[language].length; i++) {
                    g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                    String item = menuItems[language][i];
                    if (i == 1) {
                        item += " " + volume;
                    }
                    g.drawString(item, 88, 70 + i * 20, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case GameScreen.STATE_PLAYING:
            case GameScreen.STATE_PAUSED:
            case GameScreen.STATE_OVER:
                g.setColor(0xff9000);
                g.fillRect(boxColumn * COLUMN_WIDTH + 8, boxY, BOX_SIZE, BOX_SIZE);
                g.setColor(0x00ff00);
                g.fillRect(catcherColumn * COLUMN_WIDTH + 3, CATCHER_Y, COLUMN_WIDTH - 6, 6);
                drawOverlay();
                // The paused, game-over and playing states all draw the field, so the board stays
                // visible behind the Paused or Game Over text.
                if (state != GameScreen.STATE_PLAYING) {
                    g.setColor(0xffffff);
                    g.drawString(texts[language][state == GameScreen.STATE_PAUSED ? 1 : 2], 88, 80,
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case STATE_TABLE:
                canvas.drawSprite(0, 0, 176, 60, 0, 0, panelImage);
                g.setColor(0xffffff);
                g.drawString(texts[language][3], 88, 10, Graphics.TOP | Graphics.HCENTER);
                // Draws one row per stored entry, 20 pixels apart, with the name at the left and
                // the score right-aligned at x 156.
                for (int i = 0; i < saveData.entryCount; i++) {
                    g.drawString(saveData.names[i].toString(), 20, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
                    g.drawString(Integer.toString(saveData.scores[i]), 156, 40 + i * 20, Graphics.TOP | Graphics.RIGHT);
                }
                break;
        }
    }

    public void drawBackground() {
        Graphics g = canvas.offscreenGraphics;
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.setColor(0x203048);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    public void drawOverlay() {
        Graphics g = canvas.offscreenGraphics;
        g.setFont(Font.getDefaultFont());
        g.setColor(0xffffff);
        g.drawString(texts[language][0] + " " + score, 4, 2, Graphics.TOP | Graphics.LEFT);
    }

    public void onKeyPressed(int keyCode) {
        // getGameAction is consulted only for key codes -1 to -5; other codes give action 0, while
        // -6, -7 and the digit keys are compared as raw codes.
        int action = keyCode < 0 && keyCode >= -5 ? canvas.getGameAction(keyCode) : 0;
        switch (state) {
            case GameScreen.STATE_MENU:
                if (action == Canvas.UP) {
                    // Adding length - 1 before the modulo wraps upward: from item 0, (0 + 2) % 3 =
                    // 2 selects the last item.
                    menuIndex = (menuIndex + menuItems[0].length - 1) % menuItems[0].length;
                } else if (action == Canvas.DOWN) {
                    menuIndex = (menuIndex + 1) % menuItems[0].length;
                } else if (keyCode == -6) {
                    setState(GameScreen.STATE_EXIT);
                } else if (action == Canvas.FIRE || keyCode == -7) {
                    if (menuIndex == 0) {
                        newRound();
                    } else if (menuIndex == 1) {
                        // The volume cycles through 0, 25, 50, 75 and 100, then back to 0, since
                        // (100 + 25) % 125 = 0.
                        volume = (volume + 25) % 125;
                        applyVolume();
                    } else {
                        setState(STATE_TABLE);
                    }
                }
                break;
            case GameScreen.STATE_PLAYING:
                if ((action == Canvas.LEFT || keyCode == '4') && catcherColumn > 0) {
                    catcherColumn--;
                } else if ((action == Canvas.RIGHT || keyCode == '6') && catcherColumn < COLUMNS - 1) {
                    catcherColumn++;
                } else if (keyCode == -7) {
                    setState(GameScreen.STATE_PAUSED);
                }
                break;
            case GameScreen.STATE_PAUSED:
                if (keyCode == -7) {
                    setState(GameScreen.STATE_PLAYING);
                } else if (keyCode == -6) {
                    players[1].stopPlayback();
                    setState(GameScreen.STATE_MENU);
                }
                break;
            case GameScreen.STATE_OVER:
                if (keyCode == -7) {
                    // The score is compared with scores[entryCount - 1], so the table needs at
                    // least one entry. Only a strictly higher score leads to name entry; a tie
                    // goes straight to the table.
                    setState(score > saveData.scores[saveData.entryCount - 1] ? GameScreen.STATE_SAVE : STATE_TABLE);
                }
                break;
            case STATE_TABLE:
                if (keyCode == -6) {
                    setState(GameScreen.STATE_MENU);
                }
                break;
        }
    }

    public void onKeyReleased(int keyCode) {
    }
}
