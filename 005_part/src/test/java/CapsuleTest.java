/*
 * Exercises capsule effects in the running game. breakWith gives the first brick a capsule type
 * and breaks it directly; catchCapsule then places that capsule near the paddle and waits for its
 * effect. Each check builds on the ones before, since size, ball kind, multiplier and score carry
 * over.
 */
import static org.junit.Assert.*;
import static testkit.Phone.*;

import java.lang.reflect.Constructor;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CapsuleTest {
    static Object engine;

    // gives a brick the capsule, breaks it and returns the falling capsule
    static Object breakWith(int type) {
        int i = 0;
        // Finds the first cell holding a brick; a started level has at least 30 of them.
        while (Play.cells()[i] == 0) {
            i++;
        }
        ((int[]) get(Play.E, "capsuleTypes"))[i] = type;
        call(engine, "breakBrick", i);
        // breakBrick appends the capsule, so the last element is the new one.
        return ((Vector<?>) get(Play.E, "capsules")).lastElement();
    }

    static void catchCapsule(int type, BooleanSupplier effect) {
        // Setup happens under the engine's lock, so no tick runs halfway through it.
        synchronized (engine) {
            Object capsule = breakWith(type);
            set(capsule, "posX", getInt(Play.paddle(), "x") - 1024);
            set(capsule, "posY", getInt(Play.paddle(), "y") - 2560);
        }
        waitUntil("capsule " + type + " takes effect", 5000, effect);
    }

    @Test
    public void capsulesCaught() {
        engine = Play.once();
        // Size 2 grows to 3; capsule 5 then shrinks it back to 2.
        catchCapsule(4, () -> getInt(Play.paddle(), "size") == 3);
        catchCapsule(5, () -> getInt(Play.paddle(), "size") == 2);
        catchCapsule(6, () -> getInt(Play.ball(0), "kind") == 3072);
        catchCapsule(7, () -> getInt(Play.ball(0), "kind") == 3073);
        catchCapsule(9, () -> getInt(gameClass("Paddle"), "effectTimer") > 0);
        catchCapsule(10, () -> getInt(Play.E, "multiplier") == 2);
        long score = Play.score();
        // Capsule 10 set the multiplier to 2, so type 11 adds 300 * 2 for the broken brick and
        // 1000 * 2 for the catch.
        catchCapsule(11, () -> Play.score() == score + 300 * 2 + 1000 * 2);
        catchCapsule(8, () -> getInt(Play.E, "ballCount") == 2);
        assertSame(Play.ball(1), get(get(Play.G, "instance"), "shadowBall"));
    }

    @Test
    public void capsuleDrawnWithItsAnimationsFlip() {
        engine = Play.once();
        synchronized (engine) {
            Object capsule = breakWith(11);
            byte[] entries = (byte[]) get(get(Play.E, "capsuleSheet"), "frameLookup");
            for (int e = 40; e < 44; e++) { // capsule 11's animation
                entries[e * 4 + 2] = 64; // turned half round: drawn from its right end
            }
            set(capsule, "moveSpeed", 0);
            set(capsule, "posX", 80 * 256);
            set(capsule, "posY", 150 * 256);
        }
        // the 8x6 capsule, anchored at its left end at x 81 unturned, ends at x 80 turned
        waitUntil("the capsule shows turned", 5000, () -> {
            int[] screen = screen();
            // Unturned, the 8-pixel capsule covers x 81 to 88; turned, it covers x 73 to 80. Grey
            // at 76 and black at 85 show the turned draw.
            return (screen[152 * 176 + 76] & 0xffffff) == 0xcccccc && (screen[152 * 176 + 85] & 0xffffff) == 0;
        });
    }

    @Test
    public void eightBitFrameUsesPaletteEntriesAbove127() throws Exception {
        engine = Play.once();
        // format 22018: one palette of 200 opaque colours (black but for entry 150, green), one 2x1 frame of entry 150
        byte[] data = new byte[6 + 400 + 2 + 4 + 2 + 2 + 2 + 2];
        data[0] = 0x02;
        data[1] = 0x56;
        data[4] = 1;
        data[5] = (byte) 200;
        for (int i = 0; i < 200; i++) {
            data[7 + 2 * i] = (byte) 0xf0;
        }
        // Entry 150 also gets its low byte, after every entry's high byte was set above.
        data[6 + 2 * 150] = (byte) 0xf0;
        // Frame record: width 2 at byte 408, height 1 at 409 and pixel count 2 at 412, then two
        // pixels of index 150.
        data[406] = 1;
        data[408] = 2;
        data[409] = 1;
        data[412] = 2;
        data[414] = data[415] = (byte) 150;
        Constructor<?> make = gameClass("SpriteSheet").getDeclaredConstructor();
        make.setAccessible(true);
        Object sheet = make.newInstance();
        call(sheet, "parse", data, 0);
        Image image = Image.createImage(2, 1);
        synchronized (engine) {
            Object graphics = get(sheet.getClass(), "graphics");
            set(sheet.getClass(), "graphics", image.getGraphics());
            call(sheet, "drawFrameAt", 0, 0, 0, 0);
            set(sheet.getClass(), "graphics", graphics);
        }
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0x00ff00, rgb[0] & 0xffffff);
        assertEquals(0x00ff00, rgb[1] & 0xffffff);
    }
}
