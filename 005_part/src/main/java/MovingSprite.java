/**
 * Moves a sprite down the screen in 1/256-pixel units, 2 pixels per advancing call, and tests its
 * box against a Paddle.
 */
class MovingSprite {
	int type;
	int posX;
	int posY;
	int moveSpeed = 512;
	AnimationPlayer anim;

	MovingSprite(SpriteSheet sheet) {
		anim = new AnimationPlayer(sheet);
	}

	void update(boolean advance) {
		if (advance) {
			posY += moveSpeed;
		}
		int height = anim.getHeight();
		// The sprite is drawn only while its bottom edge is above pixel row 200; after that, posY
		// doubles on each call instead.
		if (posY >> 8 < 200 - height) {
			anim.setPosition(posX, posY);
			anim.draw(-1, 0, 0, true, false);
		} else {
			posY *= 2;
		}
	}

	public boolean intersects(Paddle paddle) {
		int left = Math.max(posX, paddle.getLeft());
		int top = Math.max(posY, paddle.getTop());
		int right = Math.min(posX + (anim.getWidth() << 8), paddle.getRight());

		// The paddle counts as 768 units (three pixels) tall, measured down from getTop().
		int bottom = Math.min(posY + (anim.getHeight() << 8),
				paddle.getTop() + 768);
		if (left >= right) {
			return false;
		}
		if (top >= bottom) {
			return false;
		}
		return true;
	}
}
