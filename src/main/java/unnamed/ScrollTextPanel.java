/*
 * Draws a popup text panel anchored by its bottom edge over the game canvas. Text given to show or
 * setText is held as pending and is wrapped into char-array lines only on the next paint; the
 * panel then draws a gradient box, an optional icon, the visible rows and a scrollbar. handleKey
 * scrolls one line at a time and forwards the soft keys and fire to the bound Callback. The shown
 * and active flags are static, so every instance shares them. Many public methods are aliases that
 * delegate to show, paint, reset, getTitle, getHint or the stored selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

public final class ScrollTextPanel
{
    /**
     * Null means the current text has not been wrapped yet; paint rebuilds the list from
     * pendingText.
     */
    private Vector lines = null;
    private final Font font = TextRenderer.baseFont;
    private final int lineHeight = font.getHeight();
    private final int rowHeight = lineHeight + 2;// 每行的高度
    private int selection = -1;
    private MainCanvas host;
    private Callback listener;
    private String title;
    private String hint;
    private int scrollOffset = 0;
    private int visibleRows = 3; // 可见行数
    /**
     * Static, so it is shared by every panel; show sets it and reset clears it.
     */
    private static boolean shown = false;// 默认未显示
    private String pendingText = null;
    private boolean backgroundDrawn = false;
    private static int idCounter = 0;
    /**
     * Set by show but cleared only by deactivate, never by reset.
     */
    private static boolean active = false;
    /**
     * When false, drawPanel skips greying out the screen behind the panel.
     */
    private boolean visible = true;
    // tipico图标的序号，4表示不显示图标
    private int style = 1;

    // 生成递增的编号
    public static final int nextId()
    {
        // Post-increment on a shared static counter: the first call returns 0, the next 1, and so
        // on, for all instances together.
        return idCounter++;
    }

    public ScrollTextPanel(MainCanvas host2)
    {
        host = host2;
    }

    // 绘制面板（y为底边）
    private void drawPanel(int y, Graphics g)
    {
        Graphics g2 = g;
        // The shadow is painted once per show or resetBackground, so repeated paints do not darken
        // the background further; it leaves the bottom 24 pixels uncovered.
        if (!backgroundDrawn && visible)
        {
            // 背景区域置灰
            UiPaint.drawShadow(g2, 0, 0, host.gameCanvas.getWidth(), host.gameCanvas.getHeight() - 24);
            backgroundDrawn = true;
        }
        int n1 = lines == null ? 0 : lines.size();//总行数
        int n = visibleRows;//可见行数
        int w = host.gameCanvas.getWidth();
        // Height is fixed by visibleRows, not by the text length: with a 14-pixel font, rowHeight
        // is 16 and h is 3*16+8 = 56.
        int h = n * rowHeight + 8;//面板总高度
        int top = y - h;//面板顶部
        // 渐变背景
        UiPaint.fillGradientClipped(0, top + 2, w, h, MainCanvas.skin.gradientTop, MainCanvas.skin.gradientBottom, 1, false, g2);
        // 内边框
        g2.setColor(MainCanvas.skin.lightEdge);
        g2.drawLine(1, top + 2, 1, top + h - 2);
        g2.drawLine(0 + w - 2, top + 2, 0 + w - 2, top + h - 2);
        g2.drawLine(2, top + 1, 0 + w - 3, top + 1);
        g2.drawLine(1, top + h - 2, 0 + w - 2, top + h - 2);
        // 外边框
        g2.setColor(MainCanvas.skin.darkEdge);
        g2.drawLine(0, top + 1, 0, top + h - 1);
        g2.drawLine(0 + w - 1, top + 1, 0 + w - 1, top + h - 1);
        g2.drawLine(1, top, 0 + w - 2, top);
        g2.drawLine(0, top + h - 1, 0 + w - 1, top + h - 1);
        // 圆角点
        g2.drawLine(1, top + 1, 1, top + 1);
        g2.drawLine(0 + w - 2, top + 1, 0 + w - 2, top + 1);
        //字体颜色
        g2.setColor(MainCanvas.skin.textColor);
        // Centres the text block vertically: with one line and h = 56, textY = top + (56-16)/2 =
        // top+20; with five lines only three fit, so textY = top+4.
        int textY = top + (h - Math.min(visibleRows, n1) * rowHeight) / 2;
        int tmp = 0;
        int x = 0;
        char[] word;
        // A single line is centred horizontally; several lines start at a 12-pixel margin.
        if (n1 == 1)
        {// 单行居中
            word = (char[]) lines.elementAt(0);
            tmp = font.charsWidth(word, 0, word.length);
            x += (w - tmp) / 2;
        }
        else
        {
            x = 12;
        }
    	
        // The 22-pixel shift keeps text clear of the 18-pixel icon drawn at x-22.
        if(style != 4){// 为图标留出位置
			x += 22;
		}
        for (int i = scrollOffset; i < n1; i++)
        {
			if (i == 0 && style != 4) {
				// 在第一行前绘制tipico的图标
				DrawUtil.drawImageAligned(ImageCache.loadImage("/tipico.png"), x - 4 - 18, textY
						+ (rowHeight - 18) / 2, style * 18, 0, 18, 18,
						Graphics.TOP | Graphics.LEFT, g2);
			}
			// Rows beyond scrollOffset+visibleRows end the loop.
			if (i < scrollOffset + n) {// 在可以显示的范围内显示文字
				word = (char[]) lines.elementAt(i);
				TextRenderer.drawChars(word, 0, word.length, x, textY
						+ (i - scrollOffset) * rowHeight, Graphics.TOP
						| Graphics.LEFT, g2);
            }
            else
            {
                break;
            }
        }
        int i1 = scrollOffset;// 当前滚动位置
        // Counts scroll positions: 5 lines with 3 visible gives 3 positions (offsets 0 to 2).
        int steps = n1 - visibleRows + 1;// 可滚动的位置数
        int barHeight = h - 8;
        int barY = top + 4;
        int barX = 0 + w - 12 + 3;
        // steps is 1 when the text exactly fits; with fewer lines steps is 0 or negative, so
        // offset 0 exceeds steps-1 and no bar is drawn. This also keeps steps-1 below from being
        // zero.
        if (i1 < 0 || i1 > steps - 1 || steps == 1)
        {
            return; // 无需滚动条
        }
        // 绘制滚动条轨道
        g2.setColor(MainCanvas.skin.trackColor);
        g2.fillRect(barX, barY, 4, barHeight);
        // 滑块长度，最小8个像素，最大12
        int length = barHeight / steps;
        if (length < 8)
        {
            length = 8;
        }
        else if (length > 12)
        {
            length = 12;
        }
        // 滑块位置
        int thumbY = barY + (barHeight - length) * i1 / (steps - 1);
        g2.setColor(MainCanvas.skin.thumbColor);
        g2.fillRect(barX, thumbY, 4, length);
        // 滑块的边
        g2.setColor(MainCanvas.skin.thumbEdge);
        g2.drawRect(barX, thumbY, 3, length - 1);
    }

    // 在特定高度绘制面板
    public final void paint(int y, Graphics g2)
    {
        g2.setFont(font);//常规字体
        // 把待显示文字拆分成行
        if (lines == null)
        {
            // Wrapping happens lazily here, so a style set after setText within show still decides
            // the wrap width.
            if (pendingText == null)
            {
                lines = new Vector();
            }
            else
            {
                // Wrap width reserves margins, plus the icon when shown: a 240-pixel canvas gives
                // 189 with the icon and 211 without.
                if (style != 4)
                {
                    // 空出tipico位置
                    lines = DrawUtil.wrapText(pendingText, font, host.gameCanvas.getWidth() - 24 - 18 - 5 - 4);
                }
                else
                {
                    lines = DrawUtil.wrapText(pendingText, font, host.gameCanvas.getWidth() - 24 - 5);
                }
                // Clearing it makes later paints reuse the wrapped lines until setText is called
                // again.
                pendingText = null;
            }
        }
        drawPanel(y, g2);
        // Restores the default font so drawing after the panel is not left in the panel font.
        g2.setFont(TextRenderer.defaultFont);
    }

    public final void handleKey(int keyCode) {
        // Scrolling uses the game action while the soft keys are matched on the raw key code; the
        // listener, when bound, is checked after scrolling.
        int action = host.gameCanvas.getGameAction(keyCode);

        if (action == Canvas.UP) {
            if (scrollOffset > 0) {
                scrollOffset--;//向上滚动一行
            }
        } else if (action == Canvas.DOWN) {
            int n = lines == null ? 0 : lines.size();
            // Offset grows only while rows remain below the window: 5 lines, 3 visible, maximum
            // offset 2.
            if (scrollOffset + visibleRows < n) {
                scrollOffset++;//还有没显示的行就可以向下滚动
            }
        }
        // listener监听器
        if (listener != null) {
            // Each callback receives this panel, so the listener can read getSelection.
            if (keyCode == SoftKeys.getLeftKeyCode()) {
                listener.onCancel(this);
            } else if (keyCode == SoftKeys.getRightKeyCode()) {
                listener.onFailure(this);
            } else if (action == Canvas.FIRE) {
                listener.onSuccess(this);
            }
        }
    }

    // 设置待显示的文字
    public final void setText(String text)
    {
        pendingText = text;
        // Nulling lines forces paint to rewrap the new text.
        lines = null;
        scrollOffset = 0;// 每次设置文字时滚动位置复位
    }

    /**
     * 显示面板，并和指定callback绑定
     */
    public final void show(String text, String title, String hint, int style, int selection, Callback listener, boolean visible)
    {
        active = true;
        this.listener = listener;
        setText(text);
        setTitle(title);
        setHint(hint);
        this.selection = selection;
        // Forces the background shadow to be redrawn on the next paint.
        backgroundDrawn = false;
        this.style = style;
        shown = true;
        this.visible = visible;
    }

    // 不带文字地显示
    public final void showSimple(int style, int selection, Callback listener)
    {
        show(null, null, null, style, selection, listener, true);
    }

    public final void reset()
    {
        selection = -1;
        lines = null;
        listener = null;
        // reset leaves active, title, hint, style and backgroundDrawn as they were.
        shown = false;
        pendingText = null;
        scrollOffset = 0;
        visible = true;
        // Besides clearing the panel, hides the main menu's current screen and, when the
        // controller handles that screen, switches the controller to mode 102.
        if (host.mainMenu.getCurrent() != null)
        {
            host.mainMenu.getCurrent().setVisible(false);
            if (host.getController().handleScreen(host.mainMenu.getCurrent()))
            {
                host.getController().setMode(102);
            }
        }
    }

    // 设置title
    public final void setTitle(String title)
    {
        this.title = title;
    }

    // 设置底部提示字符串
    public final void setHint(String hint)
    {
        this.hint = hint;
    }

    // 获取当前选中项
    public final int getSelection()
    {
        return selection;
    }

    // 获取title
    public final String getTitle()
    {
        if (title == null)
        {
            // Returns an empty string instead of null so callers can draw or measure the label
            // directly.
            return "";
        }
        return title;
    }

    // 获取底部提示字符串
    public final String getHint()
    {
        if (hint == null)
        {
            return "";
        }
        return hint;
    }

    public static boolean isShown()
    {
    	return shown;
    }

    public static boolean isActive()
    {
        return active;
    }

    // 显示状态的变更--->不显示
    public static void deactivate()
    {
        active = false;
    }

    // 需要重绘背景
    public final void resetBackground(boolean flag)
    {
        // The flag argument is ignored; any call forces a redraw of the background.
        backgroundDrawn = false;
    }

    public final void show(int style, int selection, Callback listener)
    {
        showSimple(style, selection, listener);
    }

    public final void paintAt(int y, Graphics g)
    {
        paint(y, g);
    }

    public final void draw(int y, Graphics g)
    {
        paint(y, g);
    }

    public final void close()
    {
        reset();
    }

    public final void dismiss()
    {
        reset();
    }

    public final void hide()
    {
        reset();
    }

    public static boolean isOpen()
    {
        return shown;
    }

    public final int getId()
    {
        // getId, getDialogId and getCommandId all return the selection passed to show, or -1 after
        // reset.
        return selection;
    }

    public final int getDialogId()
    {
        return selection;
    }

    public final int getCommandId()
    {
        return selection;
    }

    // 左右软键的文字
    public final String getLeftLabel()
    {
        return getTitle();
    }

    public final String getRightLabel()
    {
        return getHint();
    }

    public final String getWidth()
    {
        // Returns the title text, the same value as getLeftLabel; getHeight likewise returns the
        // hint.
        return getTitle();
    }

    public final String getHeight()
    {
        return getHint();
    }

    public final void setMessage(String text)
    {
        setText(text);
    }

    public final void setButtonText(String text)
    {
        setHint(text);
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
