/*
 * Holds advert and score-submission state as static fields (texts, flags, counters and timers), so
 * every part of the program sees one shared copy rather than one per instance. Its own behaviour
 * is small: the constructor measures a bold medium system font into fontHeight, and prepareAdverts
 * picks one of two advert images by the clock, loads it into advertImage and sets advertExpiry.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

/**
 * Manages adverts and score submission.
 */
public class Advertising {
    static final String[] advertNames = {"", "Chessmaster", "XIII", "Skate&Slam"};
    static String advertText = null;
    static String advertTitle = null;
    static String scoreText = null;
    static String scoreTitle = null;
    static String nameText = null;
    private static String versionText = null;
    private static String statusText = null;
    public static String errorText = null;
    private static String promptText = null;
    private static String titleText = null;
    private static String submitText = null;
    private static String retryText = null;
    private static String waitText = null;
    private static String sendingText = null;
    private static String doneText = null;
    private static cMIDlet midlet = null;
    private static boolean initialized = false;
    public static boolean advertsEnabled = false;
    public static boolean advertReady = false;
    public static boolean scoreSent = false;
    public static boolean scorePending = false;
    public static boolean versionChecked = false;
    /**
     * Stays -1 until prepareAdverts picks an entry.
     */
    public static int advertIndex = -1;
    public static byte advertMode = 0;
    public static boolean paused = false;
    public static long advertExpiry = 0;
    private static short advertPeriod = 600;
    private static final int[] advertDelays = {0, 200, 201};
    private static final String[] advertPaths = {"/im0.png", "/im1.png", "/im2.png"};
    private static Thread adThread = null;
    private static Game game = null;
    private static String nameLabel = null;
    private static String scoreLabel = null;
    private static String rankLabel = null;
    private static String messageText = null;
    
    private static boolean nameEntered = false;
    private static String enteredName = null;
    private static String replyText = null;
    private static String[] texts = null;
    private static TextField inputField = null;
    private static ChoiceGroup choice = null;
    private static Command okCommand = null;
    private static Command exitCommand = null;
    private static Screen screen = null;
    
    public static boolean scoreEnabled = false;
    public static Image advertImage = null;
    /**
     * The font is per instance, but the height it yields goes into the static fontHeight.
     */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int fontHeight = 0;
    public static int scrollOffset = 0;
    public static int maxTicks = 30;
    static int tickCount = 0;
    public static long lastTick = 0;
    public static int scoreValue = 0;
    public static int rankValue = 0;
    private static long requestTime = 0;
    private static int retryCount = 0;
    private static boolean requestPending = false;
    public static String message = null;
    public static char[] chars = null;
    public static int posX = 0;
    public static int posY = 0;
    private static short scrollTimer = 0;
    private static byte scrollState = 0;
    
    /**
     * fontHeight reads 0 until at least one instance has been built, so any layout based on it has
     * to come after that.
     */
    protected Advertising() {
        fontHeight = font.getHeight();
    }
    
    // picks one of the advert images, loads it and sets when the advert expires
    public static final void prepareAdverts() {
        System.out.println("AD prepareAdverts");
        // The advert expires 6000 ms (10 * 600) after the current time.
        advertExpiry = System.currentTimeMillis() + (10 * 600);
        // The clock's parity picks index 1 or 2. For example, a time ending in 7 gives 1 + 1 = 2.
        // advertPaths[0] is therefore never chosen here.
        advertIndex = 1 + (int) (System.currentTimeMillis() % 2);
        try {
            // Both paths reachable through this index are non-empty, so createImage always runs
            // for them.
            if (advertPaths[advertIndex].length() > 0) {
                advertImage = Image.createImage(advertPaths[advertIndex]);
            }
        } catch (Exception ex) {
            System.out.println("Load Advert Image " + advertPaths[advertIndex] + " failed: " + ex.toString());
        }
    }

}
