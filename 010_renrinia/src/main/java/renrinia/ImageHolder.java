/*
 * Holds one MIDP Image, loaded from a resource path and released by clearing the reference.
 */
package renrinia;

import java.io.IOException;

import javax.microedition.lcdui.Image;

class ImageHolder {

    public Image image = null;

    ImageHolder() {
    }

    ImageHolder(String path) {
        load(path);
    }

    /**
     * Returns 0 on success or -1 if reading fails, leaving any earlier image in place.
     */
    public int load(String path) {
        try {
            image = Image.createImage(path);
            return 0;
        } catch (IOException ex) {
            return -1;
        }
    }

    public void unload() {
        image = null;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
