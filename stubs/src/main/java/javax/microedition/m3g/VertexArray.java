package javax.microedition.m3g;

/** Stand-in for the phone's 3D renderer (M3G, JSR-184), which MicroEmulator lacks: draws nothing. */
public class VertexArray extends Object3D {
    /**
     * Sizes go unchecked here; M3G's throws when out of range.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
