/*
 * Draws a one-line marquee bar and routes soft keys to a Callback, with a title and subtitle held
 * for callers. showWith stores the listener, keeps only the first line of the text wrapped to the
 * canvas width minus 10, and marks the toast active; reset and its aliases clear it again.
 * paintMarquee draws the bar and moves a 70-pixel highlight block forward and back by 3 pixels per
 * call, so the caller must repaint repeatedly for the block to move.
 */
package unnamed;

import com.tencent.kqq2006.SoftKeys;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Toast {
    /**
     * First wrapped line only. When it is null or empty, paintMarquee draws nothing.
     */
    private String text = null;
    /**
     * Runs from 0 to twice the travel range and grows by 3 on each paint.
     */
    private int scrollOffset = 0;
    private String sourceText = null;
    private MainCanvas host;
    private boolean active = false;
    private Callback listener;
    private String title;
    private String subtitle;
    private int index = -1;
    private final Font font = TextRenderer.baseFont;
    /**
     * The bar is this height plus 6.
     */
    private final int lineHeight = this.font.getHeight();

    public Toast(MainCanvas gameCanvas) {
        this.host = gameCanvas;
    }

    /**
     * Title and subtitle survive reset, although the getters map null to "".
     */
    public final void reset() {
        this.index = -1;
        this.listener = null;
        this.active = false;
        this.sourceText = null;
        this.text = null;
    }

    public final void paintMarquee(int bottomY, Graphics g) {
        if (this.text != null && !this.text.equals("")) {
            g.setFont(this.font);
            int sw = this.host.gameCanvas.getWidth();
            int barHeight = this.lineHeight + 6;
            int top1 = bottomY - barHeight;
            int h1 = barHeight - 4;
            int top2 = top1 + 2;
            // Travel left for the 70-pixel block inside the 2-pixel insets. With a width of 240 it
            // is 166.
            int range = (sw - 4) - 70;
            g.setColor(MainCanvas.skin.marqueeBackground);
            g.fillRect(1, top1 + 1, sw - 2, barHeight - 2);
            g.setColor(MainCanvas.skin.marqueeBorder);
            g.drawRect(0, top1, sw - 1, barHeight - 1);
            g.setColor(MainCanvas.skin.marqueeText);
            // Anchor 17 is TOP|HCENTER.
            TextRenderer.drawCentered(this.text, 0 + (sw / 2), top1 + ((barHeight - this.lineHeight) / 2), 17, g);
            // the highlight block runs forward and then back across the bar
            int drawOffset = this.scrollOffset < range ? 2 + this.scrollOffset : (2 + (range * 2)) - this.scrollOffset;
            g.setColor(MainCanvas.skin.marqueeFill);
            g.fillRect(drawOffset, top2, 70, h1);
            // The clip is narrowed to the block so the second, highlighted drawing of the text
            // shows only inside it, and the old clip is restored afterwards.
            Rect2 old = DrawUtil.captureClip(g);
            g.setClip(drawOffset, top2, 70, h1);
            g.setColor(MainCanvas.skin.marqueeHighlight);
            TextRenderer.drawCentered(this.text, 0 + (sw / 2), top1 + ((barHeight - this.lineHeight) / 2), 17, g);
            DrawUtil.applyClip(old, g);
            this.scrollOffset += 3;
            if (this.scrollOffset >= range * 2) { this.scrollOffset = 0; }
            // Leaves the bold font selected for whatever the caller draws next.
            g.setFont(TextRenderer.boldFont);
        }
    }

    public final void setTitle(String title2) { this.title = title2; }
    public final void setSubtitle(String subtitle2) { this.subtitle = subtitle2; }
    public final String getTitle() { if (this.title == null) { return ""; } return this.title; }
    public final String getSubtitle() { if (this.subtitle == null) { return ""; } return this.subtitle; }
    public final int getIndex() { return this.index; }
    public final boolean isActive() { return this.active; }

    /**
     * The right key calls onCancel, the left key calls onFailure and FIRE (game action 8) calls
     * onSuccess. Without a listener every key is ignored.
     */
    public final void handleKey(int keyCode) {
        int act = this.host.gameCanvas.getGameAction(keyCode);
        if (this.listener != null) {
            if (keyCode == SoftKeys.rightKey()) {
                this.listener.onCancel(this);
            } else if (keyCode == SoftKeys.leftKey()) {
                this.listener.onFailure(this);
            } else if (act == 8) {
                this.listener.onSuccess(this);
            }
        }
    }

    /**
     * A null source clears sourceText but leaves text as it was, so show() keeps the previous line
     * unless reset ran first.
     */
    public final void setText(String src) {
        this.sourceText = src;
        if (this.sourceText != null) {
            // wrapText returns a Vector whose elements are char arrays, and only the first line is
            // kept.
            this.text = new String((char[]) DrawUtil.wrapText(this.sourceText, this.font, this.host.gameCanvas.getWidth() - 10).elementAt(0));
        }
    }

    public final void show(int idx, Callback l) {
        showWith(null, null, null, idx, l);
    }

    public final void showWith(String txt, String title2, String subtitle2, int idx, Callback l) {
        this.listener = l;
        setText(txt);
        setTitle(title2);
        setSubtitle(subtitle2);
        this.index = idx;
        this.active = true;
    }

    public final void close() { reset(); }
    public final void hide() { reset(); }
    public final boolean isOpen() { return this.active; }
    public final boolean isShown() { return this.active; }
    public final boolean isDismissed() { return !this.active; }
    public final void paint(int bottomY, Graphics g) { paintMarquee(bottomY, g); }
}
