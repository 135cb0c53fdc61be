package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public abstract class Node extends Transformable {
}
