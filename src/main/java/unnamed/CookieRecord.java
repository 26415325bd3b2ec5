/*
 * Groups flags with name, value, domain, path and expiry strings; construction sets each to null
 * or zero.
 */
package unnamed;

final class CookieRecord {
    byte flags;
    String name;
    String value;
    String domain;
    String path;
    String expires;

    CookieRecord(ServiceMenu menu) {
        flags = 0;
        name = null;
        value = null;
        domain = null;
        path = null;
        expires = null;
    }

}
