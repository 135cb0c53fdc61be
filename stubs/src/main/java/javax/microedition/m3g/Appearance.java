package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class Appearance extends Object3D {
    /**
     * Setters keep nothing; M3G's Appearance stores each.
     */
    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
