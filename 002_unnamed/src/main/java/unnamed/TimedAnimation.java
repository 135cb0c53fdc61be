/*
 * Plays a sprite-sheet animation. onTick derives the frame from the time since restart, and
 * paintContent draws that frame's clip, offset from srcX and srcY by the frame number times stepX
 * and stepY. Looping animations wrap modulo frameCount; others stop at frameCount, where
 * isFinished becomes true and the last frame keeps showing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TimedAnimation extends Entity {
	private Image image;
	
	private short srcX;
	private short srcY;
	
	private short stepX;
	private short stepY;
	
	private long startTime;
	private long frameDelay;
	
	private byte frameCount;
	private byte frame;
	
	private boolean looping;
	
	public TimedAnimation(Image image, short left, short top, short width, short height, 
			byte frameCount, short srcX, short srcY, short stepX, short stepY, 
			long frameDelay, boolean loop) {
		
		this.image = image;
		
		this.srcX = srcX;
		this.srcY = srcY;
		
		this.stepX = stepX;
		this.stepY = stepY;
		
		this.frameCount = frameCount;
		this.frameDelay = frameDelay;
		
		looping = loop;
		
		setBounds(left, top, width, height);
	}
	
	public boolean isFinished() {
		return frame >= frameCount;
	}
	
	public void onTick(long currentTime) {
		super.onTick(currentTime);
		if(looping) {
			// Example: a 150 ms delay and 1000 ms elapsed give frame 6, which wraps to 0 with six
			// frames.
			frame = (byte) (((currentTime - startTime) / frameDelay) % frameCount);
		} else {
			long step = (currentTime - startTime) / frameDelay;
			frame = (byte) Math.min((int) step, frameCount);
		}
	}
	
	/**
	 * Sets the time origin that onTick measures frames from.
	 */
	public void restart() {
		super.restart();
		frame = 0;
		startTime = System.currentTimeMillis();
	}
	
	public void paintContent(Graphics g) {
		byte actualFrame = (byte) Math.min(frame, frameCount - 1);
		
		int actualSrcX = srcX + actualFrame * stepX;
		int actualSrcY = srcY + actualFrame * stepY;
		
		resourceLoader.drawImageClipped(g, image, super.left, super.top, width, height, 
				actualSrcX, actualSrcY);
	}
}
