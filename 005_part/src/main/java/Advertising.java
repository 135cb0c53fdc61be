/*
 * Holds static values shared across the game: text strings, sound and display flags, timing
 * fields, UI widget references and a splash image. Only two members do any work: loadSplash picks
 * a splash image from the clock and sets a deadline six seconds ahead, and the constructor copies
 * the height of a bold medium system font into the static fontHeight. The other fields are only
 * given their initial values in this class.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

public class Advertising {
	/**
	 * Entry 0 is an empty string, so the three names sit at indexes 1 to 3.
	 */
	static final String[] titles = new String[] { "",
			"Chessmaster", "XIII", "Skate&Slam" };
	static String message = null;
	static String errorText = null;
	static String caption = null;
	static String helpText = null;
	static String menuText = null;
	private static String hintText = null;
	private static String label = null;
	public static String footer = null;
	private static String statusText = null;
	private static String bannerText = null;
	private static String optionText = null;
	private static String messageBody = null;
	private static String urlText = null;
	private static String imageName = null;
	private static String fileName = null;
	private static cMIDlet midlet = null;
	private static boolean paused = false;
	public static boolean soundOn = false;
	public static boolean vibrationOn = false;
	public static boolean musicOn = false;

	public static boolean loaded = false;
	public static boolean fullscreen = false;

	/**
	 * Stays -1 until loadSplash runs, then holds 1 or 2.
	 */
	public static int imageIndex = -1;
	public static byte stage = 0;
	public static boolean dirty = false;
	public static long deadline = 0L;
	private static short frameDelay = 600;
	private static final int[] frameOffsets = new int[] { 0, 200, 201 };
	/**
	 * loadSplash only ever picks index 1 or 2 of this table.
	 */
	private static final String[] imagePaths = new String[] { "/im0.png",
			"/im1.png", "/im2.png" };
	private static Thread loaderThread = null;
	private static GameEngine engine = null;
	private static String hudText = null;
	private static String tickerText = null;
	private static String queryText = null;
	private static String nameText = null;
	private static boolean ready = false;
	private static String versionText = null;
	private static String labelText = null;

	private static String[] choices = null;
	private static TextField inputField = null;
	private static ChoiceGroup choiceGroup = null;
	private static Command okCommand = null;
	private static Command backCommand = null;
	private static Screen screen = null;

	public static boolean selected = false;
	public static Image splashImage = null;
	/**
	 * This is an instance field, so the static fontHeight is set only once an Advertising object
	 * is built through the protected constructor.
	 */
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static int fontHeight = 0;

	protected Advertising() {
		fontHeight = font.getHeight();
	}

	public static int frameCount = 0;
	public static int frameRate = 30;

	/**
	 * The clock modulo 2 gives 0 or 1, so imageIndex becomes 1 or 2; for example, an odd
	 * millisecond reading selects /im2.png. If loading throws, the exception is swallowed and
	 * splashImage keeps its earlier value, which is null on the first call.
	 */
	public static void loadSplash() {
		deadline = System.currentTimeMillis() + 6000L;
		imageIndex = 1 + (int) (System.currentTimeMillis() % 2L); // 1-2
		try {
			if (imagePaths[imageIndex].length() > 0) {
				splashImage = Image.createImage(imagePaths[imageIndex]);
			}
		} catch (Exception ex) {
		}
	}

	static int pixelCount = 0;
	public static long lastTick = 0L;
	public static int scrollX = 0;
	public static int scrollY = 0;
	private static long startTime = 0L;
	private static int sleepMs = 0;
	private static boolean running = false;
	public static String statusLine = null;
	public static char[] charBuffer = null;
	public static int cursorX = 0;
	public static int cursorY = 0;
	private static short shakeAmount = 0;
	private static byte lives = 0;
}
