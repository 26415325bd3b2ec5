/*
 * Shows one chat message full screen, either as scrollable text or as a decoded picture, with a
 * popup menu in the text case. setMessage picks a display state from the layout's kind, then
 * either hands the message to another panel or fills this view and shows it. loadImage and
 * decodeImage produce the picture, loadImage only when its memory checks pass, and both scale it
 * to fit the picture area. After that, state drives everything: onCommand scrolls by lines for
 * text and by 15 pixels for a picture, paint draws to match, and closing clears the message,
 * picture and scroll position.
 */
package unnamed;

import com.tencent.kqq2006.DeviceConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageMessageView extends Panel implements SelectListener
{
    /**
     * Owning canvas; it supplies the controller and network resets, the panels some messages are
     * handed to, and the shared bar and scroll-bar drawing.
     */
    private MainCanvas app;
    private String title;
    /**
     * Area below the title band and above the soft-key bar, rebuilt by onBoundsChanged; every size
     * and position here is measured from it.
     */
    private Rect2 imageBounds;
    private PopupMenu menu;
    private TextLayout message;
    private Image image;
    /**
     * -1 after closing, 0 plain text, 1 picture, 2 a kind-4 notice, 3 a kind-2 message; paint and
     * onCommand both branch on it.
     */
    private int state;
    /**
     * List entry the message came from; the menu is offered only while it is set, and onSelect
     * removes it from the chat list.
     */
    private ListEntry owner;
    /**
     * Pixel offsets of the visible window into an oversized picture. They move in steps of 15 from
     * 0, so the "> 0" checks keep them from going negative.
     */
    private int scrollX;
    private int scrollY;
    private int lineHeight;
    /**
     * Whole lines that fit in the area, and the first line shown; used for text scrolling and the
     * scroll bar.
     */
    private int linesPerPage;
    private int scrollLine;

    public ImageMessageView(MainCanvas canvas)
    {
        super(canvas.gameCanvas);
        this.image = null;
        this.state = -1;
        this.owner = null;
        this.scrollX = 0;
        this.scrollY = 0;
        this.lineHeight = 0;
        this.linesPerPage = 0;
        this.scrollLine = 0;
        this.title = QqStringTable.getString(633);
        this.app = canvas;
        this.menu = new PopupMenu(this.host);
        // imageBounds must exist before setMessage or loadImage runs, because both read its size.
        this.onBoundsChanged();
        this.setActive(true);
    }

    public final void onBoundsChanged()
    {
        // Leaves a 24-pixel band at the top for the title and 24 at the bottom for the soft-key
        // bar; a 240x320 panel gives a 240x272 area at y 24.
        this.imageBounds = new Rect2(0, 24, this.bounds.width, this.bounds.height - 24 - 24);
    }

    public final synchronized void loadImage(RewindableStream source, long size)
    {
        // Returns at once while this view is already the active screen, leaving image, state and
        // screen as they are.
        if(this.host.getActiveScreen().equals(this)) {
            return;
        }

        try {
            // Resetting the controller and collecting garbage before the checks lets the
            // free-memory readings below include whatever that releases.
            this.app.resetController();
            System.gc();
            // Files over 1048576 bytes (1 MiB) are never decoded; the view opens in picture state
            // with no image, so paint draws the placeholder.
            if(size > 1048576L) {
                this.image = null;
                this.state = 1;
                this.host.setScreen(this, true);
                return;
            }

            long freeMemory = Runtime.getRuntime().freeMemory();
            // Reading the dimensions consumes the stream, so it is rewound before any decode reads
            // it from the start.
            long dimensions = DrawUtil.getImageDimensions(source.stream);
            source.reset();
            boolean canDecode = false;
            // each platform has its own rule for whether the image fits in memory
            if(DeviceConfig.getPlatform() == 1)
            {
                if(dimensions > 0L)
                {
                    // Four times the dimension value plus a 100000-byte reserve must fit in free
                    // memory; e.g. 50000 needs more than 300000 bytes free.
                    if(dimensions << 2 < freeMemory - 100000L)
                    {
                        canDecode = true;
                    }
                }
                else
                {
                    // Without dimensions, the file size decides: e.g. a 30000-byte file needs more
                    // than 300000 bytes free and must be under 200000 bytes.
                    if(freeMemory > size * 10L && freeMemory > 100000L && size < 200000L)
                    {
                        canDecode = true;
                    }
                }

                if(canDecode) {
                    try {
                            byte[] bytes = DrawUtil.readAll(source.stream);
                            this.image = javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length);
                            System.gc();
                    } catch(Exception e) {
                            e.printStackTrace();
                    }
                }
            } else if(DeviceConfig.getPlatform() == 2) {
                long totalMemory = Runtime.getRuntime().totalMemory();
                // Assumes the heap can grow to at least 2097152 bytes (2 MiB); the room left is
                // that limit minus the bytes now in use.
                long heapLimit = Math.max(2097152L, totalMemory);

                if(dimensions > 0L) {
                    // E.g. total 1000000 and free 400000 means 600000 in use, so the room is
                    // 1497152; minus the 100000 reserve, four times the dimensions must stay below
                    // 1397152.
                    if(dimensions << 2 < heapLimit - (totalMemory - freeMemory) - 100000L) {
                        this.image = javax.microedition.lcdui.Image.createImage(source.stream);
                    }
                } else if(size < 200000L && heapLimit - (totalMemory - freeMemory) > size * 5L + 100000L) {
                    this.image = javax.microedition.lcdui.Image.createImage(source.stream);
                }
            } else if(freeMemory >= size * 3L) {
                this.image = javax.microedition.lcdui.Image.createImage(source.stream);
            }

            // Target size: a 3-pixel margin on each side plus 4 more pixels across, and the
            // leading message lines that paint draws above the picture are taken off the height.
            int maxWidth = this.imageBounds.width - 6 - 4;
            int maxHeight = this.imageBounds.height - 6;
            if(this.message != null) {
                maxHeight -= this.message.leadCount * this.message.lineHeight;
            }

            freeMemory = Runtime.getRuntime().freeMemory();
            // only scale down when there is room for the scaled copy
            if(this.image != null && (this.image.getHeight() * this.image.getWidth() << 2 << 1) < freeMemory) {
                if(this.image.getWidth() > maxWidth) {
                    // Width is fitted first, keeping the aspect ratio: 400x300 with maxWidth 230
                    // becomes 230x172 (69000 / 400, truncated).
                    this.image = DrawUtil.scaleImage(this.image, maxWidth, this.image.getHeight() * maxWidth / this.image.getWidth());
                }

                // The height pass works on the already narrowed picture, so both limits hold
                // afterwards.
                if(this.image.getHeight() > maxHeight) {
                    this.image = DrawUtil.scaleImage(this.image, this.image.getWidth() * maxHeight / this.image.getHeight(), maxHeight);
                }
            }

            source.close();
        } catch(Exception e) {
            e.printStackTrace();
            this.image = null;
            this.app.netHandler.reset();
        }

        // Reached after success or a caught failure; a null image makes paint draw the
        // placeholder.
        this.state = 1;
        this.host.setScreen(this, true);
    }

    /**
     * Decodes an in-memory picture only when DeviceConfig.debugMode is set; otherwise it clears
     * image and returns false. It needs message, because the height limit takes off one of its
     * lines, and returns true only after a decode and scale succeed.
     */
    private boolean decodeImage(final byte[] data)
    {
        if (message == null) return false;

        if (DeviceConfig.debugMode)
        {
            try {
                if (data != null && data.length > 0) {
                    app.resetController();
                    System.gc();
                    image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);

                    int maxWidth = imageBounds.width - 6 - 4;
                    // Reserves a single message line, where loadImage reserves leadCount lines.
                    int maxHeight = imageBounds.height - 6 - message.lineHeight;

                    if (image.getWidth() > maxWidth) {
                        image = DrawUtil.scaleImage(image, maxWidth, image.getHeight() * maxWidth / image.getWidth());
                    }

                    if (image.getHeight() > maxHeight) {
                        image = DrawUtil.scaleImage(image, image.getWidth() * maxHeight / image.getHeight(), maxHeight);
                    }

                    return true;
                }
                // Null or empty data is thrown into the same catch as a decode failure: the image
                // is cleared and the network handler reset.
                throw new Throwable("FileMsg's data is null!");
            } catch (Throwable e) {
                e.printStackTrace();
                image = null;
                app.netHandler.reset();
            }
        } else {
            image = null;
        }

        return false;
    }

    /**
     * Entry point for showing a message: resets text scrolling, stores layout and owner, then
     * dispatches on layout.kind. Some kinds pass the message elsewhere and return without showing
     * this view; the rest end at setScreen. layout.lineHeight must be non-zero for the page-size
     * division.
     */
    public final void setMessage(TextLayout layout, ListEntry item)
    {
        this.lineHeight = layout.lineHeight;
        // E.g. a 272-pixel area with 16-pixel lines gives 17 lines per page.
        this.linesPerPage = this.imageBounds.height / this.lineHeight;
        this.scrollLine = 0;
        this.message = layout;
        this.owner = item;
        String text;
        RewindableStream source;
        int fileType;
        
        if(layout.kind == 0) {  // text message
            if(!layout.fits) {
                layout.setSecondText(layout.text);
            }
            this.state = 0;
        } else if(layout.kind == 2) {
            this.state = 3;
        } else if(layout.kind == 4) {
            this.state = 2;
            text = layout.text;

            try {
                // SUBTYPE and FROMUIN must parse as numbers; any failure, including a missing
                // parameter, is swallowed and the notice is shown here as text in state 2.
                int subtype = Integer.parseInt(TextUtil.getQueryParam("SUBTYPE", text));
                String msg = TextUtil.getQueryParam("MSG", text);
                long fromUin = Long.parseLong(TextUtil.getQueryParam("FROMUIN", text));
                // Subtypes 6 and 4 go to tipPanel and return without showing this view.
                if(subtype == 6) {
                    this.app.tipPanel.showDetail(fromUin, msg);
                    return;
                } else if(subtype == 4) {
                    this.app.tipPanel.showTransfer(fromUin);
                    return;
                }
            } catch(Exception e) {
            }

        } else if(layout.kind == 5) {
            this.app.showText(layout.text);
            return;
        } else if(layout.kind == 1) {  // file message
            // File types 0 and 2 are never shown.
            if((fileType = ChatScreen.getFileType(layout.text)) == 0 || fileType == 2) {
                return;
            }
            String fileName = ChatScreen.getFileName(layout.text);
            String filePath;
            // With a stored path the file is read locally; without one, its bytes are fetched by
            // name through the network handler.
            if((filePath = ChatScreen.getFilePath(layout.text)) != null && filePath.length() > 0) {
                int handle = FileStore.openFile(fileName, filePath);
                if(fileType == 3) {  // decode and show image
                    // Files over 200000 bytes are not decoded: loadImage gets no source, its first
                    // stream access fails inside its try, and the view opens in picture state with
                    // the placeholder.
                    if(FileStore.getSize(handle) > 200000L) {
                        this.loadImage(null, 0L);
                    } else {
                        source = new RewindableStream(handle);
                        this.loadImage(source, FileStore.getSize(handle));
                        source.close();
                    }

                    // loadImage has already shown the screen, so the handle is released and the
                    // method returns.
                    FileStore.removeHandle(handle);
                    return;
                }
                if(fileType == 1) {
                    // Type 1 hands the opened stream to listPanel instead of this view.
                    this.app.listPanel.showImage(new RewindableStream(handle));
                    return;
                }
                if(fileType == 0 || fileType == 2) {
                    return;
                }
            } else {
                byte[] data = this.app.netHandler.loadData(fileName);
                if(fileType != 3) {
                    if(fileType == 1 && data != null) {
                        this.app.listPanel.showImage(data);
                    }
                    return;
                }
                // The decode result is ignored; state 1 is set either way, and a null image shows
                // the placeholder.
                this.decodeImage(data);
                this.state = 1;
            }
        }

        // Reached by kinds 0, 2 and 3, by kind-4 notices not handed off, and by file messages not
        // returned above.
        this.host.setScreen(this, true);
    }

    /**
     * While the popup menu is visible every key goes to it. Otherwise the left soft key opens the
     * menu (text state with an owner only), the centre or right soft key closes the view, and the
     * MIDP game actions UP 1, DOWN 6, LEFT 2 and RIGHT 5 scroll.
     */
    protected final void onCommand(int keyCode)
    {
        if(this.menu.isVisible()) {
            this.menu.handleKey(keyCode);
        } else {
            int gameAction = this.host.getGameAction(keyCode);
            if(keyCode == DeviceConfig.getSoftKeyLeft()) { // menu
                if(this.owner != null) {
                    this.menu.clearItems();
                    if(this.state == 0) {
                        // The command ids 209 and 225 come back through onSelect.
                        this.menu.addItem(new Tab(QqStringTable.getString(34), 209, this, 0));
                        this.menu.addItem(new Tab(QqStringTable.getString(229), 225, this, 0));

                        // Places the menu directly above the 24-pixel bottom bar.
                        this.menu.setPosition(0, this.bounds.height - 24 - this.menu.getHeight());
                        this.menu.setVisible(true);
                    }
                }
            } else if(keyCode == DeviceConfig.getSoftKeyCenter() || keyCode == DeviceConfig.getSoftKeyRight()) { // close
                // Returns every display field to its constructor value before giving the screen
                // up.
                this.state = -1;
                this.owner = null;
                this.scrollLine = 0;
                this.scrollX = 0;
                this.scrollY = 0;
                this.image = null;
                this.message = null;
                this.host.flush();
            } else {
                if(gameAction == 1) { // up
                    if(this.state == 0 || this.state == 2) {
                        if(this.scrollLine > 0) {
                            --this.scrollLine;
                        }
                    } else if(this.state == 1) {
                        if(this.image != null && this.scrollY > 0) {
                            this.scrollY -= 15;
                        }
                    }
                } else if(gameAction == 6) { // down
                    if(this.state == 0 || this.state == 2) {
                        if(this.scrollLine + this.linesPerPage < this.message.lineCount) {
                            ++this.scrollLine;
                        }
                    } else if(this.state == 1) {
                        // Scrolls down while the bottom of the visible window (area height minus
                        // 6) is still above the picture's bottom edge; a 15-pixel step can pass it
                        // by up to 14 pixels.
                        if(this.image != null && this.scrollY + this.imageBounds.height - 6 < this.image.getHeight()) {
                            this.scrollY += 15;
                        }
                    }
                } else if(gameAction == 2) { // left
                    if(this.state == 1) {
                        if(this.image != null && this.scrollX > 0) {
                            this.scrollX -= 15;
                        }
                    }
                } else if(gameAction == 5 && this.state == 1 && this.image != null && this.scrollX + this.imageBounds.width - 6 < this.image.getWidth()) { // right
                    this.scrollX += 15;
                }

            }
        }
    }

    protected final void paint(Graphics painter)
    {
        // With the menu open and PopupMenu reporting no change, the body is not repainted; only
        // the menu and bottom bar are drawn over the previous frame.
        if(!this.menu.isVisible() || PopupMenu.isChanged()) {
            painter.setColor(MainCanvas.skin.backgroundColor);
            painter.fillRect(0, 0, this.bounds.width, this.bounds.height);

            this.app.drawTopText(this.title, MainCanvas.modeSelect, painter);
            if(this.state == 1) {

                int offset = 0;
                if(this.message != null) {
                    this.message.draw(this.imageBounds.x + 3, this.imageBounds.y + 3, painter);
                    // Height of the leading message lines drawn above the picture; the picture is
                    // pushed down by it.
                    offset = 0 + this.message.lineHeight * this.message.leadCount;
                }

                if (this.image != null) {
                    // A picture that fits is centred; e.g. area width 240 leaves 235, so a
                    // 200-wide picture gets x = 3 + (35 / 2) = 20.
                    if(this.image.getWidth() <= this.imageBounds.width - 5 - 6 && this.image.getHeight() <= this.imageBounds.height - offset - 6) {
                        int imageX = this.imageBounds.x + 3 + (this.imageBounds.width - 5 - this.image.getWidth()) / 2;
                        int imageY = this.imageBounds.y + 3 + offset + (this.imageBounds.height - offset - this.image.getHeight()) / 2;
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        painter.drawImage(this.image, imageX, imageY, 20);
                    } else {   // save clipping params
                        int origClipX = painter.getClipX();
                        int origClipY = painter.getClipY();
                        int origClipW = painter.getClipWidth();
                        int origClipH = painter.getClipHeight();

                        // Clipping to the picture area keeps the scrolled picture from drawing
                        // over the bars; the saved clip is restored right after.
                        painter.setClip(this.imageBounds.x, this.imageBounds.y + offset,
                                this.imageBounds.width, this.imageBounds.height);

                        // Subtracting the scroll offsets moves the picture up and left, bringing
                        // its lower and right parts into view.
                        int drawX = this.imageBounds.x + 3 - this.scrollX;
                        int drawY = this.imageBounds.y + 3 + offset - this.scrollY;
                        painter.drawImage(this.image, drawX, drawY, 20);

                        painter.setClip(origClipX, origClipY, origClipW, origClipH); // restore
                    }
                } else {
                    painter.drawImage(ImageCache.loadImage("/nofile.png"), this.imageBounds.x + 3, this.imageBounds.y + 3 + offset, 20);
                }
            } else if(this.state == 0 || this.state == 2 || this.state == 3) {

                // Draws lines scrollLine through scrollLine + linesPerPage - 1.
                this.message.drawAt(this.imageBounds.x + 3, this.imageBounds.y + 3, this.scrollLine,
                        this.linesPerPage + this.scrollLine - 1, true, painter);
                if(this.message.lineCount > this.linesPerPage) {
                    int barX = this.bounds.x + this.bounds.width - 4;
                    int barY = this.imageBounds.y;
                    int barHeight = this.imageBounds.height;
                    // The bar gets lineCount - linesPerPage + 1 positions; 10 lines at 4 per page
                    // gives 7, matching scrollLine's range of 0 to 6.
                    this.app.drawScrollBar(this.scrollLine, this.message.lineCount - this.linesPerPage + 1, barX, barY, barHeight, painter);
                }
            }

            // Clearing the flag lets the next paint with the menu still open skip the body.
            PopupMenu.clearChanged();
            if(this.menu.isVisible()) {
                // The shadow stops above the bottom bar, which is redrawn below.
                UiPaint.drawShadow(painter, 0, 0, this.bounds.width, this.bounds.height - 24);
            }
        }

        // Soft-key labels follow the state: menu open, text with an owner (where the menu is
        // offered), or only the right-hand label.
        if(this.menu.isVisible()) {
            this.menu.paint(painter);
            this.app.drawBottomBar(false, QqStringTable.getString(218), QqStringTable.getString(2), painter);
        } else if(this.owner != null && this.state == 0) {
            this.app.drawBottomBar(false, QqStringTable.getString(30), QqStringTable.getString(1), painter);
        } else {
            this.app.drawBottomBar(false, "", QqStringTable.getString(1), painter);
        }

    }

    public final void onSelect(int commandId)
    {
        switch(commandId) {
            case 209:
                // Copies the layout's text, a newline, then the raw text after formatting.
                ChatScreen.setClipboard(this.message.getText() + "\n" + ImageRenderer.formatText(this.message.text));
                break;
            case 219:
                // Leaves for the main menu before removing the source entry from the chat list.
                this.app.gameCanvas.setScreen(this.app.mainMenu);
                this.app.chatList.removeMessage(this.owner);
                break;
            case 225:
                // Pauses the canvas before opening the formatted text in SmartLinkScreen.
                this.app.gameCanvas.pause();
                SmartLinkScreen.parseAndShow(this.app, ImageRenderer.formatText(this.message.text));
        }

    }
}
