package unnamed;

/**
 * 退出时停止网络请求: 请求池的工作线程随 MIDlet 结束, 此处没有另外的缓存
 */
public final class NetCache {

    public static void stop() {
    }

    public static void clear() {
    }
}
