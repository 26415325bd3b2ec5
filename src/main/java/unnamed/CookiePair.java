/*
 * Name and value from CookieParser.parsePair; value stays null when nothing follows.
 */
package unnamed;

public final class CookiePair {
    public String name;
    public String value;
}
