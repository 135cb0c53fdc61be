package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite2 extends Entity {
	private Image image;
	
	private short srcX;
	private short srcY;
	
	private short frameWidth;
	private short frameHeight;
	
	private long startTime;
	private long frameDelay;
	
	private byte frameCount;
	private byte frame;
	
	private boolean looping;
	
	public AnimatedSprite2(Image image, short left, short top, short width, short height, 
			byte frameCount, short srcX, short srcY, short frameWidth, short frameHeight, 
			long frameDelay, boolean loop) {
		
		this.image = image;
		
		this.srcX = srcX;
		this.srcY = srcY;
		
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		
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
			frame = (byte) (((currentTime - startTime) / frameDelay) % frameCount);
		} else {
			long step = (currentTime - startTime) / frameDelay;
			frame = (byte) Math.min((int) step, frameCount);
		}
	}
	
	public void onExit() {
		super.onExit();
		frame = 0;
		startTime = System.currentTimeMillis();
	}
	
	public void paintContent(Graphics g) {
		byte actualFrame = (byte) Math.min(frame, frameCount - 1);
		
		int actualSrcX = srcX + actualFrame * frameWidth;
		int actualSrcY = srcY + actualFrame * frameHeight;
		
		resourceLoader.drawImageClipped(g, image, super.left, super.top, width, height, 
				actualSrcX, actualSrcY);
	}
}
