/*
 * Static drawing helpers for MIDP Graphics: framed and outlined boxes whose corner pixels stay
 * unpainted, translucent shadows drawn from a cached pixel buffer, and vertical or horizontal
 * gradient fills. Every gradient helper goes through fillGradientClipped. That method saves the
 * current clip into one shared rectangle, clips to the target area, paints bands coloured by
 * blendColor, and then restores the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UiPaint
{
    /**
     * Holds the caller's clip during fillGradientClipped; because it is one static object, each
     * call overwrites the previously saved clip.
     */
    private static final Rect2 clipState;
    private static int[] shadowBuffer;

    static {
        clipState = new Rect2();
        UiPaint.shadowBuffer = null;
    }

    /**
     * The border lines skip the four corner pixels, and the fill is inset by 2, leaving a
     * one-pixel unpainted ring inside the border: for width 10 the border is at x 0 and 9 and the
     * fill covers x 2 to 7.
     */
    public static void drawFramedBox(final int n, final int n2, final int n3, final int n4, final int color, final int color2, final Graphics graphics) {
        graphics.setColor(color2);
        graphics.fillRect(n + 2, n2 + 2, n3 - 4, n4 - 4);
        graphics.setColor(color);
        graphics.drawLine(n + 1, n2, n + n3 - 2, n2);
        graphics.drawLine(n + 1, n2 + n4 - 1, n + n3 - 2, n2 + n4 - 1);
        graphics.drawLine(n, n2 + 1, n, n2 + n4 - 2);
        graphics.drawLine(n + n3 - 1, n2 + 1, n + n3 - 1, n2 + n4 - 2);
    }

    /**
     * The border matches drawFramedBox, but the fill is inset by only 1, so it meets the border
     * with no gap.
     */
    public static void drawInsetBox(final int n, final int n2, final int n3, final int n4, final int color, final int color2, final Graphics graphics) {
        graphics.setColor(color2);
        graphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        graphics.setColor(color);
        graphics.drawLine(n + 1, n2, n + n3 - 2, n2);
        graphics.drawLine(n + 1, n2 + n4 - 1, n + n3 - 2, n2 + n4 - 1);
        graphics.drawLine(n, n2 + 1, n, n2 + n4 - 2);
        graphics.drawLine(n + n3 - 1, n2 + 1, n + n3 - 1, n2 + n4 - 2);
    }

    public static void drawShadow(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // Translucent black pixels, drawn in strips when the area is larger than the buffer
        if (UiPaint.shadowBuffer == null) {
            // Allocated and filled once on first use, then shared by every later call.
            UiPaint.shadowBuffer = new int[6400];
            for (int i = 0; i < UiPaint.shadowBuffer.length; ++i) {
                UiPaint.shadowBuffer[i] = -1358954496;
            }
        }
        if (n3 <= 0 || n4 <= 0) {
            return;
        }
        // Areas under 6400 pixels are drawn in one call, which reads one row of width n3 per
        // scanline from the start of the buffer.
        if (n3 * n4 < UiPaint.shadowBuffer.length) {
            graphics.drawRGB(UiPaint.shadowBuffer, 0, n3, n, n2, n3, n4, true);
            return;
        }
        // Otherwise each strip has as many rows as fit in the buffer: a 240 by 296 area gives 6400
        // / 240 = 26 rows per strip, then 11 full strips and a final strip of 10 rows.
        final int n5 = UiPaint.shadowBuffer.length / n3;
        final int n6 = n4 / n5;
        final int n7 = n4 - n6 * n5;
        for (int j = 0; j < n6; ++j) {
            graphics.drawRGB(UiPaint.shadowBuffer, 0, n3, n, n2 + j * n5, n3, n5, true);
        }
        if (n7 > 0) {
            graphics.drawRGB(UiPaint.shadowBuffer, 0, n3, n, n2 + n6 * n5, n3, n7, true);
        }
    }

    /**
     * Fills the rectangle with a vertical gradient from n to n2 in one-pixel bands.
     */
    public static void drawClipState(final Rect2 rect, final int n, final int n2, final int n3, final boolean b, final Graphics graphics) {
        fillGradientClipped(rect.x, rect.y, rect.width, rect.height, n, n2, 1, false, graphics);
    }

    /**
     * The lines sit one pixel outside the area on each side, and the four points mark the area's
     * corners; the area spans n to n + n3 inclusive.
     */
    public static void drawOutline(final int n, final int n2, final int n3, int n4, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(n, n2 - 1, n + n3, n2 - 1);
        graphics.drawLine(n, n2 + n4 + 1, n + n3, n2 + n4 + 1);
        graphics.drawLine(n - 1, n2, n - 1, n2 + n4);
        graphics.drawLine(n + n3 + 1, n2, n + n3 + 1, n2 + n4);
        graphics.drawLine(n, n2, n, n2);
        graphics.drawLine(n + n3, n2, n + n3, n2);
        graphics.drawLine(n, n2 + n4, n, n2 + n4);
        graphics.drawLine(n + n3, n2 + n4, n + n3, n2 + n4);
    }

    /**
     * Draws a border two pixels outside a box that is 202 pixels wide from x and h pixels high,
     * with two diagonal pixels at each corner.
     */
    public static void drawThickOutline(final int n, final int n2, final int n3, final int h, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(n + 1, n2 - 2, n + 202 - 1, n2 - 2);
        graphics.drawLine(n + 1, n2 + h + 2, n + 202 - 1, n2 + h + 2);
        graphics.drawLine(n - 2, n2 + 1, n - 2, n2 + h - 1);
        graphics.drawLine(n + 202 + 2, n2 + 1, n + 202 + 2, n2 + h - 1);
        graphics.drawLine(n - 1, n2, n - 1, n2);
        graphics.drawLine(n, n2 - 1, n, n2 - 1);
        graphics.drawLine(n + 202 + 1, n2, n + 202 + 1, n2);
        graphics.drawLine(n + 202, n2 - 1, n + 202, n2 - 1);
        graphics.drawLine(n - 1, n2 + h, n - 1, n2 + h);
        graphics.drawLine(n, n2 + h + 1, n, n2 + h + 1);
        graphics.drawLine(n + 202 + 1, n2 + h, n + 202 + 1, n2 + h);
        graphics.drawLine(n + 202, n2 + h + 1, n + 202, n2 + h + 1);
    }

    public static void fillGradientClipped(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b, final Graphics graphics) {
        // The clip is saved first and restored last, so callers keep their own clip. Clipping to
        // the area trims the last band when the size is not a multiple of the step: height 10 with
        // step 4 paints bands at 0, 4 and 8, and the last is cut to 2 rows.
        UiPaint.clipState.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(n, n2, n3, n4);
        // The step must be positive, since the loop index advances only by the step.
        if (b) {
            for (int i = 0; i < n3; i += n7) {
                graphics.setColor(blendColor(n5, n6, i, n3));
                graphics.fillRect(n + i, n2, n7, n4);
            }
        }
        else {
            for (int j = 0; j < n4; j += n7) {
                graphics.setColor(blendColor(n5, n6, j, n4));
                graphics.fillRect(n, n2 + j, n3, n7);
            }
        }
        DrawUtil.applyClip(UiPaint.clipState, graphics);
    }

    public static void drawOutlinedBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int color, final Graphics graphics) {
        // The gradient fills the inside, and the border lines lie at x n and n + n3, so the box
        // covers n3 + 1 pixels across.
        fillGradientClipped(n + 1, n2 + 1, n3 - 1, n4 - 1, n5, n6, 1, false, graphics);
        graphics.setColor(color);
        graphics.drawLine(n + 1, n2, n + n3 - 1, n2);
        graphics.drawLine(n + 1, n2 + n4, n + n3 - 1, n2 + n4);
        graphics.drawLine(n, n2 + 1, n, n2 + n4 - 1);
        graphics.drawLine(n + n3, n2 + 1, n + n3, n2 + n4 - 1);
    }

    /**
     * Each channel, alpha included, is interpolated as (second * pos + first * (total - pos)) /
     * total, so pos 0 gives the first colour and pos equal to total gives the second. A channel
     * going from 0 to 200 at pos 1 of 4 gives 50. total must not be 0.
     */
    public static int blendColor(final int n, final int n2, final int n3, final int n4) {
        return ((n2 >>> 24) * n3 + (n >>> 24) * (n4 - n3)) / n4 << 24 & 0xFF000000 | ((n2 >> 16 & 0xFF) * n3 + (n >>> 16 & 0xFF) * (n4 - n3)) / n4 << 16 & 0xFF0000 | ((n2 >> 8 & 0xFF) * n3 + (n >>> 8 & 0xFF) * (n4 - n3)) / n4 << 8 & 0xFF00 | ((n2 & 0xFF) * n3 + (n & 0xFF) * (n4 - n3)) / n4 & 0xFF;
    }

    public static int blend(final int n, final int n2, final int n3, final int n4) {
        return blendColor(n, n2, n3, n4);
    }

    public static void drawGradient(final int x, final int y, final int w, final int h, final int from, final int to, final int step, final boolean horizontal, final Graphics graphics) {
        fillGradientClipped(x, y, w, h, from, to, step, horizontal, graphics);
    }

    public static void fillGradient(final Rect2 rect, final int from, final int to, final int step, final boolean horizontal, final Graphics graphics) {
        fillGradientClipped(rect.x, rect.y, rect.width, rect.height, from, to, step, horizontal, graphics);
    }

    // 圆角边框 (不填充)
    public static void drawFrame(final int x, final int y, final int w, final int h, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(x + 1, y, x + w - 2, y);
        graphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        graphics.drawLine(x, y + 1, x, y + h - 2);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    }

    public static void drawPanelBorder(final int x, final int y, final int w, final int h, final int color, final Graphics graphics) {
        drawFrame(x, y, w, h, color, graphics);
    }

    // 上下渐变填充, 顶部一条阴影线
    public static void fillPanel(final int x, final int y, final int w, final int h, final int top, final int bottom, final int shade, final Graphics graphics) {
        fillGradientClipped(x + 1, y + 1, w - 2, h - 2, top, bottom, 1, false, graphics);
        graphics.setColor(shade);
        graphics.drawLine(x + 1, y + 1, x + w - 2, y + 1);
    }
}
