/*
 * Runs on a timer for one page of the canvas that an OpenAction belongs to. It aborts that page if
 * it is still loading and chooses a polling step from the page index and the canvas state. It then
 * fits the page to the canvas bounds, redraws, clears the polling flag and calls the display's
 * onOpen. Exceptions are printed, and the task cancels itself after each run.
 */
package unnamed;

import java.util.TimerTask;

final class PollTask extends TimerTask {
    private OpenAction owner;

    PollTask(OpenAction oa) {
        owner = oa;
    }

    public final void run() {
        try {
            if (owner.owner.pages[owner.index].isLoading()) {
                owner.owner.pages[owner.index].abort();
                if (owner.owner.pageLoader != null) {
                    owner.owner.pageLoader.release();
                }
            }

            // Index 2 finishes when the page is ready, and index 0 retries when one is pending.
            // Index 3 aborts, prepares a retry and, with no error or message, switches to state 3
            // and retries. Other cases call startPoll.
            if (BrowserCanvas.isPageReady(owner.owner) && owner.index == 2) {
                BrowserCanvas.finishPoll(owner.owner);
            } else {
                if (BrowserCanvas.isRetryPending(owner.owner) && owner.index == 0) {
                    BrowserCanvas.retryPoll(owner.owner);
                } else if (owner.index == 3) {
                    if (owner.owner.pages[owner.index].isLoading()) {
                        owner.owner.pages[owner.index].abort();
                    }

                    BrowserCanvas.prepareForRetry(owner.owner);
                    BrowserCanvas.setPollState(owner.owner, BrowserCanvas.resolveTab(owner.owner));
                    if (!owner.owner.pages[owner.index].hasError() && owner.owner.pages[owner.index].getMessage() == null) {
                        BrowserCanvas.setPollState(owner.owner, 3);
                        BrowserCanvas.retryAt(owner.owner, owner.index);
                    }
                } else {
                    BrowserCanvas.startPoll(owner.owner, owner.index, 2);
                }
            }

            owner.owner.pages[owner.index].setBounds((short) BrowserCanvas.getBounds(owner.owner).x, (short) BrowserCanvas.getBounds(owner.owner).y,
                    (short) BrowserCanvas.getBounds(owner.owner).width, (short) BrowserCanvas.getBounds(owner.owner).height);
            owner.owner.pages[owner.index].hashCode();
            owner.owner.refresh();
            BrowserCanvas.setPolling(owner.owner, false);
            owner.owner.display.onOpen();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        cancel();
    }

}
