/*
 * Two operations: combining a base with a relative string, and reading a connection's body.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public interface HttpResponseParser {
    String resolve(String base, String relative);

    String readBody(HttpConnection connection);
}
