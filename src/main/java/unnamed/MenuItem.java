/*
 * Holds one entry of a text layout and paints it at a given position. The entry is one of plain
 * text, text in a custom colour, an icon, focus-highlighted underlined text or a file icon, chosen
 * by kind. Each constructor first resets every field to its default and then sets only what its
 * kind needs, and paint branches on kind.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuItem
{

    /**
     * Text item: kind 4 when opening is true (highlighted and underlined when painted), otherwise
     * kind 0 (plain text).
     */
    public MenuItem(TextLayout cvs, String name, int tag, int width, Font font, boolean opening)
    {
        this.layout = null;
        kind = -1;
        param = -1;
        this.width = 0;
        text = "";
        iconIndex = 0;
        icon = null;
        color = 0;
        this.iconX = -1;
        this.iconY = -1;
        this.layout = cvs;
        text = name;
        param = tag;
        this.width = width;
        this.font = font;

        if(opening)
            kind = 4;
        else
            kind = 0;
    }

    /**
     * Icon item of kind 1, with width fixed at 22 whatever w is.
     */
    public MenuItem(TextLayout cvs, int index, int tag, int w)
    {
        this.layout = null;
        kind = -1;
        param = -1;
        width = 0;
        text = "";
        iconIndex = 0;
        icon = null;
        color = 0;
        iconX = -1;
        iconY = -1;
        this.layout = cvs;
        this.iconIndex = index;
        param = tag;
        width = 22;
        kind = 1;
    }

    /**
     * File-icon item of kind 5 that keeps x and y as the icon's source position; its width is
     * fixed at 26 and param at 0.
     */
    public MenuItem(TextLayout cvs, int x, int y, int reserved1, int reserved2)
    {
        this.layout = null;
        kind = -1;
        param = -1;
        width = 0;
        text = "";
        iconIndex = 0;
        icon = null;
        color = 0;
        iconX = -1;
        iconY = -1;
        this.layout = cvs;
        iconX = x;
        iconY = y;
        width = 26;
        param = 0;
        kind = 5;
    }

    public final void paint(int x, int y, boolean focused, Graphics g)
    {
        if(kind == 0)
        {
            TextRenderer.drawString(text, x, y, 20, font, g);
            return;
        }
        if(kind == 3)
        {
            // Saves and restores the graphics colour so the caller's colour survives this item's
            // custom colour.
            int sc = g.getColor();
            g.setColor(color);
            TextRenderer.drawString(text, x, y, 20, font, g);
            g.setColor(sc);
            return;
        }
        if(kind == 2)
            return;
        if(kind == 1)
        {
            // Centres the icon vertically within the item width: with width 22 and a line height
            // of 16, top is y + 3.
            int top = y + (width - layout.lineHeight) / 2;
            ImageRenderer.drawIcon(g, x, top, 22, iconIndex, true);
            return;
        }
        if(kind == 4)
        {

            // When focused, fills a box from one pixel above to one pixel below the font height in
            // one layout colour, then switches colour for the text; unfocused text uses the muted
            // colour and gets no box.
            if(focused)
            {
                g.setColor(TextLayout.getPadLeft());
                g.fillRect(x, y - 1, width, font.getHeight() + 2);
                g.setColor(TextLayout.getPadTop());
            } else
            {
                g.setColor(TextLayout.getColorMuted());
            }
            TextRenderer.drawString(text, x + 3, y - 1, 20, font, g);
            // The text starts at x+3, but the underline runs from x+3 to x plus the text width, so
            // it stops 3 pixels short of the text's right end; it sits on the row just below the
            // text drawn at y-1.
            g.drawLine(x + 3, (y + font.getHeight()) - 1, x + font.stringWidth(text), (y + font.getHeight()) - 1);
            return;
        }
        if(kind == 5)
            GameIcons.drawFileIcon(iconX, iconY, x, y, g);
    }

    private TextLayout layout;
    private Font font;
    /**
     * kind, param, width, text and color are public, so other code can read or change them after
     * construction, which is how kinds 2 and 3 can be set.
     */
    public int kind;
    public int param;
    public int width;
    public String text;
    private int iconIndex;
    private Image icon;
    public int color;
    private int iconX;
    private int iconY;
}
