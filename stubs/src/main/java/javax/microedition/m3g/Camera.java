package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class Camera extends Node {
    /**
     * Keeps nothing; M3G's Camera stores the projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
