/*
 * Runs the startup work that initialize hands to a background thread, in a fixed order. It builds
 * the AppEngine, loads and applies config, and rebinds the session. It then uploads and resets any
 * loaded stats, builds the screens and starts the worker; each step reads state set by earlier
 * ones.
 */
package com.tencent.kqq2006;

import unnamed.AppEngine;

final class InitTask implements Runnable {
    public void run() {
        AppContext.connection = new AppEngine(SoftKeys.getUserAgent(), true, AppContext.messageQueue);
        AppEngine.loadConfig(AppContext.requestPool);
        AppEngine.setChannel(AppContext.packetHandler.token);
        AppContext.messageQueue.applyConfig();
        AppContext.engine.setSession(AppContext.connection, AppContext.messageQueue);
        if (AppContext.packetHandler.isLoaded()) {
            String data = AppContext.packetHandler.serialize();
            if (data.length() > 0) {
                AppContext.sendLog(data);
            }
            AppEngine.setSyncKey(AppContext.packetHandler.toReport());
            AppContext.packetHandler.reset();
        }
        AppContext.engine.initScreens();
        AppContext.startWorker();
    }
}
