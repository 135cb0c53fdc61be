package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class PolygonMode extends Object3D {
    /**
     * Ignored here; M3G throws on an unknown mode.
     */
    public void setCulling(int mode) {
    }
}
