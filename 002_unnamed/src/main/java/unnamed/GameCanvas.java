package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas.
 * Runs the frame loop and handles screen management, input, sound and vibration.
 */
public final class GameCanvas extends Canvas implements Runnable {
    
    // Engine configuration and metadata
    public static String version;
    /**
     * releaseScreens calls release on every one of these slots, so all three must be registered
     * before exit.
     */
    private final byte screenCount = 3;
    
    // Fonts
    public static Font fontSmall, fontBold, fontUnderlined, fontLarge;
    public static int fontHeight;
    
    // Input mapping for keyboard events
    public static int keyLeft;      // Left directional input
    public static int keyRight;     // Right directional input  
    public static int keyUp;        // Upward movement
    public static int keyDown;      // Downward movement
    public static int keyFire;      // Fire key
    public static int keyGameA;     // Custom game key A
    public static int keyGameB;     // Custom game key B
    public static int keyGameC;     // Custom game key C
    public static int keyGameD;     // Custom game key D
    
    // Alert types
    public static final AlertType 
        alertAlarm = AlertType.ALARM,
        alertConfirmation = AlertType.CONFIRMATION,
        alertError = AlertType.ERROR,
        alertInfo = AlertType.INFO,
        alertWarning = AlertType.WARNING;
    
    // Text processing
    private final short bufferSize = 2048;         // Character buffer for static text loading
    /**
     * Separates records in text resources; see loadText.
     */
    private final char recordSeparator = '~';       // Delimiter for text records in static files
    private final char fieldSeparator = ',';        // Delimiter for list properties
    
    // Singleton pattern implementation
    private static GameCanvas instance;
    
    // Screen management and core state
    public MIDlet midlet;               // J2ME application reference
    private Display display;            // LCDUI display controller
    private Random random;              // Random number generator (shared instance)
    
    // Application behavior flags
    public boolean demo;                // Demo mode activation (from JAD properties)
    /**
     * 1000 divided by the Frame-Rate property, for example 20 fps gives 50 ms. A value of 0 means
     * yield instead of sleeping.
     */
    private short frameDelay;           // Frame timing control (milliseconds between updates)
    
    // Screen architecture - manages different game states/views
    private BaseScreen[] screens;       // Registered screen instances
    private byte currentScreen;         // Index of active screen
    private short screenWidth;          // Cached screen width for layout calculations
    private short screenHeight;         // Cached screen height for layout calculations
    private boolean paused;             // Pause state; stops the frame loop
    
    // Rendering
    private Image offscreenImage;       // Offscreen buffer when the platform lacks double buffering
    private Graphics offscreenGraphics; // Graphics context for offscreen rendering
    private boolean doubleBuffered;     // Whether the canvas is double buffered
    
    // Reusable character buffer for text loading
    private char[] charBuffer;
    
    // Audio management system
    private Player[] sounds;            // MIDI players
    public boolean soundEnabled;        // Sound toggle
    public boolean vibrationEnabled;    // Vibration toggle
    
    
    /**
     * Private constructor enforces singleton pattern.
     */
    private GameCanvas() {
        // Buffers and resource handles are set up in initialize()
    }
    
    /**
     * Singleton accessor with lazy initialization.
     * @return the global game canvas instance
     */
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        
        return instance;
    }
    
    /**
     * Proxy for MIDlet application properties access.
     * @param name property key from JAD file
     * @return property value or null if not found
     */
    public String getAppProperty(String name) {
        // midlet is null until initialize, so no property can be read before then.
        return midlet.getAppProperty(name);
    }
    
    /**
     * Convenience method for boolean property access.
     * @param name property key from JAD file
     * @return true for "true" or "yes" (case-insensitive)
     */
    public boolean getBooleanProperty(String name) {
        // A missing property makes getAppProperty return null and toLowerCase throw
        // NullPointerException, so "Demo" must be present.
        String value = getAppProperty(name).toLowerCase();
        return value.equals("true") || value.equals("yes") || value.equals(String.valueOf(true).toLowerCase());
    }
    
    /**
     * Integer property parser.
     * @param name property key from JAD file
     * @return parsed integer value
     */
    public int getIntProperty(String name) {
        // A missing or non-numeric property throws NumberFormatException.
        return Integer.parseInt(getAppProperty(name));
    }
    
    /**
     * Array property parser for comma-delimited values.
     * Format: "count,value1,value2,value3..."
     * @param name property key from JAD file
     * @return string array
     */
    public String[] getStringArrayProperty(String name) {
        String array = getAppProperty(name);
        int pos0 = 0, pos1 = array.indexOf(',');
        // Example: "3,a,b,c" gives count 3 and values a, b, c. Values beyond count are ignored.
        int count = Integer.parseInt(array.substring(pos0, pos1));
        pos0 = pos1 + 1;
        String[] values = new String[count];
        
        for (int i = 0; i < count; i++) {
            pos1 = array.indexOf(',', pos0);
            
            // indexOf returns -1 when no comma is left, so the last value runs to the end of the
            // string.
            if (pos1 <= 0) {
                pos1 = array.length();
            }
            
            values[i] = array.substring(pos0, pos1);
            pos0 = pos1 + 1;
        }
        
        return values;
    }
    
    /**
     * Static text resource loader.
     * Reads delimited text records from application resources.
     * @param resourceName path to text resource file
     * @param recNo zero-based record number to extract
     * @return extracted text or null if not found/error
     */
    public String loadText(String resourceName, int recNo) {
        String result = null;
        
        try {
            char c;
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resourceName));
            
            // Skip to target record by counting delimiters
            int delimitersFound = 0;
            // Record n begins after the (n+1)th '~', so any text before the first '~' is never
            // returned.
            while (delimitersFound < recNo + 1) {
                c = readChar(inputStream);
                if (c == -1 || c == recordSeparator) {
                    ++delimitersFound;
                }
            }
            
            boolean readText = true;
            int bufferPos = 0;
            
            // Clear character buffer for new content
            for (int i = 0; i < bufferSize; i++) {
                charBuffer[i] = 0;
            }
            
            // Skip the character following the delimiter
            c = readChar(inputStream);
            
            // Read record content until next delimiter or EOF
            while (readText) {
                try {
                    c = readChar(inputStream);
                    switch (c) {
                        case recordSeparator: // Next record starts
                            readText = false;
                            break;
                            
                        default: // Regular content character
                            // A record longer than bufferSize characters overflows the array; the
                            // outer catch then makes the method return null.
                            charBuffer[bufferPos++] = c;
                    }
                } catch (EOFException eof) {
                    readText = false; // End of file reached
                }
            }
            
            // trim removes the zero fill, since String.trim strips characters up to U+0020 at both
            // ends.
            result = new String(charBuffer).trim();
            inputStream.close();
        } catch (Exception ex) {
            // Returns null on failure
        }
        
        return result;
    }
    
    /**
     * Character reader that skips carriage returns.
     * @param inputStream source stream for character reading
     * @return next character from stream that is not a carriage return
     * @throws IOException on stream read error
     */
    private char readChar(DataInputStream inputStream) throws IOException {
        char c = StringTable.readChar(inputStream);

        // Skip carriage returns
        while (c == '\r') {
            c = StringTable.readChar(inputStream);
        }
        
        return c;
    }
    
    /**
     * Screen registry accessor for navigation and state management.
     * @param id zero-based screen identifier
     * @return screen instance or null if not registered
     */
    public BaseScreen getScreen(byte id) {
        // An unregistered slot returns null.
        return screens[id];
    }
    
    /**
     * Accessor for the screen registered at index 1.
     * @return screen typed reference
     */
    public SaveStore getSaveStore() {
        // Slot 1 must hold a SaveStore, or the cast throws ClassCastException.
        return (SaveStore) screens[1];
    }
    
    /**
     * Active screen transition manager.
     * Handles pause/resume lifecycle for screen changes.
     * @param screen target screen index
     */
    public void setScreen(byte screen) {
        long gameTime = System.currentTimeMillis();
        DialogManager dialogManager = DialogManager.getInstance();
        
        // The old screen is paused before the index changes.
        screens[currentScreen].pause(gameTime);
        dialogManager.resetDialog();
        
        currentScreen = screen;
        screens[currentScreen].setPaused(true, gameTime);
        
        // resetDialog has just cleared dialogVisible, so the new screen is shown unless another
        // thread opened a dialog in between.
        if (!dialogManager.dialogVisible) {
            display.setCurrent(screens[currentScreen].createDisplayable());
        }
    }
    
    /**
     * Shows the given screen without changing the current screen index.
     * @param id target screen identifier
     */
    public void showScreen(byte id) {
        // currentScreen is unchanged, so ticks, key presses and painting still go to the current
        // screen.
        DialogManager.getInstance().resetDialog();
        display.setCurrent(screens[id].createDisplayable());
        screens[id].setPaused(false, System.currentTimeMillis());
    }
    
    /**
     * Register screen implementation with engine.
     * Loads its resources and applies standard configuration.
     * @param id screen slot identifier
     * @param screen screen implementation instance
     * @throws IOException on resource loading failure
     */
    public void registerScreen(byte id, BaseScreen screen) throws IOException {
        // Bounds are set before load, so the screen can lay out for the full canvas size.
        screen.setBounds((short) 0, (short) 0, screenWidth, screenHeight);
        screen.color = BaseScreen.lightColor;
        screen.load();
        screens[id] = screen;
    }
    
    /**
     * Random number generator.
     * Handles negative values that can occur with modulo operations.
     * @param modulo upper bound (exclusive)
     * @return random integer in range [0, modulo)
     */
    public int randomInt(int modulo) {
        // nextInt can be negative, so the remainder lies in (-modulo, modulo). Example: -7 % 5 =
        // -2, returned as 2. A modulo of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % modulo);
    }
    
    /**
     * Alert feedback hook; currently does nothing.
     * @param type alert severity/type
     */
    public void showAlert(AlertType type) {
    }
    
    /**
     * Prefetch audio resources for reduced latency.
     * Retries up to five times on failure.
     * @param soundNo sound effect index
     */
    private void prefetchSound(int soundNo) {
        int maxRetries = 5;
        
        // At most five attempts with 10 ms pauses. After that the failure is ignored and start is
        // attempted anyway.
        for (int i = 0; i < maxRetries; i++) {
            try {
                sounds[soundNo].prefetch();
                return;
            } catch (MediaException re) {
                // Retry after a short pause
            }
            
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
    
    /**
     * Audio loading with exception handling.
     * Continues if audio loading fails.
     */
    public void loadSounds() {
        sounds = new Player[6];
        
        try {
            for (int i = 0; i < sounds.length; i++) {
                // Loads snd0.mid through snd5.mid. The first failure ends the loop, leaving the
                // remaining players null. stopSoundsExcept's catch absorbs those nulls.
                sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + "snd" + i + ".mid"), "audio/midi");
            }
        } catch (Exception e) {
            // Silently handle audio loading failures
        }
    }
    
    /**
     * Audio playback controller with auto-deallocation.
     * Ensures only one sound plays at a time.
     * @param soundNo sound effect index
     * @param deallocateOtherSounds unused
     */
    public void playSound(int soundNo, boolean deallocateOtherSounds) {
        if (soundEnabled) {
            try {
                // Stops every player and deallocates all but soundNo, so only one sound plays at a
                // time.
                this.stopSoundsExcept(soundNo);
                prefetchSound(soundNo);
                sounds[soundNo].start();
            } catch (Exception e) {
                // Silently handle audio playback failures
            }
        }
    }
    
    /**
     * Stop all audio and release resources.
     */
    public void stopAllSounds() {
        // -1 matches no index, so every player is also deallocated.
        stopSoundsExcept(-1);
    }
    
    /**
     * Stop all audio except specified sound.
     * @param soundNo sound to preserve (-1 for none)
     */
    public void stopSoundsExcept(int soundNo) {
        for (int i = 0; i < sounds.length; i++) {
            try {
                sounds[i].stop();
                if (i != soundNo) {
                    sounds[i].deallocate();
                }
            } catch (Exception me) {
                // Silently handle cleanup failures and sounds that failed to load
            }
        }
    }
    
    /**
     * Haptic feedback controller.
     * @param interval vibration duration in milliseconds
     */
    public void vibrate(int interval) {
        if (instance.vibrationEnabled) {
            display.vibrate(interval);
        }
    }
    
    /**
     * Image loading that yields to other threads first.
     * @param resourceName path to image resource
     * @return loaded Image instance
     * @throws IOException on loading failure
     */
    public Image loadImage(String resourceName) throws IOException {
        // Yield to other threads before potentially slow I/O
        Thread.yield();
        return Image.createImage(resourceName);
    }
    
    /**
     * Clipped image rendering.
     * Restores original clipping after drawing.
     * @param graphics target graphics context
     * @param image source image to draw
     * @param dx destination x-coordinate
     * @param dy destination y-coordinate
     * @param width clipping width
     * @param height clipping height
     * @param sx source x-offset in image
     * @param sy source y-offset in image
     */
    public void drawImageClipped(Graphics graphics, Image image, int dx, int dy, 
                                 int width, int height, int sx, int sy) {
        int cx = graphics.getClipX(), cy = graphics.getClipY(), 
            cw = graphics.getClipWidth(), ch = graphics.getClipHeight();

        graphics.setClip(dx, dy, width, height);
        // The image is shifted by the source offset, so image point (sx, sy) lands at (dx, dy).
        // The clip limits drawing to width by height.
        graphics.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip.
        graphics.setClip(cx, cy, cw, ch);
    }
    
    /**
     * Shutdown with resource cleanup.
     * Calls release() on every screen before destroying the MIDlet.
     */
    public void exit() {
        try {
            releaseScreens();
        } catch (Exception e) {
            // Continue shutdown despite cleanup errors
        }
        
        // Reached even if releasing screens failed.
        midlet.notifyDestroyed();
    }
    
    /**
     * Initializes properties, version, key mapping, fonts, buffers and resources.
     * @param midlet parent MIDlet instance
     * @throws IOException on resource loading failure
     */
    public void initialize(MIDlet midlet) throws IOException {
        // Stored first because every property read below goes through midlet.
        this.midlet = midlet;
        demo = getBooleanProperty("Demo");
        
        // Build number: last four digits
        String devBuild = "00008";
        // Keeps the last four characters: "00008" becomes "0008", giving version "1.1.0.0008".
        devBuild = devBuild.substring(devBuild.length() - "0000".length());
        version = "1.1.0" + "." + devBuild;
       
        // Random number generator
        random = new Random();
        
        // Map game actions to key codes
        keyLeft = getKeyCode(LEFT);
        keyRight = getKeyCode(RIGHT);
        keyUp = getKeyCode(UP);
        keyDown = getKeyCode(DOWN);
        keyFire = getKeyCode(FIRE);
        keyGameA = getKeyCode(GAME_A);
        keyGameB = getKeyCode(GAME_B);
        keyGameC = getKeyCode(GAME_C);
        keyGameD = getKeyCode(GAME_D);
        
        // Fonts
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        
        fontHeight = fontSmall.getHeight();
        
        doubleBuffered = isDoubleBuffered();

        // Offscreen buffer when the platform doesn't double buffer
        if (!doubleBuffered) {
            // Without platform double buffering, frames are drawn here first and copied in paint
            // to avoid flicker.
            offscreenImage = Image.createImage(getWidth(), getHeight());
            offscreenGraphics = offscreenImage.getGraphics();
        }

        int screenFps = getIntProperty("Frame-Rate");
        frameDelay = (short) (screenFps > 0 ? (1000 / screenFps) : 0);

        // Text buffer
        charBuffer = new char[bufferSize];

        // Cached screen size
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();

        // Screen slots
        screens = new BaseScreen[screenCount];

        currentScreen = 0;
        
        MenuCanvas.loadAssets();
        
        DialogScreen.loadResources();
    }
    
    
    /**
     * Screen entry lifecycle handler.
     * Initializes the display on first launch and optionally sets the current displayable.
     * @param init true for first-time initialization
     * @param force true to set the display's current displayable
     */
    public void enterScreen(boolean init, boolean force) {
        if (init) {
            // The display is obtained only on the first entry and handed to DialogManager, which
            // needs it before any dialog can be shown.
            display = Display.getDisplay(midlet);
            DialogManager.getInstance().display = display;
        }
        
        paused = false;

        screens[currentScreen].setPaused(init, System.currentTimeMillis());
        screens[currentScreen].markDirty();

        if (force) {
            // An open dialog takes precedence over the screen when the display is restored.
            if (DialogManager.getInstance().dialogVisible) {
                Displayable dialog = DialogManager.getInstance().getCurrentForm();
                display.setCurrent(dialog);
            } else {
                display.setCurrent(screens[currentScreen].createDisplayable());
            }
        }
    }
    
    /**
     * Global pause controller for application lifecycle.
     */
    public void pause() {
        // Setting paused makes run() stop rescheduling itself.
        paused = true;
        screens[currentScreen].pause(System.currentTimeMillis());
        stopAllSounds();
    }
    
    /**
     * Resource release with release() call for each screen for final cleanup.
     */
    public void releaseScreens() {
        if (screens != null) {
            for (int i = 0; i < screenCount; i++) {
                // Every slot must be registered, or this throws NullPointerException; exit catches
                // it.
                screens[i].release();
            }
        }
    }
    
    /**
     * Canvas visibility handler: resumes the current screen and restarts the frame loop.
     */
    public void showNotify() {
        enterScreen(false, false);
        repaint();             
        // Restarts the frame chain that pause() stopped.
        display.callSerially(this);
    }
    
    /**
     * Canvas visibility handler: pauses the game.
     */
    public void hideNotify() {
        pause();
    }
    
    /**
     * Paint method.
     * Uses offscreen buffer only when double buffering is unavailable.
     * @param graphics target graphics context
     */
    public void paint(Graphics graphics) {     
        if (doubleBuffered) {
            screens[currentScreen].paintContent(graphics);
        } else {
            screens[currentScreen].paintContent(offscreenGraphics);
            graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Maps number keys 2, 4, 5, 6 and 8 to the up, left, fire, right and down key codes.
     * @param keyCode raw key code
     * @return mapped key code
     */
    public int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return getKeyCode(UP);
                
            case KEY_NUM4:
                return getKeyCode(LEFT);
                
            case KEY_NUM5:
                return getKeyCode(Canvas.FIRE);
                
            case KEY_NUM6:
                return getKeyCode(RIGHT);
              
            case KEY_NUM8:
                return getKeyCode(DOWN);
                
            default:
                return keyCode;
        }  
    }
    
    /**
     * Key press forwarder to current screen.
     * @param code numeric key code
     */
    public void keyPressed(int code) {
        int c = mapKeyCode(code);
        
        // Codes that map to 0 are not passed to the screen.
        if (c != 0) {
            screens[currentScreen].onKeyPressed(c);
        } else {
            return;
        }
    }
    
    /**
     * Key release forwarder to current screen.
     * @param code numeric key code
     */
    public void keyReleased(int code) {
        // Release codes are not mapped. For keys 2, 4, 5, 6 and 8 a screen sees the game-action
        // code on press but the numeric code on release.
        screens[currentScreen].onKeyReleased(code);
    }
    
    /**
     * One frame of the game loop; reschedules itself while not paused.
     */
    public void run() {
        // Once paused, the chain ends; showNotify starts it again.
        if (!paused) {
            if (frameDelay > 0)
                try {
                    // This runs through callSerially, so sleeping here also delays the events
                    // queued behind it.
                    Thread.currentThread().sleep(frameDelay);
                } catch (Exception e) {
                    // Continue frame processing despite sleep interruption
                }
            else {
                Thread.yield();
            }
        
            try { 
                long gameTime = System.currentTimeMillis();
                
                // Update active screen state and logic
                screens[currentScreen].onTick(gameTime);
            
                // Trigger screen repainting
                repaint(); 
                // Rescheduled only if onTick did not throw. An exception ends the frame loop until
                // the next showNotify.
                display.callSerially(this); 
            } catch (Exception e) {  
                // Ignore errors in the frame update
            } 

            Thread.yield();
        }
    }
    
}
