/*
 * Component tied to a BrowserCanvas that starts a page open and acts as the Callback for the
 * loading dialog. show records the index, marks the page loading, schedules a PollTask 1000 ms
 * out, configures the dialog and refreshes. onShow opens the current tab, and onHide cancels the
 * pending task. A failure clears the dialog and shows error 10002, while a cancel only clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class OpenAction extends BaseComponent implements Callback {
    int index;
    private PollTask timer;
    final BrowserCanvas owner;

    public OpenAction(BrowserCanvas owner, int id, String label, int index) {
        super(id, label);
        this.owner = owner;
        this.index = index;
    }

    /**
     * Not selectable only when tab and page state are both non-blank and no ScrollTextPanel is
     * shown.
     */
    public final boolean isSelectable() {
        if (!BrowserCanvas.getTabState(this.owner).isBlank() && !BrowserCanvas.getPageState(this.owner).isBlank() && !ScrollTextPanel.isShown()) {
            return false;
        } else {
            return true;
        }
    }

    public final void onKeyDown(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Before the session is ready every key is forwarded; afterwards only game actions 2 and 5
     * (LEFT and RIGHT in MIDP Canvas numbering) are.
     */
    public final void handleKey(int keyCode) {
        int gameAction;
        if (!BrowserCanvas.isSessionReady(this.owner) || (gameAction = this.owner.display.getGameAction(keyCode)) == 2 || gameAction == 5) {
            BrowserCanvas.dispatchKey(this.owner, keyCode, true, false);
        }

    }

    public final void paint(Graphics graphics) {
        BrowserCanvas.paintOpen(this.owner, graphics, true);
    }

    public final void onHide() {
        // Nulling the task after cancelling lets the next show schedule a fresh one.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    public final void show() {
        BrowserCanvas.setCurrentIndex(this.owner, this.index);
        BrowserCanvas.setPageLoading(this.owner, true);
        this.timer = new PollTask(this);
        this.owner.display.schedule(this.timer, 1000L, false);
        String title = "正在打开";
        OpenAction action = this;
        // Registers this Callback under BrowserCanvas.dialogTag, then sets the message and button
        // from string table entries 516 and 2 and a fixed title.
        this.owner.loadingDialog.setListener(BrowserCanvas.dialogTag, action);
        action.owner.loadingDialog.setMessage(QqStringTable.getString(516));
        action.owner.loadingDialog.setButtonText(QqStringTable.getString(2));
        action.owner.loadingDialog.setTitle(title);
        BrowserCanvas canvas = this.owner;
        this.owner.pages[BrowserCanvas.getPageIndex(this.owner)].hashCode();
        canvas.refreshPage();
    }

    public final void onShow() {
        BrowserCanvas.openPage(this.owner, this.owner.getCurrentTab());
    }

    public final void onSuccess(Object result) {
    }

    public final void onFailure(Object result) {
        this.owner.loadingDialog.clear();
        this.owner.showErrorCode(10002);
    }

    public final void onCancel(Object result) {
        this.owner.loadingDialog.clear();
    }
}
