package testkit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletTimer;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a game's MIDlet the way MicroEmulator's Headless runs it (its own MIDlet class loader over
 * the module's target/classes, the properties of the module's manifest, record stores in memory),
 * and drives it as a player would: keys, commands, paint. One emulator per test JVM; a restart
 * keeps the record stores, as a phone does.
 */
public final class Phone {

    /**
     * Key codes as the keys send them; the soft keys match FullCanvas's KEY_SOFTKEY1 and
     * KEY_SOFTKEY2.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static Common emulator;

    private Phone() {
    }

    /** Starts the MIDlet of this module (a class name) and waits until it shows something. */
    public static MIDlet start(String midletClass) {
        // A path from the working directory, which must be the game's module.
        return start(midletClass, "target/classes/META-INF/MANIFEST.MF");
    }

    /**
     * Starts the MIDlet with the application properties of this JAD file instead of the module's
     * manifest (a test's own properties); they hold for the emulator's whole run.
     */
    public static MIDlet start(final String midletClass, String propertiesJad) {
        try {
            // Only the first start builds the emulator, so the class and JAD given in a later call
            // are not applied, though the wait below still checks the class name.
            if (emulator == null) {
                Headless headless = new Headless();
                // Headless keeps its Common in a private field, read here by reflection.
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                emulator = (Common) f.get(headless);
                List<String> args = new ArrayList<String>();
                // Memory record stores live as long as the JVM, which is why a restart keeps them.
                args.add("--rms");
                args.add("memory");
                args.add("--appclasspath");
                args.add("target/classes");
                args.add(midletClass);
                args.add("--propertiesjad");
                args.add(propertiesJad);
                emulator.initParams(args, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            }
            // Taken first so the wait below needs a new instance, not the one from before this
            // start.
            final MIDlet before = MIDletBridge.getCurrentMIDlet();
            emulator.initMIDlet(true);
            waitUntil("the MIDlet starts", 10000, new BooleanSupplier() {
                public boolean getAsBoolean() {
                    MIDlet m = MIDletBridge.getCurrentMIDlet();
                    return m != null && m != before && m.getClass().getName().equals(midletClass)
                            && access() != null && current() != null;
                }
            });
            wakeTimers();
            return midlet();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * MicroEmulator's MIDletTimer can lose the wake-up of a task scheduled just after the timer is
     * made (it reads its task list, then waits outside that lock), and the task then never runs
     * (about 1 start in 60). Wakes each timer once, as its schedule() does.
     */
    private static void wakeTimers() throws ReflectiveOperationException {
        // Gives the MIDlet time to schedule its first tasks, so the wake below comes after them.
        sleep(100);
        Field midlets = MIDletTimer.class.getDeclaredField("midlets");
        Field tasks = MIDletTimer.class.getDeclaredField("tasks");
        midlets.setAccessible(true);
        tasks.setAccessible(true);
        // Copies of the maps, since timer threads may change them while this loops.
        for (Object timers : new ArrayList<Object>(((Map<?, ?>) midlets.get(null)).values())) {
            for (Object timer : new ArrayList<Object>(((Map<?, ?>) timers).keySet())) {
                Object list = tasks.get(timer);
                // notifyAll throws IllegalMonitorStateException without this lock.
                synchronized (list) {
                    list.notifyAll();
                }
            }
        }
    }

    /** Ends the running MIDlet as the phone does (destroyApp), then starts it anew; the record stores stay. */
    public static MIDlet restart() {
        String name = midlet().getClass().getName();
        destroy();
        return start(name);
    }

    /** Ends the running MIDlet as the phone does: destroyApp(true). */
    public static void destroy() {
        try {
            MIDletAccess a = MIDletBridge.getMIDletAccess();
            // Unconditional, so the MIDlet cannot ask to stay by throwing
            // MIDletStateChangeException.
            a.destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(a.midlet));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone pauses the MIDlet (a call comes in), then resumes it. */
    public static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public static void resumeApp() {
        try {
            // MIDP resumes a paused MIDlet by calling startApp again.
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    private static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
    }

    public static Displayable current() {
        MIDletAccess a = access();
        // null before a MIDlet runs or after it ends, which callers' waits rely on.
        return a == null || a.getDisplayAccess() == null ? null : a.getDisplayAccess().getCurrent();
    }

    /** Presses and releases each key in turn, as a player would, with a short pause after each. */
    public static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            // The pauses give the game's threads time to act; each key takes about 120 ms.
            sleep(60);
            release(key);
            sleep(60);
        }
    }

    public static void hold(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        if (access() != null && display() != null) { // a key may have ended the MIDlet
            display().keyReleased(key);
        }
    }

    /** Chooses the command with this label on the current screen. */
    public static void command(String label) {
        Displayable d = current();
        Command c = findCommand(d, label);
        // Retries for up to 3 s, each time on the current screen, since it may change meanwhile.
        for (long end = System.currentTimeMillis() + 3000; c == null && System.currentTimeMillis() < end; c = findCommand(d, label)) {
            sleep(20); // a game may set its commands just after its state
            d = current();
        }
        if (c == null) {
            throw new AssertionError("no command '" + label + "' on " + d + ", only " + commands(d));
        }
        display().commandAction(c, d);
        sleep(60);
    }

    /** Selects the entry with this text on the current List and chooses it (SELECT). */
    public static void choose(String entry) {
        // Fails with ClassCastException unless the current screen is a List.
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < l.size(); i++) {
            if (entry.equals(l.getString(i))) {
                l.setSelectedIndex(i, true);
                // The game reads the index selected just above.
                display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
                sleep(60);
                return;
            }
        }
        throw new AssertionError("no entry '" + entry + "' in " + text());
    }

    public static Command findCommand(Displayable d, String label) {
        for (Command c : commands(d)) {
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static List<Command> commands(Displayable d) {
        try {
            // getCommands is not public in MIDP; it is MicroEmulator's own Displayable method.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            // A copy, so the caller's loop is unaffected if the game changes its commands
            // meanwhile.
            return new ArrayList<Command>((Vector<Command>) m.invoke(d));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The words the current high-level screen shows: title, list entries, alert or form texts. */
    public static String text() {
        Displayable d = current();
        // A screen without a title reads as "null" here.
        StringBuilder s = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < l.size(); i++) {
                s.append('\n').append(l.getString(i));
            }
        } else if (d instanceof Alert) {
            s.append('\n').append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            s.append('\n').append(((TextBox) d).getString());
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                // Label and text are joined with nothing between; an item without a label adds
                // only its text.
                s.append('\n').append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    s.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    s.append(((TextField) item).getString());
                }
            }
        }
        return s.toString();
    }

    /** Paints the current screen into an image of the screen's size and returns its pixels (ARGB). */
    public static int[] screen() {
        Displayable d = current();
        int w = d.getWidth(), h = d.getHeight();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // Paints on the calling thread, not the game's.
        display().paint(g);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** Waits until the condition holds, failing with the description after the time-out. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, so a zero time-out still passes when it already
        // holds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** A class of the game, as the MIDlet's class loader holds it. */
    public static Class<?> gameClass(String name) {
        try {
            // The test's own loader would give a second copy of the class with its own static
            // fields; only the MIDlet's copy holds the game's state.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of the game, walking up the class tree; obj may be a Class for a static field. */
    public static Object get(Object obj, String name) {
        try {
            // A Class stands for a static field, read with no instance.
            return field(obj, name).get(obj instanceof Class ? null : obj);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(Object obj, String name) {
        // Byte, short and long fields work too, a long beyond int range keeping its low 32 bits; a
        // boolean field throws ClassCastException.
        return ((Number) get(obj, name)).intValue();
    }

    public static void set(Object obj, String name, Object value) {
        try {
            // An Integer for an int field is unboxed; a mismatched type throws
            // IllegalArgumentException.
            field(obj, name).set(obj instanceof Class ? null : obj, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object obj, String name) {
        // The first class up the chain that declares the name wins, so a subclass field hides one
        // of the same name above.
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + obj);
    }

    /** Calls a method of the game by name and argument count; obj may be a Class for a static method. */
    public static Object call(Object obj, String name, Object... args) {
        for (Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched on name and argument count only; among overloads with the same count,
                // the first in getDeclaredMethods' unspecified order is called.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(obj instanceof Class ? null : obj, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the game's own exception so the failure shows it.
                        throw new AssertionError(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length + " in " + obj);
    }
}
