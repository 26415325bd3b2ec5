package unnamed;

import java.util.Vector;

/**
 * 含多个标签页 (BaseComponent) 的全屏面板
 */
public abstract class ScreenEvent extends Panel {
    private final Vector tabs = new Vector();
    private int selected = -1;

    public ScreenEvent(GameScreen2 host) {
        super(host);
    }

    /** 标签页区域的宽度 */
    public abstract int getPanelWidth();

    /** 标签页区域的高度 */
    public abstract int getPanelHeight();

    protected abstract void handleKey(int keyCode);

    protected void onCommand(int keyCode) {
        handleKey(keyCode);
    }

    public final int getWidth() {
        return getPanelWidth();
    }

    public final int getHeight() {
        return getPanelHeight();
    }

    public void updateLayout() {
    }

    public void onBoundsChanged() {
        onSizeChanged(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }

    public void onSizeChanged(int x, int y, int width, int height) {
        updateLayout();
    }

    public final void addTab(BaseComponent tab) {
        setupSlot(tab, tabs.size());
    }

    /** 把标签页放到 index 位置 (已有则移动) */
    public final void setupSlot(BaseComponent tab, int index) {
        BaseComponent current = currentComponent();
        tabs.removeElement(tab);
        if (index > tabs.size()) {
            index = tabs.size();
        } else if (index < 0) {
            index = 0;
        }
        tabs.insertElementAt(tab, index);
        tab.setParent(this);
        selected = current == null ? 0 : tabs.indexOf(current);
        if (current == null) {
            tab.show();
        }
    }

    public final void updateTab(BaseComponent tab, int index) {
        setupSlot(tab, index);
    }

    public final void removeTab(BaseComponent tab) {
        BaseComponent current = currentComponent();
        if (tabs.removeElement(tab)) {
            if (tab == current) {
                tab.onHide();
                selected = tabs.isEmpty() ? -1 : 0;
                if (currentComponent() != null) {
                    currentComponent().show();
                }
            } else {
                selected = tabs.indexOf(current);
            }
        }
    }

    // GameScreen removes and selects its tabs under these names (overloads of its Callback methods)
    public final void onFailure(BaseComponent tab) {
        removeTab(tab);
    }

    public final void onCancel(BaseComponent tab) {
        selectTab(tab);
    }

    public final void selectTab(BaseComponent tab) {
        int index = tabs.indexOf(tab);
        if (index >= 0) {
            selectIndex(index);
        }
    }

    public final BaseComponent getCurrentTab() {
        return currentComponent();
    }

    public final BaseComponent currentComponent() {
        return selected >= 0 && selected < tabs.size() ? (BaseComponent) tabs.elementAt(selected) : null;
    }

    public final int itemCount() {
        return tabs.size();
    }

    public final BaseComponent itemAt(int index) {
        return index >= 0 && index < tabs.size() ? (BaseComponent) tabs.elementAt(index) : null;
    }

    public final int selectedIndex() {
        return selected;
    }

    public boolean selectIndex(int index) {
        if (index < 0 || index >= tabs.size()) {
            return false;
        }
        BaseComponent previous = currentComponent();
        selected = index;
        BaseComponent next = currentComponent();
        if (previous != next) {
            if (previous != null) {
                previous.onHide();
            }
            next.show();
        }
        return true;
    }

    public boolean selectNext() {
        return tabs.isEmpty() ? false : selectIndex((selected + 1) % tabs.size());
    }

    public boolean selectPrevious() {
        return tabs.isEmpty() ? false : selectIndex((selected - 1 + tabs.size()) % tabs.size());
    }

    /** 画布上的当前面板 */
    public final Panel getCurrent() {
        return this.host.getCurrent();
    }
}
