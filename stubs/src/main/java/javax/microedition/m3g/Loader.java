package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class Loader {
    /** No M3G file can be read here. */
    public static Object3D[] load(String name) throws java.io.IOException {
        throw new java.io.IOException("no M3G loader: " + name);
    }
}
