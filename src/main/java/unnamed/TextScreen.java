/*
 * Shows a body of wrapped text under a heading, with an energy icon beside the first line, and
 * lets the user scroll it line by line. All display state is static and shared: show builds the
 * one instance on its first call, and every call rewraps the body and replaces the labels,
 * callback and page index. paint and onCommand then read that state. The right soft key reports
 * onCancel and the left soft key reports onFailure to the stored Callback.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

public final class TextScreen extends Panel {

    private static final Font font;

    /**
     * The line height is fixed once from the shared font in the static block below.
     */
    private static final int lineHeight;

    private static int topPadding = 5;

    private static Vector lines = null;

    private static TextScreen instance;

    /**
     * This is the first line drawn. It is reset to 0 only when show reuses the existing instance;
     * on first creation it is already 0.
     */
    private static int scrollLine = 0;

    private static int visibleLines;

    private static int pageIndex;

    private static Callback listener;

    private static String message;

    private static boolean cancellable;

    private MainCanvas canvas;

    private static String title;

    private static String hint;

    static {
        font = TextRenderer.font;
        lineHeight = font.getHeight();
    }

    private TextScreen(MainCanvas canvas) {
        super(canvas.gameCanvas);
        this.setActive(true);
        this.canvas = canvas;
    }

    public static TextScreen show(MainCanvas owner, String heading, String body, String leftLabel, String rightLabel, int index, Callback callback, boolean cancelFlag, boolean extraFlag) {
        if (instance == null) {
            // The instance keeps only the first owner. Later calls reuse it and change only the
            // static state.
            instance = new TextScreen(owner);
            Vector wrapped;
            new Vector();
            // The first line is wrapped narrower so it fits beside the energy icon. At width 240
            // with a 16-pixel icon: 240 - 16 - 5 - 16 - 1 = 202 pixels, against 219 for the other
            // lines.
            wrapped = DrawUtil.wrapText(body, font, owner.gameCanvas.getWidth() - 16 - 5 - ImageCache.loadImage("/energy.png").getWidth() - 1);
            char[] firstLine = wrapped == null ? null : (char[])wrapped.firstElement();
            // The first line's characters are cut from the body and the rest is rewrapped at full
            // width. The first line is then put back in front, so lines keeps the text in order.
            body = body.substring(firstLine.length);
            lines = DrawUtil.wrapText(body, font, owner.gameCanvas.getWidth() - 16 - 5);
            lines.insertElementAt(firstLine, 0);
            title = leftLabel;
            hint = rightLabel;
            // Lines fit between the two 24-pixel bars and the top padding, each lineHeight + 2
            // tall. Height 320 with a 16-pixel font gives 267 / 18 = 14 lines.
            visibleLines = (owner.gameCanvas.getHeight() - 24 - 24 - topPadding) / (lineHeight + 2);
            pageIndex = index;
            listener = callback;
            message = heading;
            // cancellable is false after every show call, so the accept check in onCommand does
            // not fire for screens shown this way.
            cancellable = false;
        } else {
            Vector wrapped;
            new Vector();
            wrapped = DrawUtil.wrapText(body, font, owner.gameCanvas.getWidth() - 16 - 5 - ImageCache.loadImage("/energy.png").getWidth() - 1);
            char[] firstLine = wrapped == null ? null : (char[])wrapped.firstElement();
            body = body.substring(firstLine.length);
            lines = DrawUtil.wrapText(body, font, owner.gameCanvas.getWidth() - 16 - 5);
            lines.insertElementAt(firstLine, 0);
            title = leftLabel;
            hint = rightLabel;
            visibleLines = (owner.gameCanvas.getHeight() - 24 - 24 - topPadding) / (lineHeight + 2);
            pageIndex = index;
            listener = callback;
            message = heading;
            scrollLine = 0;
            cancellable = false;
        }

        return instance;
    }

    protected final void paint(Graphics g) {
        int background = MainCanvas.skin.backgroundColor;
        int foreground = MainCanvas.skin.textColor;
        g.setColor(background);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        g.setFont(font);
        this.canvas.drawTopText(message, MainCanvas.modeSelect, g);
        int top = this.bounds.y + 24 + topPadding;
        int areaHeight = this.bounds.height - 24 - 24;
        g.setFont(font);
        g.setColor(foreground);

        int line;
        // The window starts at scrollLine and shows at most visibleLines lines, stopping early at
        // the end of the text.
        for(line = scrollLine; line < lines.size() && line < scrollLine + visibleLines; ++line) {
            char[] chars = (char[])lines.elementAt(line);
            if (line == 0) {
                // The first line leaves room for the energy icon on its left
                TextRenderer.drawChars(chars, 0, chars.length, 12 + ImageCache.loadImage("/energy.png").getWidth() + 1, top + 4, 20, g);
                // Anchor 3 is Graphics.HCENTER | VCENTER, which centres the icon horizontally in
                // the gap left before the first line's text.
                g.drawImage(ImageCache.loadImage("/energy.png"), 12 + ImageCache.loadImage("/energy.png").getWidth() / 2, top + 4 + TextRenderer.getLineHeight() + (lineHeight + 2) / 2, 3);
            } else {
                // The other lines start at x 12, each one lineHeight + 2 below the one before it
                // within the window.
                TextRenderer.drawChars(chars, 0, chars.length, 12, top + 4 + (line - scrollLine) * (lineHeight + 2), 20, g);
            }
        }

        // The slider range is lines.size() - visibleLines + 1 positions, which matches how far
        // scrollLine can go.
        this.canvas.drawSlider(scrollLine, lines.size() - visibleLines + 1, this.bounds.width - 5, top + 1, areaHeight, g);
        this.canvas.drawBottomBar(cancellable, title, hint, g);
    }

    protected final void onCommand(int key) {
        int action = this.host.getGameAction(key);
        // Key code 53 counts only when cancellable is set and handleAccept reports that it handled
        // the key.
        if (cancellable && key == 53 && this.canvas.handleAccept()) {
            return;
        }

        if (key == 48) {
            // Key code 48 moves to the next colour scheme and does nothing else.
            this.canvas.applySkin(this.canvas.getColorIndex() + 1);
        } else {
            if (key == SoftKeys.getRightSoftKey()) {
                listener.onCancel(this);
            } else if (key == SoftKeys.getLeftSoftKey()) {
                listener.onFailure(this);
            }

            // After a soft key the game action is still checked, so one press can both notify the
            // listener and scroll.
            if (action == 1) {
                if (scrollLine > 0) {
                    --scrollLine;
                }
            } else if (action == 6 && scrollLine + visibleLines < lines.size()) {
                ++scrollLine;
            }

        }
    }

    /**
     * Returns the index passed to the most recent show call.
     */
    public static int getPageIndex() {
        return pageIndex;
    }
}
