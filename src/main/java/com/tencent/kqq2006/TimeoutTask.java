package com.tencent.kqq2006;

import java.util.TimerTask;

/**
 * Start-up watchdog: if preparing the record stores has not finished in time, the MIDlet quits.
 */
final class TimeoutTask extends TimerTask {

    private final MainMIDlet midlet;

    TimeoutTask(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        this.midlet.notifyDestroyed();
    }
}
