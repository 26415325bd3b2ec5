package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * One HTTP request queued on a ServerConfig pool. The pool hands the listener the request and a second
 * HttpRequest that holds the response (status, headers, body bytes, redirect location).
 */
public final class HttpRequest {

    private static int lastId = 0;

    private final int id;
    private String url;
    private byte[] body;
    final PairListener listener;
    final boolean readBody;
    String method;
    int timeout;
    int priority;
    int retryCount;

    private final Vector headerNames = new Vector();
    private final Vector headerValues = new Vector();

    // response side
    int status;
    long contentLength = -1L;
    String location;

    volatile boolean cancelled;
    HttpConnection connection;

    public HttpRequest(String url, byte[] body, PairListener listener, boolean readBody) {
        synchronized (HttpRequest.class) {
            this.id = ++lastId;
        }
        this.url = url;
        this.body = body;
        this.listener = listener;
        this.readBody = readBody;
        this.method = body != null ? "POST" : "GET";
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setHeader(String name, String value) {
        for (int i = 0; i < this.headerNames.size(); i++) {
            if (((String) this.headerNames.elementAt(i)).toLowerCase().equals(name.toLowerCase())) {
                this.headerValues.setElementAt(value, i);
                return;
            }
        }
        this.headerNames.addElement(name);
        this.headerValues.addElement(value);
    }

    /** Header value, the name compared without case; null if absent. */
    public final String getHeader(String name) {
        for (int i = 0; i < this.headerNames.size(); i++) {
            if (((String) this.headerNames.elementAt(i)).toLowerCase().equals(name.toLowerCase())) {
                return (String) this.headerValues.elementAt(i);
            }
        }
        return null;
    }

    final int getHeaderCount() {
        return this.headerNames.size();
    }

    final String getHeaderName(int i) {
        return (String) this.headerNames.elementAt(i);
    }

    final String getHeaderValue(int i) {
        return (String) this.headerValues.elementAt(i);
    }

    /** Timeout in seconds; 0 = none. */
    public final void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    /** Higher priorities leave the queue first. */
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /** Further attempts after a network failure. */
    public final void setRetryCount(int count) {
        this.retryCount = count;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    /** Sets the target URL (AccountSession builds the request with an empty URL and sets it here). */
    public final void setBody(String url) {
        this.url = url;
    }

    /** The request body, or on a response the bytes received. */
    public final byte[] getBody() {
        return this.body;
    }

    public final byte[] getData() {
        return this.body;
    }

    public final String getUrl() {
        return this.url;
    }

    public final int getId() {
        return this.id;
    }

    public final int getTag() {
        return this.id;
    }

    public final int getTask() {
        return this.id;
    }

    public final long getContentLength() {
        return this.contentLength;
    }

    /** On a response: the URL a redirect led to, null if there was none. */
    public final String getLocation() {
        return this.location;
    }

    final void abort() {
        HttpConnection c = this.connection;
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
