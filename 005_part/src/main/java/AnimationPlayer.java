/**
 * Steps a SpriteSheet animation over time and draws its current frame. setAnimation chooses the
 * animation, advance counts ticks against each step's duration and moves to the next step, and
 * draw renders at a position held with eight fractional bits, less the caller's x and y. finished
 * becomes true when the last step wraps back to the first.
 */
class AnimationPlayer {
	SpriteSheet sheet;
	int screenX;
	int screenY;
	int offsetY;
	int curSet;
	int frameOffset;
	int frameIdx;
	int frameTimer;
	int currentFrame;
	int loopCount;
	int speed;
	int flipOverride;
	int scaleX;
	boolean active;
	boolean finished;
	boolean hidden;
	static int lastDuration;

	AnimationPlayer(SpriteSheet sheet) {
		this.sheet = sheet;
		active = true;
		loopCount = 0;
		speed = 1;
		scaleX = 1;
	}

	void setPosition(int x, int y) {
		screenX = x;
		screenY = y;
	}

	/**
	 * curSet stores set times two because animTable holds pairs of step count and first lookup
	 * entry, so set 3 gives curSet 6. The timers reset only when the animation really changes.
	 */
	void setAnimation(int set) {
		if (active && set * 2 != curSet) {
			frameTimer = 0;
			frameIdx = 0;
			finished = false;
		}
		curSet = set * 2;
		currentFrame = 0;
	}

	void advance(boolean advance) {
		try {
			sheet.setFrame(curSet, frameIdx);
			currentFrame = SpriteSheet.curFrame;
			if (!advance) {
				return;
			}
			// Byte 1 of the step's 4-byte lookup entry is its duration; 0 holds the step forever.
			// With duration 4 and speed 1, the step changes on the fourth call.
			lastDuration = sheet.frameLookup[(sheet.animTable[curSet + 1] + frameIdx)
					* 4 + 1] & 0xFF;
			if (lastDuration == 0) {
				return;
			}
			frameTimer += speed;
			if (frameTimer < lastDuration) {
				return;
			}
			frameTimer = 0;
			frameOffset = (sheet.animTable[curSet + 1] + frameIdx) * 4;
			if (++frameIdx < sheet.animTable[curSet]) {
				sheet.setFrame(curSet, frameIdx);
				currentFrame = SpriteSheet.curFrame;
				return;
			}
			frameIdx = 0;
			finished = true;
			sheet.setFrame(curSet, frameIdx);
			currentFrame = SpriteSheet.curFrame;
		} catch (Exception ex) {
		}
	}

	int getWidth() {
		return sheet.frameInfo[currentFrame << 2] & 0xFF;
	}

	int getHeight() {
		return sheet.frameInfo[(currentFrame << 2) + 1] & 0xFF;
	}

	void draw(int x, int y, int flip, boolean advance, boolean unused) {
		if (advance) {
			advance(advance);
		} else {
			sheet.setFrame(curSet, frameIdx);
		}
		if (hidden && finished) {
			return;
		}
		if (flipOverride != 0) {
			flip = flipOverride;
		}
		sheet.playFrame(-1, scaleX * (screenX >> 8) - x, (screenY + offsetY >> 8)
				- y, flip);
	}
}
