/*
 * Timer task that, while the compose screen is pending, sends the first queued text segment on
 * each run and removes it. It clears the pending state once the segment list is null or empty, so
 * a list of three segments drains over three runs.
 */
package unnamed;

import java.util.TimerTask;

final class MessageQueueTask extends TimerTask {
    private SmsComposeScreen screen;

    MessageQueueTask(SmsComposeScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        if(!SmsComposeScreen.isPending(this.screen)) {
            return;
        }

        if(SmsComposeScreen.getSegments(this.screen) != null && SmsComposeScreen.getSegments(this.screen).size() > 0) {
            String segment = (String)SmsComposeScreen.getSegments(this.screen).elementAt(0);
            // The segment is removed only after sendText returns.
            SmsComposeScreen.sendText(this.screen, segment);
            SmsComposeScreen.getSegments(this.screen).removeElementAt(0);
        }

        if(SmsComposeScreen.getSegments(this.screen) == null || SmsComposeScreen.getSegments(this.screen).size() == 0) {
            this.screen.clearPending();
        }

    }
}
