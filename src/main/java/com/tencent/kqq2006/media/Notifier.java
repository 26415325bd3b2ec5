package com.tencent.kqq2006.media;

import com.tencent.kqq2006.stats.Stats;

/**
 * Counters of the buddy-list banner and service entries; kept with the portal counters of Stats.
 */
public final class Notifier {

    /** Times the buddy list was shown. */
    public static int pending;

    /** A banner was shown. */
    public static void add(long id) {
        Stats.logShow(id);
    }

    /** A banner was opened. */
    public static void remove(long id) {
        Stats.logItemClick(id);
    }

    /** A service entry was opened. */
    public static void clear(long id) {
        Stats.logItemClick(id);
    }

    public static void update() {
        Stats.flush();
    }
}
