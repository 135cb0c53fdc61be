/*
 * Loads a packed sprite resource and draws its frames, and can also draw text with the frames used
 * as glyphs. A load method reads the resource bytes and parse fills the palettes, per-frame pixel
 * data, frame metadata, animation entries and animation table. setFrame and drawFrame pick a frame
 * through static fields, and paintFrame unpacks that frame through the current palette into a
 * shared pixel buffer and draws it to the static graphics target, which must be set before any
 * painting. Decoded frames may be kept in the slots of Game.imageCache. The static fields are
 * shared by every instance, so selecting or measuring on one sheet changes what the others see.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {

    /**
     * Slot in Game.imageCache that holds this frame's decoded image, or -1 when the frame has no
     * slot.
     */
    private int[] cacheSlot;
    private boolean[] cached;
    /**
     * parse turns this on when the sheet has fewer than 36 frames or Game.cacheAllFrames is set,
     * and it allocates cached and cacheSlot at the same time.
     */
    public boolean useCache = false;
    /**
     * Holds the value of Game.cacheAllFrames at parse time. A sheet loaded that way reuses a
     * cached image only while the global flag is still set.
     */
    private boolean alwaysCache = false;
    /**
     * Length of the cache arrays, which stays 0 when caching was not enabled, so resetCache and
     * clearCache then do nothing.
     */
    private int frameCount;
    /**
     * One decode buffer shared by all sheets, so a frame's width times height must fit in 8192
     * pixels (a 90 by 90 frame, at 8100, fits). Packed formats write whole bytes, so a 1-bit frame
     * of 10 pixels fills 16 entries.
     */
    static int[] pixelBuffer = new int[8192];
    /**
     * Selects the decoder in paintFrame: 512, 1024, 5632 and 22018 are packed at 1, 2, 4 and 8
     * bits per pixel, and 9985 is run-length encoded.
     */
    short format;
    /**
     * ARGB colour tables, with room for at most 8. Pixel values from the frame data index into the
     * current one.
     */
    int[][] palettes;
    int paletteCount;
    int currentPalette;
    /**
     * Four bytes per frame: unsigned width and height, then the signed x and y offsets that
     * paintFrame subtracts from the draw position.
     */
    byte[] frameInfo;
    byte[][] frameData;
    /**
     * Four bytes per animation entry. Byte 0 is the frame index and byte 2 is a transform code
     * read by decodeTransform.
     */
    byte[] entries;
    byte[] regionData;
    /**
     * Two shorts per animation. setFrame uses the element at animation + 1 as the index of the
     * first entry.
     */
    short[] animations;
    boolean hasAlpha;
    boolean extraFlag;
    boolean loadFlag;
    boolean singleFrame;
    boolean ready;
    Image image;
    int firstFrame;
    int frameTotal;
    /**
     * Running sum of the widths of the frames before each frame. For widths 10 and 12 this gives 0
     * and 10.
     */
    int[] frameOffsets;
    /**
     * Target for every paint call. A null value here is caught and logged by paintFrame, and
     * nothing is drawn.
     */
    static Graphics graphics;
    static int scratchA;
    static int scratchB;
    /**
     * Size of the last frame drawn by drawFrame on a multi-frame sheet.
     */
    static int frameW;
    static int frameH;
    static int rowStart;
    static int frameIndex;
    static int entryOffset;
    static int transform;
    /**
     * Results of measureText, which drawText reads right after calling it.
     */
    static int textWidth;
    static int textHeight;

    SpriteSheet() {
        this.resetState();
    }

    SpriteSheet(String name, int startFrame, int endFrame, boolean hasAlpha,
            boolean loadFlag, boolean extraFlag) {
        // The rest of loadSpriteSingle runs after loading, so its flags override what parse set.
        this.resetState();
        this.loadSpriteSingle(name, startFrame, endFrame, hasAlpha,
                loadFlag, extraFlag);
    }

    /**
     * Also clears the static selection state, so constructing any sheet resets the current frame
     * of every other sheet.
     */
    private final void resetState() {
        this.image = null;
        this.regionData = null;
        frameIndex = 0;
        rowStart = 0;
        entryOffset = 0;
        scratchA = 0;
        scratchB = 0;
        this.ready = false;
    }

    /**
     * Reads name plus ".bsprite" from the class resources and hands the bytes to parse. A missing
     * resource gives a null stream, and the resulting exception is logged, leaving the sheet
     * unparsed.
     */
    final void loadSprite(String name, boolean flag) {
        this.loadFlag = flag;
        try {
            int fileSize = -1;
            int blockSize = 0;
            InputStream stream = this.getClass().getResourceAsStream(
                    name + ".bsprite");
            if (fileSize < 0) {
                // size unknown: read into a fixed buffer and trim it
                byte[] buffer = new byte[23000];
                int bytesRead = 0;
                // Reads until the buffer is full or read returns end of stream. A 5000-byte
                // resource yields bytesRead of 5000 however it arrives in chunks.
                for (int n; bytesRead < 23000
                        && (n = stream.read(buffer, bytesRead, 23000 - bytesRead)) > 0; bytesRead += n) {
                }
                // Trims to the bytes actually read, so parse sees the exact length.
                byte[] data = new byte[bytesRead];
                System.arraycopy(buffer, 0, data, 0, bytesRead);
                stream.close();
                this.parse(data, 0);
            } else {
                byte[] buffer = new byte[blockSize];
                stream.read(buffer, 0, blockSize);
                stream.close();
                this.parse(buffer, 0);
            }
        } catch (Exception ex) {
            System.out.println(ex + ": can't load image " + name);
        }
        System.gc();
    }

    final void loadSpriteAt(String name, int firstFrame, int frameTotal,
            boolean hasAlpha, boolean loadFlag, boolean extraFlag) {
        // Loads first and then records the frame range, so these fields hold after parsing.
        this.loadSprite(name, loadFlag);
        this.singleFrame = true;
        this.firstFrame = firstFrame;
        this.frameTotal = frameTotal;
        System.gc();
    }

    final void loadSpriteFlags(String name, boolean hasAlpha,
            boolean loadFlag, boolean extraFlag) {
        // hasAlpha is assigned after parse, so the caller's value replaces the one parse derived
        // from the palette alphas.
        this.loadSprite(name, loadFlag);
        this.extraFlag = extraFlag;
        this.hasAlpha = hasAlpha;
    }

    private final void loadSpriteSingle(String name, int startFrame, int endFrame,
            boolean hasAlpha, boolean loadFlag, boolean extraFlag) {
        this.loadSprite(name, loadFlag);
        this.extraFlag = extraFlag;
        this.hasAlpha = hasAlpha;
        this.singleFrame = true;
        System.gc();
    }

    final int getFrameWidth() {
        // a single-frame sheet always reports frame 0
        return (this.singleFrame ? this.frameInfo[0] : this.frameInfo[frameIndex
                * 4]) & 255;
    }

    final int getFrameHeight() {
        // a single-frame sheet always reports frame 0
        return (this.singleFrame ? this.frameInfo[1] : this.frameInfo[frameIndex
                * 4 + 1]) & 255;
    }

    final void setFrame(int animation, int entry) {
        if (!this.singleFrame) {
            // Entries are 4 bytes wide. With an animation start of 6 and entry 2, entryOffset is
            // 32 and the frame index is entries[32].
            entryOffset = (this.animations[animation + 1] + entry) * 4;
            frameIndex = this.entries[entryOffset];
        } else {
            // A single-frame sheet has no animation table, so selection falls back to frame 0.
            entryOffset = 0;
            frameIndex = 0;
        }
    }

    /**
     * A negative frameNum redraws the currently selected frame. On a multi-frame sheet, a positive
     * flags value overrides the transform stored in the entry.
     */
    final void drawFrame(int frameNum, int x, int y, int flags) {
        if (this.singleFrame) {
            if (frameNum >= 0) {
                frameIndex = frameNum;
            }
            transform = flags;
            this.paintFrame(frameIndex, x, y, flags);
        } else {
            if (frameNum >= 0) {
                // rowStart is the animation position used for the lookup, and frameNum is the
                // entry within it.
                this.setFrame(rowStart, frameNum);
            }
            frameW = this.frameInfo[frameIndex * 4] & 0xFF;
            frameH = this.frameInfo[frameIndex * 4 + 1] & 0xFF;
            if (flags > 0) {
                transform = flags;
            } else {
                // Sets the static transform as a side effect. That field, not the return value, is
                // what paintFrame receives below.
                decodeTransform(this.entries[entryOffset + 2]);
            }
            this.paintFrame(frameIndex, x, y, transform);
        }
    }

    /**
     * Compares the whole byte, not just its top two bits. So 64 gives 3 but 65 gives 0, and any
     * unlisted value clears the transform.
     */
    private static final int decodeTransform(int value) {
        switch (value & 255) {
            case 64:
                transform = 3;
                break;
            case 128:
                transform = 2;
                break;
            case 192:
                transform = 1;
                break;
            default:
                transform = 0;
        }
        return transform;
    }

    /**
     * Reads a little-endian layout: format, a header short, palette and colour counts, palettes of
     * 16-bit colours, frame count, frame metadata, size-prefixed frame data, entries and
     * animations. Any exception is logged and leaves the fields partly filled.
     */
    private final void parse(byte[] data, int offset) {
        try {
            System.gc();

            this.format = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            short header = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));

            this.paletteCount = data[offset++] & 255;

            int colorCount = data[offset++] & 255;

            this.palettes = new int[8][];

            for (int p = 0; p < this.paletteCount; ++p) {
                this.palettes[p] = new int[colorCount];

                for (int c = 0; c < colorCount; ++c) {
                    // Each colour is 4 bits each of alpha, red, green and blue.
                    short color = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                    int alpha = (color & 0xf000) >> 12;
                    int red = (color & 3840) >> 8;
                    int green = (color & 240) >> 4;
                    int blue = color & 15;
                    // expand each 4-bit channel to 8 bits
                    this.palettes[p][c] = alpha << 28 | alpha << 24
                            | red << 20 | red << 16 | green << 12
                            | green << 8 | blue << 4 | blue;
                    // A single colour with alpha below 15 marks the whole sheet as needing alpha
                    // blending.
                    if ((color & 0xf000) != 0xf000) {
                        this.hasAlpha = true;
                    }
                }
            }

            int frames = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            this.frameOffsets = new int[frames];

            this.frameInfo = new byte[frames * 4];
            System.arraycopy(data, offset, this.frameInfo, 0, this.frameInfo.length);

            offset += this.frameInfo.length;
            this.frameData = new byte[frames][];

            int widthTotal = 0;
            // Caching is only set up for small sheets unless caching is forced globally, because
            // Game.imageCache has a limited number of slots.
            if (frames < 36 || Game.cacheAllFrames) {
                this.frameCount = frames;
                this.alwaysCache = false;
                if (Game.cacheAllFrames) {
                    this.alwaysCache = true;
                }

                this.cached = new boolean[frames];
                this.cacheSlot = new int[frames];
                this.useCache = true;
            }

            for (int f = 0; f < frames; ++f) {
                if (this.useCache) {
                    this.cached[f] = false;
                    this.cacheSlot[f] = -1;
                }

                // Each frame's data is prefixed by its byte length.
                int size = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                this.frameData[f] = new byte[size];
                System.arraycopy(data, offset, this.frameData[f], 0,
                        size);

                offset += this.frameData[f].length;
                this.frameOffsets[f] = widthTotal;

                widthTotal += this.frameInfo[f * 4];
            }

            int entryCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            // With zero entries the entries array is not allocated, and only single-frame drawing
            // then avoids it.
            if (entryCount > 0) {
                this.entries = new byte[entryCount * 4];
                System.arraycopy(data, offset, this.entries, 0,
                        this.entries.length);

                offset += this.entries.length;
            }

            // Each animation takes 4 bytes: two little-endian shorts.
            int animCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            if (animCount > 0) {
                this.animations = new short[animCount * 2];

                for (int l = 0; l < animCount; ++l) {
                    int pos = l * 2;

                    this.animations[pos + 0] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                    this.animations[pos + 1] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                }
            }

            System.gc();
        } catch (Exception ex) {
            System.out.println(ex + ": can't load image ");
        }
    }

    /**
     * Changes the palette in place, so every later draw from this palette uses the new colour.
     */
    private final void setColor(int index, int color) {
        this.palettes[this.currentPalette][index] = color;
    }

    /**
     * Marks frames as not cached but leaves their images in Game.imageCache, so those slots stay
     * occupied.
     */
    final void resetCache() {
        for (int i = 0; i < this.frameCount; ++i) {
            this.cached[i] = false;
        }
    }

    /**
     * Frees this sheet's slots in the shared cache so other frames can take them.
     */
    final void clearCache() {
        for (int i = 0; i < this.frameCount; ++i) {
            this.cached[i] = false;
            if (this.cacheSlot[i] >= 0) {
                Game.imageCache[this.cacheSlot[i]] = null;
            }
            this.cacheSlot[i] = -1;
        }
    }

    final void paintFrame(int frame, int x, int y, int flags) {
        try {
            if (this.frameInfo == null) {
                return;
            }

            // Indices outside the frame table and zero-sized frames draw nothing.
            if (frame >= 0 && frame < this.frameInfo.length / 4) {
                int base = frame * 4;

                int width = this.frameInfo[base + 0] & 255;
                int height = this.frameInfo[base + 1] & 255;
                if (width > 0 && height > 0) {
                    // bit 0 of flags mirrors the frame horizontally
                    x -= (flags & 1) != 0 ? width - this.frameInfo[base + 2]
                            : this.frameInfo[base + 2];
                    y -= this.frameInfo[base + 3];
                    // Frames wholly outside the clip rectangle are neither decoded nor drawn.
                    if (x + width >= graphics.getClipX()
                            && y + height >= graphics.getClipY()
                            && x < graphics.getClipX()
                            + graphics.getClipWidth()
                            && y < graphics.getClipY()
                            + graphics.getClipHeight()) {
                        // A cached image is reused only if it is marked cached and its slot still
                        // holds an image. A sheet loaded under global caching also needs the flag
                        // still set and a slot above 0.
                        if ((!this.alwaysCache
                                || this.alwaysCache && Game.cacheAllFrames
                                && this.cacheSlot[frame] > 0)
                                && this.useCache
                                && this.cached[frame]
                                && Game.imageCache[this.cacheSlot[frame]] != null) {
                            graphics.drawRegion(Game.imageCache[this.cacheSlot[frame]], 0, 0,
                                    width, height, flags, x, y, 0);
                        } else {
                            int[] palette = this.palettes[this.currentPalette];
                            int[] pixels = pixelBuffer;
                            int src;
                            int dst;
                            int end;
                            if (this.format == 512) {
                                // 1 bit per pixel
                                byte[] bits = this.frameData[frame];
                                src = 0;
                                dst = 0;

                                // Each source byte gives 8 pixels, highest bit first.
                                for (end = width * height; dst < end; ++src) {
                                    pixels[dst++] = palette[bits[src] >> 7 & 1];
                                    pixels[dst++] = palette[bits[src] >> 6 & 1];
                                    pixels[dst++] = palette[bits[src] >> 5 & 1];
                                    pixels[dst++] = palette[bits[src] >> 4 & 1];
                                    pixels[dst++] = palette[bits[src] >> 3 & 1];
                                    pixels[dst++] = palette[bits[src] >> 2 & 1];
                                    pixels[dst++] = palette[bits[src] >> 1 & 1];
                                    pixels[dst++] = palette[bits[src] & 1];
                                }
                            } else if (this.format == 1024) {
                                // 2 bits per pixel
                                byte[] bits = this.frameData[frame];
                                src = 0;
                                dst = 0;

                                for (end = width * height; dst < end; ++src) {
                                    pixels[dst++] = palette[bits[src] >> 6 & 3];
                                    pixels[dst++] = palette[bits[src] >> 4 & 3];
                                    pixels[dst++] = palette[bits[src] >> 2 & 3];
                                    pixels[dst++] = palette[bits[src] & 3];
                                }
                            } else if (this.format == 5632) {
                                // 4 bits per pixel
                                byte[] bits = this.frameData[frame];
                                src = 0;
                                dst = 0;

                                for (end = width * height; dst < end; ++src) {
                                    pixels[dst++] = palette[bits[src] >> 4 & 15];
                                    pixels[dst++] = palette[bits[src] & 15];
                                }
                            } else if (this.format == 22018) {
                                // one byte per pixel
                                byte[] indices = this.frameData[frame];
                                src = 0;
                                for (end = width * height; src < end; ++src) {
                                    pixels[src] = palette[indices[src] & 255];
                                }
                            } else if (this.format == 9985) {
                                // run-length encoded
                                byte[] runs = this.frameData[frame];

                                // A byte above 127 starts a run of (value minus 128) pixels in the
                                // palette colour of the next byte. Otherwise the byte is one
                                // palette index. So 0x85 0x03 gives five pixels of colour 3.
                                src = 0;
                                dst = 0;
                                for (end = width * height; dst < end;) {
                                    int value = runs[src++] & 255;
                                    if (value > 127) {
                                        int color = palette[runs[src++] & 255];
                                        int count = value - 128;

                                        for (; count-- > 0; pixels[dst++] = color) {
                                        }
                                    } else {
                                        pixels[dst++] = palette[value];
                                    }
                                }
                            }

                            // Only drawRegion can apply a transform, so a temporary image is built
                            // from the buffer. An untransformed frame is drawn straight from the
                            // buffer.
                            if (flags != 0) {
                                graphics.drawRegion(Image.createRGBImage(pixels, width, height, this.hasAlpha),
                                        0, 0, width, height, flags, x, y, 0);
                            } else {
                                graphics.drawRGB(pixels, 0, width, x, y,
                                        width, height, this.hasAlpha);
                            }
                            // After drawing, a copy is stored in the first empty slot: 0 to 139
                            // normally, or 140 to 149 when Game.useUpperCacheSlots is set. If
                            // every slot is taken, the frame simply stays uncached.
                            if (Game.screen == 5 || Game.cacheAllFrames) {
                                if (this.useCache && frame < this.frameCount) {
                                    try {
                                        int firstSlot = 0;
                                        int lastSlot = 140;
                                        if (Game.useUpperCacheSlots) {
                                            firstSlot = 140;
                                            lastSlot = 150;
                                        }

                                        for (int slot = firstSlot; slot < lastSlot; ++slot) {
                                            if (Game.imageCache[slot] == null) {
                                                this.cached[frame] = true;
                                                this.cacheSlot[frame] = slot;
                                                Game.imageCache[slot] = Image
                                                        .createRGBImage(pixels, width, height, true);
                                                break;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        System.out.println("Error on caching..." + ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Error PaintFrame " + ex);
        }
    }

    /**
     * Treats frame (character minus 32) as a glyph. A glyph advances by its width minus its x
     * offset plus the spacing in frame 0 byte 2. Letters a to z are measured as upper case.
     */
    private final void measureText(String text) {
        textWidth = 0;
        textHeight = this.frameInfo[1];
        int lineWidth = 0;
        int index = 0;

        while (index < text.length()) {
            int charCode = text.charAt(index);
            if (charCode == 32) {
                // A space advances by frame 0's width plus the spacing.
                lineWidth += this.frameInfo[0] + this.frameInfo[2];
            } else if (charCode == 10) {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
                lineWidth = 0;
                // Height grows by one line height per newline, starting from a single line.
                textHeight += this.frameInfo[1];
            } else if (charCode >= 32) {
                if (charCode >= 97 && charCode <= 122) {
                    charCode = charCode - 97 + 65;
                }
                int offset = (charCode - 32) * 4;
                lineWidth += (this.frameInfo[offset] & 255)
                        - this.frameInfo[offset + 2] + this.frameInfo[2];
            }
            ++index;
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        // Removes the spacing after the last glyph. Widths 8 and 9 with offset 0 and spacing 1
        // give 9 + 10 - 1 = 18.
        if (textWidth > 0) {
            textWidth -= this.frameInfo[2];
        }
    }

    /**
     * Draws through paintFrame, so the static graphics target must be set. Text is measured only
     * when an anchor bit needs the size.
     */
    final void drawText(Graphics gfx, String text, int x, int y, int anchor) {
        int top = y - this.frameInfo[3];

        // 0x2B combines the centring, right and bottom bits tested below. Left and top anchors
        // skip the measurement.
        if ((anchor & 0x2B) != 0) {
            measureText(text);
            if ((anchor & 0x08) != 0) // right-aligned
            {
                x -= textWidth;
            } else if ((anchor & 0x01) != 0) // horizontally centred
            {
                x -= textWidth / 2;
            }

            if ((anchor & 0x20) != 0) // bottom-aligned
            {
                top -= textHeight;
            } else if ((anchor & 0x02) != 0) // vertically centred
            {
                top -= textHeight / 2;
            }
        }

        // The narrow font starts one pixel further right per character, offsetting the 3 pixels
        // cut from each glyph advance below.
        if (Game.narrowFont) {
            x += text.length();
        }

        int charOut = 0;
        int currentX = x;
        int currentY = top;
        // Colour codes in the text overwrite palette entry 1, so it is saved here and restored
        // after the loop.
        int savedColor = this.palettes[this.currentPalette][1];

        for (int n = 0; n < text.length(); ++n) {
            charOut = text.charAt(n);

            if (charOut == 32) // space
            {
                currentX += this.frameInfo[0] + this.frameInfo[2];
            } else if (charOut == 10) // newline
            {
                currentX = x;
                currentY += this.frameInfo[1];
            } else if (charOut < 32) // control characters select the text colour
            {
                // Codes 1 to 7 recolour entry 1, the colour of glyph pixels with index 1, for all
                // later glyphs in the string. Other control codes draw nothing and do not advance.
                switch (charOut) {
                    case 1:
                        this.setColor(1, -1);
                        break;
                    case 2:
                        this.setColor(1, -35072);
                        break;
                    case 3:
                        this.setColor(1, -8913152);
                        break;
                    case 4:
                        this.setColor(1, -8925953);
                        break;
                    case 5:
                        this.setColor(1, -16733696);
                        break;
                    case 6:
                        this.setColor(1, -16777216);
                        break;
                    case 7:
                        this.setColor(1, -8947849);
                }
            } else // printable glyph
            {
                if (charOut >= 97 && charOut <= 122) {
                    charOut = charOut - 97 + 65;
                }

                // Glyph frames start at the space character, so character 65 draws frame 33.
                charOut -= 32;
                this.paintFrame(charOut, currentX, currentY, 0);
                // From here on the glyph number serves as a byte offset into frameInfo.
                charOut *= 4;

                int advance = (this.frameInfo[charOut] & 255)
                        - this.frameInfo[charOut + 2] + this.frameInfo[2];
                if (Game.narrowFont) {
                    advance -= 3;
                }
                currentX += advance;
            }
        }
        // Restores the colour so the next call starts with the palette's own entry 1.
        this.palettes[this.currentPalette][1] = savedColor;
    }
}
