/*
 * Couples two HttpRequest objects, set by its constructor into package-visible fields.
 */
package unnamed;

public final class RequestPair {
    HttpRequest first;
    HttpRequest second;

    public RequestPair(HttpRequest first, HttpRequest second) {
        this.first = first;
        this.second = second;
    }
}
