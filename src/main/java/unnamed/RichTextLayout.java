/*
 * Turns the owner's draft text into positioned items and paints them. rebuildLines cuts the text
 * at emoticon codes and /pic0 to /pic4 markers found by findNextMarker. It then walks the parts
 * with a running col and row, wrapping strings through wrapText and placing 22 px icons itself.
 * paint offsets each item by the text region's origin and by scrollY. Call rebuild or relayout
 * whenever the draft changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RichTextLayout {

    // Lays out the composed text as rows of items.
    // type=0: text, type=1: emoticon, type=2: picture preview

    private final int maxWidth;

    Vector items; // HttpRequestFactory items

    int lineCount;  // total number of rows
    int visibleRows;  // number of visible rows
    int scrollY;           // topmost visible row

    private int lineHeight; // row height

    private int width;        // layout width
    private ComposeScreen owner;

    private Font font;
    private int fontHeight;

    public RichTextLayout(ComposeScreen owner, int width, int height) {

        this.owner = owner;
        this.font = TextRenderer.defaultFont;
        this.fontHeight = font.getHeight();

        // row-height
        lineHeight = Math.max(fontHeight + 2, 22);
        items = new Vector(5);

        this.width = width;
        // Rows are at least 22 px so an icon fits; e.g. a 14 px font gives lineHeight 22, and
        // height 100 gives 4 visible rows since integer division drops the partial row.
        visibleRows = height / lineHeight;
        // Leaves a 2 px margin each side: items start at col + 2 and col never passes maxWidth, so
        // content spans x = 2 to width - 2.
        maxWidth = this.width - 4;

        // Builds items at once, so owner.draft must already be set when the layout is constructed.
        rebuildLines();

    } // constructor

    private void rebuildLines() {

        items.removeAllElements();

        String text = owner.draft.getText();
        Theme skin = MainCanvas.skin;
        int maxWidth = skin.clipBounds;

        Font font = this.font;

        // parse the text into the elements
        short col = 0, row = 0;
        String s = text;
        Vector parts = new Vector();
        int pos = 0;
        int partPos;
        while (true) {
            if ((partPos = findNextMarker(s, pos)) == -1) {
                parts.addElement(s.substring(pos)); // remainder of the string
                break;
            }
            // The high 16 bits hold the marker's absolute index, which also serves as the end of
            // the preceding text; the low 16 bits hold its code.
            int partLen = partPos >> 16;
            short code = (short) partPos;
            // Text is skipped only when the marker sits at index 0; a marker directly after
            // another still adds an empty string part.
            if (partLen != 0) {
                parts.addElement(s.substring(pos, partLen));
            }
            parts.addElement(new Integer(code));
            // Skips past the marker: 5 chars for "/pic" plus one hex digit, otherwise the emoticon
            // code's length. E.g. "hi/pic0" adds "hi" and the code, then pos 7 ends the loop with
            // no empty remainder.
            pos = partLen + (
                code >= EmoticonPicker.emoticonCodes.length 
                    ? (("/pic".length()) + 1) 
                    : EmoticonPicker.emoticonCodes[code]
                        .length());
            if (pos >= s.length()) break;
        }

        int count = parts.size();

        // col is the pixel offset within the current row and row its index; both carry over
        // between parts so an icon continues where text stopped.
        for (int i = 0; i < count; i++) {
            Object part = parts.elementAt(i);
            if (part instanceof String) {
                int rowCol = wrapText((String) part, maxWidth, font, col, row);
                col = (short) rowCol;
                row = (short) (rowCol >> 16);
            } else if (part instanceof Integer) {
                int code = ((Integer) part).intValue();
                if (code >= EmoticonPicker.emoticonCodes.length) {
                    // image
                    code -= EmoticonPicker.emoticonCodes.length;
                    short nextCol = col;
                    short nextRow = row;
                    // Keeps the icon on this row if its right edge stays within maxWidth, else
                    // starts the next row; nextCol then marks the icon's right edge.
                    if (nextCol + 22 <= this.maxWidth) {
                        nextCol += 22;
                    } else {
                        nextCol = 22;
                        nextRow++;
                    }
                    HttpRequestFactory item = new HttpRequestFactory(this.owner, new Integer(code), 2, nextRow);
                    // x is the old col plus 2, or 2 after a wrap; y centres the 22 px icon in the
                    // row, e.g. lineHeight 26 gives an offset of 2.
                    item.bounds.x = nextCol + 2 - 22;
                    item.bounds.y = nextRow * this.lineHeight + (this.lineHeight - 22) / 2;
                    items.addElement(item);
                    col = nextCol;
                    row = nextRow;
                } else {
                    // emoticon
                    short nextCol = col;
                    short nextRow = row;
                    if (nextCol + 22 <= this.maxWidth) {
                        nextCol += 22;
                    } else {
                        nextCol = 22;
                        nextRow++;
                    }
                    HttpRequestFactory item = new HttpRequestFactory(this.owner, new Integer(code), 1, nextRow);
                    item.bounds.x = nextCol + 2 - 22;
                    item.bounds.y = nextRow * this.lineHeight + (this.lineHeight - 22) / 2;
                    items.addElement(item);
                    col = nextCol;
                    row = nextRow;
                }
            }
        }

        // Unpacks to row + 1; an empty draft still yields one empty text item and lineCount 1.
        lineCount = ((col & 0xFFFF | (row << 16)) >> 16) + 1;

    } // rebuildLines

    /** Wraps the text into rows **/
    private int wrapText(String text, int maxWidth, Font font, short col, short row) {

        char[] chars = text.toCharArray();
        int charPos = 0;
        while (true) {
            StringBuffer output = new StringBuffer();
            int x = col + 2;
            int fontHeight = font.getHeight();
            int y = row * lineHeight + (lineHeight - fontHeight) / 2;
            while (charPos < chars.length) {
                final int charWidth = font.charWidth(chars[charPos]);
                // Stops before a character that would cross maxWidth; a newline is kept in the
                // segment and also ends it.
                if (col + charWidth > this.maxWidth) break;
                final char ch = chars[charPos++];
                output.append(ch);
                col += charWidth;
                // break if newline is encountered
                if (ch == '\n') break;
            }
            // Added even when empty, e.g. when the first character no longer fits after an icon;
            // the next pass then starts a new row.
            HttpRequestFactory item = new HttpRequestFactory(owner,
                                                       output.toString(), 0, row);
            item.bounds.x = x;
            item.bounds.y = y;
            item.font = font;
            items.addElement(item);
            // A final newline moves to the next row's start; otherwise col stays put so a
            // following icon continues this row.
            if (charPos == chars.length) {
                if (charPos > 0 && chars[charPos - 1] == '\n') {
                    col = 0;
                    row++;
                }
                break;
            }
            col = 0;
            row++;
        }
        return (col & 0xFFFF | (row << 16));
    }

    /**
     * Paints each visible element in items - text, a smiley or a picture preview
     */
    public final void paint(Graphics g) {

        // origin of the text region
        int x = ComposeScreen.getRegions(owner)[2].x;
        int y = ComposeScreen.getRegions(owner)[2].y + 2 - this.lineHeight * scrollY;

        int i, maxi = items.size();
        for (i = 0; i < maxi; i++) {
            HttpRequestFactory b = (HttpRequestFactory) items.elementAt(i);
            // Draws rows scrollY through scrollY + visibleRows inclusive, e.g. scrollY 3 and
            // visibleRows 4 give rows 3 to 7.
            if (b.rowHeight < scrollY || b.rowHeight - scrollY > visibleRows) continue;
            if (b.index == 0) {
                // text
                String text = (String) b.target;
                g.setFont(b.font);
                TextRenderer.drawText(text,
                        x + b.bounds.x, y + b.bounds.y, Graphics.LEFT | Graphics.TOP, g);
            } else if (b.index == 1) {
                // emoticon
                int m = ((Integer) b.target).intValue();
                ImageRenderer.draw(EmoticonPicker.emoticonIds[m],
                                   x + b.bounds.x, y + b.bounds.y, g);
            } else if (b.index == 2) {
                // image preview
                g.drawImage(ImageCache.loadImage("/picpre.png"),
                                   x + b.bounds.x, y + b.bounds.y, Graphics.LEFT | Graphics.TOP);
            }
        } // for

    } // paint

    /*
    * Finds the earliest emoticon code or "/pic" marker at or after start.
    * Returns position<<16 | code, or -1 if there is none; picture markers
    * get codes after the emoticon codes.
    */
    private static int findNextMarker(String s, int start) {
        // Only a strictly smaller position replaces the best, so on a tie the lower emoticon index
        // wins and emoticons beat picture markers.
        int bestPos = -1;
        int bestCode = -1;
        for (int i = 0; i < EmoticonPicker.emoticonCodes.length; i++) {
            int pos = s.indexOf(EmoticonPicker.emoticonCodes[i], start);
            if (pos < 0) continue;
            if (bestPos < 0 || pos < bestPos) {
                bestPos = pos;
                bestCode = i;
            }
        }
        for (int i = 0; i < 5; i++) {
            int pos = s.indexOf("/pic"+Integer.toHexString(i), start);
            if (pos < 0) continue;
            if (bestPos < 0 || pos < bestPos) {
                bestPos = pos;
                bestCode = EmoticonPicker.emoticonCodes.length+i;
            }
        }
        return bestPos < 0 ? -1 : (int) (bestPos << 16 | bestCode & 0xFFFF);
    }

    /** Rebuilds the rows of the given layout **/
    static void rebuild(RichTextLayout layout) {
        relayout(layout);
    }

    /**
     * Regenerates items and lineCount from the current draft; scrollY and visibleRows keep their
     * values.
     */
    static void relayout(RichTextLayout layout) {
        layout.rebuildLines();
    }

} // RichTextLayout
