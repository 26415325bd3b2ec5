package unnamed;

/**
 * HTTP 请求 (请求, 应答) 的回调
 */
public interface PairListener {
    void onPairAdded(HttpRequest request, HttpRequest response);

    void onPairRemoved(HttpRequest request, HttpRequest response);

    boolean isPairValid(HttpRequest request, HttpRequest response, int progress);
}
