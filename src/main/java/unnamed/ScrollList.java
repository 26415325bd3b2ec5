/*
 * Shows a vertical list of TextLayout entries in a bordered box, measuring positions in text lines
 * rather than pixels. offsets holds each entry's first line and stays ascending and gap-free
 * through append, insert and removeFirst. heightOf caps kind-0 entries at cutoff lines.
 * scrollOffset is the first visible line and visibleSize the number of lines that fit, and
 * handleKey moves selected while adjusting scrollOffset to bring it into view. paint draws only
 * the lines in that window, plus a selection frame and more-content markers, then hands its saved
 * clip to DrawUtil.applyClip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {
    /**
     * Pixel inset inside the box; the text area is height minus 2*PADDING tall.
     */
    private static int PADDING = 6;
    /**
     * Maximum lines shown for a kind-0 entry; the constructor sets it to 4.
     */
    private int cutoff;
    private int y;
    /**
     * Maximum number of entries, fixed at 20; it sizes items and offsets.
     */
    private int capacity;
    /**
     * Starting line of each entry, with offsets[i+1] = offsets[i] + heightOf(items[i]) and
     * offsets[0] = 0.
     */
    private int[] offsets;
    private TextLayout[] items;
    private int count;
    private int selected;
    /**
     * Index of the first visible line.
     */
    private int scrollOffset;
    private int height;
    private int width;
    private MainCanvas host;
    private int lineHeight;
    /**
     * Cleared when an entry starts beyond the visible window and set again when the last entry is
     * selected; paint shows the more-below marker while it is false.
     */
    private boolean scrolledToEnd;
    private boolean focused;
    /**
     * When rangeEnd is 0 or more, paint feeds rangeStart and rangeEnd to the scroll bar instead of
     * the selection and count.
     */
    private int rangeEnd;
    private int rangeStart;
    /**
     * Holds the caller's clip during paint.
     */
    private Rect2 clip;
    private int x;
    private int visibleSize;

    public ScrollList(MainCanvas canvas, int x, int y, int width, int height, int lineHeight) {
        this.cutoff = 0;
        this.capacity = 0;
        this.count = 0;
        this.selected = 0;
        this.scrollOffset = 0;
        this.visibleSize = 0;
        this.scrolledToEnd = true;
        this.focused = false;
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.clip = new Rect2();
        this.host = canvas;
        this.cutoff = 4;
        this.width = width;
        this.height = height;
        this.capacity = 20;
        if (this.capacity < 0) {
            this.capacity = 0;
        }
        this.items = new TextLayout[this.capacity];
        this.offsets = new int[this.capacity];
        // lineHeight must be positive; e.g. height 100 and lineHeight 12 give (100-12)/12 = 7
        // lines.
        this.visibleSize = (height - 2 * PADDING) / lineHeight;
        this.lineHeight = lineHeight;
    }

    public final boolean isFocused() {
        return this.focused;
    }

    public final void setFocused(boolean value) {
        this.focused = value;
    }

    /**
     * Allocates fresh arrays, returns to the top and drops focus.
     */
    public final void reset() {
        this.items = new TextLayout[this.capacity];
        this.offsets = new int[this.capacity];
        this.count = 0;
        this.selected = 0;
        this.scrollOffset = 0;
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.scrolledToEnd = true;
        this.focused = false;
    }

    public final int append(TextLayout layout, boolean replaceOldest) {
        if (this.count >= this.capacity) {
            if (!replaceOldest) {
                return -1;
            }
            removeFirst(0);
        }
        int offset = 0;
        if (this.count > 0) {
            offset = this.offsets[this.count - 1] + heightOf(this.items[this.count - 1]);
        }
        this.offsets[this.count] = offset;
        // An entry starting at or past scrollOffset+visibleSize is out of view, so the more-below
        // marker is enabled.
        if (this.offsets[this.count] >= this.scrollOffset + this.visibleSize) {
            this.scrolledToEnd = false;
        }
        this.items[this.count] = layout;
        this.count++;
        return this.count - 1;
    }

    /**
     * Prepends the entry at index 0, moving the others down one index and their offsets down by
     * its height; a full list first loses its first entry.
     */
    public final boolean insert(TextLayout layout, int position, boolean replaceOldest) {
        if (this.count >= this.capacity) {
            removeFirst(0);
        }
        if (this.count <= 0) {
            return append(layout, false) != -1;
        }
        // arraycopy handles overlapping ranges, so shifting up by one in place works, and index
        // count is in bounds because the list is below capacity here.
        System.arraycopy(this.items, 0, this.items, 1, this.count);
        System.arraycopy(this.offsets, 0, this.offsets, 1, this.count);
        this.offsets[0] = 0;
        this.items[0] = layout;
        this.count++;
        // e.g. existing offsets 0, 2 with a new 3-line entry become 0, 3, 5.
        int h = heightOf(layout);
        for (int i = 1; i < this.count; i++) {
            this.offsets[i] = this.offsets[i] + h;
        }
        return true;
    }

    private void removeFirst(int unused) {
        if (this.count > 0) {
            int h = heightOf(this.items[0]);
            for (int i = 1; i < this.count; i++) {
                this.offsets[i] = this.offsets[i] - h;
            }
            int c = this.count - 1;
            if (c > 0) {
                System.arraycopy(this.items, 1, this.items, 0, c);
                System.arraycopy(this.offsets, 1, this.offsets, 0, c);
            }
            this.count--;
            // Clears the vacated last slot so no stale reference remains.
            this.items[this.count] = null;
            if (this.selected >= this.count) {
                this.selected = this.count - 1;
            }
        }
    }

    /**
     * A kind-0 entry longer than cutoff lines is limited to cutoff, e.g. 7 lines show as 4; other
     * kinds use their full lineCount.
     */
    private int heightOf(TextLayout item) {
        int i = item.kind == 0 && item.lineCount > this.cutoff ? this.cutoff : item.lineCount;
        return i;
    }

    public final TextLayout getCurrent() {
        if (this.count <= 0) {
            return null;
        }
        return this.items[this.selected];
    }

    /**
     * Pixel top of the selection: list top plus padding plus its line distance from scrollOffset
     * times the entry's own lineHeight. It indexes items[selected], so the list must be non-empty.
     */
    public final int getCurrentY() {
        return this.y + PADDING + ((this.offsets[this.selected] - this.scrollOffset) * this.items[this.selected].lineHeight);
    }

    public final int size() {
        return this.count;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Recomputes visibleSize, then scrolls just enough to keep the selection visible: up to its
     * first line if it starts above the window, or down until its last line is the window's last.
     */
    public final void setHeight(int newHeight) {
        this.height = newHeight;
        this.visibleSize = (this.height - (2 * PADDING)) / this.lineHeight;
        if (this.selected >= 0 && this.selected < this.count) {
            this.selected = this.selected;
            if (this.scrollOffset > this.offsets[this.selected]) {
                this.scrollOffset = this.offsets[this.selected];
            }
            // e.g. offset 10, height 3, scrollOffset 5, visibleSize 6: 13-5=8 exceeds 6 by 2, so
            // scrollOffset becomes 7.
            int offset = (this.offsets[this.selected] + heightOf(this.items[this.selected])) - this.scrollOffset;
            if ((offset - this.visibleSize) > 0) {
                this.scrollOffset += (offset - this.visibleSize);
            }
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }

    public final void setWidth(int newWidth) {
        this.width = newWidth;
    }

    public final void paint(Graphics g) {
        // Saves the caller's clip so it can be reapplied at the end.
        this.clip.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setClip(this.x, this.y, this.width, this.height);
        UiPaint.drawInsetBox(this.x, this.y, this.width, this.height, MainCanvas.skin.borderColor, MainCanvas.skin.borderColor, g);
        g.setColor(this.focused ? MainCanvas.skin.focusColor : MainCanvas.skin.idleColor);
        g.drawLine(this.x + 1, this.y, (this.x + this.width) - 2, this.y);
        // The frame is drawn only when focused and the selected entry's changed flag is clear; it
        // starts one pixel above the entry and spans heightOf lines plus 3 pixels.
        if (this.focused && this.count > 0 && this.items[this.selected] != null && !this.items[this.selected].changed) {
            int y2 = ((this.y + PADDING) - 1) + ((this.offsets[this.selected] - this.scrollOffset) * this.items[this.selected].lineHeight);
            UiPaint.drawFramedBox(this.x + 1, y2, (this.width - 4) - 2, (this.items[this.selected].lineHeight * heightOf(this.items[this.selected])) + 3, MainCanvas.skin.trackColor, MainCanvas.skin.trackColor, g);
        }
        // Text is clipped 6 pixels short of the right edge, leaving room for the scroll bar drawn
        // at x+width-4.
        int clipWidth = (this.width - 4) - 2;
        g.setClip(this.x, this.y, clipWidth, this.height);
        for (int entry = 0; entry < this.count; entry++) {
            TextLayout layout = this.items[entry];
            int entryHeight = heightOf(layout);
            // An entry's last line is offset+height-1, so entries ending above scrollOffset are
            // skipped.
            if (((entryHeight + this.offsets[entry]) - 1) >= this.scrollOffset) {
                // entries are ordered by offset, so none after this one is visible either
                if (this.offsets[entry] > ((this.scrollOffset + this.visibleSize) - 1)) {
                    break;
                }
                int row = 0;
                while (row < entryHeight) {
                    if (row + this.offsets[entry] >= this.scrollOffset && row + this.offsets[entry] <= ((this.scrollOffset + this.visibleSize) - 1)) {
                        layout.drawPart(this.x + PADDING, this.y + PADDING + ((row + this.offsets[entry]) - this.scrollOffset) * layout.lineHeight, row, row, MainCanvas.skin.selectColor, entry == this.selected && this.focused, g);
                    }
                    row++;
                }
                // For the focused kind-0 selection that is cut off or does not fit, an icon is
                // drawn at its right, placed from the line after its last row (row equals
                // entryHeight after the loop) and 18 pixels up.
                if (this.focused && entry == this.selected && layout.kind == 0 && (!layout.fits || layout.lineCount > this.cutoff)) {
                    DrawUtil.drawImageAligned(ImageCache.loadImage("/soundstatus.png"), this.x + PADDING + layout.maxWidth - 16, ((this.y + ((row + this.offsets[entry]) - this.scrollOffset) * layout.lineHeight) - 16) - 2, 144, 0, 16, 16, 20, g);
                }
            }
        }
        g.setClip(this.x, this.y, this.width, this.height);
        // Marker at the bottom right while content remains below and the list has focus; its x
        // uses the first entry's maxWidth when there is one.
        if (!this.scrolledToEnd && this.focused) {
            int width = this.width;
            if (this.count > 0) {
                width = this.items[0].maxWidth;
            }
            DrawUtil.drawImageAligned(ImageCache.loadImage("/soundstatus.png"), this.x + PADDING + width - 16, this.y + (this.height - 2) - 16, 144, 0, 16, 16, 12, g);
        }
        // Without an explicit range, the bar appears only when the last entry's end line (offset
        // plus its full lineCount) passes visibleSize, and it reports the selected index out of
        // count.
        if (this.rangeEnd < 0) {
            if (this.count > 0) {
                int bottom = this.offsets[this.count - 1] + this.items[this.count - 1].lineCount;
                if (bottom > this.visibleSize) {
                    this.host.drawScrollBar(this.selected, this.count, (this.x + this.width) - 4, this.y, this.height, g);
                }
            }
        } else {
            this.host.drawScrollBar(this.rangeStart, this.rangeEnd, (this.x + this.width) - 4, this.y, this.height, g);
        }
        DrawUtil.applyClip(this.clip, g);
    }

    private int indexAt(int lineOffset) {
        for (int i = 0; i < this.count - 1; i++) {
            if (lineOffset >= this.offsets[i] && lineOffset < this.offsets[i + 1]) {
                return i;
            }
        }
        return this.count - 1;
    }

    /**
     * Scrolls so the last entry's final line is the window's last, clamped to 0; e.g. offset 20,
     * height 4, visibleSize 7 gives 17. Returns false when it is already selected or the list is
     * empty.
     */
    public final boolean selectLast() {
        if (this.selected >= this.count - 1) {
            return false;
        }
        this.selected = this.count - 1;
        this.scrollOffset = (this.offsets[this.selected] + heightOf(this.items[this.selected])) - this.visibleSize;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        this.scrolledToEnd = true;
        return true;
    }

    // number keys: '3' first entry, '6' last entry, '1' page up, '4' page down
    public final boolean handleKey(int keyCode) {
        // A true result means the key was handled.
        if (!this.focused || this.count <= 0) {
            return false;
        }
        if (keyCode == 51) {
            if (this.selected <= 0) {
                return false;
            }
            this.scrollOffset = 0;
            this.selected = 0;
            return true;
        } else if (keyCode == 54) {
            return selectLast();
        } else {
            if (keyCode == 49) {
                if (this.selected <= 0) {
                    return false;
                }
                int tmp = this.offsets[this.selected] - this.visibleSize;
                if (tmp < 0) {
                    this.selected = 0;
                } else {
                    this.selected = indexAt(tmp);
                }
                if (this.scrollOffset > this.offsets[this.selected]) {
                    this.scrollOffset = this.offsets[this.selected];
                }
                return true;
            } else if (keyCode == 52) {
                if (this.selected < this.count - 1) {
                    // Page down advances a full page; if that would pass the list's last line, the
                    // window is pinned to the end and the last entry selected.
                    this.scrollOffset += this.visibleSize;
                    if (this.scrollOffset + this.visibleSize > this.offsets[this.count - 1] + heightOf(this.items[this.count - 1])) {
                        this.scrollOffset = (this.offsets[this.count - 1] + heightOf(this.items[this.count - 1])) - this.visibleSize;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        this.selected = this.count - 1;
                    } else {
                        // Otherwise it picks the entry covering the line a page below the
                        // selection's start and scrolls further if that entry's bottom still lies
                        // outside the window.
                        this.selected = indexAt(this.offsets[this.selected] + this.visibleSize);
                        int offset = (this.offsets[this.selected] + heightOf(this.items[this.selected])) - this.scrollOffset;
                        if ((offset - this.visibleSize) > 0) {
                            this.scrollOffset += (offset - this.visibleSize);
                        }
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        if (this.selected == this.count - 1) {
                            this.scrolledToEnd = true;
                        }
                    }
                    return true;
                }
                return false;
            } else {
                // Other keys go through the canvas game-action mapping, where 1 and 6 are the MIDP
                // Canvas UP and DOWN values.
                int action = this.host.gameCanvas.getGameAction(keyCode);
                if (action == 1) {
                    if (this.selected <= 0) {
                        return false;
                    }
                    this.selected--;
                    // Moving up scrolls only when the new selection starts above the window.
                    if (this.scrollOffset > this.offsets[this.selected]) {
                        this.scrollOffset = this.offsets[this.selected];
                    }
                    return true;
                } else if (action != 6) {
                    return false;
                } else {
                    if (this.selected >= this.count - 1) {
                        return false;
                    }
                    this.selected++;
                    // Moving down scrolls by the overshoot of the new entry's last line; e.g.
                    // offset 9, height 2, scrollOffset 4, visibleSize 6: 11-4=7 exceeds 6 by 1, so
                    // scrollOffset becomes 5.
                    int offset3 = (this.offsets[this.selected] + heightOf(this.items[this.selected])) - this.scrollOffset;
                    if ((offset3 - this.visibleSize) > 0) {
                        this.scrollOffset += (offset3 - this.visibleSize);
                    }
                    if (this.selected == this.count - 1) {
                        this.scrolledToEnd = true;
                    }
                    return true;
                }
            }
        }
    }
}
