/*
 * Loads a .bsprite resource into palettes, per-frame pixel data, a frame lookup table and an
 * animation table, then draws frames by expanding palette indices into a shared ARGB buffer for
 * Graphics.drawRGB. loadSprite reads the bytes and passes them to parse. setFrame turns an
 * animation step into a frame index, and playFrame or drawFrameAt draws it through the static
 * graphics, which must be assigned first. Decoded frames can be kept as Images in
 * GameEngine.imageCache. drawText uses frame n as the glyph for character code n + 32. The static
 * cur* fields are shared by every sheet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
	/**
	 * For each frame, the slot in GameEngine.imageCache that holds its cached Image; it is valid
	 * while cached[frame] is true.
	 */
	private int[] cacheIndex;
	private boolean[] cached;
	public boolean useCache = false;
	private boolean cacheAll = false;
	private int cacheSize;
	/**
	 * Shared decode buffer, filled from index 0 in rows of the frame's width, so width times
	 * height must fit in 8192 entries, for example 128 by 64.
	 */
	static int[] pixelBuffer = new int[8192];
	short format;
	int[][] palettes;
	int paletteCount;
	int paletteIndex;
	/**
	 * Four bytes per frame: width and height, both read unsigned, then the x and y anchor offsets
	 * that are subtracted from the draw position.
	 */
	byte[] frameInfo;
	byte[][] frameData;
	/**
	 * Four bytes per animation step: the frame index, the duration in ticks, and flip bits in the
	 * top two bits of byte 2.
	 */
	byte[] frameLookup;
	byte[] rawData;
	/**
	 * Pairs per animation: the number of steps, then the index of the first entry in frameLookup.
	 */
	short[] animTable;
	boolean hasAlpha;
	boolean mirrorX;
	boolean looping;
	boolean singleFrame;
	boolean needsReset;
	Image image;
	int cols;
	int rows;
	int[] frameStart;

	static Graphics graphics;
	static int curState;
	static int curFrameLayer;
	static int curWidth;
	static int curHeight;
	static int curIndex;
	static int curFrame;
	static int entryOffset;

	static int curFlip;
	static int textWidth;
	static int textHeight;

	SpriteSheet() {
		reset();
	}

	SpriteSheet(String name, int spare1, int spare2, boolean hasAlpha,
			boolean looping, boolean mirrorX) {
		reset();
		loadSpriteSingle(name, spare1, spare2, hasAlpha, looping, mirrorX);
	}

	void reset() {
		image = null;
		rawData = null;
		curFrame = 0;
		curIndex = 0;
		entryOffset = 0;
		curState = 0;
		curFrameLayer = 0;
		needsReset = false;
	}

	/**
	 * Makes one read call of at most 23800 bytes and trims the array to the count it returns. A
	 * missing resource or an empty stream throws; the exception is caught and printed and the
	 * sheet's fields stay as they were.
	 */
	void loadSprite(String name, boolean looping) {
		this.looping = looping;
		try {
			int fileSize = -1;
			int blockSize = 0;
			InputStream stream = getClass().getResourceAsStream(
					name + ".bsprite");
			if (fileSize < 0) {
				// read up to 23800 bytes and trim to the actual length
				int maxSize = 23800;
				byte[] buffer = new byte[maxSize];
				int bytesRead = stream.read(buffer, 0, maxSize);
				byte[] data = new byte[bytesRead];
				System.arraycopy(buffer, 0, data, 0, bytesRead);
				stream.close();
				parse(data, 0);
			} else {
				byte[] buffer = new byte[blockSize];
				stream.read(buffer, 0, blockSize);
				stream.close();
				parse(buffer, 0);
			}
		} catch (Exception ex) {
			System.out.println(ex + ": can't load image " + name);
		}

		System.gc();
	}

	void loadGrid(String name, int cols, int rows, boolean hasAlpha,
			boolean looping, boolean mirrorX) {
		loadSprite(name, looping);
		singleFrame = true;
		this.cols = cols;
		this.rows = rows;
		System.gc();
	}

	void loadSpriteFlags(String name, boolean hasAlpha, boolean looping,
			boolean mirrorX) {
		loadSprite(name, looping);
		this.mirrorX = mirrorX;
		this.hasAlpha = hasAlpha;
	}

	void loadSpriteSingle(String name, int spare1, int spare2,
			boolean hasAlpha, boolean looping, boolean mirrorX) {
		loadSprite(name, looping);
		this.mirrorX = mirrorX;
		this.hasAlpha = hasAlpha;
		singleFrame = true;
		System.gc();
	}

	int getWidth() {
		return (singleFrame ? frameInfo[0] : frameInfo[curFrame * 4]) & 0xFF;
	}

	int getHeight() {
		return (singleFrame ? frameInfo[1] : frameInfo[curFrame * 4 + 1]) & 0xFF;
	}

	/**
	 * set is already the doubled index that AnimationPlayer passes. With animTable[set + 1] = 10
	 * and frame 2, entryOffset is 48 and curFrame becomes frameLookup[48].
	 */
	void setFrame(int set, int frame) {
		if (!singleFrame) {
			entryOffset = (animTable[set + 1] + frame) * 4;
			curFrame = frameLookup[entryOffset];
		} else {
			entryOffset = 0;
			curFrame = 0;
		}
	}

	/**
	 * A negative frame keeps the current one. On multi-frame sheets a flip above 0 overrides the
	 * step's own flip bits; otherwise decodeFlip takes curFlip from byte 2 of the current lookup
	 * entry.
	 */
	void playFrame(int frame, int x, int y, int flip) {
		if (singleFrame) {
			if (frame >= 0) {
				curFrame = frame;
			}
			curFlip = flip;
			drawFrameAt(curFrame, x, y, flip);
		} else {
			if (frame >= 0) {
				setFrame(curIndex, frame);
			}
			curWidth = frameInfo[curFrame * 4] & 0xFF;
			curHeight = frameInfo[curFrame * 4 + 1] & 0xFF;
			if (flip > 0) {
				curFlip = flip;
			} else {
				decodeFlip(frameLookup[entryOffset + 2]);
			}
			drawFrameAt(curFrame, x, y, curFlip);
		}
	}

	/**
	 * Maps the top two bits to the transform values that cached frames later pass to drawRegion:
	 * 64 to 3, 128 to 2, 192 to 1, and anything else to 0.
	 */
	static int decodeFlip(int flipBits) {
		switch (flipBits & 0xFF) {
		case 64:
			curFlip = 3;
			break;
		case 128:
			curFlip = 2;
			break;
		case 192:
			curFlip = 1;
			break;
		default:
			curFlip = 0;
		}
		return curFlip;
	}

	/**
	 * Reads little-endian 16-bit values in order: format, a second header word, palette count and
	 * size, colors, frame count, frame headers, length-prefixed frame data, lookup entries and
	 * animation pairs. A read past the end is caught silently, leaving the fields filled up to
	 * that point.
	 */
	void parse(byte[] data, int cur) {
		try {
			System.gc();

			format = (short) ((data[cur++] & 0xFF) + ((data[cur++] & 0xFF) << 8));
			short headerExtra = (short) ((data[cur++] & 0xFF) + ((data[cur++] & 0xFF) << 8));
			paletteCount = data[cur++] & 0xFF;
			int entriesPerPalette = data[cur++] & 0xFF;
			palettes = new int[8][];
			int paletteIdx = 0;
			while (paletteIdx < paletteCount) {
				palettes[paletteIdx] = new int[entriesPerPalette];
				int entry = 0;
				while (entry < entriesPerPalette) {
					int color = (short) ((data[cur++] & 0xFF) + ((data[cur++] & 0xFF) << 8));

					// expand each 4-bit channel to 8 bits
					int alpha = (color & 0xF000) >> 12;
					int red = (color & 0xF00) >> 8;
					int green = (color & 0xF0) >> 4;
					int blue = color & 0xF;
					int argb = alpha << 28 | alpha << 24;

					argb |= red << 20 | red << 16;
					argb |= green << 12 | green << 8;
					argb |= blue << 4 | blue;

					palettes[paletteIdx][entry] = argb;

					if ((color & 0xF000) != 0xF000) {
						hasAlpha = true;
					}
					entry++;
				}
				paletteIdx++;
			}
			short numFrames = (short) ((data[cur++] & 0xFF) + ((data[cur++] & 0xFF) << 8));
			frameStart = new int[numFrames];
			frameInfo = new byte[numFrames * 4];
			System.arraycopy(data, cur, frameInfo, 0, frameInfo.length);
			int dataPos = cur + frameInfo.length;
			frameData = new byte[numFrames][];
			int offset = 0;
			// Caching is prepared for sheets with fewer than 36 frames, or for every sheet when
			// GameEngine.cacheAllFrames is set; cacheAll records the second case.
			if (numFrames < 36 || GameEngine.cacheAllFrames) {
				cacheSize = numFrames;
				cacheAll = false;
				if (GameEngine.cacheAllFrames) {
					cacheAll = true;
				}
				cached = new boolean[numFrames];
				cacheIndex = new int[numFrames];
				useCache = true;
			}
			int pos = 0;
			while (pos < numFrames) {
				if (useCache) {
					cached[pos] = false;
					cacheIndex[pos] = 0;
				}
				short len = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
				frameData[pos] = new byte[len];
				System.arraycopy(data, dataPos, frameData[pos], 0, len);
				dataPos += len;
				frameStart[pos] = offset;
				offset += frameInfo[pos * 4];
				pos++;
			}
			short lookupLen = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
			if (lookupLen > 0) {
				frameLookup = new byte[lookupLen * 4];
				System.arraycopy(data, dataPos, frameLookup, 0,
						frameLookup.length);
				dataPos += frameLookup.length;
			}
			short animCount = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));
			if (animCount > 0) {
				animTable = new short[animCount * 2];
				int anim = 0;
				while (anim < animCount) {
					animTable[(anim * 2 + 0)] = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

					animTable[(anim * 2 + 1)] = (short) ((data[dataPos++] & 0xFF) + ((data[dataPos++] & 0xFF) << 8));

					anim++;
				}
			}
			System.gc();
		} catch (Exception ex) {
		}
	}

	void setPaletteEntry(int index, int color) {
		palettes[paletteIndex][index] = color;
	}

	/**
	 * Marks every frame for decoding again but leaves the Images in GameEngine.imageCache in
	 * place; releaseCache also clears those slots and sets each index to -1.
	 */
	void invalidateCache() {
		int pos = 0;
		while (pos < cacheSize) {
			cached[pos] = false;
			pos++;
		}
	}

	void releaseCache() {
		int pos = 0;
		while (pos < cacheSize) {
			cached[pos] = false;
			GameEngine.imageCache[cacheIndex[pos]] = null;
			cacheIndex[pos] = -1;
			pos++;
		}
	}

	/**
	 * Returns without drawing when there is no frame table, the index is outside it, the frame has
	 * zero size, or the frame lies wholly outside the clip. Otherwise it draws the cached Image,
	 * or decodes the pixels and may store them.
	 */
	void drawFrameAt(int frame, int x, int y, int flip) {
		try {
			if (frameInfo == null) {
				return;
			}
			if (frame < 0 || frame >= frameInfo.length / 4) {
				return;
			}
			int base = frame * 4;
			int w = frameInfo[base + 0] & 0xFF;
			int h = frameInfo[base + 1] & 0xFF;
			if (w <= 0 || h <= 0) {
				return;
			}
			int drawX = x;

			// Flip bit 0 measures the x anchor from the right edge: width 20 and anchor 5 give x -
			// 5 unflipped and x - 15 flipped.
			drawX -= (flip & 1) != 0 ? w - frameInfo[base + 2]
					: frameInfo[base + 2];

			int drawY = y;
			drawY -= frameInfo[base + 3];
			if (drawX + w < graphics.getClipX()
					|| drawY + h < graphics.getClipY()
					|| drawX >= graphics.getClipX()
							+ graphics.getClipWidth()
					|| drawY >= graphics.getClipY()
							+ graphics.getClipHeight()) {
				return;
			}
			// The frame is decoded when caching is off, the frame is not marked cached, or its
			// slot is empty. It is also decoded when the sheet caches all frames but the global
			// flag has since been cleared or the slot index is not above 0.
			if (cacheAll && (!cacheAll || !GameEngine.cacheAllFrames || cacheIndex[frame] <= 0)
					|| !useCache || !cached[frame]
					|| GameEngine.imageCache[cacheIndex[frame]] == null) {
				int[] palette = palettes[paletteIndex];
				int[] buffer = pixelBuffer;
				int src;
				int dst;
				int total;
				// Formats 512, 1024 and 5632 pack 8, 4 and 2 pixels per byte, high bits first, and
				// 22018 uses one byte per pixel. Packed formats fill whole bytes, so up to seven
				// pixels past width times height can be written.
				if (format == 512) {
					byte[] bytes = frameData[frame];
					src = 0;
					dst = 0;
					total = w * h;
					while (dst < total) {
						buffer[(dst++)] = palette[(bytes[src] >> 7 & 0x1)];

						buffer[(dst++)] = palette[(bytes[src] >> 6 & 0x1)];

						buffer[(dst++)] = palette[(bytes[src] >> 5 & 0x1)];

						buffer[(dst++)] = palette[(bytes[src] >> 4 & 0x1)];

						buffer[(dst++)] = palette[(bytes[src] >> 3 & 0x1)];

						buffer[(dst++)] = palette[(bytes[src] >> 2 & 0x1)];

						buffer[(dst++)] = palette[(bytes[src] >> 1 & 0x1)];

						buffer[(dst++)] = palette[(bytes[src] & 0x1)];

						src++;
					}
				} else if (format == 1024) {
					byte[] bytes = frameData[frame];
					src = 0;
					dst = 0;
					total = w * h;
					while (dst < total) {
						buffer[(dst++)] = palette[(bytes[src] >> 6 & 0x3)];

						buffer[(dst++)] = palette[(bytes[src] >> 4 & 0x3)];

						buffer[(dst++)] = palette[(bytes[src] >> 2 & 0x3)];

						buffer[(dst++)] = palette[(bytes[src] & 0x3)];

						src++;
					}
				} else if (format == 5632) {
					byte[] bytes = frameData[frame];
					src = 0;
					dst = 0;
					total = w * h;
					while (dst < total) {
						buffer[(dst++)] = palette[(bytes[src] >> 4 & 0xF)];

						buffer[(dst++)] = palette[(bytes[src] & 0xF)];

						src++;
					}
				} else if (format == 22018) {
					byte[] bytes = frameData[frame];
					src = 0;
					total = w * h;
					while (src < total) {
						buffer[src] = palette[bytes[(src++)] & 0xFF];
					}
				} else if (format == 9985) {
					// run-length encoded: high bit marks a run of one color
					byte[] bytes = frameData[frame];
					src = 0;
					dst = 0;
					total = w * h;
					while (dst < total) {
						// The bytes 0x83 0x05 write three pixels of palette[5]; a byte below 128
						// is itself the palette index of a single pixel.
						int run = bytes[(src++)] & 0xFF;
						if (run > 127) {
							int color = palette[(bytes[(src++)] & 0xFF)];
							for (run -= 128; run-- > 0;) {
								buffer[(dst++)] = color;
							}
							continue;
						}
						buffer[(dst++)] = palette[run];
					}
				}
				graphics.drawRGB(buffer, 0, w, drawX, drawY, w, h, hasAlpha);
				if (GameEngine.gameState == 5 || GameEngine.cacheAllFrames) {
					if (useCache) {
						if (frame < cacheSize) {
							try {
								int start = 0;
								int end = 140; // cache size
								// Storing happens only while GameEngine.gameState is 5 or
								// cacheAllFrames is set, and only for frames below cacheSize. The
								// reserved flag limits the search to slots 140 to 149, and the
								// first empty slot is taken. If no slot is free, the frame stays
								// uncached and is decoded again on the next draw.
								if (GameEngine.useReservedCache) {
									start = 140;
									end = 150;
								}
								int pos = start;
								while (pos < end) {
									if (GameEngine.imageCache[pos] == null) {
										cached[frame] = true;
										cacheIndex[frame] = pos;
										GameEngine.imageCache[pos] = Image
												.createRGBImage(buffer, w, h,
														true);
										break;
									}
									pos++;
								}
							} catch (Exception ex) {
								System.out
										.println("Error on caching..." + ex);
							}
						}
					}
				}
			} else {
				graphics.drawRegion(GameEngine.imageCache[cacheIndex[frame]], 0, 0, w,
						h, flip, drawX, drawY, 0);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Frame 0 serves as the space glyph: its height is the line height and its x anchor is the
	 * letter gap. Lower-case letters use the upper-case glyphs. Each glyph adds its width minus
	 * its x anchor plus the gap, and one trailing gap is removed: A (width 8, anchor 0) and B
	 * (width 7, anchor 1) with gap 1 give 9 + 7 - 1 = 15.
	 */
	void measureText(String text) {
		textWidth = 0;
		textHeight = frameInfo[1];
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			if (ch == 32) {
				lineWidth += frameInfo[0] + frameInfo[2];
			} else if (ch == 10) {
				if (lineWidth > textWidth) {
					textWidth = lineWidth;
				}
				lineWidth = 0;
				textHeight += frameInfo[1];
			} else if (ch >= 32) {
				if (ch >= 97 && ch <= 122) {
					ch = ch - 97 + 65;
				}
				int idx = (ch - 32) * 4;
				lineWidth += (frameInfo[idx] & 0xFF) - frameInfo[(idx + 2)]
						+ frameInfo[2];
			}
		}
		if (lineWidth > textWidth) {
			textWidth = lineWidth;
		}
		if (textWidth > 0) {
			textWidth -= frameInfo[2];
		}
	}

	/**
	 * align takes Graphics anchor bits: RIGHT (8) or HCENTER (1) move x left by the whole or half
	 * of the measured width, and BOTTOM (32) or VCENTER (2) move the text up by the whole or half
	 * of its height. Frame 0's y anchor is subtracted in every case.
	 */
	void drawText(Graphics graphics, String text, int x, int y, int align) {
		int top = y;
		top -= frameInfo[3];
		if ((align & 0x2B) != 0) {
			measureText(text);
			if ((align & 0x8) != 0) {
				x -= textWidth;
			} else if ((align & 0x1) != 0) {
				x -= textWidth / 2;
			}
			if ((align & 0x20) != 0) {
				top -= textHeight;
			} else if ((align & 0x2) != 0) {
				top -= textHeight / 2;
			}
		}
		if (GameEngine.compactText) {
			x += text.length();
		}
		int penX = x;
		int penY = top;
		// Entry 1 of the active palette is saved here and restored at the end, so a color code
		// lasts only for this string.
		int savedEntry = palettes[paletteIndex][1];
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			if (ch == 32) {
				penX += frameInfo[0] + frameInfo[2];
				continue;
			}
			if (ch == 10) {
				penX = x;
				penY += frameInfo[1];
				continue;
			}
			if (ch < 32) {
				// control characters switch the text color
				switch (ch) {
				case 1:
					setPaletteEntry(1, -1);
					break;
				case 2:
					setPaletteEntry(1, -35072);
					break;
				case 3:
					setPaletteEntry(1, -8913152);
					break;
				case 4:
					setPaletteEntry(1, -8925953);
					break;
				case 5:
					setPaletteEntry(1, -16733696);
					break;
				case 6:
					setPaletteEntry(1, -16777216);
					break;
				case 7:
					setPaletteEntry(1, -8947849);
					break;
				}
			} else {
				if (ch >= 97 && ch <= 122) {
					ch = ch - 97 + 65;
				}
				ch -= 32;
				drawFrameAt(ch, penX, penY, 0);
				int idx = ch * 4;
				int advance = (frameInfo[idx] & 0xFF) - frameInfo[idx + 2]
						+ frameInfo[2];
				if (GameEngine.compactText) {
					advance -= 3;
				}
				penX += advance;
			}
		}
		palettes[paletteIndex][1] = savedEntry;
	}
}
