package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 文本布局/渲染：把字符串排成按行编号的 MenuItem 项（含图片占位项），
// 支持按行区间绘制（drawAt/drawPart）、追加文本段与追加换行段。
public final class TextLayout {
    public final int kind;
    public int maxWidth;
    public int lineHeight;
    public int lineCount;
    public int leadCount;
    private int trailCount;
    private int colorRole;
    private Font font;
    private Vector leadLines;
    private Vector trailLines;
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

    public TextLayout(String s, String s1, Font font1, int i, int j, int k, boolean flag, boolean wrap) {
        colorRole = k;
        kind = 0;
        fits = false;
        text = "";
        changed = false;
        lastWrap = false;
        tag = 0L;
        font = font1;
        text = s1;
        lineHeight = font1.getHeight() + 3 <= 23 ? 23 : font1.getHeight() + 3;
        layoutLines(s, s1, font1, i, j, false, wrap);
    }

    public TextLayout() {
        kind = 0;
        text = "";
        leadLines = new Vector();
        trailLines = new Vector();
    }

    private Vector wrapText(Vector v, String s, Font font1, int i, int j, boolean flag) {
        StringBuffer stringbuffer = new StringBuffer();
        int i1 = s.length();
        char ac[] = s.toCharArray();
        int j1 = 0;
        int k = 0;
        int l = 0;
        int i2 = 0;
        int j2 = font1.charWidth('\u3000');
        Vector v1;
        if(v == null || v.size() == 0) {
            v1 = new Vector();
            if(flag) {
                stringbuffer.append('\u3000');
                l += j2;
                k += j2;
            }
        } else {
            v1 = v;
            i2 = ((MenuItem)v.lastElement()).param;
            for(int k1 = v.size() - 1; k1 >= 0; k1--) {
                MenuItem menuitem1 = (MenuItem)v.elementAt(k1);
                if(menuitem1.param != i2)
                    break;
                l += menuitem1.width;
            }

        }
        while(j1 < i1) {
            char c = ac[j1];
            if(c == '\024') { // \024 之后的一个字符表示图片：当前行放得下就作为宽 22 的图片项排入，否则先换行
                if(stringbuffer.length() > 0) {
                    v1.addElement(new MenuItem(this, stringbuffer.toString(), i2, k, font1, false));
                    k = 0;
                    stringbuffer = new StringBuffer();
                }
                if(l + 22 < i) {
                    v1.addElement(new MenuItem(this, ac[j1 + 1], i2, 22)); // 图片项与前面的文字同在 i2 行
                    l += 22;
                    j1 += 2;
                    continue;
                }
                i2++;
                l = 0;
                if(j != -1 && i2 >= j) {
                    fits = false;
                    return v1;
                }
                if(flag) {
                    stringbuffer.append('\u3000');
                    l += j2;
                    k = k + j2;
                }
                continue;
            }
            if(c == '\n' || c == '\r') {
                if(stringbuffer.length() > 0) {
                    v1.addElement(new MenuItem(this, stringbuffer.toString(), i2, k, font1, false));
                    k = 0;
                    stringbuffer = new StringBuffer();
                }
                i2++;
                l = 0;
                j1++;
                if(j != -1 && i2 >= j) {
                    fits = false;
                    return v1;
                }
                if(flag) {
                    stringbuffer.append('\u3000');
                    l += j2;
                    k = k + j2;
                }
                continue;
            }
            int i3;
            if((i3 = font1.charWidth(c)) + l < i) {
                stringbuffer.append(c);
                l += i3;
                k += i3;
                j1++;
                continue;
            }
            v1.addElement(new MenuItem(this, stringbuffer.toString(), i2, k, font1, false));
            i2++;
            l = 0;
            k = 0;
            stringbuffer = new StringBuffer();
            if(j != -1 && i2 >= j) {
                fits = false;
                return v1;
            }
            if(flag) {
                stringbuffer.append('\u3000');
                l += j2;
                k = k + j2;
            }
        }
        if(stringbuffer.length() != 0)
            v1.addElement(new MenuItem(this, stringbuffer.toString(), i2, k, font1, false));
        fits = true;
        return v1;
    }

    private void layoutLines(String s, String s1, Font font1, int i, int j, boolean flag, boolean wrap) {
        lastWrap = wrap;
        leadLines = wrapText(null, s, font1, i, -1, false);
        if(leadLines.size() > 0)
            leadCount = ((MenuItem)leadLines.lastElement()).param + 1;
        else
            leadCount = 0;
        if(j == -1)
            trailLines = wrapText(null, s1, font1, i, -1, wrap);
        else
        if(j - leadCount > 0)
            trailLines = wrapText(null, s1, font1, i, j - leadCount, wrap);
        else
            trailLines = new Vector();
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else {
            trailCount = 0;
            fits = false;
        }
        if(!flag || trailCount > 1 || leadCount != 0) {
            maxWidth = i;
        } else {
            int k = 0;
            for(int l = 0; l < trailLines.size(); l++)
                k += ((MenuItem)trailLines.elementAt(l)).width;

            maxWidth = k;
        }
        lineCount = leadCount + trailCount;
    }

    public TextLayout(String s, String s1, String s2, int i, int j, Font font1, int k, int l) {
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
        colorRole = l;
        font = font1;
        text = s2;
        maxWidth = k;
        lineHeight = font1.getHeight() + 3 <= 23 ? 23 : font1.getHeight() + 3;
        leadLines = wrapText(null, s, font1, k, -1, false);
        if(leadLines.size() > 0)
            leadCount = ((MenuItem)leadLines.lastElement()).param + 1;
        else
            leadCount = 0;
        trailLines = new Vector();
        MenuItem menuitem = new MenuItem(this, j, i, 0, 26);
        trailLines.addElement(menuitem);
        trailLines = wrapText(trailLines, s1, font1, k, -1, false);
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else
            trailCount = 0;
        lineCount = leadCount + trailCount;
    }

    public TextLayout(String s, String s1, String s2, Font font1, int i, boolean flag) {
        colorRole = 0;
        fits = false;
        text = "";
        changed = false;
        lastWrap = false;
        tag = 0L;
        if(flag)
            kind = 5;
        else
            kind = 4;
        font = font1;
        text = s2;
        lineHeight = font1.getHeight() + 3 <= 23 ? 23 : font1.getHeight() + 3;
        layoutLines(s, s1, font1, i, -1, true, false);
    }

    public TextLayout(String s, String s1, Font font1, int i) {
        colorRole = 0;
        fits = false;
        text = "";
        changed = false;
        lastWrap = false;
        tag = 0L;
        kind = 2;
        colorRole = 0;
        font = font1;
        text = s1;
        lineHeight = font1.getHeight() + 3 <= 23 ? 23 : font1.getHeight() + 3;
        leadLines = wrapText(null, s, font1, i, -1, false);
        if(leadLines.size() > 0)
            leadCount = ((MenuItem)leadLines.lastElement()).param + 1;
        else
            leadCount = 0;
        trailLines = new Vector();
        MenuItem menuitem = new MenuItem(this, 5, 5, 0, 26);
        trailLines.addElement(menuitem);
        trailLines = wrapText(trailLines, s1, font1, i, -1, false);
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else
            trailCount = 0;
        maxWidth = i;
        lineCount = leadCount + trailCount;
    }

    public final void draw(int i, int j, Graphics g) {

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
        drawLines(leadLines, i, j, 0, leadLines.size() - 1, false, g);
    }

    public final void drawAt(int i, int j, int k, int l, boolean flag, Graphics g) {
        drawPart(i, j, k, l, colorDefault, flag, g);
    }

    private void drawLines(Vector v, int i, int j, int k, int l, boolean flag, Graphics g) {
        if(k < 0 || l < 0)
            return;
        int i1 = 0;
        int j1 = k;
        for(int k1 = 0; k1 < v.size(); k1++) {
            MenuItem menuitem;
            int l1;
            if((menuitem = (MenuItem)v.elementAt(k1)).kind == 1)
                l1 = lineHeight - 22 - 1;
            else
            if(menuitem.kind == 2)
                l1 = 0;
            else
            if(menuitem.kind == 5)
                l1 = (lineHeight - 16) / 2;
            else
                l1 = lineHeight - font.getHeight() - 2;
            if(menuitem.param == j1) {
                menuitem.paint(i + i1, j + (j1 - k) * lineHeight + l1, flag, g);
                i1 += menuitem.width;
                continue;
            }
            if(menuitem.param < j1)
                continue;
            if((j1 = menuitem.param) > l)
                return;
            menuitem.paint(i, j + (j1 - k) * lineHeight + l1, flag, g);
            i1 = 0 + menuitem.width;
        }
    }

    // 绘制第 k 至 l 行：leadLines 部分用角色色，trailLines 部分用传入的颜色
    public final void drawPart(int i, int j, int k, int l, int defaultColor, boolean flag, Graphics g) {
        if(k < leadCount) {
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
            if(l < leadCount) {
                drawLines(leadLines, i, j, k, l, flag, g);
                return;
            }
            drawLines(leadLines, i, j, k, leadCount - 1, flag, g);
            g.setColor(defaultColor);
            drawLines(trailLines, i, j + (leadCount - k) * lineHeight, 0, l - leadCount, flag, g);
            return;
        }
        g.setColor(defaultColor);
        drawLines(trailLines, i, j, k - leadCount, l - leadCount, flag, g);
    }

    public final void setSecondText(String s) {
        trailLines = new Vector();
        trailLines = wrapText(trailLines, s, font, maxWidth, -1, lastWrap);
        if(trailLines.size() > 0)
            trailCount = ((MenuItem)trailLines.lastElement()).param + 1;
        else
            trailCount = 0;
        lineCount = leadCount + trailCount;
    }

    public final void addSegment(String s) {
        int i = font.stringWidth(s) + 6;
        int j = 0;
        int k = 0;
        if(trailLines.size() > 0)
            j = ((MenuItem)trailLines.lastElement()).param;
        for(int l = trailLines.size() - 1; l >= 0; l--) {
            MenuItem menuitem1 = (MenuItem)trailLines.elementAt(l);
            if(menuitem1.param != j)
                break;
            k += menuitem1.width;
        }

        MenuItem menuitem;
        if(k + i > maxWidth) {
            menuitem = new MenuItem(this, s, j + 1, i, font, true);
            trailCount++;
            lineCount++;
        } else {
            menuitem = new MenuItem(this, s, j, i, font, true);
            if(trailCount == 0)
                trailCount = 1;
            if(lineCount == 0)
                lineCount = 1;
        }
        changed = true;
        trailLines.addElement(menuitem);
    }

    public final void appendWrapped(String s, int i) {
        int j = -1;
        if(trailLines.size() > 0)
            j = ((MenuItem)trailLines.lastElement()).param;
        j++;
        Vector v = wrapText(new Vector(), s, font, maxWidth, -1, lastWrap);
        for(int k = 0; k < v.size(); k++) {
            ((MenuItem)v.elementAt(k)).kind = 3;
            ((MenuItem)v.elementAt(k)).color = i;
            ((MenuItem)v.elementAt(k)).param += j;
            trailLines.addElement(v.elementAt(k));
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
    public final void setTag(long l) {
        tag = l;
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
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < leadLines.size(); i++) {
            if(i > 0)
                stringbuffer.append("\n");
            stringbuffer.append(((MenuItem)leadLines.elementAt(i)).text);
        }

        return stringbuffer.toString();
    }

    public static void setColors(int titleColor, int accentColor, int defaultColor, int mutedColor, int left, int top) {
        setStyle(titleColor, accentColor, defaultColor, mutedColor, left, top);
    }

    public final boolean isSelectable() {
        return this.text != null && this.text.length() > 0;
    }
}
