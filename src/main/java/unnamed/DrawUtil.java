/*
 * Static MIDP helpers for drawing wrapped text, drawing a clipped frame of a larger image,
 * nearest-neighbour scaling, reading a stream fully, greying a PNG palette, reading an image
 * header for its pixel count, and formatting sizes and times. grayscalePlte relies on crc32 and
 * the lookup table that the static initializer fills. formatHourMinute relies on the Calendar
 * created there, and class initialization makes both exist before any call. captureClip hands back
 * one shared Rect2, and formatHourMinute keeps its cache in static fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Lookup table for a byte-at-a-time reflected CRC, filled once by the static initializer and
     * read by crc32.
     */
    private static int[] crcTable = new int[256];
    /**
     * One shared instance returned by every captureClip call.
     */
    private static Rect2 clipBounds = new Rect2();
    /**
     * Cache for formatHourMinute: calendar comes from the static initializer, date and timeBuffer
     * are made on the first call and reused, and lastHour/lastMinute hold what timeText shows.
     */
    private static Calendar calendar;
    private static Date date;
    private static StringBuffer timeBuffer;
    private static int currentMinute;
    private static String timeText;
    private static int lastMinute;
    private static int lastHour;

    private DrawUtil() {
    }

    /**
     * Lines are the font height plus 2 pixels apart, and only lines that fit whole in height are
     * drawn: a 14-pixel font gives 16-pixel lines, so height 50 shows at most 3. Each line is
     * drawn with anchor value 20 (top-left) at x, y + line * lineHeight. A null font uses the
     * Graphics' current font. The caller's font is put back at the end, but the colour stays set.
     */
    public static void drawWrappedText(Graphics graphics, String text, Font font, int color, int x, int y, int width, int height, int anchor) {
        if (text == null) {
            return;
        }

        Font oldFont = graphics.getFont();
        Font drawFont;
        if (font == null) {
            drawFont = oldFont;
        } else {
            drawFont = font;
            graphics.setFont(font);
        }

        graphics.setColor(color);
        int lineHeight = drawFont.getHeight() + 2;
        Vector lines;
        int lineCount = (lines = wrapText(text, drawFont, width)).size();
        int maxLines = height / lineHeight;
        int visibleLines = lineCount <= maxLines ? lineCount : maxLines;

        for (int line = 0; line < visibleLines; ++line) {
            TextRenderer.drawText(new String((char[]) lines.elementAt(line)), x, y + line * lineHeight, 20, graphics);
        }

        graphics.setFont(oldFont);
    }

    // Splits text into lines of char[] at '\n' and at maxWidth, breaking ASCII words at a space where possible.
    public static Vector wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector(5);
        int lineWidth = 0;
        int lineStart = 0;
        char[] chars;
        int length = (chars = text.toCharArray()).length;

        for (int pos = 0; pos < length; ++pos) {
            if (chars[pos] == '\n') {
                lineWidth = 0;
                char[] line;
                int lineLength;
                System.arraycopy(chars, lineStart, line = new char[lineLength = pos - lineStart], 0, lineLength);
                lines.addElement(line);
                lineStart = pos + 1;
            } else {
                char ch = chars[pos];
                int charWidth = font.charWidth(ch);
                // A printable non-space ASCII character would overflow, so look back past
                // lineStart for a space or non-ASCII character and restart just after it, moving
                // the whole word down; non-ASCII text breaks anywhere. With maxWidth 30, 6-pixel
                // characters and "ab cdef", 'e' overflows at pos 5, the scan stops at the space at
                // 2, and pos becomes 3.
                if (lineWidth + charWidth > maxWidth && ch > 32 && ch < 127) {
                    for (int back = pos - 1; back > lineStart; --back) {
                        if (chars[back] <= 32 || chars[back] >= 127) {
                            pos = back + 1;
                            break;
                        }
                    }
                }

                // lineWidth still counts the overflowing character, so this fires after a
                // backtrack too; the line ends before pos, "ab " with its trailing space, and the
                // next starts at pos ("cdef").
                if ((lineWidth += charWidth) > maxWidth) {
                    lineWidth = 0;
                    char[] line;
                    int lineLength;
                    System.arraycopy(chars, lineStart, line = new char[lineLength = pos - lineStart], 0, lineLength);
                    lines.addElement(line);
                    // The decrement cancels the loop's increment, so the character at lineStart is
                    // measured again on the fresh line.
                    lineStart = pos--;
                } else if (pos == length - 1) {
                    char[] line;
                    int lineLength;
                    System.arraycopy(chars, lineStart, line = new char[lineLength = pos + 1 - lineStart], 0, lineLength);
                    lines.addElement(line);
                    break;
                }
            }
        }

        return lines;
    }

    /**
     * The buffer starts at 128 bytes and doubles (256, 512...) whenever it is full. Reading stops
     * when read returns 0 or -1, and a copy trimmed to the bytes read is returned, so an empty
     * stream gives a zero-length array.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        int total = 0;
        byte[] buffer = null;

        int read;
        do {
            if (buffer == null) {
                buffer = new byte[128];
            } else if (total == buffer.length) {
                byte[] grown = new byte[buffer.length << 1];
                System.arraycopy(buffer, 0, grown, 0, buffer.length);
                buffer = grown;
            }

            if ((read = stream.read(buffer, total, buffer.length - total)) > 0) {
                total += read;
            }
        } while (read > 0);

        byte[] result = new byte[total];
        System.arraycopy(buffer, 0, result, 0, total);
        return result;
    }

    // Turns the PLTE chunk of PNG data grey in place and rewrites the chunk's CRC.
    public static void grayscalePlte(byte[] png) {
        int chunkLength;
        // Chunks start after the 8-byte signature; each has a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC, hence the step of length + 12.
        for (int offset = 8; offset + 12 < png.length; offset += chunkLength + 12) {
            chunkLength = (png[offset] & 255) << 24 | (png[offset + 1] & 255) << 16 | (png[offset + 2] & 255) << 8 | png[offset + 3] & 255;
            if (png[offset + 4] == 80 && png[offset + 5] == 76 && png[offset + 6] == 84 && png[offset + 7] == 69) {
                int end = offset + chunkLength + 8;

                for (int pos = offset + 8; pos < end; pos += 3) {
                    // The weights 38, 75 and 15 sum to 128, so >>> 7 divides by 128 and white
                    // stays 255; (200, 100, 0) gives (7600 + 7500) >>> 7 = 117 for all three
                    // channels.
                    byte grey = (byte) ((png[pos] & 255) * 38 + (png[pos + 1] & 255) * 75 + (png[pos + 2] & 255) * 15 >>> 7);
                    png[pos + 2] = grey;
                    png[pos + 1] = grey;
                    png[pos] = grey;
                }

                // The CRC covers the 4 type bytes plus the data and is stored big-endian right
                // after the data, so it matches the edited palette.
                int crc = crc32(png, offset + 4, chunkLength + 4);
                png[offset + chunkLength + 8] = (byte) (crc >> 24);
                png[offset + chunkLength + 9] = (byte) (crc >> 16);
                png[offset + chunkLength + 10] = (byte) (crc >> 8);
                png[offset + chunkLength + 11] = (byte) crc;
                return;
            }
        }

    }

    /**
     * Starts from all ones, folds each byte into the low 8 bits through crcTable while shifting
     * right by 8, and inverts the result.
     */
    public static int crc32(byte[] data, int offset, int length) {
        int crc = -1;

        for (int pos = offset; pos < offset + length; ++pos) {
            crc = crcTable[(crc ^ data[pos]) & 255] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Shows the width x height window of image starting at (frameX, frameY). Anchor 3 centres it
     * on (x, y), 17 centres it horizontally with its top at y, and other values put its top-left
     * at (x, y). clipRect narrows the caller's clip, which is saved first and restored after.
     * Anchor 3, x 50, y 40, width 20, height 10, frameX 60 clips to (40, 35, 20, 10) and draws at
     * (-20, 35), so image column 60 lands on screen column 40.
     */
    public static void drawImageAligned(Image image, int x, int y, int frameX, int frameY, int width, int height, int anchor, Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int drawX;
        int drawY;
        switch (anchor) {
            case 3:
                drawX = x - frameX - width / 2;
                drawY = y - frameY - height / 2;
                graphics.clipRect(x - width / 2, y - height / 2, width, height);
                break;
            case 17:
                drawX = x - frameX - width / 2;
                drawY = y - frameY;
                graphics.clipRect(x - width / 2, y, width, height);
                break;
            default:
                drawX = x - frameX;
                drawY = y - frameY;
                graphics.clipRect(x, y, width, height);
        }

        graphics.drawImage(image, drawX, drawY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Nearest-neighbour scaling in 16.16 fixed point, first horizontally, then vertically.
    public static Image scaleImage(Image image, int width, int height) {
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        if (srcWidth == width && srcHeight == height) {
            return image;
        } else {
            Image stretched = Image.createImage(width, srcHeight);
            Graphics stretchedGraphics = stretched.getGraphics();
            // The step is source pixels per output pixel in 16.16 fixed point, and starting at
            // half a step samples pixel centres; shrinking 100 to 50 gives a step of 131072 (2.0)
            // and source columns 1, 3, 5 and so on.
            int stepX = (srcWidth << 16) / width;
            int posX = stepX / 2;

            for (int column = 0; column < width; ++column) {
                // A one-pixel clip plus an offset drawImage copies only source column posX >> 16
                // into this output column; the row pass below does the same on the stretched
                // image.
                stretchedGraphics.setClip(column, 0, 1, srcHeight);
                stretchedGraphics.drawImage(image, column - (posX >> 16), 0, 20);
                posX += stepX;
            }

            Image result = Image.createImage(width, height);
            Graphics resultGraphics = result.getGraphics();
            int stepY = (srcHeight << 16) / height;
            int posY = stepY / 2;

            for (int row = 0; row < height; ++row) {
                resultGraphics.setClip(0, row, width, 1);
                resultGraphics.drawImage(stretched, 0, row - (posY >> 16), 20);
                posY += stepY;
            }

            return result;
        }
    }

    /**
     * Returns the shared clipBounds, so the next call overwrites this result; copy it if both are
     * needed.
     */
    public static Rect2 captureClip(Graphics graphics) {
        clipBounds.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        return clipBounds;
    }

    public static void applyClip(Rect2 clip, Graphics graphics) {
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    /**
     * Zero or negative gives "0KB", and below 1024 gives whole bytes. Below 100 KB it gives KB
     * with one truncated decimal: 1536 gives 512 / 103 = 4, "1.4KB". Below 1 MB it gives whole KB.
     * Below 10 MB it gives MB with two zero-padded decimals: 1572864 gives 524288 / 10486 = 49,
     * "1.49MB". Above that it gives one decimal. The divisors keep fractions below 10 or 100.
     */
    public static String formatSize(long bytes) {
        StringBuffer buffer = new StringBuffer();
        if (bytes <= 0L) {
            buffer.append("0KB");
        } else if (bytes < 1024L) {
            buffer.append(bytes).append("B");
        } else {
            long fraction;
            if (bytes < 102400L) {
                fraction = bytes % 1024L / 103L;
                buffer.append(bytes / 1024L).append('.');
                buffer.append(fraction).append("KB");
            } else if (bytes < 1048576L) {
                buffer.append(bytes / 1024L).append("KB");
            } else if (bytes < 10485760L) {
                fraction = bytes % 1048576L / 10486L;
                buffer.append(bytes / 1048576L).append('.');
                if (fraction < 10L) {
                    buffer.append("0");
                }

                buffer.append(fraction).append("MB");
            } else {
                buffer.append(bytes / 1048576L).append('.').append(bytes % 1048576L / 104858L).append("MB");
            }
        }

        return buffer.toString();
    }

    // Reads a JPEG, GIF, BMP or PNG header and returns width * height, or -1.
    public static long getImageDimensions(InputStream stream) {
        if (stream == null) {
            return -1L;
        } else {
            try {
                int first = stream.read();
                int second;
                // Each branch checks its format's leading signature bytes and returns -1 on a
                // mismatch; a first byte of 255 with a different second byte falls through to the
                // final -1.
                if (first == 255) {
                    if ((second = stream.read()) == 216) {
                        return readJpegSize(stream);
                    }
                } else {
                    if (first == 71) {
                        if ((second = stream.read()) != 73 || stream.read() != 70) {
                            return -1L;
                        }

                        // After the 6 signature and version bytes, width and height follow as
                        // 16-bit little-endian values.
                        stream.skip(3L);
                        return (stream.read() | stream.read() << 8) * (stream.read() | stream.read() << 8);
                    }

                    long imageWidth;
                    if (first == 66) {
                        if ((second = stream.read()) != 77) {
                            return -1L;
                        }

                        // Skipping 16 after 2 signature bytes reaches offset 18, where width then
                        // height are 32-bit little-endian.
                        stream.skip(16L);
                        imageWidth = (long) (stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24);
                        return imageWidth * (long) (stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24);
                    }

                    if (first != 137 || (second = stream.read()) != 80 || stream.read() != 78) {
                        return -1L;
                    }

                    // 3 bytes read plus 13 skipped reaches offset 16, where the first chunk holds
                    // width then height, big-endian.
                    stream.skip(13L);
                    imageWidth = (long) (stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read());
                    return imageWidth * (long) (stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1L;
        }
    }

    // Walks the JPEG segments up to a start-of-frame marker and returns width * height.
    private static long readJpegSize(InputStream stream) {
        try {
            int value;
            while ((value = stream.read()) != -1) {
                if (value == 255) {
                    int marker;
                    // Start-of-frame markers 192 to 195: skip the 2-byte length and 1-byte
                    // precision, then read height and width as 16-bit big-endian.
                    if ((marker = stream.read()) >= 192 && marker <= 195) {
                        stream.skip(3L);
                        return (long) ((stream.read() << 8 | stream.read()) * (stream.read() << 8 | stream.read()));
                    }

                    // Markers 0, 216 and 217 carry no length and are passed over; other segments'
                    // lengths include their own 2 bytes, hence length - 2. Reaching end of stream
                    // gives -1.
                    if (marker != 0 && marker != 217 && marker != 216) {
                        int segmentLength = stream.read() << 8 | stream.read();
                        stream.skip((long) (segmentLength - 2));
                    } else if (marker == -1) {
                        return -1L;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1L;
    }

    // Returns "HH:mm", rebuilding the cached text only when the minute changes.
    public static String formatHourMinute(long time) {
        // The first call creates the shared Date and buffer and always formats; later calls reuse
        // them.
        if (timeBuffer == null) {
            timeBuffer = new StringBuffer(13);
            date = new Date(time);
            calendar.setTime(date);
            // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE; single digits get a leading
            // zero, so 9:05 gives "09:05".
            lastHour = calendar.get(11);
            lastMinute = calendar.get(12);
            if (lastHour < 10) {
                timeBuffer.append("0").append(lastHour).append(":");
            } else {
                timeBuffer.append(lastHour).append(":");
            }

            if (lastMinute < 10) {
                timeBuffer.append("0").append(lastMinute);
            } else {
                timeBuffer.append(lastMinute);
            }

            timeText = timeBuffer.toString();
        } else {
            date.setTime(time);
            calendar.setTime(date);
            currentMinute = calendar.get(12);
            if (lastMinute != currentMinute) {
                lastHour = calendar.get(11);
                lastMinute = currentMinute;
                timeBuffer.setLength(0);
                if (lastHour < 10) {
                    timeBuffer.append("0").append(lastHour).append(":");
                } else {
                    timeBuffer.append(lastHour).append(":");
                }

                if (lastMinute < 10) {
                    timeBuffer.append("0").append(lastMinute);
                } else {
                    timeBuffer.append(lastMinute);
                }

                timeText = timeBuffer.toString();
            }
        }

        return timeText;
    }

    /**
     * Uses a fresh Calendar per call in the default time zone; MONTH (field 2) is zero-based,
     * hence + 1, and field 5 is the day of month, so 3 March 14:07 gives "03-03 14:07".
     */
    public static String formatDateTime(long time) {
        Date moment = new Date(time);
        Calendar localCalendar;
        (localCalendar = Calendar.getInstance()).setTime(moment);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(padNumber(localCalendar.get(2) + 1, 2)).append("-").append(padNumber(localCalendar.get(5), 2)).append(' ').append(padNumber(localCalendar.get(11), 2)).append(':').append(padNumber(localCalendar.get(12), 2));
        return buffer.toString();
    }

    // Pads the number with leading zeros to two digits.
    public static String padNumber(int value, int width) {
        StringBuffer padBuffer = new StringBuffer();
        padBuffer.append(value);
        // insert(0, 0) prepends the digit 0, so 7 gives "07"; strings of two or more characters,
        // like 123 or -5, come back unchanged.
        int padding = 2 - padBuffer.length();

        for (int i = 0; i < padding; ++i) {
            padBuffer.insert(0, 0);
        }

        return padBuffer.toString();
    }

    static {
        // Each entry is its index run through 8 shift-and-xor rounds with the polynomial,
        // precomputing one byte's CRC step.
        for (int index = 0; index < 256; ++index) {
            int value = index;

            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1) != 0) {
                    value = -306674912 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[index] = value;
        }

        calendar = Calendar.getInstance();
    }

    /**
     * drawRegion and drawImageRegion pass straight to drawImageAligned, and restoreClip to
     * applyClip.
     */
    public static void drawRegion(Image image, int x, int y, int frameX, int frameY, int width, int height, int anchor, Graphics graphics) {
        drawImageAligned(image, x, y, frameX, frameY, width, height, anchor, graphics);
    }

    public static void drawImageRegion(Image image, int x, int y, int frameX, int frameY, int width, int height, int anchor, Graphics graphics) {
        drawImageAligned(image, x, y, frameX, frameY, width, height, anchor, graphics);
    }

    public static void restoreClip(Rect2 clip, Graphics graphics) {
        applyClip(clip, graphics);
    }
}
