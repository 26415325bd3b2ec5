package unnamed;

// Connection scheduler of the IM link: connects to the current server on start(), sends the queued
// frames every tick and turns socket errors into a move to the next server (during login) or an
// error report (afterwards).
public final class Scheduler implements CallbackHandler {
    private String url = null;
    private boolean active = false;
    private boolean waiting = false;
    private int ticks = 0;
    private String key = null;

    public final String getUrl() {
        if (url == null || url.length() == 0)
            url = ResourceRegistry.getTitleText();
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getAddress() {
        return url;
    }

    // Connects to the current server; a login being started reconnects.
    public final void start() {
        Dispatcher dispatcher = AppEngine.sTc;
        if (AppEngine.sRmm.isActive())
            dispatcher.disconnect();
        dispatcher.setServer(getUrl());
        dispatcher.connect();
        waiting = true;
        ticks = 0;
    }

    // Stops waiting for the server.
    public final void cancel() {
        waiting = false;
        ticks = 0;
    }

    public final boolean isSyncing() {
        return waiting;
    }

    public final void shutdown() {
        cancel();
        AppEngine.sTc.disconnect();
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    // Keep-alive failed: drop the link and tell the user.
    public final void schedule(int error) {
        shutdown();
        AppEngine.sRmm.stop();
        RecentBuddyCache.reportError(error);
    }

    public final void tick() {
        AppEngine.sTc.process();
        if (waiting)
            ticks++;
    }

    public final void onFinish() {
        waiting = false;
        ticks = 0;
    }

    public final void onError(int error, String message) {
        waiting = false;
        if (AppEngine.sSmm.isActive()) {
            AppEngine.sSmm.onError(error);
            return;
        }
        if (!AppEngine.sRmm.reportFailure(error)) {
            AppEngine.sTc.disconnect();
            if (AppEngine.sRmm.isInSession())   // not the link the log-out dropped
                RecentBuddyCache.reportError(error);
        }
    }

    public final void onResult(Packet2 result) {
    }
}
