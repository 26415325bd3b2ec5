/*
 * Breaks text into MenuItem pieces, each tagged with the line it sits on, and draws any range of
 * those lines. Content has two parts: leadLines, drawn in a role colour, and trailLines, numbered
 * from 0 again but drawn after the lead. leadCount and trailCount hold the line counts of each
 * part and lineCount their sum. The constructors set kind and lay both parts out through wrapText,
 * some seeding the trail with a fixed first item. setSecondText, addSegment and appendWrapped
 * later change only the trail, and drawPart maps a global line range onto the two parts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 文本布局/渲染：把字符串排成按行编号的 MenuItem 项（含图片占位项），
// 支持按行区间绘制（drawAt/drawPart）、追加文本段与追加换行段。
public final class TextLayout {
    /**
     * 0 from the role constructor, 1 from the data/state/type constructor, 2 from the
     * four-argument one, and 4 or 5 depending on showAsText.
     */
    public final int kind;
    public int maxWidth;
    /**
     * Pixel height of one line, never below 23: a 16-px font gives 23, a 22-px font gives 25.
     */
    public int lineHeight;
    public int lineCount;
    /**
     * Lines in the lead part; trail line n is drawn as global line leadCount + n.
     */
    public int leadCount;
    private int trailCount;
    private int colorRole;
    private Font font;
    private Vector leadLines;
    private Vector trailLines;
    /**
     * Set by wrapText: true when the whole string was placed, false when maxLines cut it short;
     * layoutLines also clears it when the trail comes out empty.
     */
    public boolean fits;
    public String text;
    private static int colorTitle;
    private static int colorAccent;
    private static int colorMuted;
    private static int colorDefault;
    private static int padLeft;
    private static int padTop;
    public boolean changed; // 是否通过 addSegment 追加过段
    private boolean lastWrap; // trail 部分排版时每段首行是否缩进一个全角空格
    private long tag; // 附加标记

    public static void setStyle(int titleColor, int accentColor, int defaultColor, int mutedColor, int left, int top) {
        colorTitle = titleColor;
        colorAccent = accentColor;
        colorDefault = defaultColor;
        colorMuted = mutedColor;
        padLeft = left;
        padTop = top;
    }

    /**
     * maxLines caps lead plus trail together, with -1 for no cap. role picks the lead colour in
     * draw and drawPart: 0 default, 1 accent, 2 title, 3 muted.
     */
    public TextLayout(String leadText, String trailText, Font font, int width, int maxLines, int role, boolean unused, boolean wrap) {
        colorRole = role;
        kind = 0;
        fits = false;
        text = "";
        changed = false;
        lastWrap = false;
        tag = 0L;
        this.font = font;
        text = trailText;
        lineHeight = font.getHeight() + 3 <= 23 ? 23 : font.getHeight() + 3;
        layoutLines(leadText, trailText, font, width, maxLines, false, wrap);
    }

    /**
     * Only the two vectors and text are set; font stays null and every width and count stays 0.
     */
    public TextLayout() {
        kind = 0;
        text = "";
        leadLines = new Vector();
        trailLines = new Vector();
    }

    /**
     * Greedy wrap: characters join the current segment while charWidth + lineWidth stays strictly
     * below width, and each finished segment becomes a MenuItem whose param is its line number. A
     * non-empty lines vector is continued on its last line, starting from the summed width of the
     * items already there. Example: with width 100 and 10-px characters, 9 fit per line, because
     * the tenth gives 90 + 10, which is not below 100.
     */
    private Vector wrapText(Vector lines, String str, Font font, int width, int maxLines, boolean indent) {
        StringBuffer segment = new StringBuffer();
        int length = str.length();
        char chars[] = str.toCharArray();
        int pos = 0;
        int segmentWidth = 0;
        int lineWidth = 0;
        int line = 0;
        int indentWidth = font.charWidth('\u3000');
        Vector result;
        if(lines == null || lines.size() == 0) {
            result = new Vector();
            // The indent is added only when starting a fresh vector, so text continued onto
            // existing lines gets no leading full-width space.
            if(indent) {
                segment.append('\u3000');
                lineWidth += indentWidth;
                segmentWidth += indentWidth;
            }
        } else {
            result = lines;
            // Items of the last line sit together at the tail, so the backward scan stops at the
            // first item belonging to an earlier line.
            line = ((MenuItem)lines.lastElement()).param;
            for(int i = lines.size() - 1; i >= 0; i--) {
                MenuItem item = (MenuItem)lines.elementAt(i);
                if(item.param != line)
                    break;
                lineWidth += item.width;
            }

        }
        while(pos < length) {
            char c = chars[pos];
            if(c == '\024') { // \024 之后的一个字符表示图片：当前行放得下就作为宽 22 的图片项排入，否则先换行
                if(segment.length() > 0) {
                    result.addElement(new MenuItem(this, segment.toString(), line, segmentWidth, font, false));
                    segmentWidth = 0;
                    segment = new StringBuffer();
                }
                // When the picture does not fit, pos is not advanced, so the same marker is tried
                // again at the start of the next line.
                if(lineWidth + 22 < width) {
                    result.addElement(new MenuItem(this, chars[pos + 1], line, 22)); // 图片项与前面的文字同在 line 行
                    lineWidth += 22;
                    pos += 2;
                    continue;
                }
                line++;
                lineWidth = 0;
                // The limit is checked before anything goes on the new line, so at most maxLines
                // lines, numbered 0 to maxLines-1, are produced.
                if(maxLines != -1 && line >= maxLines) {
                    fits = false;
                    return result;
                }
                if(indent) {
                    segment.append('\u3000');
                    lineWidth += indentWidth;
                    segmentWidth = segmentWidth + indentWidth;
                }
                continue;
            }
            if(c == '\n' || c == '\r') {
                if(segment.length() > 0) {
                    result.addElement(new MenuItem(this, segment.toString(), line, segmentWidth, font, false));
                    segmentWidth = 0;
                    segment = new StringBuffer();
                }
                line++;
                lineWidth = 0;
                pos++;
                if(maxLines != -1 && line >= maxLines) {
                    fits = false;
                    return result;
                }
                if(indent) {
                    segment.append('\u3000');
                    lineWidth += indentWidth;
                    segmentWidth = segmentWidth + indentWidth;
                }
                continue;
            }
            int charWidth;
            if((charWidth = font.charWidth(c)) + lineWidth < width) {
                segment.append(c);
                lineWidth += charWidth;
                segmentWidth += charWidth;
                pos++;
                continue;
            }
            // The character that overflowed is not consumed; it becomes the first character of the
            // next line.
            result.addElement(new MenuItem(this, segment.toString(), line, segmentWidth, font, false));
            line++;
            lineWidth = 0;
            segmentWidth = 0;
            segment = new StringBuffer();
            if(maxLines != -1 && line >= maxLines) {
                fits = false;
                return result;
            }
            if(indent) {
                segment.append('\u3000');
                lineWidth += indentWidth;
                segmentWidth = segmentWidth + indentWidth;
            }
        }
        // The last partial segment is flushed here, and fits becomes true only because the whole
        // input was consumed.
        if(segment.length() != 0)
            result.addElement(new MenuItem(this, segment.toString(), line, segmentWidth, font, false));
        fits = true;
        return result;
    }

    /**
     * The lead is wrapped with no limit and no indent, and the trail gets only the lines left
     * under maxLines; for example, maxLines 5 with a 2-line lead leaves 3. With shrink set and a
     * layout of one trail line and no lead, maxWidth becomes the text's actual width instead of
     * width.
     */
    private void layoutLines(String leadText, String trailText, Font font, int width, int maxLines, boolean shrink, boolean wrap) {
        lastWrap = wrap;
        leadLines = wrapText(null, leadText, font, width, -1, false);
        // The last item carries the highest line index, so adding 1 gives the line count.
        if(leadLines.size() > 0)
            leadCount = ((MenuItem)leadLines.lastElement()).param + 1;
        else
            leadCount = 0;
        if(maxLines == -1)
            trailLines = wrapText(null, trailText, font, width, -1, wrap);
        else
        if(maxLines - leadCount > 0)
            trailLines = wrapText(null, trailText, font, width, maxLines - leadCount, wrap);
        else
            trailLines = new Vector();
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else {
            trailCount = 0;
            fits = false;
        }
        if(!shrink || trailCount > 1 || leadCount != 0) {
            maxWidth = width;
        } else {
            int textWidth = 0;
            for(int i = 0; i < trailLines.size(); i++)
                textWidth += ((MenuItem)trailLines.elementAt(i)).width;

            maxWidth = textWidth;
        }
        lineCount = leadCount + trailCount;
    }

    /**
     * The trail starts with a fixed item built from fileType and fileState, and wrapText then
     * continues the trail text after it on that item's line; data is stored as text.
     */
    public TextLayout(String leadText, String trailText, String data, int fileState, int fileType, Font font, int width, int role) {
        colorRole = 0;
        kind = 1;
        maxWidth = 0;
        lineHeight = 0;
        lineCount = 0;
        leadCount = 0;
        trailCount = 0;
        fits = false;
        text = "";
        changed = false;
        lastWrap = false;
        tag = 0L;
        colorRole = role;
        this.font = font;
        text = data;
        maxWidth = width;
        lineHeight = font.getHeight() + 3 <= 23 ? 23 : font.getHeight() + 3;
        leadLines = wrapText(null, leadText, font, width, -1, false);
        if(leadLines.size() > 0)
            leadCount = ((MenuItem)leadLines.lastElement()).param + 1;
        else
            leadCount = 0;
        trailLines = new Vector();
        trailLines.addElement(new MenuItem(this, fileType, fileState, 0, 26));
        trailLines = wrapText(trailLines, trailText, font, width, -1, false);
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else
            trailCount = 0;
        lineCount = leadCount + trailCount;
    }

    public TextLayout(String leadText, String trailText, String data, Font font, int width, boolean showAsText) {
        colorRole = 0;
        fits = false;
        text = "";
        changed = false;
        lastWrap = false;
        tag = 0L;
        if(showAsText)
            kind = 5;
        else
            kind = 4;
        this.font = font;
        text = data;
        lineHeight = font.getHeight() + 3 <= 23 ? 23 : font.getHeight() + 3;
        layoutLines(leadText, trailText, font, width, -1, true, false);
    }

    /**
     * Same layout as the kind-1 constructor, but the fixed first trail item is built from the
     * constant values 5 and 5.
     */
    public TextLayout(String leadText, String trailText, Font font, int width) {
        colorRole = 0;
        fits = false;
        text = "";
        changed = false;
        lastWrap = false;
        tag = 0L;
        kind = 2;
        colorRole = 0;
        this.font = font;
        text = trailText;
        lineHeight = font.getHeight() + 3 <= 23 ? 23 : font.getHeight() + 3;
        leadLines = wrapText(null, leadText, font, width, -1, false);
        if(leadLines.size() > 0)
            leadCount = ((MenuItem)leadLines.lastElement()).param + 1;
        else
            leadCount = 0;
        trailLines = new Vector();
        trailLines.addElement(new MenuItem(this, 5, 5, 0, 26));
        trailLines = wrapText(trailLines, trailText, font, width, -1, false);
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else
            trailCount = 0;
        maxWidth = width;
        lineCount = leadCount + trailCount;
    }

    /**
     * Draws only the lead lines, in the role colour; leadLines.size() - 1 works as the last line
     * because a part holds at least as many items as lines.
     */
    public final void draw(int x, int y, Graphics g) {

        switch(colorRole) {

        case 0:
            g.setColor(colorDefault);
            break;

        case 1:
            g.setColor(colorAccent);
            break;

        case 2:
            g.setColor(colorTitle);
            break;

        case 3:
            g.setColor(colorMuted);
            break;

        default:
            break;
        }
        drawLines(leadLines, x, y, 0, leadLines.size() - 1, false, g);
    }

    public final void drawAt(int x, int y, int firstLine, int lastLine, boolean focused, Graphics g) {
        drawPart(x, y, firstLine, lastLine, colorDefault, focused, g);
    }

    private void drawLines(Vector lines, int x, int y, int firstLine, int lastLine, boolean focused, Graphics g) {
        if(firstLine < 0 || lastLine < 0)
            return;
        int offsetX = 0;
        int line = firstLine;
        for(int i = 0; i < lines.size(); i++) {
            MenuItem item;
            int offsetY;
            if((item = (MenuItem)lines.elementAt(i)).kind == 1)
                offsetY = lineHeight - 22 - 1;
            else
            if(item.kind == 2)
                offsetY = 0;
            else
            if(item.kind == 5)
                offsetY = (lineHeight - 16) / 2;
            else
                offsetY = lineHeight - font.getHeight() - 2;
            if(item.param == line) {
                item.paint(x + offsetX, y + (line - firstLine) * lineHeight + offsetY, focused, g);
                offsetX += item.width;
                continue;
            }
            if(item.param < line)
                continue;
            // The item belongs to a later line, so a new row starts at the left edge.
            if((line = item.param) > lastLine)
                return;
            item.paint(x, y + (line - firstLine) * lineHeight + offsetY, focused, g);
            offsetX = 0 + item.width;
        }
    }

    // 绘制第 firstLine 至 lastLine 行：leadLines 部分用角色色，trailLines 部分用传入的颜色
    public final void drawPart(int x, int y, int firstLine, int lastLine, int defaultColor, boolean focused, Graphics g) {
        if(firstLine < leadCount) {
            switch(colorRole) {

            case 0:
                g.setColor(colorDefault);
                break;

            case 1:
                g.setColor(colorAccent);
                break;

            case 2:
                g.setColor(colorTitle);
                break;

            case 3:
                g.setColor(colorMuted);
                break;

            default:
                break;
            }
            if(lastLine < leadCount) {
                drawLines(leadLines, x, y, firstLine, lastLine, focused, g);
                return;
            }
            drawLines(leadLines, x, y, firstLine, leadCount - 1, focused, g);
            g.setColor(defaultColor);
            drawLines(trailLines, x, y + (leadCount - firstLine) * lineHeight, 0, lastLine - leadCount, focused, g);
            return;
        }
        g.setColor(defaultColor);
        drawLines(trailLines, x, y, firstLine - leadCount, lastLine - leadCount, focused, g);
    }

    /**
     * Rebuilds the trail by rewrapping with the stored maxWidth and indent flag; the lead and kind
     * stay as they were, and fits is updated by wrapText.
     */
    public final void setSecondText(String trailText) {
        trailLines = new Vector();
        trailLines = wrapText(trailLines, trailText, font, maxWidth, -1, lastWrap);
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else
            trailCount = 0;
        lineCount = leadCount + trailCount;
    }

    public final void addSegment(String segment) {
        // 6 px are added to the text width of each segment.
        int segmentWidth = font.stringWidth(segment) + 6;
        int lastLine = 0;
        int lineWidth = 0;
        if(trailLines.size() > 0)
            lastLine = ((MenuItem)trailLines.lastElement()).param;
        for(int i = trailLines.size() - 1; i >= 0; i--) {
            MenuItem item = (MenuItem)trailLines.elementAt(i);
            if(item.param != lastLine)
                break;
            lineWidth += item.width;
        }

        MenuItem segmentItem;
        // Unlike wrapText, a segment fits while the total is at most maxWidth, and it is never
        // split. Example: with maxWidth 120 and 80 px already on the last line, a 30-px text gives
        // 80 + 36 = 116 and stays on that line, while a 40-px text moves to the next one.
        if(lineWidth + segmentWidth > maxWidth) {
            segmentItem = new MenuItem(this, segment, lastLine + 1, segmentWidth, font, true);
            trailCount++;
            lineCount++;
        } else {
            segmentItem = new MenuItem(this, segment, lastLine, segmentWidth, font, true);
            // The first segment on an empty layout counts as one line.
            if(trailCount == 0)
                trailCount = 1;
            if(lineCount == 0)
                lineCount = 1;
        }
        changed = true;
        trailLines.addElement(segmentItem);
    }

    public final void appendWrapped(String str, int color) {
        int firstLine = -1;
        if(trailLines.size() > 0)
            firstLine = ((MenuItem)trailLines.lastElement()).param;
        firstLine++;
        Vector wrapped = wrapText(new Vector(), str, font, maxWidth, -1, lastWrap);
        for(int i = 0; i < wrapped.size(); i++) {
            ((MenuItem)wrapped.elementAt(i)).kind = 3;
            ((MenuItem)wrapped.elementAt(i)).color = color;
            ((MenuItem)wrapped.elementAt(i)).param += firstLine;
            trailLines.addElement(wrapped.elementAt(i));
        }

        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else
            trailCount = 0;
        lineCount = leadCount + trailCount;
    }

    // 是否通过 addSegment 追加过段
    public final boolean isChanged() {
        return changed;
    }

    // 附加标记的存取
    public final void setTag(long value) {
        tag = value;
    }

    public final long getTag() {
        return tag;
    }

    static int getPadLeft() {
        return padLeft;
    }

    static int getPadTop() {
        return padTop;
    }

    static int getColorMuted() {
        return colorMuted;
    }

    // 把 leadLines 各项的文字以换行拼回纯文本
    public final String getText() {
        // Puts one newline between consecutive items, so two items on the same line also come out
        // on separate lines.
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < leadLines.size(); i++) {
            if(i > 0)
                buffer.append("\n");
            buffer.append(((MenuItem)leadLines.elementAt(i)).text);
        }

        return buffer.toString();
    }

    /**
     * Same as setStyle, with the same argument order.
     */
    public static void setColors(int titleColor, int accentColor, int defaultColor, int mutedColor, int left, int top) {
        setStyle(titleColor, accentColor, defaultColor, mutedColor, left, top);
    }

    /**
     * True when text is non-null and not empty.
     */
    public final boolean isSelectable() {
        return this.text != null && this.text.length() > 0;
    }
}
