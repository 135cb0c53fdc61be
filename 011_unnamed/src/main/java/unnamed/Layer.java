package unnamed;

import javax.microedition.lcdui.Image;

/** Holds the sprite the fish are drawn with: MIDP 2's game Sprite,
    with its frame sequences kept as bytes.
*/
class Layer {

    static class Sprite extends javax.microedition.lcdui.game.Sprite {

        // the frame sequence as last set, null for the default one
        private byte[] sequence;

        Sprite() {
            super(Image.createImage(1, 1));
        }

        /** Change the frames, and set the frame sequence (null for the default). */
        final void setImage(Image img, int frameWidth, int frameHeight, byte[] frames) {
            setImage(img, frameWidth, frameHeight);
            setFrameSequence(frames);
        }

        final void setFrameSequence(byte[] frames) {
            this.sequence = frames;
            int[] seq = null;
            if (frames != null) {
                seq = new int[frames.length];
                for (int i=0; i < frames.length; i++)
                    seq[i] = frames[i];
            }
            setFrameSequence(seq);
        }

        final byte[] getFrameSequence() {
            if (this.sequence != null)
                return this.sequence;
            byte[] frames = new byte[getRawFrameCount()];
            for (int i=0; i < frames.length; i++)
                frames[i] = (byte)i;
            return frames;
        }
    }
}
