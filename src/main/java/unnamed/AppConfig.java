package unnamed;

/**
 * 本地存储 (RMS) 中各项设置的编号
 */
public final class AppConfig {
    public static final int skinKey = 1;
    public static final int savedConfigKey = 2;
    public static final int upHintKey = 3;
    public static final int downHintKey = 4;
    public static final int key0HintKey = 5;
    public static final int key1HintKey = 6;
    public static final int key4HintKey = 7;
    public static final int key7HintKey = 8;
    public static final int key9HintKey = 9;
    public static final int starHintKey = 10;
    public static final int hashHintKey = 11;
    public static final int defaultPrefKey = 12;
    public static final int historyEnabledKey = 13;
    public static final int historyCountKey = 14;
    public static final int historyDataKey = 15;
    public static final int flagRecordId = 16;
    public static final int countRecordId = 17;
    public static final int dataRecordId = 18;
    public static final int storeIdBase = 19;
}
