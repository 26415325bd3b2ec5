package unnamed;

import java.util.Vector;

import com.tencent.kqq2006.SoftKeys;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SmartLinkScreen extends Panel implements Callback, SelectListener {
	
	private static final String titleText = QqStringTable.getString(442);
	private static final String leftKeyLabel = QqStringTable.getString(30);
	private static final String rightKeyLabel = QqStringTable.getString(1);
    private static final String infoLabel = QqStringTable.getString(92);
    private static final String pendingTextLabel = QqStringTable.getString(34);
    private static final String tipLabel = QqStringTable.getString(443);
    private static final String dialogLabel = QqStringTable.getString(223);
    private static final String urlLabel = QqStringTable.getString(444);
    private static final String emailLabel = QqStringTable.getString(445);
	
	private MainCanvas owner;
    private PopupMenu actionMenu;
    private Font font;
    private int fontHeight;
    /**
     * Font height plus 4 pixels of padding; every row offset and visibleRows are derived from it.
     */
    private int rowHeight;

    private String sourceText;
    /**
     * Number of whole rows that fit in listArea, recomputed by onBoundsChanged.
     */
    private int visibleRows;
    /**
     * Index of the first drawn item. onCommand keeps selectedIndex between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    private int scrollOffset;
    private int selectedIndex;

    /**
     * Parallel vectors: items holds the text at index i, and itemTypes holds NUMBER, URL or EMAIL
     * at the same index. Every add goes to both, so their sizes stay equal.
     */
    private Vector items;
    private Vector itemTypes;

    /**
     * menuArea is the 24-pixel bottom strip that the popup is placed above. listArea lies between
     * the 24-pixel title strip and that strip.
     */
    private Rect2 menuArea;
    private Rect2 listArea;

    /**
     * Filled lazily by isIgnoredParam: null means not yet loaded, and an empty array means nothing
     * is ignored.
     */
    private String[] knownParamNames;

    /**
     * Message-box selections checked in onFailure: SELECT_CODE opens the entry as a link, and
     * ALT_SELECT_CODE opens a composed mail link.
     */
    private static int SELECT_CODE = 100;
    private static int ALT_SELECT_CODE = 101;
    /**
     * Marquee counter shared by all instances. Values of zero or below are a pause before
     * scrolling starts; positive values are the number of leading characters cut from the selected
     * text.
     */
    private static int scrollTicks = -2;

    /**
     * Private, so instances come only from parseAndShow and filterUrl. onBoundsChanged runs last
     * because it needs rowHeight, which is set above it.
     */
    private SmartLinkScreen(MainCanvas owner) {
        super(owner.gameCanvas);
        this.font = TextRenderer.defaultFont;

        this.knownParamNames = null;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.fontHeight = this.font.getHeight();
        this.rowHeight = this.fontHeight + 4;
        
        this.owner = owner;
        this.items = new Vector();
        this.itemTypes = new Vector();
        this.actionMenu = new PopupMenu(this.host);
        this.setActive(true);
        this.onBoundsChanged();
    }

    /**
     * Example: a bounds height of 320 and a font height of 16 give rowHeight 20, a listArea height
     * of 320 - 50 = 270, and visibleRows 13. The 5 pixels trimmed from the list width hold the
     * slider.
     */
    public final void onBoundsChanged() {
        this.menuArea = new Rect2(this.bounds.x,
        						  this.bounds.y + this.bounds.height - 24,
        						  this.bounds.width, 24);
        this.listArea = new Rect2(this.bounds.x,
        						  this.bounds.y + 24,
        						  this.bounds.width - 5,
        						  this.bounds.height - 24 - 24 - 2);
        this.visibleRows = this.listArea.height / this.rowHeight;
    }

    /**
     * Each call builds a new screen, so items start empty and sourceText is null, which means any
     * non-null query passes the equality test. Text shorter than 5 chars yields no entries, and
     * the screen shows its empty message.
     */
    public static void parseAndShow(MainCanvas owner, String query) {
        SmartLinkScreen screen;
        
        (screen = new SmartLinkScreen(owner)).scrollOffset = 0;
        screen.selectedIndex = 0;
        // Starting at -4 means the first selected row needs five increments before its text starts
        // scrolling.
        scrollTicks = -4;
        if (!query.equals(screen.sourceText)) {
            screen.sourceText = query;
            // Collect numbers, http links and e-mail addresses found in the text
            if (query != null && query.length() >= 5) {
                char[] chars = query.toCharArray();
                // url collects the current token. digitStart is the buffer index where the open
                // digit run began, or -1 when no run is open.
                String word = "";
                screen.items.removeAllElements();
                screen.itemTypes.removeAllElements();
                if (chars != null && chars.length >= 5) {
                    StringBuffer url = new StringBuffer();
                    int digitStart = -1;

                    for(int i = 0; i < chars.length; ++i) {
                        char c;
                        // '!' to '~' is printable ASCII without space; any other char, including
                        // space and non-ASCII, ends the token.
                        if ((c = chars[i]) >= '!' && c <= '~') {
                            // A token must start with a letter, digit or underscore, so leading
                            // punctuation is skipped.
                            if (url.length() == 0 && !isWordChar(c)) {
                                continue;
                            }
                            url.append(c);
                            if (c >= '0' && c <= '9') {
                                if (digitStart == -1) {
                                    digitStart = url.length() - 1;
                                }
                            } else if (digitStart != -1) {
                                int length;
                                if ((length = url.length() - digitStart - 1) >= 5 && length < 20) {
                                    char[] number;
                                    url.getChars(digitStart, url.length() - 1, number = new char[length], 0);
                                    screen.items.addElement(new String(number));
                                    screen.itemTypes.addElement("NUMBER");
                                }

                                digitStart = -1;
                            }
                        } else {
                            // The token has ended. A run still open at the end of the buffer is
                            // measured without the - 1, and then the whole token is classified.
                            // One token can therefore yield a NUMBER entry followed by a URL or
                            // EMAIL entry, for example digits placed before an '@'.
                            if (url.length() <= 0) {
                                continue;
                            }
                            for (word = url.toString(); !isWordChar(word.charAt(0)); word = word.substring(1)) {
                            	;
                            }
                            if (digitStart != -1) {
                                int length;
                                if ((length = url.length() - digitStart) >= 5 && length < 20) {
                                    char[] number;
                                    url.getChars(digitStart, url.length(), number = new char[length], 0);
                                    screen.items.addElement(new String(number));
                                    screen.itemTypes.addElement("NUMBER");
                                }

                                digitStart = -1;
                            }

                            String cleanUrl;
                            if (word.startsWith("http://")) {
                                cleanUrl = screen.stripTrackingParams(word);
                                screen.items.addElement(cleanUrl);
                                screen.itemTypes.addElement("URL");
                            } else if (word.indexOf('@') >= 0) {
                                int atIndex = word.indexOf('@');
                                if (word.length() > atIndex + 1 && word.charAt(atIndex + 1) != '@') {
                                    int dot;
                                    if ((dot = word.lastIndexOf('.')) != -1 && dot != word.length() - 1 && dot > atIndex) {
                                        screen.items.addElement(word);
                                        screen.itemTypes.addElement("EMAIL");
                                    }
                                }
                            }

                            // A new buffer starts the next token; digitStart is already -1 at this
                            // point.
                            url = new StringBuffer();
                        }
                    }

                    // The text can end inside a token, so the same number, link and mail checks
                    // run once more on what is left in the buffer.
                    if (url.length() > 0) {
                        for (word = url.toString(); !isWordChar(word.charAt(0)); word = word.substring(1)) {
                            ;
                        }
                        int length;
                        if (digitStart != -1 && (length = url.length() - digitStart) >= 5 && length < 20) {
                            char[] number;
                            url.getChars(digitStart, url.length(), number = new char[length], 0);
                            screen.items.addElement(new String(number));
                            screen.itemTypes.addElement("NUMBER");
                        }

                        String cleanUrl;
                        if (word.startsWith("http://")) {
                            cleanUrl = screen.stripTrackingParams(word);
                            screen.items.addElement(cleanUrl);
                            screen.itemTypes.addElement("URL");
                        } else if (word.indexOf('@') >= 0) {
                            int atIndex = word.indexOf('@');
                            if (word.length() > atIndex + 1 && word.charAt(atIndex + 1) != '@') {
                                int dot;
                                if ((dot = word.lastIndexOf('.')) != -1 && dot != word.length() - 1 && dot > atIndex) {
                                    screen.items.addElement(word);
                                    screen.itemTypes.addElement("EMAIL");
                                }
                            }
                        }
                    }

                }
            }
        }
        // The screen is shown even when nothing was found, and paint then displays the empty
        // message.
        screen.host.show(screen, true);
    }

    /**
     * Accepts ASCII letters, digits and underscore only; non-ASCII letters are rejected.
     */
    private static boolean isWordChar(char c) {
        if (c >= '0' && c <= '9') return true;
        if (c >= 'A' && c <= 'Z') return true;
        if (c >= 'a' && c <= 'z') return true;
        if (c == '_') return true;
        return false;
    }

    /**
     * Builds a screen only to use its parameter filter and never shows it. Because knownParamNames
     * belongs to each instance, the stored list is parsed again on every call.
     */
    public static String filterUrl(MainCanvas owner, String url) {
        return (new SmartLinkScreen(owner)).stripTrackingParams(url);
    }

    /**
     * Keeps everything up to and including the first '?', then joins the query parts that survive
     * isIgnoredParam with '&'. With the ignored name a, x?a=1&b=2 becomes x?b=2. If every part is
     * dropped, the result ends in '?', and a URL without '?' comes back unchanged.
     */
    private String stripTrackingParams(String url) {
        if (url == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        int qi;

        if ((qi = url.indexOf("?")) != -1) {
            buf.append(url.substring(0, qi + 1));
            Vector parts = TextUtil.splitQuery(url.substring(qi + 1));

            for (int i = 0; i < parts.size(); ++i) {
                if (this.isIgnoredParam((String) parts.elementAt(i))) {
                    // Stepping i back makes sure the element that moved into slot i is still
                    // checked.
                    parts.removeElementAt(i);
                    --i;
                }
            }

            if (parts.size() > 0) {
                buf.append((String) parts.elementAt(0));

                for (int i = 1; i < parts.size(); ++i) {
                    String part;
                    buf.append("&").append(part = (String) parts.elementAt(i));
                }
            }
        } else {
            buf.append(url);
        }

        return buf.toString();
    }

    /**
     * The menu is rebuilt on each opening from the selected entry's type. Entry 700 is always
     * added. NUMBER adds 703 unless SoftKeys.getPlatformId() returns 3, then 702, and then 701 if
     * AppEngine accepts the id while online. URL adds 704, and EMAIL adds 705. The menu's bottom
     * edge is placed on the top of menuArea.
     */
    private void showActionMenu() {
        if (this.itemTypes.size() == 0) {
            return;
        }
        this.actionMenu.clearItems();
        String type = (String) this.itemTypes.elementAt(this.selectedIndex);
        this.actionMenu.addItem(new Tab(SmartLinkScreen.pendingTextLabel, 700, this, 0));
        if (type.equals("NUMBER")) {
            if (SoftKeys.getPlatformId() != 3) {
                this.actionMenu.addItem(new Tab(SmartLinkScreen.tipLabel, 703, this, 0));
            }

            this.actionMenu.addItem(new Tab(SmartLinkScreen.dialogLabel, 702, this, 0));
            long id;
            // A 19-digit number above Long.MAX_VALUE fails to parse, so -1 is passed to
            // AppEngine.isValidId.
            try {
                id = Long.parseLong((String) this.items.elementAt(this.selectedIndex));
            } catch (Exception e) {
                id = -1L;
            }
            if (AppEngine.isValidId(id) && AppEngine.isOnline()) {
                this.actionMenu.addItem(new Tab(SmartLinkScreen.infoLabel, 701, this, 0));
            }
        } else if (type.equals("URL")) {
            this.actionMenu.addItem(new Tab(SmartLinkScreen.urlLabel, 704, this, 0));
        } else if (type.equals("EMAIL")) {
            this.actionMenu.addItem(new Tab(SmartLinkScreen.emailLabel, 705, this, 0));
        }
        this.actionMenu.setPosition(this.bounds.x, this.menuArea.y - this.actionMenu.getHeight());
        this.actionMenu.setVisible(true);
    }

    /**
     * A key goes to the first consumer that applies: an open message box, then the visible popup,
     * then the soft keys, and finally list navigation.
     */
    public final void onCommand(int commandCode) {
        int gameAction = this.host.getGameAction(commandCode);
        if (ScrollTextPanel.isShown()) {
            this.owner.messageBox.handleKey(commandCode);
        } else if (this.actionMenu.isVisible()) {
            this.actionMenu.handleKey(commandCode);
        } else if (commandCode == SoftKeys.getLeftSoftKey()) {
            this.showActionMenu();
        } else if (commandCode == SoftKeys.getRightSoftKey() || commandCode == SoftKeys.getBackKey()) {
            this.actionMenu.setVisible(false);
            this.host.close();
        } else {
            // Action 6 moves the selection down, action 1 moves it up, and action 8 opens the menu
            // like the left soft key. Every move restarts the marquee pause.
            if (gameAction == 6) {
                if (this.selectedIndex < this.items.size() - 1) {
                    scrollTicks = -4;
                    ++this.selectedIndex;
                    // The list scrolls one row once the selection passes the last visible row.
                    // With visibleRows 5 and scrollOffset 0, moving to index 5 gives 0 + 5 - 1 <
                    // 5, so scrollOffset becomes 1.
                    if (this.scrollOffset + this.visibleRows - 1 < this.selectedIndex) {
                        ++this.scrollOffset;
                    }
                }
            } else if (gameAction == 1) {
                if (this.selectedIndex > 0) {
                    scrollTicks = -4;
                    --this.selectedIndex;
                    // Moving above the top visible row makes the selected row the new top.
                    if (this.scrollOffset > this.selectedIndex) {
                        this.scrollOffset = this.selectedIndex;
                    }
                }
            } else if (gameAction == 8) {
                this.showActionMenu();
            }

        }
    }

    /**
     * While the popup is open and unchanged, the list is not redrawn, and only the popup and its
     * bar are painted over the previous frame. After a full redraw, PopupMenu.clearChanged resets
     * the flag until the popup changes again.
     */
    protected final void paint(Graphics g) {
        if (ScrollTextPanel.isShown()) {
            this.owner.messageBox.paint(this.bounds.y + this.bounds.height - 24, g);
            this.owner.drawBottomBar(false, this.owner.messageBox.getTitle(), this.owner.messageBox.getHint(), g);
        } else {
            g.setFont(this.font);
            if (!this.actionMenu.isVisible() || PopupMenu.isChanged()) {
                g.setColor(MainCanvas.skin.backgroundColor);
                g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                this.owner.drawLabel(titleText, MainCanvas.modeSelect, g);
                Graphics gfx = g;
                SmartLinkScreen screen = this;
                if (this.items.size() == 0) {
                    gfx.setColor(MainCanvas.skin.textColor);
                    TextRenderer.drawText(QqStringTable.getString(521), screen.listArea.x + 4, screen.listArea.y, 20, gfx);
                } else {
                    gfx.setFont(screen.font);

                    for(int i = 0; i < screen.visibleRows && i + screen.scrollOffset < screen.items.size(); ++i) {
                        String item = (String)screen.items.elementAt(i + screen.scrollOffset);
                        if (screen.selectedIndex == i + screen.scrollOffset) {
                            // scrollTicks advances only on frames whose count is a multiple of 5,
                            // and only while a selected row is being painted.
                            if (screen.owner.gameCanvas.getFrameCount() % 5 == 0) {
                                ++scrollTicks;
                            }

                            MainCanvas.drawPanelFrame(screen.listArea.x + 2, screen.listArea.y + screen.rowHeight * i, screen.listArea.width - 4, screen.rowHeight - 1, gfx);
                            gfx.setColor(MainCanvas.skin.highlightColor);
                            // The marquee runs only for text at least as wide as the clipped row.
                            // Once the remaining tail is narrower than the row minus 20 pixels,
                            // scrollTicks drops to -2, which gives a three-step pause before
                            // cutting starts again.
                            if (screen.font.stringWidth(item) >= screen.listArea.width - 8 && scrollTicks > 0) {
                                item = item.substring(scrollTicks, item.length());
                                if (screen.font.stringWidth(item) < screen.listArea.width - 8 - 20) {
                                    scrollTicks = -2;
                                }
                            }

                            // The clip is narrowed horizontally to the text column while keeping
                            // the current vertical range, so long text cannot spill onto the
                            // slider. The saved clip is put back afterwards.
                            Rect2 savedClip = DrawUtil.captureClip(gfx);
                            gfx.setClip(screen.listArea.x + 4, savedClip.y, screen.listArea.width - 8, savedClip.height);
                            TextRenderer.drawText(item, screen.listArea.x + 4, screen.listArea.y + screen.rowHeight * i + 1, 20, gfx);
                            DrawUtil.applyClip(savedClip, gfx);
                        } else {
                            gfx.setColor(MainCanvas.skin.textColor);
                            Rect2 savedClip = DrawUtil.captureClip(gfx);
                            gfx.setClip(screen.listArea.x + 4, savedClip.y, screen.listArea.width - 8, savedClip.height);
                            TextRenderer.drawText(item, screen.listArea.x + 4, screen.listArea.y + screen.rowHeight * i + 1, 20, gfx);
                            DrawUtil.applyClip(savedClip, gfx);
                        }
                    }
                }

                // The slider appears only when there are more entries than visible rows, and it
                // sits in the 5-pixel column to the right of listArea.
                if (this.items.size() > this.visibleRows) {
                    this.owner.drawSlider(this.selectedIndex, this.items.size(), this.listArea.x + this.listArea.width, this.listArea.y, this.listArea.height, g);
                }

                PopupMenu.clearChanged();
                if (this.actionMenu.isVisible()) {
                    UiPaint.drawShadow(g, 0, 0, this.bounds.width, this.bounds.height - 24);
                }
            }

            if (this.actionMenu.isVisible()) {
                this.actionMenu.paint(g);
                this.owner.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(238), g);
            } else {
                // With no entries there are no actions, so the left label is blank.
                if (this.itemTypes.size() == 0) {
                    this.owner.drawBottomBar(false, "", rightKeyLabel, g);
                } else {
                    this.owner.drawBottomBar(false, leftKeyLabel, rightKeyLabel, g);
                }
            }
        }
    }

    /**
     * Receives the code of the Tab picked in showActionMenu and acts on the selected entry's text.
     * Codes 702 and 705 dismiss this screen before continuing, while 704 only hides the popup.
     * Codes 704 and 705 first close chatList when owner.hasPending returns true.
     */
    public final void onSelect(int code) {
        String selected = (String) this.items.elementAt(this.selectedIndex);
        long id;
        switch (code) {
            case 700:
                TextInputHelper.setPendingText(selected);
                return;
            case 701:
                try {
                    id = Long.parseLong(selected);
                    this.owner.tipPanel.showStatus(id);
                } catch (Exception e) {
                }
                return;
            case 702:
                try {
                    this.actionMenu.setVisible(false);
                    this.host.dismiss();
                    this.owner.dialogs.showDialog(this.owner, 0, null, 103, "", false, ImageRenderer.formatText(selected));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 703:
                try {
                    this.owner.showTip(selected);
                } catch (Exception e) {
                }
                return;
            case 704:
                if (this.owner.hasPending()) {
                    this.owner.chatList.close();
                }
                this.actionMenu.setVisible(false);
                this.owner.openLink(selected);
                return;
            case 705:
                this.actionMenu.setVisible(false);
                this.host.dismiss();
                // The link text comes from ResourceRegistry.composeText, with the address appended
                // after &sb=1&to=; onFailure builds the same text for ALT_SELECT_CODE.
                String url = ResourceRegistry.composeText((byte) 24, 4, "&sb=1&to=" + selected);
                if(this.owner.hasPending())
                	this.owner.chatList.close();
                this.owner.openLink(url);
                return;
            default:
                return;
        }
    }

    /**
     * On first use, reads stored string 26, takes the piece after its first '?', splits it on '&',
     * and keeps each name before '='. A missing or empty string, or one without '?', gives an
     * empty list, so nothing is ignored. Matching is by prefix, so a listed name a also matches
     * the part ab=1.
     */
    private boolean isIgnoredParam(String key) {
        if (this.knownParamNames == null) {
            String params;
            if ((params = ResourceRegistry.getStoredString((byte) 26)) != null
                    && params.length() != 0) {
                String[] firstSplit;
                if ((firstSplit = TextUtil.split(params, "?")).length > 1) {
                    String paramStr;
                    String[] entries = TextUtil.split(paramStr = firstSplit[1], "&");

                    for (int i = 0; i < entries.length; ++i) {
                        entries[i] = TextUtil.split(entries[i], "=")[0];
                    }
                    this.knownParamNames = entries;
                } else {
                    this.knownParamNames = new String[0];
                }
            } else {
                this.knownParamNames = new String[0];
            }
        }

        for (int i = 0; i < this.knownParamNames.length; ++i) {
            if (key.startsWith(this.knownParamNames[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both message-box outcomes go through one handler.
     */
    public final void onSuccess(Object result) {
        this.onFailure(result);
    }

    /**
     * The selection is read before the box is reset. ALT_SELECT_CODE opens the composed mail link
     * for the selected entry, and SELECT_CODE opens the entry itself; both hide the popup and
     * dismiss this screen first. Any other selection only resets the box.
     */
    public final void onFailure(Object result) {
        String selected;
        String url;
        int selection = this.owner.messageBox.getSelection();
        this.owner.messageBox.reset();
        if (selection == SmartLinkScreen.ALT_SELECT_CODE) {
        	selected = (String)this.items.elementAt(this.selectedIndex);
        	url = ResourceRegistry.composeText((byte) 24, 4, "&sb=1&to=" + selected);
        	this.actionMenu.setVisible(false);
            this.host.dismiss();
            this.owner.openLink(url);
        	return;
        }
        if (selection == SmartLinkScreen.SELECT_CODE) {
        	selected = (String)this.items.elementAt(this.selectedIndex);
        	this.actionMenu.setVisible(false);
            this.host.dismiss();
            this.owner.openLink(selected);
        }
    }

    /**
     * Cancelling clears the message box and leaves the list and selection as they were.
     */
    public final void onCancel(Object result) {
        this.owner.messageBox.reset();
    }
}
