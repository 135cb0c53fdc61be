/*
 * Reads a UTF-8 text resource made of bracketed sections and keeps each section's non-blank lines
 * as a string array keyed by section name. load calls readText, which calls readBytes; load then
 * splits the text into lines and fills sections. getLines reads from that table afterward and
 * never returns null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigLoader {
    /**
     * Maps each section name to a String[] of its lines. A repeated section name overwrites the
     * earlier entry, and a section with no non-blank lines is never stored.
     */
    public Hashtable sections;

    public ConfigLoader() {
        this.sections = new Hashtable();
    }

    public final void load(String resourcePath) throws IOException {
        int startPos = 0;
        int currentPos = 0;
        String line = null;
        String sectionName = null;
        Vector linesList = new Vector();
        String content = readText(resourcePath);
        // Each pass takes the text from startPos up to the next line feed. When no line feed
        // remains, the rest of the text is the final line, and the loop ends after flushing it.
        do {
            currentPos = content.indexOf("\n", currentPos);
            // the character before each line feed (a carriage return) is cut off
            line = content.substring(startPos, currentPos == -1 ? content.length() : currentPos - 1);
            // The final line has no line feed, so it is added here before the flush below. It
            // counts as a content line even if it looks like a header.
            if (currentPos == -1 && sectionName != null && line != null && line.trim().length() > 0) {
                linesList.addElement(line);
            }
            if (line.startsWith("[") && line.endsWith("]") || currentPos == -1) {
                if (sectionName != null && linesList.size() > 0) {
                    String lines[] = new String[linesList.size()];
                    linesList.copyInto(lines);
                    sections.put(sectionName, lines);
                    linesList = new Vector();
                }
                if (currentPos == -1) {
                    break;
                }
                // A header such as [level1] yields the name level1. The lines gathered so far were
                // already stored under the previous name.
                sectionName = line.substring(1, line.length() - 1);
                linesList = new Vector();
            } else if (sectionName != null && line != null && line.trim().length() > 0) {
                linesList.addElement(line);
            }
            // Moves past the line feed so the next line starts after it.
            startPos = ++currentPos;
        } while (true);
    }

    public final String readText(String resourcePath) throws IOException {
        byte bytes[] = readBytes(resourcePath);
        if (bytes == null) {
            throw new IOException((new StringBuffer()).append("resource not found: ").append(resourcePath).toString());
        }
        char chars[] = new char[bytes.length];
        int charCount = 0;
        int index = 0;
        int length = bytes.length;
        // decodes UTF-8 by hand, falling back to the platform charset on malformed input
        do {
            if (index >= length) {
                break;
            }
            int byte1 = bytes[index] & 0xff;
            // The high nibble picks the sequence length: 0-7 is one byte, 12-13 two bytes and 14
            // three bytes. Lone continuation bytes and four-byte lead bytes fall to the default
            // fallback. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
            switch (byte1 >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                index++;
                chars[charCount++] = (char) byte1;
                break;

            case 12:
            case 13:
                index += 2;
                // A sequence cut off by the end of the data also falls back to the platform
                // charset.
                if (index > length) {
                    return new String(bytes, 0, bytes.length);
                }
                byte byte2 = bytes[index - 1];
                if ((byte2 & 0xc0) != 128) {
                    return new String(bytes, 0, bytes.length);
                }
                chars[charCount++] = (char) (((byte1 & 0x1f) << 6 | byte2 & 0x3f) << 0);
                break;

            case 14:
                index += 3;
                if (index > length) {
                    return new String(bytes, 0, bytes.length);
                }
                byte2 = bytes[index - 2];
                byte byte3 = bytes[index - 1];
                if ((byte2 & 0xc0) != 128 || (byte3 & 0xc0) != 128) {
                    return new String(bytes, 0, bytes.length);
                }
                chars[charCount++] = (char) ((byte1 & 0xf) << 12 | (byte2 & 0x3f) << 6 | (byte3 & 0x3f) << 0);
                break;

            default:
                return new String(bytes, 0, bytes.length);
            }
        } while (true);
        int start;
        // Drops everything before the first '['. With no '[' at all the result is empty, and load
        // then stores no sections.
        for (start = 0; start < charCount && chars[start] != '['; start++) ;
        return new String(chars, start, charCount - start);
    }

    /**
     * Returns the whole resource as bytes, read one at a time, or null when the resource is
     * absent. Read errors are swallowed and leave null, and both streams are closed either way.
     */
    public final byte[] readBytes(String path) {
        byte output[] = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteStream = null;
        try {
            if ((inputStream = getClass().getResourceAsStream(path)) != null) {
                byteStream = new ByteArrayOutputStream();
                for (int b = inputStream.read(); b >= 0; b = inputStream.read()) {
                    byteStream.write(b);
                }
                output = byteStream.toByteArray();
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return output;
    }

    public final String[] getLines(String sectionName) {
        try {
            // A null key is thrown and caught below, so the caller gets the single placeholder
            // "error: null" instead of an exception.
            if (sectionName == null) {
                throw new NullPointerException("key is null");
            }
            // An unknown section, or one that had no non-blank lines, yields a one-element array
            // "null: " plus the name.
            if (sections.get(sectionName) == null) {
                return (new String[]{
                    (new StringBuffer()).append("null: ").append(sectionName).toString()
                });
            } else {
                return (String[]) sections.get(sectionName);
            }
        } catch (Exception ex) {
            return (new String[]{
                (new StringBuffer()).append("error: ").append(sectionName).toString()
            });
        }
    }
}
