/*
 * Tracks round time, draws it as a two-part horizontal bar and writes the unfilled share to
 * GameScreen.barPercent. In modes other than 0 the bar counts down from a preset head start once
 * the stopped flag is set, and reaching zero finishes the round. In mode 0 elapsed time only
 * changes through addTime, so the bar fills with earned time. onTick drives setElapsed, which
 * updates the fill, colour and low warning; paintContent redraws only when the bar is dirty.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimeBar extends Entity {
	private int totalTimeBase;
	
	/**
	 * Divides the three-minute base per mode: modes 0 and 1 get 180000 ms and mode 2 gets 90000
	 * ms.
	 */
	private final int[] timeDivisors = new int[] { 1, 1, 2 }; 
	/**
	 * Percent of time still left when start runs outside mode 0: mode 1 begins with 40 percent
	 * used, mode 2 with 60.
	 */
	private final long[] timePercents = new long[] { 0, 60, 40 };
	private final int warnIntervalMs = 1500;
	private final int segmentCount = 3;
	/**
	 * Colour i applies while barPercent is below thresholds[i], with later entries winning, so 30
	 * percent is yellow and 20 is red. The last entry, 10, sets lowWarning.
	 */
	private final byte[] thresholds = new byte[] { 100, 50, 25, 10 };
	private final int[] colors = new int[] { 0x00FF00, 0xFFFF00, 0xFF0000 };
	private static final int[] palette = new int[] { 7722489, 45784, 255, 192, 128 };
	private final int borderColor = 0x404040;
	
	private final byte defaultMode = 0;
	private final byte altMode = 1;

	private GameScreen game;
	
	private int timeOffset;
	private int filledWidth;
	private int lastFilledWidth;
	private long startTime;
	
	/**
	 * While this is false, onTick re-anchors startTime so elapsed time holds at timeOffset. Once
	 * stop sets it, elapsed time grows with the clock and the skull is drawn.
	 */
	private boolean stopped;
	private boolean forceRedraw;
	private int barColor;
	private boolean lowWarning;
	
	private int frame;
	private long lastFrameTime;
	private long lastWarnTime;
	
	private Image skullImage;
	private int skullOffset;
	
	public TimeBar(GameScreen game) {
		this.game = game;
	}
	
	public void stop() {
		stopped = true;
		markDirty();
	}
	
	/**
	 * Example: mode 2 gives a head start of (100 - 40) * 90000 / 100 = 54000 ms, and startTime is
	 * set so elapsed time begins there.
	 */
	public void start(boolean newSegment) {
		setState((byte) 1);
		long currentTime = System.currentTimeMillis();
		if(game.mode != defaultMode) {
			long remainingPercent = timePercents[game.mode];
			long percent = (100 - remainingPercent) * getTotalTime() / 100;
			timeOffset = (int) percent;
		} else {
			timeOffset = 0;
		}
		startTime = currentTime - timeOffset;
		if(newSegment) {
			forceRedraw = true;
			resourceLoader.playSound(4, false);
			resourceLoader.showAlert(GameScreen.successType);
		}
	}
	
	/**
	 * Converts a percent of total time to ms, quadrupled in demo mode. Outside mode 0 it moves
	 * startTime later, lowering elapsed time; in mode 0 it raises timeOffset, filling the bar.
	 */
	public void addTime(int percent) {
		int time = percent * getTotalTime() / 100;
		if(resourceLoader.demo) {
			time *= 4;
		}
		if(game.mode != defaultMode) {
			startTime += time;
		} else {
			setElapsed(timeOffset + time);
		}
	}
	
	/**
	 * Maps elapsed ms to filled width in halves, clamps it to 0..width and mirrors it in mode 0.
	 * Example: width 160 and total 180000 turn 45000 ms into 45000 * 80 / 90000 = 40 pixels.
	 */
	public void setElapsed(int elapsedTime) {
		timeOffset = elapsedTime;
		final int halfWidth = width / 2;
		final int halfTime = getTotalTime() / 2;
		filledWidth = timeOffset * halfWidth / halfTime;
		filledWidth = Math.max(Math.min(filledWidth, width), 0);
		if(game.mode == defaultMode) {
			filledWidth = width - filledWidth;
		}
		if(filledWidth != lastFilledWidth || forceRedraw) {
			markDirty();
			lastFilledWidth = filledWidth;
		}
		
		final int maxPercent = 100;
		int remainingWidth = width - filledWidth;
		int remainingPercent = remainingWidth * maxPercent / width;
		
		// Example: width 160 with 40 filled gives 120 * 100 / 160 = 75.
		game.barPercent = Math.min(Math.max(remainingPercent, 0), maxPercent);
		
		// A forced redraw from start(true) skips the colour, round-end and warning updates for
		// that one call.
		if(!forceRedraw) {
			if(game.barPercent > 0 || game.mode == defaultMode) {
				for(int i = 0; i < segmentCount; i++) {
					if(game.barPercent < thresholds[i]) {
						barColor = colors[i];
					}
				}
			} else {		
				game.finishRound();
			}
			lowWarning = game.barPercent < thresholds[thresholds.length - 1];
		}
		forceRedraw = false;
	}

	public void load() throws IOException {
		totalTimeBase = 3 * 60 * 1000;
		skullImage = resourceLoader.loadImage("/skull.png");
		skullOffset = skullImage.getWidth() / 2;
	}
	
	public void reset(byte newState) {
		setState((byte) 0);
		filledWidth = 0;
		barColor = colors[0];
		start(true);
		stopped = false;
	}
	
	public void paintContent(Graphics g) {
		if(super.dirty) {
			int topColor = barColor;
			int bottomColor = lowWarning ? GameScreen.flashColors[frame] : palette[frame];
			if(game.mode == defaultMode) {
				int temp = bottomColor;
				bottomColor = colors[0]; // green
				topColor = temp;
			}
			
			// Boundary between the fills: topColor to its left and bottomColor for the filledWidth
			// part to its right. Mode 0 swaps the colours, so the right part is green.
			int line = super.left + width - filledWidth;
			
			g.setColor(topColor);
			g.fillRect(super.left, super.top, line - super.left - 1, height);
			
			int bottomWidth = Math.min(filledWidth + 1, super.left + width - line);
			
			g.setColor(bottomColor);
			g.fillRect(line, super.top, bottomWidth, height);
			
			int bottomHeight = height - 1;
			
			g.setColor(borderColor);
			g.drawRect(super.left, super.top, width, bottomHeight);
			g.drawRect(line, super.top, bottomWidth, bottomHeight);
			
			int left = super.left;
			int top = super.top;
			int right = super.left + width + 1;
			int bottom = super.top + height;			
			top--;
			
			g.setColor(0);
			g.drawLine(left, top, right, top);
			g.drawLine(left, bottom, right, bottom);
			
			int skullX = line - skullOffset;
			
			if(stopped) {
				g.drawImage(skullImage, skullX, top, Graphics.TOP | Graphics.LEFT);
			}			
			super.dirty = false;
		}		
	}
	
	public void onTick(long currentTime) {
		if(getState() == 1 && super.pauseTime == 0) {
			if(game.mode != defaultMode) {
				if(!stopped) {
					startTime = currentTime - timeOffset;
				}
				int elapsed = (int) (currentTime - startTime);		
				setElapsed(elapsed);
			} else {
				setElapsed(timeOffset);
			}
			// The flash frame advances every 125 ms through the five palette entries.
			if(currentTime - lastFrameTime > 125) {
				frame = (frame + 1) % palette.length;
				lastFrameTime = currentTime;
				markDirty();
			}
			// The low-time alert repeats at most every 1500 ms.
			if(canWarn() && currentTime - lastWarnTime > warnIntervalMs) {
				resourceLoader.playSound(3, false);
				resourceLoader.showAlert(GameScreen.infoType);
				lastWarnTime = currentTime;
			}
		}		
	}

	/**
	 * GameBoard also uses this to silence its swap sounds and alerts.
	 */
	public boolean canWarn() {
		return lowWarning && game.mode != defaultMode;
	}
	
	/**
	 * On resume, shifts startTime and lastFrameTime by the pause length so paused time is not
	 * counted. super.pauseTime is read before the superclass call receives the resume.
	 */
	public void setPaused(boolean paused, long pauseTime) {
		if(!paused && super.pauseTime != 0) {
			long offset = pauseTime - super.pauseTime;			
			startTime += offset;
			lastFrameTime += offset;
		}
		super.setPaused(paused, pauseTime);
	}
	
	public int getTotalTime() {
		return totalTimeBase / timeDivisors[game.mode];
	}
}
