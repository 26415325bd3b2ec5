/*
 * Holds a request url and method, GET by default, with redirects off.
 */
package unnamed;

public final class HttpRequest2 extends TreeNode {

    public boolean followRedirects = false;

    public String url;

    public String method = "GET";
}
