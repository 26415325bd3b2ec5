package com.tencent.kqq2006;

/**
 * Last start-up step, run on its own thread once the screens exist: frees what the start-up left behind.
 */
final class WorkerTask implements Runnable {

    public final void run() {
        AppContext.engine.loadController();   // the browser controller the home grid waits for (loadedFlag)
        System.gc();
    }
}
