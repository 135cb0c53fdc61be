/**
 * Steps and draws a frame animation held in a SpriteSheet. setAnimation stores the index doubled,
 * because the sheet's animations array keeps a pair per animation: the sub-frame count at
 * animIndex and the first entry offset at animIndex + 1. Each draw call may run advanceAnim, which
 * adds speed to tick and moves to the next sub-frame once tick reaches that entry's limit byte,
 * wrapping to zero and setting finished at the end. With stopWhenDone set, a finished animation is
 * not drawn.
 */
class AnimatedSprite
{
      SpriteSheet sheet;
      int originX;
      int originY;
      int offsetY;
      int animIndex;
      int dataOffset;
      int subFrame;
      int tick;
      int scale;
      int frame;
      int ticksPerFrame;
      int speed;
      int overrideValue;
      boolean looping;
      boolean finished;
      boolean stopWhenDone;
      static int frameLimit;

      AnimatedSprite(SpriteSheet sheet)
      {
      	this.sheet = sheet;
      	this.looping = true;
      	this.ticksPerFrame = 0;
      	this.speed = 1;
      	this.scale = 1;
      }

      final void setOrigin(int x, int y)
      {
      	this.originX = x;
      	this.originY = y;
      }

      final void setAnimation(int index)
      {
      	// When not looping, or when the same animation is requested again, tick, sub-frame and
      	// finished carry over; only frame is reset below.
      	if (!this.looping || index * 2 == this.animIndex) {
      		// same animation OR not looping — keep current state
      	} else {
      		this.tick = 0;
      		this.subFrame = 0;
      		this.finished = false;
      	}

      	this.animIndex = index * 2;
      	this.frame = 0;
      }

      private final void advanceAnim(boolean doAdvance)
      {
      	try
      	{
      	  this.sheet.setFrame(this.animIndex, this.subFrame);
      	  this.frame = this.sheet.frameIndex;

      	  if (!doAdvance) {
      		  return;
      	  }

      	  // Second byte of the four-byte entry; with a limit of 3 and speed 1, the sub-frame
      	  // advances on every third call.
      	  frameLimit = this.sheet.entries[(this.sheet.animations[(this.animIndex + 1)] + this.subFrame) * 4 + 1] & 0xFF;
      	  if (frameLimit == 0) {
      		  return;
      	  }

      	  this.tick += this.speed;
      	  if (this.tick < frameLimit) {
      		  return;
      	  }

      	  this.tick = 0;
      	  this.dataOffset = (this.sheet.animations[(this.animIndex + 1)] + this.subFrame) * 4;
      	  this.subFrame += 1;

      	  if (this.subFrame < this.sheet.animations[this.animIndex]) {
      		  this.sheet.setFrame(this.animIndex, this.subFrame);
      		  this.frame = this.sheet.frameIndex;
      	  } else {
      		  this.subFrame = 0;
      		  this.finished = true;
      		  this.sheet.setFrame(this.animIndex, this.subFrame);
      		  this.frame = this.sheet.frameIndex;
      	  }
      	} catch (Exception e) {
      		System.out.println("Error UpdateAnim");
      	}
      }

      final int getFrameWidth()
      {
      	return this.sheet.frameInfo[(this.frame << 2)] & 0xFF;
      }

      final int getFrameHeight()
      {
      	return this.sheet.frameInfo[((this.frame << 2) + 1)] & 0xFF;
      }

      final void draw(int screenX, int screenY, int flags, boolean doAdvance, boolean unusedFlag)
      {
      	if (doAdvance)
      		advanceAnim(doAdvance);
      	else {
      		this.sheet.setFrame(this.animIndex, this.subFrame);
      	}
      	if (this.stopWhenDone && this.finished) {
      		return;
      	}
      	if (this.overrideValue != 0)
      		flags = this.overrideValue;
      	// Positions are 8-bit fixed point: originX 2560 gives pixel 10, then scale and the screen
      	// offset apply.
      	this.sheet.drawFrame(-1, this.scale * (this.originX >> 8) - screenX, (this.originY + this.offsetY >> 8) - screenY, flags);
      }
}
