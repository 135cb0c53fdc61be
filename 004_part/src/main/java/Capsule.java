/**
 * An object that falls down the screen and can collide with the racket.
 * Handles movement, physics, and collision.
 */
class Capsule {

    int type;
    int x, y;

    /**
     * Position is in 1/256 pixel, so 512 drops the capsule 2 pixels per tick.
     */
    int gravity = 512;

    AnimatedSprite sprite;

    /**
     * Constructor, sets up the capsule
     */
    Capsule(SpriteSheet spriteSheet) {
        sprite = new AnimatedSprite(spriteSheet);
    }

    /**
     * Update the capsule's position and graphics for this cycle
     * @param physics if true then apply gravity
     */
    final void updatePhysics(boolean physics) {
        if (physics) {
            y += gravity;
        }
        // 189 is the bottom line of the play area.
        if ((y >> 8) < 189 - sprite.getFrameHeight()) {
            sprite.setOrigin(x, y);
            sprite.draw(-1, 0, 0, true, false);
        } else { // when capsule falls off bottom of screen
            y *= 2;
        }
    }

    /**
     * Determines whether this capsule intersects with the given racket
     * @param racket the racket to check for collision
     * @return true if the capsule collides with the racket
     */
    public final boolean collidesWith(Racket racket) {
        // Overlap of the two boxes in 1/256 pixel; the racket counts as 768, or 3 pixels, tall.
        int left = Math.max(x, racket.getLeft()),
                top = Math.max(y, racket.getTop()),
                right = Math.min(x + (sprite.getFrameWidth() << 8), racket.getRight()),
                bottom = Math.min(y + (sprite.getFrameHeight() << 8), racket.getTop() + 768);
        // Boxes that only share an edge do not collide.
        if (left >= right) {
            return false;
        }
        if (top >= bottom) {
            return false;
        }
        return true;
    }
}
