package unnamed;

/**
 * 补全服务器配置的网址 (加上 sid 等参数)
 */
public final class TextFormatter {

    public static String format(MainCanvas app, String url) {
        return ResourceRegistry.composeTextFromKey(url, -1, "");
    }
}
