package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: keeps the bound Graphics and viewport; clear() fills the viewport, nothing else is drawn. */
public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();
    private javax.microedition.lcdui.Graphics target;
    private int x, y, width, height;

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    /** Keeps the lcdui Graphics drawn into. */
    public void bindTarget(Object target) {
        this.target = (javax.microedition.lcdui.Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Fills the viewport with the background colour. */
    public void clear(Background background) {
        if (target != null) {
            target.setColor(background == null ? 0 : background.color);
            target.fillRect(x, y, width, height);
        }
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void resetLights() {
    }

    public int addLight(Light light, Transform transform) {
        return 0;
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }
}
