/*
 * Draws one flat-colored quad with alpha blending, for fading the view. initMesh must run before
 * draw. draw switches the camera to an identity transform, renders the quad one unit in front of
 * it, then restores the camera transform given to the constructor.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class FadeOverlay {
    public short cornerPositions[] = {
        -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0
    };
    /**
     * The strip over corners 1, 2, 0, 3 forms two triangles that cover the square from -1 to 1.
     */
    public int stripOrder[] = {
        1, 2, 0, 3
    };
    public int stripLengths[] = {
        4
    };
    public Graphics3D graphics3D;
    public Transform savedCameraTransform;
    public Transform overlayTransform;
    public Camera camera;
    public Appearance appearance;
    public VertexBuffer vertexBuffer;
    public IndexBuffer indexBuffer;

    public FadeOverlay(Graphics3D g3d, Camera camera, Transform cameraTransform) {
        graphics3D = g3d;
        this.camera = camera;
        savedCameraTransform = cameraTransform;
    }

    public final void initMesh() {
        appearance = new Appearance();
        VertexArray vertexArray = new VertexArray(cornerPositions.length / 3, 3, 2);
        vertexArray.set(0, cornerPositions.length / 3, cornerPositions);
        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vertexArray, 1.0F, null);
        indexBuffer = new TriangleStripArray(stripOrder, stripLengths);
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(CompositingMode.ALPHA);
        appearance.setCompositingMode(compositingMode);
        overlayTransform = new Transform();
        overlayTransform.postTranslate(0.0F, 0.0F, -1F);
    }

    public final void draw(int alpha, boolean isArgb) {
        // a bare alpha value is turned into a black ARGB color
        if (!isArgb) {
            // For example, 128 becomes 0x80000000, which is black at about half opacity. With
            // isArgb the int is used as the full color.
            alpha = (alpha & 0xff) << 24;
        }
        vertexBuffer.setDefaultColor(alpha);
        graphics3D.setCamera(camera, new Transform());
        try {
            graphics3D.render(vertexBuffer, indexBuffer, appearance, overlayTransform);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        graphics3D.setCamera(camera, savedCameraTransform);
    }
}
