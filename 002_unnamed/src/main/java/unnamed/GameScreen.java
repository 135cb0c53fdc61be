/*
 * Runs the in-game screen: load lays out a square board eight gem sizes on a side, a time bar and
 * a score box, and creates the board and bar that every tick, key and pause change is forwarded
 * to. beginPlay zeroes the round statistics, resets board and bar and queues the ready message
 * before the base class enters its running state. finishRound shows game over and starts the base
 * ending sequence. Once the base reports exiting, onTick offers the score to the save store and
 * refreshes the menu's best score, then either returns to the menu in demo mode or enters state
 * 100, where the stats panel is painted until a command leaves. Painting is incremental: the
 * inherited dirty flag redraws everything, while scoreDirty redraws only the score box.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends PlayScreen
{

    public static final int[] flashColors =
    {
        0xffff00, 0xe4c700, 0xf39300, 0xf36a00, 0xff0000
    };
    /**
     * Aliases of the platform alert types; warningType is the one shown when a round finishes.
     */
    public static final AlertType warningType;
    public static final AlertType confirmType;
    public static final AlertType errorType;
    public static final AlertType infoType;
    public static final AlertType successType;
    private final int textColor = 0xffffff;
    private final int panelColor = 0xc0c0c0;
    private final int blackColor = 0;
    private final int borderColor = 0x880088;
    private final int messageTextColor = 136;
    private final char newlineChar = '\n';
    /**
     * Text messages hide once more than this many milliseconds have passed since displayMessage;
     * popups hide when their animation reports finished instead.
     */
    private final int messageDurationMs = 2000;
    /**
     * Size of messageLines; text with more line breaks is cut after this many lines.
     */
    private final int maxLines = 4;
    private final int panelPadding = 16;
    private final int lineSpacing = 10;
    private final int shadowOffset = 4;
    /**
     * Entered by onTick after the score is saved outside demo mode; paintContent then draws the
     * stats panel and commandAction returns to the menu.
     */
    private final byte stateFinished = 100;
    private GameBoard boardView;
    private TimeBar timeBar;
    private String messageLines[];
    /**
     * When non-null, the message slot shows this animation instead of text lines.
     */
    private TimedAnimation popup;
    private boolean messageShown = false;
    private int messageWidth;
    private int messageLineCount;
    private long messageStartTime;
    /**
     * Set when the score changes or the screen is marked dirty; paintContent clears it after
     * redrawing only the score box.
     */
    private boolean scoreDirty = false;
    /**
     * Points for the current round, scaled by mode in addScore.
     */
    public int score;
    /**
     * Round counters, all zeroed by beginPlay; of these only matches, cascades and longestCascade
     * appear on the stats panel.
     */
    public int barPercent;
    public int matches;
    public int cascades;
    public int longestCascade;
    public int totalMoves;
    public int cancelledSwaps;
    public int longestLine;
    public int noMoveCount;
    /**
     * Layout values computed once in load from the screen size and fonts.
     */
    private int boardTop;
    private int boardHeight;
    private int barY;
    private int scoreWidth;
    private int scoreX;
    private int scoreY;
    private Font scoreFont;
    private Font messageFont;
    private int scoreFontHeight;
    private int messageFontHeight;
    /**
     * Set by the main menu to 0, 1 or 2 before this screen is shown; addScore multiplies points by
     * mode + 1.
     */
    public int mode;

    static 
    {
        warningType = AlertType.WARNING;
        confirmType = AlertType.CONFIRMATION;
        errorType = AlertType.ERROR;
        infoType = AlertType.CONFIRMATION;
        successType = AlertType.CONFIRMATION;
    }

    public GameScreen()
    {
    }

    /**
     * Multiplies by mode + 1, so 10 points add 10 in mode 0 and 30 in mode 2, and marks only the
     * score box for redraw.
     */
    public void addScore(int points)
    {
        score += points * (mode + 1);
        scoreDirty = true;
    }

    /**
     * Acts only while running, so a second call after the ending has started does nothing; the
     * game-over text is skipped in demo mode, but vibration, sound and the warning alert still
     * play before the base ending state begins.
     */
    public void finishRound()
    {
        if(isActive())
        {
            if(!Entity.resourceLoader.demo)
                showMessage(StringTable.gameOver);
            Entity.resourceLoader.vibrate(2000);
            Entity.resourceLoader.playSound(1, false);
            Entity.resourceLoader.showAlert(warningType);
            endPlay((byte)2);
        }
    }

    /**
     * Marks the whole screen dirty because the message panel covers the board and must be painted
     * over.
     */
    public void hideMessage()
    {
        messageShown = false;
        markDirty();
    }

    public void showPopup(TimedAnimation popup)
    {
        displayMessage(null, popup);
    }

    public void showMessage(String text)
    {
        displayMessage(text, null);
    }

    /**
     * Width and line count are reset first so a popup leaves no stale text lines; both paths end
     * with messageShown true and the timer restarted, and an empty string still shows a small
     * empty panel.
     */
    private void displayMessage(String text, TimedAnimation popup)
    {
        int startIndex = 0;
        messageWidth = 0;
        messageLineCount = 0;
        this.popup = null;
        if(popup != null)
        {
            this.popup = popup;
            this.popup.restart();
        } else
        if(text.length() > 0)
        {
            // Splits on newlines into at most maxLines lines, keeping the widest in messageWidth.
            // For "Ready\nGo" the first pass finds the break at 5 and takes "Ready", the second
            // starts at 6, finds no break, takes "Go" and stops, giving two lines.
            for(int lineIterator = 0; lineIterator < maxLines; lineIterator++)
            {
                int newlinePosition = text.indexOf(newlineChar, startIndex);
                if(newlinePosition > 0)
                    messageLines[lineIterator] = text.substring(startIndex, newlinePosition);
                else
                    messageLines[lineIterator] = text.substring(startIndex);
                int lineWidth = messageFont.stringWidth(messageLines[lineIterator]);
                if(lineWidth > messageWidth)
                    messageWidth = lineWidth;
                startIndex = newlinePosition + 1;
                messageLineCount++;
                if(newlinePosition <= 0)
                    break;
            }

        }
        messageShown = true;
        messageStartTime = System.currentTimeMillis();
    }

    /**
     * Centres the panel horizontally on the screen and vertically over the board, drawing a black
     * shadow offset by shadowOffset, the grey fill, the border, then each line centred from 6
     * pixels below the top. With two 12-pixel lines and a 40-pixel widest line the panel is 56 by
     * 34.
     */
    private void paintMessage(Graphics graphics)
    {
        if(popup != null)
        {
            popup.paintContent(graphics);
            return;
        }
        int panelWidth = messageWidth + panelPadding;
        int panelX = width / 2 - panelWidth / 2;
        int panelHeight = messageLineCount * messageFontHeight + lineSpacing;
        int panelY = boardTop + (boardHeight - panelHeight) / 2;
        graphics.setColor(blackColor);
        graphics.fillRect(panelX + shadowOffset, panelY + shadowOffset, panelWidth, panelHeight);
        graphics.setColor(panelColor);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setColor(borderColor);
        graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setFont(messageFont);
        graphics.setColor(messageTextColor);
        int lineY = panelY + 6;
        for(int lineIterator = 0; lineIterator < messageLineCount; lineIterator++)
        {
            graphics.drawString(messageLines[lineIterator], width / 2, lineY + lineIterator * messageFontHeight, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Draws the round summary over the dialog background: the title centred in the band above the
     * content area, then four label rows with right-aligned values, one small-font height apart.
     * Dimension entry 0 gives the left edge, 1 the top and 2 the width, so values end 3 pixels
     * inside the right edge. Adding okCommand gives the finished state a softkey that
     * commandAction turns into a return to the menu.
     */
    private void paintStats(Graphics graphics)
    {
        Entity.resourceLoader.addCommand(super.okCommand);
        graphics.drawImage(DialogScreen.getDialogImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.setFont(GameCanvas.fontLarge);
        graphics.drawString(StringTable.scoreTitle, DialogScreen.getDimensions()[0] + 2, (DialogScreen.getDimensions()[1] - GameCanvas.fontLarge.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        int leftX = DialogScreen.getDimensions()[0] + 2;
        int rightX = (DialogScreen.getDimensions()[0] + DialogScreen.getDimensions()[2]) - 3;
        int contentY = DialogScreen.getDimensions()[1] + 1;
        graphics.setFont(GameCanvas.fontSmall);
        graphics.drawString(StringTable.scoreText, leftX, contentY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(score), rightX, contentY, Graphics.TOP | Graphics.RIGHT);
        contentY += graphics.getFont().getHeight();
        graphics.drawString(StringTable.scoreMatches, leftX, contentY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(matches), rightX, contentY, Graphics.TOP | Graphics.RIGHT);
        contentY += graphics.getFont().getHeight();
        graphics.drawString(StringTable.scoreCascades, leftX, contentY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(cascades), rightX, contentY, Graphics.TOP | Graphics.RIGHT);
        contentY += graphics.getFont().getHeight();
        graphics.drawString(StringTable.scoreLongest, leftX, contentY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(longestCascade), rightX, contentY, Graphics.TOP | Graphics.RIGHT);
        contentY += graphics.getFont().getHeight();
    }

    /**
     * The board, bar and message buffer are created here, so this must run before beginPlay or any
     * paint.
     */
    public void load()
        throws IOException
    {
        super.load();
        Entity.resourceLoader.loadSounds();
        setBounds((short)0, (short)0, width, super.getHeight());
        messageLines = new String[maxLines];
        scoreFont = GameCanvas.fontSmall;
        scoreFontHeight = scoreFont.getHeight();
        scoreWidth = scoreFont.stringWidth("0000000");
        messageFont = GameCanvas.fontBold;
        messageFontHeight = messageFont.getHeight();
        int gemSize = GemSprite.init();
        boardHeight = gemSize * 8;
        // The board is centred horizontally 2 pixels from the top; the bar runs from x 2 up to the
        // score box, which is as wide as seven zeros in the score font.
        int boardX = (width - boardHeight) / 2;
        boardTop = 2;
        int barHeight = 5;
        int barX = 2;
        // Example: with width 176 and a 42-pixel score box the bar is 129 wide and the score box
        // starts at x 132.
        int barWidth = (width - scoreWidth) - 5;
        scoreX = barX + barWidth + 1;
        int workAreaY = boardTop + boardHeight;
        // The bar and score share a row as tall as the taller of the font and the bar plus 2,
        // centred in the space below the board; each item is then centred inside that row.
        int barTotalHeight = Math.max(scoreFontHeight, barHeight + 2);
        int barContainerY = workAreaY + (height - workAreaY - barTotalHeight) / 2;
        scoreY = barContainerY + (barTotalHeight - scoreFontHeight) / 2;
        barY = barContainerY + (barTotalHeight - barHeight) / 2;
        timeBar = new TimeBar(this);
        timeBar.setBounds((short)barX, (short)barY, (short)barWidth, (short)barHeight);
        timeBar.load();
        boardView = new GameBoard(this, timeBar, gemSize);
        boardView.setBounds((short)boardX, (short)boardTop, (short)boardHeight, (short)boardHeight);
        boardView.load();
    }

    /**
     * The ready message is queued before the base class switches to running, and the base call
     * then unpauses board and bar through setPaused.
     */
    public void beginPlay(byte returnState)
    {
        score = 0;
        matches = 0;
        barPercent = 0;
        cascades = 0;
        longestCascade = 0;
        totalMoves = 0;
        cancelledSwaps = 0;
        longestLine = 0;
        noMoveCount = 0;
        boardView.reset(returnState);
        timeBar.reset(returnState);
        displayMessage(StringTable.ready, null);
        super.beginPlay(returnState);
    }

    public void startEnding(byte state, boolean immediate)
    {
        super.startEnding(state, immediate);
    }

    /**
     * Spreads to the score, board and bar only while running or transitioning, the states in which
     * paintContent draws them.
     */
    public void markDirty()
    {
        super.markDirty();
        if(super.isActive() || super.isTransitioning())
        {
            scoreDirty = true;
            boardView.markDirty();
            timeBar.markDirty();
        }
    }

    /**
     * In play or the ending transition the background is cleared to black on a full repaint, then
     * the board, bar and message are drawn in that order so the message panel stays on top. In the
     * finished state only the stats panel is drawn, once per dirty flag.
     */
    public void paintContent(Graphics graphics)
    {
        if(dirty)
            super.paintContent(graphics);
        if(super.isActive() || super.isTransitioning())
        {
            if(dirty)
            {
                graphics.setColor(blackColor);
                graphics.fillRect(0, 0, width, height);
                // Cleared before the parts draw; board and bar repaint by their own flags, which
                // markDirty sets alongside this one.
                dirty = false;
            }
            if(scoreDirty)
            {
                graphics.setFont(scoreFont);
                graphics.setColor(blackColor);
                // The box is blanked first so a shorter number leaves no old digits; the text is
                // right-aligned to the box's right edge.
                graphics.fillRect(scoreX, scoreY, scoreWidth, scoreFontHeight);
                graphics.setColor(textColor);
                graphics.drawString(Integer.toString(score), scoreX + scoreWidth, scoreY, Graphics.TOP | Graphics.RIGHT);
                scoreDirty = false;
            }
            boardView.paintContent(graphics);
            timeBar.paintContent(graphics);
            if(messageShown)
                paintMessage(graphics);
        } else
        if(getState() == stateFinished)
        {
            if(dirty)
                paintStats(graphics);
            dirty = false;
        }
    }

    /**
     * While running, the message expires first (a popup by its own finish, text after
     * messageDurationMs) and then board and bar tick.
     */
    public void onTick(long currentTime)
    {
        super.onTick(currentTime);
        if(super.isActive())
        {
            if(messageShown)
            {
                if(popup != null)
                {
                    popup.onTick(currentTime);
                    if(popup.isFinished())
                        hideMessage();
                } else
                if(currentTime - messageStartTime > messageDurationMs)
                    hideMessage();
            }
            boardView.onTick(currentTime);
            timeBar.onTick(currentTime);
        } else
        if(super.isExiting())
        {
            // Screen slots 0 and 1 hold the main menu and the save store, matching the casts.
            MainScreen mainScreen = (MainScreen)Entity.resourceLoader.getScreen((byte)0);
            SaveStore saveStore = (SaveStore)Entity.resourceLoader.getScreen((byte)1);
            // updateScore assigns bestScore before writing, so the menu below shows a new best
            // even if the record store fails.
            try
            {
                saveStore.updateScore(score);
            }
            catch(RecordStoreException recException)
            {
                System.out.println(recException.toString());
            }
            mainScreen.showBestScore(saveStore.bestScore);
            if(Entity.resourceLoader.demo)
                super.returnToMenu();
            else
                setState((byte)100);
        }
    }

    public void onKeyPressed(int keyCode)
    {
        // The base class handles the quit key first; the board only gets keys while running.
        super.onKeyPressed(keyCode);
        if(super.isActive())
            boardView.onKeyPressed(keyCode);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        super.commandAction(command, displayable);
        // In the finished state any command, including the ok softkey added by paintStats, returns
        // to the menu.
        if(getState() == stateFinished)
            super.returnToMenu();
    }

    /**
     * When paused is true the base call restarts play through beginPlay, which re-enters this
     * method with false, so board and bar receive false before they receive true.
     */
    public void setPaused(boolean paused, long currentTime)
    {
        super.setPaused(paused, currentTime);
        boardView.setPaused(paused, currentTime);
        timeBar.setPaused(paused, currentTime);
    }

    public void pause(long currentTime)
    {
        super.pause(currentTime);
        boardView.pause(currentTime);
        timeBar.pause(currentTime);
    }

}
