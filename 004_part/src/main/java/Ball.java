/**
 * An object that falls down the screen and can collide with the racket.
 * Handles movement, physics, and collision.
 */
class Ball {

    int index;
    int x, y;

    int gravity = 512;

    AnimatedSprite sprite;

    /**
     * Constructor, sets up the ball
     */
    Ball(SpriteSheet spriteSheet) {
        sprite = new AnimatedSprite(spriteSheet);
    }

    /**
     * Update the ball's position and graphics for this cycle
     * @param physics if true then apply gravity
     */
    final void updatePhysics(boolean physics) {
        if (physics) {
            y += gravity;
        }
        if ((y >> 8) < 189 - sprite.getFrameHeight()) {
            sprite.setOrigin(x, y);
            sprite.draw(-1, 0, 0, true, false);
        } else { // when ball falls off bottom of screen
            y *= 2;
        }
    }

    /**
     * Determines whether this ball intersects with the given racket
     * @param racket the racket to check for collision
     * @return true if the ball collides with the racket
     */
    public final boolean collidesWith(Racket racket) {
        int left1 = Math.max(x, racket.getLeft()),
                top1 = Math.max(y, racket.getTop()),
                right1 = Math.min(x + (sprite.getFrameWidth() << 8), racket.getRight()),
                bottom1 = Math.min(y + (sprite.getFrameHeight() << 8), racket.getTop() + 768);
        if (left1 >= right1) {
            return false;
        }
        if (top1 >= bottom1) {
            return false;
        }
        return true;
    }
}
