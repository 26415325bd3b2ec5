package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// buddy-group list of the group manager: rows of IndexedLabel (group slot, server id, name);
// in selecting mode the focused group is moved up and down to change the order
public final class FileList {
    public Vector items = new Vector();
    public int selectedIndex = 0;
    public int scrollOffset = 0;
    public int visibleRows = 1;
    private MainCanvas host;
    private boolean enabled = false;
    private boolean selecting = false;
    private boolean locked = false;
    private int[] ids = null;

    public FileList(MainCanvas host) {
        this.host = host;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public final boolean isMarked() {
        return selecting;
    }

    // the order was changed since setIds
    public final boolean hasMarks() {
        if (ids == null) {
            return false;
        }
        int size = items.size();
        if (size != ids.length) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            if (((IndexedLabel) items.elementAt(i)).index != ids[i]) {
                return true;
            }
        }
        return false;
    }

    // sends the new order of the groups and forgets the old one
    public final void clearMarks() {
        if (hasMarks()) {
            int size = items.size();
            int[] slots = new int[size];
            int[] values = new int[size];
            for (int i = 0; i < size; i++) {
                IndexedLabel item = (IndexedLabel) items.elementAt(i);
                slots[i] = item.index;
                values[i] = item.extra;
            }
            AppEngine.updateLogIndices(size, slots, values);
            ids = slots;
        }
    }

    public final void setIds(int[] ids) {
        this.ids = ids;
    }

    public final void clear() {
        ids = null;
        enabled = false;
    }

    // deletes the focused group
    public final void refresh() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            AppEngine.removeLogEntry(((IndexedLabel) items.elementAt(selectedIndex)).index);
        }
    }

    // the list is rebuilt between lock and unlock
    public final synchronized void lock() {
        locked = true;
        items.removeAllElements();
    }

    public final synchronized void unlock() {
        locked = false;
        if (selectedIndex > items.size() - 1) {
            selectedIndex = items.size() - 1;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        }
    }

    public final synchronized void handleKey(int key) {
        int size = items.size();
        if (locked || size == 0) {
            return;
        }
        int action = host.gameCanvas.getGameAction(key);
        int target = selectedIndex;
        if (action == 1 || key == 50) {
            target = selectedIndex > 0 ? selectedIndex - 1 : size - 1;
        } else if (action == 6 || key == 56) {
            target = selectedIndex < size - 1 ? selectedIndex + 1 : 0;
        } else if (key == 49) {
            target = selectedIndex - visibleRows < 0 ? 0 : selectedIndex - visibleRows;
        } else if (key == 52) {
            target = selectedIndex + visibleRows > size - 1 ? size - 1 : selectedIndex + visibleRows;
        } else if (key == 51) {
            target = 0;
        } else if (key == 54) {
            target = size - 1;
        }
        if (target == selectedIndex) {
            return;
        }
        if (selecting && !enabled) {
            Object moved = items.elementAt(selectedIndex);
            items.removeElementAt(selectedIndex);
            items.insertElementAt(moved, target);
        }
        selectedIndex = target;
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex > scrollOffset + visibleRows - 1) {
            scrollOffset = selectedIndex - visibleRows + 1;
        }
    }

    public final synchronized void paint(Graphics g) {
        int width = host.getWidth2();
        int top = 24;
        int rowHeight = g.getFont().getHeight() + 4;
        visibleRows = (host.getHeight() - top - 24 - 4) / rowHeight;
        if (visibleRows < 1) {
            visibleRows = 1;
        }
        if (locked) {
            return;
        }
        int size = items.size();
        int rows = Math.min(visibleRows, size - scrollOffset);
        for (int i = 0; i < rows; i++) {
            int index = i + scrollOffset;
            IndexedLabel item = (IndexedLabel) items.elementAt(index);
            int y = top + 2 + i * rowHeight;
            if (index == selectedIndex) {
                MainCanvas.drawSelection(3, y, width - 5 - 6, rowHeight, g);
                g.setColor(MainCanvas.skin.selectedTextColor);
                if (selecting) {
                    // arrows beside the group being moved
                    int cx = width - 5 - 12;
                    g.fillTriangle(cx, y + 2, cx - 4, y + rowHeight / 2 - 1, cx + 4, y + rowHeight / 2 - 1);
                    g.fillTriangle(cx, y + rowHeight - 2, cx - 4, y + rowHeight / 2 + 1, cx + 4, y + rowHeight / 2 + 1);
                }
            } else {
                g.setColor(MainCanvas.skin.textColor);
            }
            g.drawString(item.label, 8, y + 2, 20);
        }
        MainCanvas.drawSliderTrack(selectedIndex, size, visibleRows, width - 5, top, host.getHeight() - top - 24, g);
    }
}
