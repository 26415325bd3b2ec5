package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 全局字体及文字绘制
 */
public final class TextRenderer {
    public static Font font;
    public static Font defaultFont;
    public static Font normal;
    public static Font normalFont;
    public static Font plainFont;
    public static Font baseFont;
    public static Font itemFont;
    public static Font listFont;
    public static Font statusFont;
    public static Font headerFont;
    public static Font boldFont;
    public static Font titleFont;
    public static Font smallFont;
    public static Font largeFont;

    static {
        setScale(0);
    }

    private TextRenderer() {
    }

    /**
     * 设置字体大小: -1 小, 0 中, 1 大
     */
    public static void setScale(int scale) {
        int size = scale < 0 ? Font.SIZE_SMALL : (scale > 0 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        font = plain;
        defaultFont = plain;
        normal = plain;
        normalFont = plain;
        plainFont = plain;
        baseFont = plain;
        itemFont = plain;
        listFont = plain;
        statusFont = plain;
        headerFont = plain;
        boldFont = bold;
        titleFont = bold;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, scale > 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, scale < 0 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    }

    public static int getLineHeight() {
        return font.getHeight();
    }

    public static void drawString(String text, int x, int y, int anchor, Graphics g) {
        if (text != null) {
            g.drawString(text, x, y, anchor);
        }
    }

    public static void drawString(String text, int x, int y, int anchor, Font f, Graphics g) {
        g.setFont(f);
        drawString(text, x, y, anchor, g);
    }

    public static void drawText(String text, int x, int y, int anchor, Graphics g) {
        drawString(text, x, y, anchor, g);
    }

    public static void draw(String text, int x, int y, int anchor, Graphics g) {
        drawString(text, x, y, anchor, g);
    }

    public static void drawCentered(String text, int x, int y, int anchor, Graphics g) {
        drawString(text, x, y, anchor, g);
    }

    public static void drawChar(char ch, int x, int y, int anchor, Graphics g) {
        g.drawChar(ch, x, y, anchor);
    }

    public static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor, Graphics g) {
        g.drawChars(chars, offset, length, x, y, anchor);
    }
}
