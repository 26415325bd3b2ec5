package com.tencent.kqq2006;

/**
 * Device facts under the names ImageMessageView uses; the values come from SoftKeys.
 */
public final class DeviceConfig {

    /** Pictures in messages are decoded and shown. */
    public static boolean debugMode = SoftKeys.ready;

    public static int getPlatform() {
        return SoftKeys.getPlatformId();
    }

    public static int getSoftKeyLeft() {
        return SoftKeys.getShiftA();
    }

    public static int getSoftKeyCenter() {
        return SoftKeys.middleSoftKey();
    }

    public static int getSoftKeyRight() {
        return SoftKeys.getShiftB();
    }
}
