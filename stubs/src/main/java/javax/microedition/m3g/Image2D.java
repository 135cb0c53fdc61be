package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: keeps only the image size. */
public class Image2D extends Object3D {
    public static final int RGBA = 100;
    private final int width, height;

    /**
     * format is ignored and no pixels are kept; M3G copies them.
     */
    public Image2D(int format, Object image) {
        width = ((javax.microedition.lcdui.Image) image).getWidth();
        height = ((javax.microedition.lcdui.Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
