/*
 * Empty default callbacks let a screen subclass override only the lifecycle and key hooks it
 * needs.
 */
package renrinia;

abstract class BaseScreen {
    public void init(GameScreen canvas) {
    }

    public void update() {
    }

    public void onRefresh() {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onVisibilityChanged(boolean shown) {
    }
}
