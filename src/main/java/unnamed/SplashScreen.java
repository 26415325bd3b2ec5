/*
 * Single full-screen idle panel with a logo, shown once the app has stayed eligible for longer
 * than the timeout and removed on any command or refresh. update must be called repeatedly to
 * drive the timer; dismiss resets it, restores the skin saved during paint and closes the panel if
 * it is on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.tencent.kqq2006.SoftKeys;

/**
 * 闪屏
 */
public final class SplashScreen extends Panel {

    private static SplashScreen instance;

    private MainCanvas game;

    // 是否在显示
    private boolean shown = false;

    // 显示前的空闲间隔
    private int timeoutMillis = 180000;

    //  计时器
    private long lastTick = -1L;

    public static synchronized SplashScreen getInstance(MainCanvas game) {
        if (instance == null) {
            instance = new SplashScreen(game);
        }
        return instance;
    }

    private SplashScreen(MainCanvas game) {
        super(game.gameCanvas);
        this.game = game;
        this.setActive(false);
    }

    /**
     * 检查是否需要显示闪屏
     */
    public final void update() {
        // Every condition must hold in the same call; a failing one does not reset lastTick, so
        // elapsed time counts from the last dismiss, resetTimer or first ready call.
        boolean ready = AppEngine.isRemembered() && AppEngine.isOnline() && !BusyState.isBusy() && !this.shown && this.game.gameCanvas.isShowing() && (!ScrollTextPanel.isShown() || this.game.promptBox.isDismissed()) && !this.game.menuPanel.loggingIn && !AppEngine.isSyncing();

        if (ready) {
            if (this.lastTick <= 0L) {
                this.lastTick = System.currentTimeMillis();
            }

            long now = System.currentTimeMillis();

            // 180000 ms is three minutes; Math.abs also lets the panel appear if the clock moves
            // backwards by that much.
            if (Math.abs(now - this.lastTick) > (long) this.timeoutMillis) {
                this.shown = true;
                this.game.gameCanvas.showPanel(this, true);
                this.host.repaint();
                AppEngine.startPoll();
                this.lastTick = now;
            }
        }
    }

    /**
     * 响应命令
     *
     * @param command 命令
     */
    protected final void onCommand(int command) {
        instance.dismiss();   // S652: any key returns
    }

    public final boolean isShown() {
        return this.shown;
    }

    /**
     * Returns the same flag as isShown.
     */
    public final boolean isReady() {
        return this.shown;
    }

    // 用户操作后移除省电画面并重新计时
    public final void refresh() {
        // Replaces Panel's repaint, so any refresh request removes the panel and restarts the idle
        // count.
        this.dismiss();
    }

    public final void resetTimer() {
        this.lastTick = System.currentTimeMillis();
    }

    // 移除闪屏
    public final void dismiss() {
        // The timer restarts even when the panel is not shown, so each call postpones the next
        // display by a full timeout.
        this.lastTick = System.currentTimeMillis();
        if (this.shown) {
            AppEngine.stopPoll();
            if (this.equals(this.game.gameCanvas.getTopPanel())) {
                this.game.applySkin(this.savedSlot);
                this.game.gameCanvas.closeTopPanel();
            }

            if (this.game.messageBox != null && ScrollTextPanel.isShown()) {
                this.game.messageBox.setVisible(false);
            }

            ImageCache.evict("/logo.png");
            PopupMenu.markChanged();
            this.shown = false;
        }
    }

    /**
     * Skin index in use before paint switched to skin 0, restored by dismiss.
     */
    private int savedSlot;

    protected final void paint(Graphics graphics) {
        // Only a nonzero index is saved, so repaints after the switch to 0 keep the original
        // value.
        if (this.game.getColorIndex() != 0) {
            this.savedSlot = this.game.getColorIndex();
            this.game.applySkin(0);
        }

        graphics.setFont(TextRenderer.titleFont);
        graphics.setColor(1651016);
        graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        // Anchor 3 centres the logo on both axes; anchor 17 below puts the caption's top centre
        // just under the logo, drawn in white (16777215).
        graphics.drawImage(ImageCache.loadImage("/logo.png"), this.bounds.width / 2, this.bounds.height / 2, 3);
        graphics.setColor(16777215);
        graphics.drawString(QqStringTable.getString(653), this.bounds.width / 2, this.bounds.height / 2 + ImageCache.loadImage("/logo.png").getHeight() / 2, 17);
        graphics.setFont(TextRenderer.normalFont);
        MainCanvas.drawTextBar(this.host.getClientArea(), QqStringTable.getString(652), "", graphics);
    }
}
