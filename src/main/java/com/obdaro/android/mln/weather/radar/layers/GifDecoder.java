/*
 * Parses GIF data from a stream into ARGB frames of the logical screen size with a delay for each.
 * read loads all bytes, then decode walks the blocks: each graphic control extension sets delay,
 * disposal and transparency for the next image only, each image is LZW-decoded with decodeLzw and
 * drawn onto one shared canvas by readImage, and a copy of the canvas becomes a frame. Before
 * drawing an image, the previous image's disposal clears its rectangle or restores the saved
 * canvas. Any structural problem throws an IllegalArgumentException, which read turns into a
 * status.
 */
package com.obdaro.android.mln.weather.radar.layers;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a), animated or not, into its frames, each composed over the previous ones
 * as the GIF's disposal methods say. {@link #width} and {@link #height} stay 0 when the data is not a GIF.
 */
public class GifDecoder {
    private static final String TAG = GifDecoder.class.getSimpleName();

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /** Browsers show frames with a shorter delay than this for the default delay. */
    private static final int MIN_DELAY = 20;
    /**
     * Used both for frames whose delay is under MIN_DELAY and by getDelay for an index without a
     * frame.
     */
    private static final int DEFAULT_DELAY = 100;
    /**
     * 12-bit LZW codes give at most 4096 table entries.
     */
    private static final int MAX_LZW_CODES = 4096;

    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;

    /**
     * Logical screen size from the header; set before frames are decoded and kept after a failure
     * only if some frame was decoded.
     */
    public int width;
    public int height;

    private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final List<Integer> mDelays = new ArrayList<Integer>();

    /**
     * Whole input, held only while read runs and indexed by mPos.
     */
    private byte[] mData;
    private int mPos;
    private int[] mGlobalColors;

    // graphic control of the next image
    private int mDelay;
    private int mDisposal;
    private boolean mTransparent;
    private int mTransparentIndex;

    /**
     * Reads all frames of the GIF and closes the stream.
     *
     * @return STATUS_OK, or STATUS_FORMAT_ERROR / STATUS_OPEN_ERROR
     */
    public int read(InputStream in) {
        // Results of an earlier read are cleared first, so the decoder can be reused.
        width = 0;
        height = 0;
        mFrames.clear();
        mDelays.clear();
        if (in == null) {
            return STATUS_OPEN_ERROR;
        }
        int status = STATUS_OK;
        try {
            mData = readAll(in);
            mPos = 0;
            decode();
        } catch (IOException e) {
            Log.d(TAG, "Could not read the gif", e);
            status = STATUS_OPEN_ERROR;
        } catch (RuntimeException e) {
            Log.d(TAG, "Could not decode the gif", e);
            status = STATUS_FORMAT_ERROR;
        } finally {
            // The byte buffer is dropped after each read, decoded or not.
            mData = null;
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        // A failure after at least one frame keeps those frames and the screen size, so a cut-off
        // animation still plays its first part.
        if (status != STATUS_OK && mFrames.isEmpty()) {
            width = 0;
            height = 0;
        }
        return status;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /** @return the frame, or null if there is no such frame */
    public Bitmap getFrame(int frame) {
        return frame >= 0 && frame < mFrames.size() ? mFrames.get(frame) : null;
    }

    /** @return how long the frame shows, in milliseconds */
    public int getDelay(int frame) {
        return frame >= 0 && frame < mDelays.size() ? mDelays.get(frame) : DEFAULT_DELAY;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private int readByte() {
        // Any read past the end surfaces as a format error, not an open error.
        if (mPos >= mData.length) {
            throw new IllegalArgumentException("Truncated gif");
        }
        return mData[mPos++] & 0xff;
    }

    private int readShort() {
        int low = readByte();
        // GIF numbers are little-endian: bytes 0x40, 0x01 give 0x140 = 320.
        return low | (readByte() << 8);
    }

    private int[] readColorTable(int size) {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            // Colors get full alpha; transparency is applied when drawing by skipping pixels.
            colors[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return colors;
    }

    /** Reads data sub-blocks up to the block terminator, joined. */
    private byte[] readSubBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = readByte()) != 0) {
            // A size byte that points past the data is rejected before copying.
            if (mPos + size > mData.length) {
                throw new IllegalArgumentException("Truncated gif block");
            }
            out.write(mData, mPos, size);
            mPos += size;
        }
        return out.toByteArray();
    }

    private void decode() {
        // Data shorter than 6 bytes yields a shorter string, which fails the comparison.
        String signature = new String(mData, 0, Math.min(6, mData.length));
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            throw new IllegalArgumentException("Not a gif: " + signature);
        }
        mPos = 6;
        int screenWidth = readShort();
        int screenHeight = readShort();
        int packed = readByte();
        readByte(); // background color index; the background shows through as transparent
        readByte(); // pixel aspect ratio
        // The low three bits give the table size as 2 << n: n = 7 gives 256 colors, n = 0 gives 2.
        mGlobalColors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 0x07)) : null;
        width = screenWidth;
        height = screenHeight;

        // Starts all 0, which is fully transparent black.
        int[] canvas = new int[screenWidth * screenHeight];
        int[] saved = null;
        int lastDisposal = 0;
        int[] lastRect = null;
        resetGraphicControl();

        boolean done = false;
        // Data that ends without a trailer simply stops the loop.
        while (!done && mPos < mData.length) {
            int code = readByte();
            switch (code) {
                case 0x21: // extension
                    int label = readByte();
                    if (label == 0xf9) {
                        readGraphicControl();
                    } else {
                        readSubBlocks();
                    }
                    break;
                case 0x2c: // image
                    if (lastRect != null) {
                        if (lastDisposal == DISPOSE_BACKGROUND) {
                            // Disposal of the previous image runs only now, just before the next
                            // one is drawn, so the earlier frame already captured it undisposed.
                            fill(canvas, lastRect, 0);
                        } else if (lastDisposal == DISPOSE_PREVIOUS && saved != null) {
                            canvas = saved;
                        }
                    }
                    // The canvas is copied before drawing when this image asks to be undone
                    // afterwards.
                    saved = mDisposal == DISPOSE_PREVIOUS ? Arrays.copyOf(canvas, canvas.length) : null;
                    lastRect = readImage(canvas);
                    lastDisposal = mDisposal;
                    // The bitmap gets its own pixels, so later drawing on the canvas leaves
                    // earlier frames unchanged.
                    mFrames.add(Bitmap.createBitmap(canvas, screenWidth, screenHeight, Bitmap.Config.ARGB_8888));
                    // A delay of 0 or 10 ms becomes 100 ms; 20 ms and above are kept.
                    mDelays.add(mDelay < MIN_DELAY ? DEFAULT_DELAY : mDelay);
                    // Graphic control applies to one image only.
                    resetGraphicControl();
                    break;
                case 0x3b: // trailer
                    done = true;
                    break;
                case 0x00: // stray padding
                    break;
                default:
                    throw new IllegalArgumentException("Unknown gif block " + code);
            }
        }
    }

    private void resetGraphicControl() {
        mDelay = 0;
        mDisposal = 0;
        mTransparent = false;
        mTransparentIndex = 0;
    }

    private void readGraphicControl() {
        byte[] block = readSubBlocks();
        // A block shorter than four bytes leaves the values reset by the previous image.
        if (block.length >= 4) {
            int packed = block[0] & 0xff;
            // Bits 2 to 4 of the packed byte: 0x08 gives disposal 2, 0x0c gives 3.
            mDisposal = (packed >> 2) & 0x07;
            mTransparent = (packed & 0x01) != 0;
            // Delay is stored in hundredths of a second: 5 gives 50 ms.
            mDelay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
            mTransparentIndex = block[3] & 0xff;
        }
    }

    /** Draws the next image onto the canvas; returns its rectangle {x, y, w, h}. */
    private int[] readImage(int[] canvas) {
        int x = readShort();
        int y = readShort();
        int w = readShort();
        int h = readShort();
        int packed = readByte();
        boolean interlaced = (packed & 0x40) != 0;
        // A local color table replaces the global one for this image only.
        int[] colors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 0x07)) : mGlobalColors;
        if (colors == null) {
            throw new IllegalArgumentException("Gif image without colors");
        }
        int minCodeSize = readByte();
        // Pixel indices are decoded in stored row order; the loop below maps stored rows to canvas
        // rows.
        byte[] pixels = decodeLzw(readSubBlocks(), minCodeSize, w * h);

        int pass = 0;
        int step = interlaced ? 8 : 1;
        int row = 0;
        for (int i = 0; i < h; i++) {
            int line = y + row;
            // Rows and columns beyond the logical screen are skipped, as are indices past the
            // table and the transparent index, which leave the canvas pixel as it was.
            if (line < height) {
                for (int j = 0; j < w; j++) {
                    int index = pixels[i * w + j] & 0xff;
                    int column = x + j;
                    if (column < width && index < colors.length && !(mTransparent && index == mTransparentIndex)) {
                        canvas[line * width + column] = colors[index];
                    }
                }
            }
            row += step;
            // When a pass runs past the last row the next pass starts: rows 0, 8, 16 then 4, 12
            // step 8, then 2 step 4, then 1 step 2. The while skips passes that start beyond a
            // short image.
            while (interlaced && row >= h && pass < 3) {
                pass++;
                row = 8 >> pass; // passes start at rows 0, 4, 2, 1
                step = row * 2;
            }
        }
        return new int[] { x, y, w, h };
    }

    private void fill(int[] canvas, int[] rect, int color) {
        // Clipped to the screen like the drawing.
        for (int line = rect[1]; line < Math.min(height, rect[1] + rect[3]); line++) {
            for (int column = rect[0]; column < Math.min(width, rect[0] + rect[2]); column++) {
                canvas[line * width + column] = color;
            }
        }
    }

    /** Variable-length-code LZW as GIF uses it; missing pixels stay index 0. */
    private static byte[] decodeLzw(byte[] data, int minCodeSize, int pixelCount) {
        // Code sizes outside 1 to 11 are rejected; with 11 the first code width is already 12
        // bits, the table maximum.
        if (minCodeSize < 1 || minCodeSize > 11) {
            throw new IllegalArgumentException("Bad LZW code size " + minCodeSize);
        }
        byte[] out = new byte[pixelCount];
        short[] prefix = new short[MAX_LZW_CODES];
        byte[] suffix = new byte[MAX_LZW_CODES];
        byte[] stack = new byte[MAX_LZW_CODES + 1];
        // With minCodeSize 2: clear is 4, end is 5, the first free entry is 6 and codes start 3
        // bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        // Entries below clear are the single-byte roots.
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int previous = -1;
        byte first = 0;
        int bits = 0;
        int buffer = 0;
        int pos = 0;
        int written = 0;

        while (written < pixelCount) {
            while (bits < codeSize) {
                if (pos >= data.length) {
                    // Running out of data ends decoding; the remaining pixels keep index 0.
                    return out;
                }
                buffer |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            // Codes are packed least significant bit first, taken from the low end of the bit
            // buffer.
            int code = buffer & ((1 << codeSize) - 1);
            buffer >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                // After a clear the next code must be a root again.
                previous = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (previous == -1) {
                if (code >= clear) {
                    throw new IllegalArgumentException("Bad first LZW code " + code);
                }
                first = suffix[code];
                out[written++] = first;
                previous = code;
                continue;
            }
            // A code may be at most next, the entry about to be defined.
            if (code > next) {
                throw new IllegalArgumentException("Bad LZW code " + code);
            }
            int current = code;
            int top = 0;
            if (code == next) {
                // the code being defined: previous string plus its own first byte
                stack[top++] = first;
                code = previous;
            }
            // Walks back through the chain to a root, pushing suffixes so the string comes out
            // reversed on the stack.
            while (code > end) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            // Once the table is full, entries are no longer added and the code width stays at 12.
            if (next < MAX_LZW_CODES) {
                prefix[next] = (short) previous;
                suffix[next] = first;
                next++;
                // The width grows when next reaches the current code range: with codeSize 3, next
                // becoming 8 switches to 4-bit codes.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            previous = current;
            // Pops the string in order; output stops at pixelCount even mid-string.
            while (top > 0 && written < pixelCount) {
                out[written++] = stack[--top];
            }
        }
        return out;
    }
}
