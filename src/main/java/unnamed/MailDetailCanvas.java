package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.tencent.kqq2006.SoftKeys;

/**
 * Mail detail view: shows the header rows of one mail (strings 416, 417,
 * 418), an icon and the wrapped mail body (string 419), with an options
 * menu offering two actions.
 * <p>
 * Incoming data is a sequence of six '='-delimited fields: field 1 is the
 * folder id, the others are length-prefixed strings (mail id, from, to,
 * subject, body).
 */
public final class MailDetailCanvas extends Panel implements SelectListener {
    /** Reference to the main canvas for navigation and UI helpers */
    private MainCanvas mainCanvas;
    /** Options popup menu */
    private PopupMenu menu;
    /** Screen title (string 415) */
    private String title = QqStringTable.getString(415);

    // --- Layout rectangles (computed in onBoundsChanged) ---
    private Rect2 headerRect = null;
    private Rect2 iconRect = null;
    private Rect2 row1Rect = null;
    private Rect2 row2Rect = null;
    private Rect2 row3Rect = null;
    private Rect2 bodyRect = null;
    private Rect2 footerRect = null;

    // --- Mail content (wrapped lines, set by parseHeader) ---
    /** Mail body text lines after DrawUtil.wrapText word-wrapping */
    private Vector bodyLines = null;
    /** Pixel height of one text line */
    private int lineHeight = TextRenderer.font.getHeight() + 2;

    // --- Mail data fields (populated from protocol response) ---
    /** Mail ID string (used to construct requests) */
    private String mailId = null;
    /** Folder ID where mail resides (-1 when reset) */
    private short foldId = -1;
    /** "From" display text */
    private String fromText = null;
    /** "To" display text */
    private String toText = null;
    /** Mail subject */
    private String subjectText = null;
    /** Full mail body text */
    private String bodyText = null;

    /** Icon cropped from mainpage32.png */
    private Image icon = null;

    /**
     * Construct the mail detail view and register with the main canvas.
     *
     * @param mc  the QQ main canvas
     */
    public MailDetailCanvas(MainCanvas mc) {
        super(mc.gameCanvas);
        this.mainCanvas = mc;
        this.menu = new PopupMenu(this.host);
        this.setActive(true);
        // Layout must exist before paint or load runs, since both read the row and body
        // rectangles.
        this.onBoundsChanged();
    }

    /**
     * Paint the mail detail screen:
     * 1. Full background
     * 2. Header with title
     * 3. From / To / Subject rows (label plus value)
     * 4. Separator line under the To row
     * 5. Mail body text (wrapped lines, clipped to body area)
     * 6. Soft key bar (menu soft keys if menu open)
     * 7. Options popup menu overlay (if visible)
     *
     * @param g  MIDP graphics context
     */
    protected final void paint(Graphics g) {
        String sk1, sk2;

        // 1. Full background fill with skin colour
        g.setColor(MainCanvas.skin.backgroundColor);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);

        // 2. Header bar with title
        this.mainCanvas.drawLabel(this.title, MainCanvas.modeSelect, g);

        // 3. Default soft key labels
        sk1 = QqStringTable.getString(30);
        sk2 = QqStringTable.getString(1);

        // icon is 32x32, center it in iconRect
        if (this.icon != null) {
            // The offsets assume a 32-pixel icon, while iconRect is a square 3 * lineHeight wide.
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(this.icon, this.iconRect.x + (this.iconRect.width - 32) / 2, this.iconRect.y + (this.iconRect.height - 32) / 2, 20);
        }
        // Row 1: "From" label + sender
        {
            int x = this.row1Rect.x;
            int y = this.row1Rect.y;
            String text = this.fromText;
            // The label goes on the first line and the value on the second. The clip keeps an
            // overlong value inside the two-line row.
            final Rect2 savedClip = DrawUtil.captureClip(g);
            DrawUtil.applyClip(this.row1Rect, g);
            g.setColor(MainCanvas.skin.textColor);
            TextRenderer.drawString(QqStringTable.getString(416), x, y,  20, g);
            g.setColor(MainCanvas.skin.textColor);
            if (text != null) {
                TextRenderer.drawString(text, x,  y + this.lineHeight, 20, g);
            }
            DrawUtil.applyClip(savedClip, g);
        }

        // Row 2: "To" label + recipient
        {
            int x = this.row2Rect.x;
            int y = this.row2Rect.y;
            String text = this.toText;
            final Rect2 savedClip = DrawUtil.captureClip(g);
            DrawUtil.applyClip(this.row2Rect, g);
            g.setColor(MainCanvas.skin.textColor);
            TextRenderer.drawString(QqStringTable.getString(417), x, y,  20, g);
            g.setColor(MainCanvas.skin.textColor);
            if (text != null) {
                TextRenderer.drawString(text, x,  y + this.lineHeight, 20, g);
            }
            DrawUtil.applyClip(savedClip, g);
        }

        // Horizontal separator below the To row
        g.setColor(MainCanvas.skin.separatorColor);
        // The separator sits one pixel below the To row, inside the 5-pixel gap before the Subject
        // row.
        g.drawLine(this.bounds.x + 5, this.row2Rect.y + this.row2Rect.height + 1, this.bounds.x + this.bounds.width - 5, this.row2Rect.y + this.row2Rect.height + 1);

        // Row 3: "Subject" label + mail subject
        {
            int x = this.row3Rect.x;
            int y = this.row3Rect.y;
            String text = this.subjectText;
            final Rect2 savedClip = DrawUtil.captureClip(g);
            DrawUtil.applyClip(this.row3Rect, g);
            g.setColor(MainCanvas.skin.textColor);
            TextRenderer.drawString(QqStringTable.getString(418), x, y,  20, g);
            g.setColor(MainCanvas.skin.textColor);
            if (text != null) {
                TextRenderer.drawString(text, x,  y + this.lineHeight, 20, g);
            }
            DrawUtil.applyClip(savedClip, g);
        }

        // Body area: draw the body label then mail body lines
        {
            int x = this.bodyRect.x;
            int y = this.bodyRect.y;
            g.setColor(MainCanvas.skin.textColor);
            TextRenderer.drawString(QqStringTable.getString(419), x, y,  20, g);

            y += this.lineHeight;

            // Draw body lines until the body area is full
            g.setColor(MainCanvas.skin.textColor);
            // bodyLines is null until load or reset has run, so paint relies on one of them having
            // been called first.
            for (int idx = 0; idx < this.bodyLines.size(); ++idx) {
                char[] line = (char[])this.bodyLines.elementAt(idx);
                TextRenderer.drawChars(line, 0, line.length, x, y, 20, g);
                y += this.lineHeight;
                // Stop when the next line would cross the body bottom. The first line is drawn
                // even if it doesn't fit, and lines past the area are not shown, since there is no
                // scroll offset.
                if (y + this.lineHeight > this.bodyRect.y + this.bodyRect.height) {
                    break;
                }
            }
        }

        // 7. Override soft keys if options menu is open
        if (this.menu.isVisible()) {
            // While the menu is open its labels replace the defaults. The menu is painted after
            // the body so it overlays it.
            sk1 = QqStringTable.getString(218);
            sk2 = QqStringTable.getString(238);
            this.menu.paint(g);
        }

        // Draw soft key bar at bottom
        this.mainCanvas.drawBottomBar(false, sk1, sk2, g);
    }

    /**
     * Parse the mail data and populate the mail detail fields.
     * After a successful parse this panel is shown.
     * <p>
     * Expected format: six '='-delimited fields; field 1 is the folder id,
     * the others are length-prefixed strings (mail id, from, to, subject, body).
     *
     * @param data  the complete response data string
     * @return      true if parsed and displayed successfully
     */
    public final boolean load(String data) {
        boolean result = false;

        // Example input: "=2=ab=7==3=Bob…" gives mailId "ab", foldId 7 and from "Bob". Note that
        // the folder id is followed by two '=' characters.
        if (data != null && data.length() > 0 && data.startsWith("=")) {
            int pos = 0;
            final String[] fields = new String[6];

            for (int i = 0; i < 6; ++i) {
                // pos always points at the '=' before a length (or before the folder id), so the
                // number is read from pos + 1 up to the next '='.
                int end = data.indexOf('=', pos + 1);
                if (end == -1) {
                    return false;
                }
                // A non-numeric length throws NumberFormatException. It is not caught here.
                final int fieldLen = Integer.parseInt(data.substring(pos + 1, end));
                switch (i) {
                    case 1:
                        // Field index 1 is foldId (short)
                        this.foldId = (short)fieldLen;
                        // pos lands one past the '=' that ends the folder id. The next search
                        // starts at pos + 1, so the character at pos, the second '=', is skipped.
                        pos = end + 1;
                        break;
                    default:
                        // Fields 0, 2-5: mailId, from, to, subject, body
                        fields[i] = data.substring(end + 1, end + 1 + fieldLen);
                        pos = end + 1 + fieldLen;
                        break;
                }
            }

            // Assign extracted fields
            this.mailId = fields[0];
            this.fromText = fields[2];
            this.toText = fields[3];
            this.subjectText = fields[4];
            this.bodyText = fields[5];

            // Validate all required fields are present
            if (this.mailId != null && this.fromText != null && this.toText != null && this.subjectText != null && this.bodyText != null) {
                this.fromText = this.fromText.trim();
                this.toText = this.toText.trim();
                this.subjectText = this.subjectText.trim();
                this.bodyText = this.bodyText.trim();

                // Truncate From/To/Subject to fit their rows
                if (TextRenderer.font.stringWidth(this.fromText) > this.row1Rect.width) {
                    // Drop one character at a time until the text plus an ellipsis fits the row
                    // width. If the row is narrower than the ellipsis alone, the text empties and
                    // substring(0, -1) throws.
                    while (TextRenderer.font.stringWidth(new StringBuffer(String.valueOf(this.fromText)).append("\u2026").toString()) > this.row1Rect.width) {
                        this.fromText = this.fromText.substring(0, this.fromText.length() - 1);
                    }
                }
                if (TextRenderer.font.stringWidth(this.toText) > this.row2Rect.width) {
                    while (TextRenderer.font.stringWidth(new StringBuffer(String.valueOf(this.toText)).append("\u2026").toString()) > this.row2Rect.width) {
                        this.toText = this.toText.substring(0, this.toText.length() - 1);
                    }
                }
                if (TextRenderer.font.stringWidth(this.subjectText) > this.row3Rect.width) {
                    while (TextRenderer.font.stringWidth(new StringBuffer(String.valueOf(this.subjectText)).append("\u2026").toString()) > this.row3Rect.width) {
                        this.subjectText = this.subjectText.substring(0, this.subjectText.length() - 1);
                    }
                }

                // Word-wrap body text to fit the body area width
                this.bodyLines = DrawUtil.wrapText(this.bodyText.trim(), TextRenderer.font, this.bodyRect.width);
                result = true;
            }
        }

        // Show this panel once the data is parsed
        if (result) {
            // A false return can still leave foldId changed if parsing failed after field 1.
            this.host.showPanel(this, true);
        }
        return result;
    }

    /**
     * Reset mail fields to null/empty and leave the detail view.
     */
    private void reset() {
        this.mailId = null;
        this.foldId = -1;
        this.fromText = null;
        this.subjectText = null;
        this.toText = null;
        this.bodyText = null;
        // An empty Vector rather than null keeps the body loop in paint valid.
        this.bodyLines = new Vector();
        // Leave this detail view
        this.host.goBack();
    }

    /**
     * Recalculate all layout rectangles from the panel bounds.
     * Called from the constructor.
     */
    public final void onBoundsChanged() {
        // Top header bar
        this.headerRect = new Rect2(this.bounds.x, this.bounds.y, this.bounds.width, 24);
        // Bottom soft key bar
        this.footerRect = new Rect2(this.bounds.x, this.bounds.y + this.bounds.height - 24, this.bounds.width, 24);
        // Icon: 5px in from the right edge, 5px below header, 3-line-height square
        this.iconRect = new Rect2(this.bounds.x + this.bounds.width - 5 - this.lineHeight * 3, this.headerRect.y + this.headerRect.height + 5, this.lineHeight * 3, this.lineHeight * 3);
        // From row: 2 lines tall, 5px left margin, icon occupies right portion
        this.row1Rect = new Rect2(this.bounds.x + 5, this.iconRect.y, this.bounds.width - this.iconRect.width - 10, this.lineHeight << 1);
        // To row: 2 lines tall, full width
        this.row2Rect = new Rect2(this.bounds.x + 5, this.row1Rect.y + this.row1Rect.height, this.bounds.width - 10, this.lineHeight << 1);
        // Subject row: 2 lines tall, 5px gap from To row
        this.row3Rect = new Rect2(this.bounds.x + 5, this.row2Rect.y + this.row2Rect.height + 5, this.bounds.width - 10, this.lineHeight << 1);
        // Body area: fills rest between row3 and footer
        this.bodyRect = new Rect2(this.bounds.x + 5, this.row3Rect.y + this.row3Rect.height, this.bounds.width - 10, this.bounds.height - this.row3Rect.y - this.row3Rect.height - this.footerRect.height);
    }

    /**
     * Load mainpage32.png and extract the square icon at index 7
     * of the horizontal sprite sheet.
     *
     * @param snapshot  passed on to the superclass
     */
    protected final void updateBounds(boolean snapshot) {
        super.updateBounds(snapshot);
        try {
            Image sprite = ImageCache.loadImage("/mainpage32.png");
            // The sheet must hold at least 8 square frames in a row, each as wide as the sheet is
            // tall.
            int iconSize = sprite.getHeight(); // Assume square icons
            // Extract icon index 7: starts at x = 7 * iconSize
            int[] pixels = new int[iconSize * iconSize];
            // If the frame lies outside the sheet, getRGB throws. The catch then leaves icon as it
            // was, and paint skips a null icon.
            sprite.getRGB(pixels, 0, iconSize, iconSize * 7, 0, iconSize, iconSize);
            this.icon = Image.createRGBImage(pixels, iconSize, iconSize, true);
        } catch (Exception e) {}
    }

    /**
     * Panel lifecycle hook — releases the icon image.
     */
    protected final void onShow() {
        // Releasing the icon means paint draws none until updateBounds rebuilds it.
        this.icon = null;
    }

    /**
     * Handle soft key events: forward keys to the open menu, open the
     * options menu, or reset and leave the view.
     *
     * @param keyCode  the key code
     */
    protected final void onCommand(int keyCode) {
        // An open menu receives every key, including back, so the view is only left once the menu
        // is closed.
        if (this.menu.isVisible()) {
            this.menu.handleKey(keyCode);
        } else if (keyCode == SoftKeys.optionsKey()) {
            // --- Open two-item options menu ---
            this.menu.clearItems();
            this.menu.addItem(new Tab(QqStringTable.getString(420), 701, this, 0));
            this.menu.addItem(new Tab(QqStringTable.getString(421), 702, this, 0));
            // The menu opens directly above the soft key bar.
            this.menu.setPosition(this.footerRect.x, this.footerRect.y - this.menu.getHeight());
            this.menu.setVisible(true);
        } else if (keyCode == SoftKeys.backKey() || keyCode == SoftKeys.clearKey() || keyCode == SoftKeys.cancelKey()) {
            // --- Reset and leave the view ---
            this.reset();
        }
    }

    /**
     * Handle options menu actions.
     *
     * @param actionId  701 = request with mail and folder ids, 702 = request without them, 703 = close
     */
    public final void onSelect(int actionId) {
        switch (actionId) {
            case 703: {
                this.reset();
                break;
			}
            case 701: {
                // Keep the ids before reset clears them
                final String savedMailId = this.mailId;
                final short savedFoldId = this.foldId;
                this.reset();
                // foldId is appended as a signed decimal number.
                this.mainCanvas.openLink(ResourceRegistry.composeText((byte)24, 4, new StringBuffer("&mailId=").append(savedMailId).append("&foldId=").append(savedFoldId).toString()));
                break;
			}
            case 702: {
                this.reset();
                this.mainCanvas.openLink(ResourceRegistry.composeText((byte)24, 4, null));
                break;
			}
        }
    }
}
