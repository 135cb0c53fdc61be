/*
 * Wraps an M3G textured quad that shows all or part of an image. The constructor builds the
 * square's positions, pixel-based texture coordinates scaled by the image width, a shared strip
 * index buffer and an alpha-blended appearance. updateQuad later moves the texture window to
 * another pixel rectangle, and render draws the quad with the caller's transform.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Sprite {
    public short quadCoords[];
    public short texCoordData[];
    public VertexBuffer vertexBuffer = new VertexBuffer();
    public VertexArray texCoordArray;
    public Appearance appearance = new Appearance();
    /**
     * This field is static, so all sprites share it; each construction replaces it with an equal
     * strip.
     */
    public static IndexBuffer indexBuffer;
    public static short VERTEX_POSITIONS[] = {
        -1, -1, 0,
        1, -1, 0,
        1, 1, 0,
        -1, 1, 0
    };
    public static int INDEX_ORDER[] = {1, 2, 0, 3};
    public static int INDEX_STRIP_LENGTHS[] = {4};
    /**
     * The image width in pixels fixes the texture-coordinate scale for the sprite's lifetime,
     * including later updateQuad calls.
     */
    public int width;

    public Sprite(Image2D image) {
        this.quadCoords = new short[8];
        this.texCoordData = new short[8];
        width = image.getWidth();
        quadCoords[0] = 0;
        quadCoords[1] = 0;
        quadCoords[2] = (short) width;

        quadCoords[3] = (short) width;
        quadCoords[2] = (short) width;
        quadCoords[3] = 0;

        quadCoords[2] = (short) width;
        quadCoords[3] = (short) width;
        // The final quadCoords are 0, 0, width, width, so the sprite starts out showing the whole
        // image.
        setup(quadCoords, image);
    }

    /**
     * Fills the shared texCoordData in vertex order bottom-left, bottom-right, top-right,
     * top-left, matching VERTEX_POSITIONS, so the image's top row lands at the quad's positive-y
     * edge.
     */
    public final short[] buildTexCoords(int left, int top, int right, int bottom) {
        short coords[] = texCoordData;
        coords[0] = (short) left;
        coords[1] = (short) bottom;
        coords[2] = (short) right;
        coords[3] = (short) bottom;
        coords[4] = (short) right;
        coords[5] = (short) top;
        coords[6] = (short) left;
        coords[7] = (short) top;
        return coords;
    }

    public static final Appearance createAppearance(Image2D image) {
        Appearance appearance = new Appearance();
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(CompositingMode.ALPHA);
        // Fragments whose alpha is below 1.0 are discarded, so only fully opaque texels are drawn.
        compositingMode.setAlphaThreshold(1.0F);
        // With depth test and depth write both off, a sprite covers whatever was drawn before it
        // and never hides later geometry, so draw order decides layering.
        compositingMode.setDepthWriteEnable(false);
        compositingMode.setDepthTestEnable(false);
        appearance.setCompositingMode(compositingMode);
        // With a null image, the appearance has no texture.
        if (image != null) {
            Texture2D texture2D = new Texture2D(image);
            texture2D.setFiltering(208, 210);
            texture2D.setWrapping(240, 240);
            texture2D.setBlending(0xe4);
            appearance.setTexture(0, texture2D);
        }
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(160);
        appearance.setPolygonMode(polygonMode);
        return appearance;
    }

    private void setup(short[] texCoords, Image2D image) {
        VertexArray positions = new VertexArray(VERTEX_POSITIONS.length / 3, 3, 2);
        positions.set(0, VERTEX_POSITIONS.length / 3, VERTEX_POSITIONS);
        texCoordData = buildTexCoords(texCoords[0], texCoords[1], texCoords[2], texCoords[3]);
        texCoordArray = new VertexArray(texCoordData.length / 2, 2, 2);
        texCoordArray.set(0, texCoordData.length / 2, texCoordData);
        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positions, 1.0F, null);
        // Pixel coordinates are scaled to texture space. For a 64-pixel-wide image the scale is
        // 1/63, so pixel 63 maps to 1.0.
        vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / (width - 1), null);
        indexBuffer = new TriangleStripArray(INDEX_ORDER, INDEX_STRIP_LENGTHS);
        appearance = createAppearance(image);
    }

    /**
     * For example, left 16, top 0, width 16 and height 16 set the window to pixels 16 to 32 across
     * and 0 to 16 down, at the same 1/(image width - 1) scale. The width parameter here hides the
     * field, and the sums are cut to 16 bits.
     */
    public final void updateQuad(int left, int top, int width, int height) {
        short left16 = (short) left;
        short top16 = (short) top;
        short right16 = (short) (left + width);
        short bottom16 = (short) (top + height);
        short coords[] = texCoordData;
        coords[0] = left16;
        coords[1] = bottom16;
        coords[2] = right16;
        coords[3] = bottom16;
        coords[4] = right16;
        coords[5] = top16;
        coords[6] = left16;
        coords[7] = top16;
        // Pushes the changed array into the vertex array, which holds its own copy, so the new
        // window shows on the next render.
        texCoordArray.set(0, 4, texCoordData);
    }

    public final void render(Graphics3D g3d, Transform transform) {
        g3d.render(vertexBuffer, indexBuffer, appearance, transform);
    }
}
