package unnamed;

import com.tencent.kqq2006.AppContext;

/**
 * Whether background HTTP work is going on (the power-save screen waits for it to end).
 */
public final class BusyState {

    public static boolean isBusy() {
        return AppContext.requestPool != null && AppContext.requestPool.isBusy();
    }
}
