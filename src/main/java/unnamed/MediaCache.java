package unnamed;

/**
 * 退出时释放媒体数据
 */
public final class MediaCache {

    public static void clear() {
        PicPreviewScreen.reset();
        System.gc();
    }
}
