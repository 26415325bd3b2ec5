/*
 * Plain holder of a proxy's type, host, port and path.
 */
package unnamed;

public final class ProxyInfo {
    public short type;
    public String host;
    public short port;
    public String path;
}
