/*
 * Shows a bookmark list and an add/edit form. The list starts with a block of fixed entries read
 * from the resource registry, followed by user entries kept in record storage. Only the entries
 * after the fixed block are written back by saveToStore and read back by loadFromStore, which the
 * constructor runs after filling the fixed block. The mode field picks the list (0), the add form
 * (1) or the edit form (2). Keys go through onCommand, popup menu items call back into onSelect,
 * TextBox commands return through commandAction, and the delete confirmation comes back through
 * the Callback methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import com.tencent.kqq2006.SoftKeys;

public final class BookmarkScreen extends Panel implements Callback, SelectListener, CommandListener {
    /**
     * Number of leading fixed entries. The constructor always overwrites this with a value from 0
     * to 5. Indices below it cannot be edited or deleted and are never saved.
     */
    private int fixedCount = 4;
    /**
     * Number of user entries after the fixed block. startEntry and saveEntry cap it at 5, and
     * loadFromStore sets it from the stored count.
     */
    private int userCount;
    private String deleteTitle = QqStringTable.getString(239);
    private String cannotDeleteMsg = QqStringTable.getString(240);
    private String cannotEditMsg = QqStringTable.getString(612);
    private String limitReachedMsg = QqStringTable.getString(241);
    private String duplicateMsg = QqStringTable.getString(543);
    private String missingFieldMsg = QqStringTable.getString(620);
    private BrowserCanvas controller = null;
    private Theme theme = null;
    /**
     * Passed with the delete confirmation so that onSuccess, onFailure and onCancel can tell,
     * through scrollPanel.getSelection(), that the delete dialog is the one being answered.
     */
    private static final int deleteDialogId = ScrollTextPanel.nextId();
    private static int flagRecordId = AppConfig.flagRecordId;
    private static int countRecordId = AppConfig.countRecordId;
    private static int dataRecordId = AppConfig.dataRecordId;
    /**
     * Each element is a String[2] holding {title, url}. Fixed entries come first, then user
     * entries, and the index arithmetic against fixedCount depends on that order.
     */
    private Vector entries = new Vector(10);
    private Font font = TextRenderer.plainFont;
    private int fontHeight = this.font.getHeight();
    private int rowHeight = 24;
    /**
     * Vertical offset that centres the whole rows inside listHeight, computed by initLayout.
     */
    private int gapOffset = 0;
    private int padding = 4;
    /**
     * Height of the list area between the 24-pixel title bar and the 24-pixel bottom bar.
     */
    private int listHeight = 0;
    private int visibleRows;
    private int firstVisible;
    private int selectedIndex;
    /**
     * The selected title whose pixel width is cached in scrollTextWidth. paint measures it again
     * only when the selected title changes.
     */
    private String scrollText = "";
    private int scrollTextWidth = 0;
    private int scrollPos = 0;
    private PopupMenu menu;
    private String selectLabel = QqStringTable.getString(242);
    private String addLabel = QqStringTable.getString(201);
    private String backLabel = QqStringTable.getString(1);
    private String urlLabel = QqStringTable.getString(611);
    private String editLabel = QqStringTable.getString(204);
    /**
     * 0 shows the list, 1 the add form, 2 the edit form. Both paint and onCommand branch on it.
     */
    private int mode = 0;
    private boolean active4 = false;
    private String editName = "";
    private String editUrl = "";
    /**
     * 0 means the name field has focus and 1 means the URL field has focus.
     */
    private int focusedField;
    /**
     * Entry index being edited in mode 2. The OK key passes it to saveEntry so the entry is
     * replaced in place.
     */
    private int pendingIndex;
    private String namePrompt = QqStringTable.getString(243);
    private String urlPrompt = QqStringTable.getString(244);
    private TextBox editBox = null;
    /**
     * Two separate OK commands (MIDP type OK) let commandAction tell which field the TextBox text
     * belongs to. cancelCommand below is of type BACK.
     */
    private Command nameOkCommand = new Command(QqStringTable.getString(0), 4, 0);
    private Command urlOkCommand = new Command(QqStringTable.getString(0), 4, 0);
    private Command helpCommand = new Command(QqStringTable.getString(35), 4, 2);
    private Command cancelCommand = new Command(QqStringTable.getString(1), 2, 0);

    public BookmarkScreen(BrowserCanvas browserCanvas) {
        super(browserCanvas.display);
        super.setActive(true);
        this.controller = browserCanvas;
        this.theme = MainCanvas.skin;
        this.menu = new PopupMenu(browserCanvas.display);
        // Both lookups use key 17, and the two results are used as parallel arrays. A missing
        // array or a length mismatch leaves no fixed entries.
        String[] titles = ResourceRegistry.getStoredList((byte) 17);
        String[] urls = ResourceRegistry.getStoredArray((byte) 17);
        if (titles == null || urls == null || titles.length != urls.length) {
            this.fixedCount = 0;
        } else {
            // At most five fixed entries are taken. For example, 7 titles and 7 urls give
            // fixedCount 5.
            int count = Math.min(titles.length, 5);
            this.fixedCount = count;
            for (int i = 0; i < count; ++i) {
                String[] entry = new String[2];
                entry[0] = titles[i];
                entry[1] = urls[i];
                this.entries.addElement(entry);
            }
        }
        // Runs after the fixed block is filled so stored user entries are appended behind it,
        // matching the offset saveToStore writes from.
        this.loadFromStore();
    }

    public final void initLayout() {
        super.host.showScreen(this, true);
        // Takes the title bar and bottom bar out of the height. For a height of 208: listHeight is
        // 160, visibleRows is 160/24 = 6, and gapOffset is (160 - 144)/2 = 8.
        this.listHeight = this.bounds.height - 24 - 24;
        this.visibleRows = this.listHeight / this.rowHeight;
        this.gapOffset = (this.listHeight - this.rowHeight * this.visibleRows) / 2;
        // Every layout change resets the selection to the top and clears the cached scroll text.
        this.firstVisible = 0;
        this.selectedIndex = 0;
        this.scrollText = "";
        this.scrollTextWidth = 0;
        this.scrollPos = 0;
    }

    /**
     * A null argument keeps the previous editName or editUrl. The limit is checked only after the
     * fields are assigned, so on refusal the form is not shown.
     */
    public final void startEntry(String title, String url) {
        if (title != null) {
            this.editName = title;
        }
        if (url != null) {
            this.editUrl = url;
        }
        if (this.userCount >= 5) {
            this.controller.engine.showMessage(this.limitReachedMsg, 1, true);
            return;
        }
        this.mode = 1;
        this.focusedField = 0;
        this.initLayout();
    }

    /**
     * Forwards with the arguments swapped into startEntry's title-then-url order.
     */
    public final void handle(String url, String title) {
        this.startEntry(title, url);
    }

    /**
     * An index of -1 appends a new user entry. Any other index replaces the entry at that
     * position. On a validation message the mode is left unchanged, so the form stays open.
     */
    private synchronized void saveEntry(int index, String title, String url) {
        if (title == null || title.length() <= 0 || url == null || url.length() <= 0 || "http://".equals(url)) {
            this.controller.engine.showMessage(this.missingFieldMsg, 1, true);
            return;
        }
        if (index == -1 && this.userCount >= 5) {
            this.controller.engine.showMessage(this.limitReachedMsg, 1, true);
            this.mode = 0;
            this.host.goBack();
            return;
        }
        // Finds the first entry, fixed or user, whose title exactly equals the new title. The
        // comparison is case-sensitive.
        int existingIndex = -1;
        int i = 0;
        while (true) {
            if (i >= this.entries.size()) break;
            String[] entry = (String[])this.entries.elementAt(i);
            if (entry[0].equals(title)) {
                existingIndex = i;
                break;
            }
            ++i;
        }
        // A matching title is accepted only when editing and the match is the edited entry itself.
        // For example, saving index 6 with its title unchanged finds existingIndex 6 and goes on.
        if (index == -1 && existingIndex != -1 || index != -1 && existingIndex != -1 && existingIndex != index) {
            this.controller.engine.showMessage(this.duplicateMsg, 1, true);
            return;
        }
        String[] entry = new String[2];
        entry[0] = title;
        entry[1] = url;
        if (index == -1) {
            ++this.userCount;
            this.entries.addElement(entry);
        } else {
            this.entries.setElementAt(entry, index);
        }
        // Persists first, then returns to the list screen.
        this.saveToStore();
        this.mode = 0;
        this.host.goBack();
    }

    private synchronized void saveToStore() {
        // Number of user entries to write. For example, 7 entries with fixedCount 5 give 2.
        int total = this.fixedCount <= 0 ? this.entries.size() : this.entries.size() - this.fixedCount;
        if (total < 0) {
            total = 0;
        }
        // The data layout is a flag record, a count record, and then a data record of writeUTF
        // pairs (title, then url) per entry. A null field is written as an empty string.
        RecordStore2.writeFlag(flagRecordId, true);
        RecordStore2.writeInt(countRecordId, total);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = this.fixedCount; i < this.fixedCount + total; ++i) {
                String[] entry = (String[])this.entries.elementAt(i);
                if (entry[0] == null) {
                    dataOutputStream.writeUTF("");
                } else {
                    dataOutputStream.writeUTF(entry[0]);
                }
                if (entry[1] == null) {
                    dataOutputStream.writeUTF("");
                    continue;
                }
                dataOutputStream.writeUTF(entry[1]);
            }
            byteArrayOutputStream.flush();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // Taken outside the try block, so whatever was written before an exception is still
        // stored.
        byte[] bytes = byteArrayOutputStream.toByteArray();
        RecordStore2.writeBytes(dataRecordId, bytes);
    }

    /**
     * Returns the stored flag. When the count is positive, it appends that many title/url pairs in
     * the order saveToStore wrote them.
     */
    private synchronized boolean loadFromStore() {
        boolean exists = RecordStore2.readFlag(flagRecordId);
        if (exists) {
            int storedCount = RecordStore2.readInt(countRecordId);
            if (storedCount > 0) {
                byte[] recordData = RecordStore2.readBytes(dataRecordId);
                // Returns false even though the flag is set, leaving userCount at 0 and no user
                // entries loaded.
                if (recordData == null || recordData.length == 0) {
                    return false;
                }
                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int i = 0; i < storedCount; ++i) {
                        String[] entry = new String[2];
                        entry[0] = dataInputStream.readUTF();
                        entry[1] = dataInputStream.readUTF();
                        this.entries.addElement(entry);
                    }
                    dataInputStream.close();
                    byteArrayInputStream.close();
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                this.userCount = storedCount;
            }
        }
        return exists;
    }

    protected final void paint(Graphics graphics) {
        // While a scroll panel dialog is up, only it and its bottom bar are drawn above the bar
        // area, and the list is not painted.
        if (ScrollTextPanel.isShown()) {
            this.controller.scrollPanel.paint(this.bounds.y + this.bounds.height - 24, graphics);
            this.controller.engine.drawBottomBar(false, this.controller.scrollPanel.getTitle(), this.controller.scrollPanel.getHint(), graphics);
            return;
        }
        int bookmarkCount;
        switch (this.mode) {
            case 0: {
                String urlText;
                graphics.setColor(this.theme.backgroundColor);
                graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
                this.controller.drawTitle(QqStringTable.getString(255), graphics);
                graphics.setFont(TextRenderer.plainFont);
                bookmarkCount = this.entries.size();
                for (int i = 0; i < bookmarkCount; ++i) {
                    // Only indices in the window [firstVisible, firstVisible + visibleRows) are
                    // drawn, at row slot i - firstVisible.
                    if (i < this.firstVisible || i - this.firstVisible >= this.visibleRows) continue;
                    int rowIdx = i - this.firstVisible;
                    String[] bookmark = (String[])this.entries.elementAt(i);
                    String title = bookmark[0];
                    urlText = bookmark[1];
                    // An empty title falls back to the URL through the assignment inside the
                    // condition. An entry with both fields empty is skipped but keeps its row slot
                    // blank.
                    if ((title == null || title.length() == 0) && (urlText == null || (title = urlText).length() == 0)) continue;
                    Image iconImg = ImageCache.loadImage("/tabicon.png");
                    int iconW = 0;
                    int iconH = 0;
                    if (iconImg != null) {
                        // The icon is treated as square, with its side taken from the image
                        // height. Without the image both sizes stay 0.
                        iconW = iconImg.getHeight();
                        iconH = iconW;
                    }
                    int iconX = this.padding + 2;
                    int textX = iconX + iconW + 4;
                    // For a width of 176, padding 4 and a 16-pixel icon: textX = 6 + 16 + 4 = 26,
                    // and textW = 176 - 8 - 10 - 16 - 4 = 138.
                    int textW = this.bounds.width - (this.padding << 1) - 10 - iconW - 4;
                    int rowY = 24 + this.gapOffset + rowIdx * this.rowHeight;
                    int textY = rowY + (this.rowHeight - this.fontHeight) / 2;
                    int textTop = textY + 1;
                    int textClipX = textX + 2;
                    DrawUtil.drawImageAligned(iconImg, iconX, rowY + (this.rowHeight - iconH) / 2, 0, 0, iconW, iconH, Graphics.LEFT|Graphics.TOP, graphics);
                    if (this.selectedIndex == i) {
                        MainCanvas.drawPanelFrame(textX, rowY, textW + 4, this.rowHeight, graphics);
                        graphics.setClip(textX, rowY, textW, this.rowHeight);
                        graphics.setColor(this.theme.highlightColor);
                        // Measures the width again and rewinds scrollPos only when the selection
                        // moves to a different title.
                        if (!title.equals(this.scrollText)) {
                            this.scrollText = title;
                            this.scrollTextWidth = this.font.stringWidth(this.scrollText);
                            this.scrollPos = 0;
                        }
                        // Both branches draw the title at the same origin. The longer one gets a
                        // clip starting at textClipX, so the overflow is cut at the row edge.
                        if (this.scrollTextWidth <= textW - 4 - iconW) {
                            TextRenderer.drawText(title, textClipX, textTop, Graphics.LEFT|Graphics.TOP, graphics);
                        } else {
                            graphics.setClip(textClipX, rowY, textW, this.rowHeight);
                            graphics.setColor(this.theme.highlightColor);
                            TextRenderer.drawText(title, textClipX, textTop, Graphics.LEFT|Graphics.TOP, graphics);
                        }
                    } else {
                        graphics.setClip(textClipX, rowY, textW, this.rowHeight);
                        graphics.setColor(this.theme.textColor);
                        if (title != null && title.length() > 0) {
                            TextRenderer.drawText(title, textClipX, textTop, Graphics.LEFT|Graphics.TOP, graphics);
                        } else {
                            TextRenderer.drawText(urlText, textClipX, textTop, Graphics.LEFT|Graphics.TOP, graphics);
                        }
                    }
                    // Restores the full clip so the next row, the bars and the menu are not
                    // clipped.
                    graphics.setClip(0, 0, this.bounds.width, this.bounds.height);
                }
                graphics.setFont(TextRenderer.smallFont);
                String leftLabel = "";
                // The left soft label is shown only when there is an entry to act on.
                if (this.entries.size() > 0) {
                    leftLabel = QqStringTable.getString(30);
                }
                String rightLabel = QqStringTable.getString(1);
                // An open menu replaces both soft labels and is drawn directly above the 24-pixel
                // bottom bar.
                if (this.menu.isVisible()) {
                    leftLabel = QqStringTable.getString(218);
                    rightLabel = QqStringTable.getString(238);
                    this.menu.paintAt(0, this.bounds.height - 24 - this.menu.getHeight(), graphics);
                }
                this.controller.engine.drawBottomBar(false, leftLabel, rightLabel, graphics);
                // The slider has bookmarkCount - visibleRows + 1 positions. For example, 10
                // entries in 6 rows give 5 positions, with firstVisible from 0 to 4.
                this.controller.engine.drawSlider(this.firstVisible, bookmarkCount - this.visibleRows + 1, this.bounds.width - 5, 24, this.listHeight, graphics);
                break;
            }
            case 1: 
            case 2: {
                graphics.setColor(this.theme.backgroundColor);
                graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
                // The title string depends on the mode: one for adding (1) and one for editing
                // (2).
                String pageTitle = this.mode == 1 ? QqStringTable.getString(466) : (this.mode == 2 ? QqStringTable.getString(613) : null);
                this.controller.drawTitle(pageTitle, graphics);
                graphics.setFont(TextRenderer.plainFont);
                // Field height is based on the header font, while the field text is drawn with the
                // plain font.
                int labelH = TextRenderer.headerFont.getHeight();
                int labelX = this.padding + 2;
                int labelY = 24 + this.gapOffset;
                int labelW = TextRenderer.headerFont.stringWidth(this.namePrompt);
                int fieldH = labelH + 2;
                // The field sits below its label with a 4-pixel gap on top of a field's height.
                // The second label starts 8 pixels under the first field.
                int fieldY = labelY + (fieldH + 4);
                int fieldW = this.bounds.width - (this.padding << 1) - 10;
                graphics.setColor(this.theme.textColor);
                TextRenderer.drawText(this.namePrompt, labelX, labelY, Graphics.LEFT|Graphics.TOP, graphics);
                this.controller.engine.drawButton(this.editName, TextRenderer.plainFont, labelX, fieldY, fieldW, fieldH, true, false, true, graphics);
                // The focus frame is drawn only around the field that focusedField selects.
                if (this.focusedField == 0) {
                    MainCanvas.drawFrame(labelX, fieldY, fieldW, fieldH, graphics);
                }
                labelY = fieldY + (fieldH + 8);
                fieldY = labelY + (fieldH + 4);
                graphics.setColor(this.theme.textColor);
                TextRenderer.drawText(this.urlPrompt, labelX, labelY, Graphics.LEFT|Graphics.TOP, graphics);
                this.controller.engine.drawButton(this.editUrl, TextRenderer.plainFont, labelX, fieldY, fieldW, fieldH, true, false, true, graphics);
                if (this.focusedField == 1) {
                    MainCanvas.drawFrame(labelX, fieldY, fieldW, fieldH, graphics);
                }
                graphics.setFont(TextRenderer.smallFont);
                String leftLabel = QqStringTable.getString(107);
                String rightLabel = QqStringTable.getString(1);
                this.controller.engine.drawBottomBar(false, leftLabel, rightLabel, graphics);
            }
        }
    }

    /**
     * Expects selectedIndex to be a valid position in entries.
     */
    private String selectedUrl() {
        String[] entry = (String[])this.entries.elementAt(this.selectedIndex);
        return entry[1];
    }

    /**
     * Receives the command ids that the popup menu Tab items were created with in onCommand.
     */
    public final void onSelect(int commandId) {
        switch (commandId) {
            case 14000: {
                // Leaves this screen before the page is opened.
                this.host.goBack();
                if (this.selectedIndex < this.fixedCount) {
                    String url = this.selectedUrl();
                    // Fixed entries hold a key, not a plain URL. It is resolved through
                    // composeTextFromKey with 5 and an empty default before opening.
                    this.controller.openUrl(ResourceRegistry.composeTextFromKey(url, 5, ""), false);
                    break;
                }
                this.controller.openUrl(this.selectedUrl(), false);
                break;
            }
            case 14001: {
                if (this.selectedIndex < this.fixedCount) {
                    this.controller.engine.showMessage(this.cannotDeleteMsg, 1, true);
                    break;
                }
                // Asks for confirmation only. The actual removal happens in onSuccess or onFailure
                // once the dialog with deleteDialogId is answered.
                this.controller.engine.showAlert(this.deleteTitle, QqStringTable.getString(0), QqStringTable.getString(2), 2, deleteDialogId, this);
                break;
            }
            case 14002: {
                this.controller.display.goBack();
                break;
            }
            case 14003: {
                break;
            }
            case 14004: {
                this.startEntry("", "http://");
                break;
            }
            case 14005: {
                // Only user entries can be edited. Their current values are copied into the form
                // and their index is remembered in pendingIndex.
                if (this.selectedIndex < this.fixedCount) {
                    this.controller.engine.showMessage(this.cannotEditMsg, 1, true);
                    break;
                }
                String[] entry = (String[])this.entries.elementAt(this.selectedIndex);
                String title = entry[0];
                String url = entry[1];
                if (title != null) {
                    this.editName = title;
                }
                if (url != null) {
                    this.editUrl = url;
                }
                this.mode = 2;
                this.focusedField = 0;
                this.pendingIndex = this.selectedIndex;
                this.initLayout();
            }
        }
    }

    private synchronized void deleteSelected() {
        // Fixed entries are never removed. userCount drops by one for each user entry removed, and
        // the new list is saved at once.
        if (this.selectedIndex >= this.fixedCount) {
            this.entries.removeElementAt(this.selectedIndex);
            --this.userCount;
            // Keeps the selection inside the list when the last entry was removed. For example,
            // removing index 6 of 7 leaves size 6 and selectedIndex 5.
            if (this.selectedIndex > this.entries.size() - 1) {
                this.selectedIndex = this.entries.size() - 1;
            }
            this.saveToStore();
        }
    }

    protected final void onCommand(int keyCode) {
        // Handlers are tried in order: the scroll panel dialog, then the open menu, then the
        // current mode. Each of the first two consumes the key.
        int gameAction = this.controller.display.getGameAction(keyCode);
        if (ScrollTextPanel.isShown()) {
            this.controller.scrollPanel.handleKey(keyCode);
            return;
        }
        if (this.menu.isVisible()) {
            this.menu.handleKey(keyCode);
            return;
        }
        switch (this.mode) {
            case 0: {
                int listSize;
                // The menu is rebuilt on each OK press. A fixed entry gets no edit item and no
                // item with id 14001, since neither applies to it.
                if (keyCode == SoftKeys.okKey()) {
                    this.menu.clearItems();
                    switch (this.mode) {
                        case 0: {
                            if ((listSize = this.entries.size()) > 0) {
                                if (this.selectedIndex < this.fixedCount) {
                                    this.menu.addItem(new Tab(this.selectLabel, 14000, this, 0));
                                    this.menu.addItem(new Tab(this.urlLabel, 14004, this, 0));
                                    this.menu.addItem(new Tab(this.backLabel, 14002, this, 0));
                                    break;
                                }
                                this.menu.addItem(new Tab(this.selectLabel, 14000, this, 0));
                                this.menu.addItem(new Tab(this.urlLabel, 14004, this, 0));
                                this.menu.addItem(new Tab(this.editLabel, 14005, this, 0));
                                this.menu.addItem(new Tab(this.addLabel, 14001, this, 0));
                                this.menu.addItem(new Tab(this.backLabel, 14002, this, 0));
                                break;
                            }
                        }
                    }
                    this.menu.setVisible(true);
                } else if (keyCode == SoftKeys.backKey() || keyCode == SoftKeys.cancelKey()) {
                    this.controller.display.goBack();
                } else if (keyCode == 51) {
                    this.firstVisible = 0;
                    this.selectedIndex = 0;
                    return;
                } else if (keyCode == 54) {
                    if ((listSize = this.entries.size()) > 0) {
                        this.selectedIndex = listSize - 1;
                        if (listSize <= this.visibleRows) {
                            this.firstVisible = 0;
                        } else {
                            this.firstVisible = this.selectedIndex + 1 - this.visibleRows;
                        }
                    }
                    return;
                } else if (keyCode == 49) {
                    this.selectedIndex -= this.visibleRows;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }
                    if (this.firstVisible > this.selectedIndex) {
                        this.firstVisible = this.selectedIndex;
                    }
                    return;
                } else if (keyCode == 52) {
                    if ((listSize = this.entries.size()) > 0) {
                        this.selectedIndex += this.visibleRows;
                        if (this.selectedIndex > listSize - 1) {
                            this.selectedIndex = listSize - 1;
                        }
                        if (listSize <= this.visibleRows) {
                            this.firstVisible = 0;
                        } else {
                            this.firstVisible = Math.min(this.selectedIndex, listSize - this.visibleRows);
                        }
                    }
                    return;
                }
                // MIDP game actions: 1 is UP, 6 is DOWN, 8 is FIRE. UP at the first entry wraps to
                // the last, and DOWN at the last wraps to the first.
                switch (gameAction) {
                    case 1: {
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            if (this.selectedIndex < this.firstVisible) {
                                --this.firstVisible;
                            }
                        } else if ((listSize = this.entries.size()) > 0) {
                            this.selectedIndex = listSize - 1;
                            if (listSize <= this.visibleRows) {
                                this.firstVisible = 0;
                            } else {
                                this.firstVisible = this.selectedIndex + 1 - this.visibleRows;
                            }
                        }
                        break;
                    }
                    case 6: {
                        listSize = this.entries.size();
                        if (this.selectedIndex < listSize - 1) {
                            ++this.selectedIndex;
                            // Scrolls the window one row when the selection steps below its last
                            // visible row.
                            if (this.selectedIndex > this.firstVisible + this.visibleRows - 1) {
                                ++this.firstVisible;
                            }
                        } else {
                            this.selectedIndex = 0;
                            this.firstVisible = 0;
                        }
                        break;
                    }
                    case 8: {
                        // opening needs a selected entry
                        if (this.entries.size() > 0) {
                            this.onSelect(14000);
                        }
                    }
                }
                break;
            }
            case 1: {
                // In the add form OK saves with index -1. UP and DOWN both toggle between the two
                // fields, and FIRE opens a TextBox for the focused field.
                if (keyCode == SoftKeys.okKey()) {
                    this.saveEntry(-1, this.editName, this.editUrl);
                } else if (keyCode == SoftKeys.backKey() || keyCode == SoftKeys.cancelKey()) {
                    this.controller.display.goBack();
                    // The mode is reset after leaving, so the list shows again when this screen
                    // returns.
                    this.mode = 0;
                } else {
                    switch (gameAction) {
                        case 1: {
                            this.focusedField = (this.focusedField + 1) % 2;
                            break;
                        }
                        case 6: {
                            this.focusedField = (this.focusedField + 1) % 2;
                            break;
                        }
                        case 8: {
                            if (this.focusedField == 0) {
                                this.showNameBox();
                                break;
                            }
                            if (this.focusedField != 1) break;
                            this.showUrlBox();
                        }
                    }
                }
                break;
            }
            case 2: {
                if (keyCode == SoftKeys.okKey()) {
                    // Same key handling as the add form, but OK replaces the entry at
                    // pendingIndex.
                    this.saveEntry(this.pendingIndex, this.editName, this.editUrl);
                } else if (keyCode == SoftKeys.backKey() || keyCode == SoftKeys.cancelKey()) {
                    this.controller.display.goBack();
                    this.mode = 0;
                } else {
                    switch (gameAction) {
                        case 1: {
                            this.focusedField = (this.focusedField + 1) % 2;
                            break;
                        }
                        case 6: {
                            this.focusedField = (this.focusedField + 1) % 2;
                            break;
                        }
                        case 8: {
                            if (this.focusedField == 0) {
                                this.showNameBox();
                                break;
                            }
                            if (this.focusedField != 1) break;
                            this.showUrlBox();
                        }
                    }
                }
            }
        }
    }

    private void showNameBox() {
        if (this.editName == null) {
            this.editName = "";
        }
        // Trimmed to the TextBox maximum of 15 first, because MIDP's TextBox rejects initial text
        // longer than its maximum size. Constraint 0 allows any text.
        if (this.editName.length() > 15) {
            this.editName = this.editName.substring(0, 15);
        }
        this.editBox = new TextBox(this.namePrompt, this.editName, 15, 0);
        this.editBox.addCommand(this.nameOkCommand);
        // The help command is added only while TextInputHelper reports itself active, matching the
        // helpCommand branch in commandAction.
        if (TextInputHelper.isActive()) {
            this.editBox.addCommand(this.helpCommand);
        }
        this.editBox.addCommand(this.cancelCommand);
        this.editBox.setCommandListener(this);
        this.controller.display.showScreen(this.editBox, false);
    }

    private void showUrlBox() {
        // Trimmed to the 255-character maximum for the same reason. Constraint 4 is the MIDP URL
        // input mode.
        if (this.editUrl.length() > 255) {
            this.editUrl = this.editUrl.substring(0, 255);
        }
        this.editBox = new TextBox(this.urlPrompt, this.editUrl, 255, 4);
        this.editBox.addCommand(this.urlOkCommand);
        this.editBox.addCommand(this.cancelCommand);
        this.editBox.setCommandListener(this);
        this.controller.display.showScreen(this.editBox, false);
    }

    /**
     * The OK commands copy the box text into the form field and return to this screen. Cancel goes
     * back and leaves the field unchanged.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.nameOkCommand)) {
            this.editName = this.editBox.getString();
            this.host.showScreen(this, false);
        } else if (command.equals(this.urlOkCommand)) {
            this.editUrl = this.editBox.getString();
            this.host.showScreen(this, false);
        } else if (command.equals(this.cancelCommand)) {
            this.host.goBack();
        } else if (command.equals(this.helpCommand) && TextInputHelper.insertIntoBox(this.editBox) == -1) {
            this.host.showAlert(new Alert(QqStringTable.getString(16), QqStringTable.getString(302), null, AlertType.ERROR));
        }
    }

    public final void onSuccess(Object object) {
        // Both the success and the failure answer to the delete dialog remove the selected entry.
        // Then the panel selection is reset.
        if (this.controller.scrollPanel.getSelection() == deleteDialogId) {
            this.deleteSelected();
            this.controller.scrollPanel.reset();
        }
    }

    public final void onFailure(Object object) {
        if (this.controller.scrollPanel.getSelection() == deleteDialogId) {
            this.deleteSelected();
            this.controller.scrollPanel.reset();
        }
    }

    /**
     * Cancelling only resets the panel, and the entry is kept.
     */
    public final void onCancel(Object object) {
        if (this.controller.scrollPanel.getSelection() == deleteDialogId) {
            this.controller.scrollPanel.reset();
        }
    }

    /**
     * Returns a new Vector of the entries after the fixed block. Its elements are the same
     * String[2] arrays held in entries.
     */
    public final Vector getUserEntries() {
        Vector userEntries = new Vector();
        for (int i = this.fixedCount; i < this.entries.size(); ++i) {
            userEntries.addElement(this.entries.elementAt(i));
        }
        return userEntries;
    }
}
