package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64, ALPHA_ADD = 65;

    /**
     * Any mode is ignored here; M3G throws on an unknown one.
     */
    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }
}
