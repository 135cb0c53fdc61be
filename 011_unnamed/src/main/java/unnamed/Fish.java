package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * A swimming or hooked fish sprite. Random, images and the tournament are static and shared by all
 * fish; each new Fish replaces the shared tournament.
 */
class Fish extends Layer.Sprite {

    // frame sequences for moving
    private final static byte[] rightFrames = { 0, 1 };
    /**
     * Rows are indexed by species. [0] max speed gives speed 1..max; [1] max wobble gives wobble
     * 0..max; [2] base size plus 0..[3] gives size. Example {5,2,5,9}: speed 1..5, wobble 0..2,
     * size 5..14.
     */
    private final static byte[] leftFrames = { 2, 3 };

    /** The different fish info in the game,
        note that species identifiers are indexes into this table.
        Each row: max speed, max wobble, base size, size variance.
    */
    final static byte[][] speciesTable = { { 1,    0,    1,    0 },
                                           { 3,    2,    4,    4 },
                                           { 2,    1,    1,    0 },
                                           { 4,    3,    2,    4 },
                                           { 5,    2,    5,    9 },
                                           { 1,    0,    3,    0 },
                                           { 3,    4,    2,    2 }
                                         };

    // global state
    private static Random random;
    private static Tournament tournament;

    // this set should be the same for all fish
    private static Image fishImage;
    private static Image fightImage;

    // instance state
    boolean active;
    private int velocity;
    private boolean fighting;
    boolean wobbling;
    byte wobble;
    byte species;
    byte speed;
    byte size;

    /** For managing the fish and images. */
    Fish(Tournament t) {
        // set calling game instance every time
        tournament = t;

        // when first time, load fish and fight images
        if (fishImage == null) {
            // Random is created together with the first image load. releaseImages clears both, so
            // the next Fish reloads them.
            random = new Random();
            try {
                fishImage = Image.createImage("/fish.png");
                fightImage = Image.createImage("/fight.png");
            } catch (IOException e) {
                fightImage = null;
                fishImage = null;
            }
        }
        spawn(true);
    }


    final void update() {
        nextFrame();  // animate

        if (isFighting()) {
            // Remainder 0 out of 10 gives about a 1 in 10 chance per update to toggle wobbling and
            // re-roll the wobble.
            if (Math.abs(random.nextInt() % 10) < 1) {
                wobbling = ! wobbling;
                wobble = (byte)Math.abs(random.nextInt() % (speciesTable[species][1] + 1));
            }
        } else {
            // do simple horizontal movement, unless hooked
            move(velocity, 0);

            // if going off screen, restart the wrap
            if (getX() + getWidth() < 0 ||
                getX() > tournament.playArea.getWidth())
                spawn(false);
        }
    }

    /**
     * Example: size 4 and wobble 2 give 8 while still and (4 + 2*4) << 1 = 24 while wobbling.
     */
    final int getWeight() {
        int weight = this.size;
        if (this.wobbling)
            weight += (this.wobble * this.size);
        return weight << 1;
    }

    /**
     * Needs both images loaded. The fight image is cut into 2 frames and the fish image into 4;
     * right swims use frames 0-1 and left swims frames 2-3.
     */
    final void setFighting(boolean f) {
        this.fighting = f;
        if (this.fighting) {
            // show the fight frame
            setImage(Fish.fightImage,
                       Fish.fightImage.getWidth()/2,
                       Fish.fightImage.getHeight(), null);
            setFrameSequence((byte[])null);
            this.wobbling = true;
        } else {
            // show the horizontal swimming sequence
            setImage(Fish.fishImage,
              Fish.fishImage.getWidth()/4,
              Fish.fishImage.getHeight(),
              null);
            this.wobbling = false;
        }
    }

    final boolean isFighting() {
        return this.fighting;
    }


    /** Do a fresh value for velocity and direction of a fish's swimming. */
    final void spawn(boolean differentSpecies) {
        if (differentSpecies) {
            // new fish with varying weight
            this.species = (byte)Math.abs(random.nextInt() % speciesTable.length);
            this.size = (byte)(Math.abs(random.nextInt() %
                        (this.speciesTable[this.species][3] + 1)) +
                        this.speciesTable[this.species][2]);
        }

        this.active = true;
        this.speed = (byte)(Math.abs(random.nextInt() %
                     this.speciesTable[this.species][0]) + 1);
        this.setFighting(false);  // just to reset frame
        this.velocity = random.nextInt() % 2 == 0 ?  (1 * this.speed) : (-1 * this.speed);

        // move off left or right screen first and then set the appropriate fish animation
        if (this.velocity > 0) {
            // The fish starts just off the edge it swims away from, so it enters the play area.
            this.setPosition(0 - this.getWidth(), 0);  // left
            this.setFrameSequence(this.rightFrames);
        } else {
            this.setPosition(this.tournament.playArea.getWidth(), 0);  // right
            this.setFrameSequence(this.leftFrames);
        }
        // The y range stops above the status bar, leaving room for the fish's height.
        this.setPosition(this.getX(),
                    Math.abs(random.nextInt() %
                             (this.tournament.playArea.getHeight() -
                              this.tournament.statusBar.getHeight() -
                               this.getHeight())));
    }

    /** Loads the thumbnail of a caught trophy fish, or null if it can't be loaded. */
    static final Image loadFishImage(byte species) {
        try {
            // The thumbnail file is named by species index, e.g. "/3.png".
            return Image.createImage("/" + species + ".png");
        } catch (IOException e) { }
        return null;
    }


    /** Release the static state shared by all fish. */
    static final void releaseImages() {
        random = null;
        tournament = null;
        fishImage = null;
        fightImage = null;
    }

 /****************************************************************************
  * The following is used by the application to save and load the file state.
  ****************************************************************************/

    /** Load the fish from a file. */
    final void readState(DataInputStream dis) throws IOException {

        // new fish state variables
        this.active = dis.readBoolean();
        this.velocity = dis.readInt();
        // setFighting resets the image and frames, so it must come before the frame sequence is
        // read. The field order must match writeState exactly.
        this.setFighting(dis.readBoolean());
        this.wobbling = dis.readBoolean();
        this.wobble = dis.readByte();
        this.species = dis.readByte();
        this.speed = dis.readByte();
        this.size = dis.readByte();

        // time to set the frame
        if (!this.fighting) {
            // read in the length and frame sequence
            int length = dis.readByte();
            byte[] frames = new byte[length];
            dis.readFully(frames, 0, length);
            this.setFrameSequence(frames);
        }
        // position is set after the frame
        this.setPosition(dis.readInt(), dis.readInt());
    }


    /** Write the fish to a file. */
    final void writeState(DataOutputStream dos) throws IOException {

        // fish state variables
        dos.writeBoolean(this.active);
        dos.writeInt(this.velocity);
        dos.writeBoolean(this.fighting);
        dos.writeBoolean(this.wobbling);
        dos.writeByte(this.wobble);
        dos.writeByte(this.species);
        dos.writeByte(this.speed);
        dos.writeByte(this.size);

        // frame sequence
        if (!this.fighting) {
            // The length is written as a single byte, so sequences must stay under 128 frames.
            dos.writeByte(this.getFrameSequenceLength());
            dos.write(this.getFrameSequence(), 0, this.getFrameSequenceLength());
        }

        // Current location
        dos.writeInt(this.getX());
        dos.writeInt(this.getY());
}

}
