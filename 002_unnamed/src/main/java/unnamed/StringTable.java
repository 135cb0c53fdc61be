/*
 * Loads key-to-text pairs from a resource chosen by locale into one shared Hashtable the first
 * time any string is requested, and exposes the user-visible strings as constants. Each entry is a
 * line of the form key=value, read byte by byte; keys are trimmed, and values are trimmed with '_'
 * turned into spaces and '|' into line breaks. The file is picked by the two-letter device
 * language, falling back to the plain file when no file for that language exists.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class StringTable {
  /**
   * Every constant is fetched during class initialisation, which loads the file; a key absent from
   * the file leaves its constant null.
   */
  public static final String ready = get("READY");
  public static final String noMoves = get("NO_MOVES");
  public static final String gameOver = get("GAME_OVER");
  public static final String scoreTitle = get("SCORE_TITLE");
  public static final String scoreText = get("SCORE_TEXT");
  public static final String scoreMatches = get("SCORE_MATCHES");
  public static final String scoreCascades = get("SCORE_CASCADES");
  public static final String scoreLongest = get("SCORE_LONGEST");
  public static final String errorTitle = get("ERROR_TITLE");
  public static final String waitTitle = get("WAIT_TITLE");
  public static final String supportTitle = get("SUPPORT_TITLE");
  public static final String loading = get("LOADING");
  public static final String versionPrefix = get("VERSION_PREFIX");
  public static final String libraryPrefix = get("LIBRARY_PREFIX");
  public static final String okSoftkey = get("OK_SOFTKEY");
  public static final String cancelSoftkey = get("CANCEL_SOFTKEY");
  public static final String yesSoftkey = get("YES_SOFTKEY");
  public static final String noSoftkey = get("NO_SOFTKEY");
  public static final String selectSoftkey = get("SELECT_SOFTKEY");
  public static final String backSoftkey = get("BACK_SOFTKEY");
  public static final String helpSoftkey = get("HELP_SOFTKEY");
  public static final String exitSoftkey = get("EXIT_SOFTKEY");
  public static final String buySoftkey = get("BUY_SOFTKEY");
  public static final String saveSoftkey = get("SAVE_SOFTKEY");
  public static final String helpTitle = get("HELP_TITLE");
  public static final String startFailure = get("START_FAILURE");
  public static final String exitTitle = get("EXIT_TITLE");
  public static final String exitMessage = get("EXIT_MESSAGE");
  public static final String creditsTitle = get("CREDITS_TITLE");
  public static final String demoOver = get("DEMO_OVER");
  public static final String optionHint = get("OPTION_HINT");
  public static final String optionSound = get("OPTION_SOUND");
  public static final String optionVibrate = get("OPTION_VIBRATE");
  public static final String optionTitle = get("OPTION_TITLE");
  private static StringTable instance;
  private final Hashtable table = new Hashtable();

  private StringTable(String configPath) {
    try {
      DataInputStream input = new DataInputStream(
          StringTable.class.getResourceAsStream(configPath));
      boolean active = true;
      // The loop ends when readByte reaches the end of the stream; a last line lacking '\n' is
      // dropped, since reading its value throws first.
      while (active) {
        try {
          String key = readField(input, '=', false);
          String value = readField(input, '\n', true);
          table.put(key, value);
          Thread.yield();
        } catch (EOFException bye) {
          active = false;
        }
      }
      input.close();
    } catch (IOException error) {
      error.printStackTrace();
    }
  }

  public static String localeCode() {
    String locPrefix = "";
    try {
      // A locale such as "fr-FR" gives "fr"; a missing or too short property throws here and is
      // caught, falling back to the plain file.
      String lang = System.getProperty("microedition.locale").substring(0, 2);
      if (lang.equals("en"))
        return "";
      // a language with no strings of its own uses the plain files
      InputStream strings = StringTable.class.getResourceAsStream("/" + lang + "-strings.txt");
      if (strings == null)
        return "";
      strings.close();
      // For "fr" with a /fr-strings.txt resource this returns "fr-", so ensureLoaded opens
      // /fr-strings.txt.
      return lang + '-';
    } catch (Exception ex) {
    }
    return locPrefix;
  }

  public static void ensureLoaded() {
    if (instance == null)
      instance = new StringTable("/" + localeCode() + "strings.txt");
  }

  public static String get(String key) {
    ensureLoaded();
    // An unknown key returns null.
    return (String) instance.table.get(key);
  }

  // values may encode spaces as '_' and line breaks as '|'
  private String readField(DataInput reader, char delim, boolean specials)
      throws IOException {
    StringBuffer buffer = new StringBuffer();
    char token = readChar(reader);
    // The delimiter is consumed but not stored, so the next field starts right after it; trim also
    // drops a '\r' before '\n'.
    while (token != delim) {
      buffer.append(token);
      token = readChar(reader);
    }
    String str = buffer.toString();
    if (str != null)
      str = str.trim();
    // Only values get the substitution: "Try_again|Now" becomes "Try again" and "Now" on two
    // lines.
    return (!specials || str == null) ? str : str.replace('_', ' ').replace('|',
        '\n');
  }

  public static char readChar(DataInput stream) throws IOException {
    int token = stream.readByte();
    // readByte is signed, so adding 256 maps each byte to 0-255; byte 0xE9, read as -23, becomes
    // char 233.
    if (token < 0)
      token += 256;
    return (char) token;
  }
}
