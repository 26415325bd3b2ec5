/*
 * Abstract base for paintable UI components that holds an id, a name, a title and a description,
 * plus focus state tied to a dirty flag and an attached Rect2. Subclasses override the empty key
 * and show/hide hooks and implement paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseComponent {
    public final int componentId;
    private String name;
    protected String title;
    protected String description;
    private boolean focused;
    private Rect2 listener;
    /**
     * Package-visible, so same-package code can set it directly; setFocused(true) sets it, and
     * blur or clearDirty clears it.
     */
    boolean dirty;
    protected ScreenEvent parent;

    public BaseComponent(int id, String name) {
        this.title = "";
        this.description = "";
        this.focused = false;
        this.listener = null;
        this.dirty = false;
        this.componentId = id;
        this.name = name;
    }

    public void onKeyDown(int keyCode) {}
    public void onKeyUp(int keyCode) {}
    public void show() { onShow(); }
    public void onShow() {}
    public void onHide() {}
    public boolean isSelectable() { return false; }
    protected void setParent(ScreenEvent parent) { this.parent = parent; }
    public abstract void paint(Graphics g);

    public final String getTitle() {
        // A null stored through setTitle reads back as "", so callers never see null.
        if (title == null) title = "";
        return title;
    }

    public final String getDescription() {
        if (description == null) description = "";
        return description;
    }

    public final void setTitle(String title) { this.title = title; }
    public final void setDescription(String desc) { this.description = desc; }

    public final String getName() { return name == null ? "" : name; }
    public final void setName(String name) { this.name = name; }

    /**
     * Gaining focus marks the component dirty. Losing focus clears dirty and drops the listener,
     * so a listener set while focused does not outlive the blur.
     */
    public final void setFocused(boolean goingDown) {
        this.focused = goingDown;
        if (!goingDown) {
            this.dirty = false;
            this.listener = null;
        } else {
            this.dirty = true;
        }
    }

    /**
     * The flag argument is not read; dirty is cleared whatever is passed.
     */
    public final void clearDirty(boolean flag) { this.dirty = false; }
    public final boolean isDirty() { return dirty; }
    public final boolean isFocused() { return focused; }
    public final void setListener(Rect2 listener) { this.listener = listener; }
    public final Rect2 getListener() { return listener; }
}
