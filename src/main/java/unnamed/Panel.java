/*
 * Base for screens drawn inside a GameScreen2 host: subclasses implement paint and override the
 * empty hooks, while the base keeps bounds in step with the host's client area and routes
 * commands, bounds and visibility changes to those hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 面板类
 *
 */
public abstract class Panel {

    protected GameScreen2 host;

    protected Rect2 bounds;

    private boolean active = false;

    /**
     * Stays 1 for every panel, as nothing in this class assigns it.
     */
    private int zOrder = 1;

    /**
     * Takes the size of the host's client area with its origin reset to 0,0.
     */
    public Panel(GameScreen2 host) {
        this.host = host;
        this.bounds = new Rect2(host.getClientArea());
        Rect2 area = this.bounds;
        this.bounds.y = 0;
        area.x = 0;
    }

    /**
     * Leaves host and bounds null; a subclass using this must set them before calling any method
     * that reads them.
     */
    public Panel() {
    }

    protected void onShow() {
    }

    /**
     * Passing false keeps the current bounds; nothing here restores the client-area size.
     */
    public final void setFullScreen(boolean full) {
        if (full) {
            this.bounds = new Rect2(this.host.getScreenBounds());
        }
    }

    /**
     * The force flag is not read; bounds change only when the client area differs, and setBounds
     * then also fires onBoundsChanged.
     */
    protected void updateBounds(boolean force) {
        Rect2 newBounds = this.host.getClientArea();
        // 如果面板范围更改
        if (!newBounds.equals(this.bounds)) {
            this.bounds.set(newBounds.x, newBounds.y, newBounds.width, newBounds.height);
            this.setBounds(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
    }

    /**
     * 响应命令
     *
     * @param command 命令
     */
    protected void onCommand(int command) {
    }

    /**
     * 分派command
     *
     * @param command 命令
     */
    public void dispatchCommand(int command, boolean flag) {
        this.onCommand(command);
    }

    /**
     * 响应event，默认忽略事件
     *
     * @param event 事件
     */
    protected void onEvent(int event) {
    }

    /**
     * 绘制区域
     *
     * @param g 画笔
     */
    protected abstract void paint(Graphics g);

    /**
     * 面板是否活动
     */
    public boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final int getZOrder() {
        return this.zOrder;
    }

    /**
     * 获取面板实际范围
     */
    public final Rect2 getBounds() {
        return this.bounds;
    }

    public void refresh() {
        this.host.repaint();
    }

    /**
     * 设置面板的范围
     */
    public void setBounds(int x, int y, int width, int height) {
        this.bounds.set(x, y, width, height);
        this.onBoundsChanged();
    }

    public void onBoundsChanged() {
    }

    protected void onKeyReleased(int keyCode) {
    }

    protected void onPointer(int x, int y) {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void setVisible(boolean visible) {
        this.onVisibilityChanged(visible);
    }
}
