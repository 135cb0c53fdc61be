package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class Light extends Node {
    public static final int AMBIENT = 128;

    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }

    /**
     * Ignored here; M3G throws on an unknown mode.
     */
    public void setMode(int mode) {
    }
}
