package unnamed;

// Error reports of the group (109) replies, shown through RecentBuddyCache.
public final class EventDispatcher {
    public static boolean reportFailure(int command, String text) {
        return RecentBuddyCache.reportErrorWithText(command, text);
    }

    public static int reportError(int command, int subCommand, int resultCode, String detail) {
        return RecentBuddyCache.reportSubError(command, subCommand, resultCode, detail);
    }
}
