package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class Transform {
    public void setIdentity() {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postScale(float sx, float sy, float sz) {
    }

    public void get(float[] matrix) {
    }

    public void set(float[] matrix) {
    }
}
