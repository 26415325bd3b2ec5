package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP request pool: a bounded queue of HttpRequests served by worker threads over MIDP HttpConnection.
 * Each request ends with one call to its listener: onPairAdded(request, response) when an HTTP answer below
 * 400 arrived, onPairRemoved(request, response) otherwise (queue full, network error, timeout, HTTP error,
 * or isPairValid(request, response, 3) refused the answer once its status and headers were known).
 * Cancelled requests end silently.
 */
public final class ServerConfig implements Runnable {

    /** Stage passed to isPairValid: status and headers are known, the body is not read yet. */
    private static final int STAGE_HEADERS = 3;
    private static final int MAX_REDIRECTS = 5;

    private final int workers;
    private final int capacity;
    private final Vector queue = new Vector();
    private final Vector running = new Vector();
    private String userAgent;
    private boolean opened;
    private Timer timer;

    public ServerConfig(int workers, int capacity) {
        this.workers = workers;
        this.capacity = capacity;
    }

    /** Starts the worker threads. */
    public final synchronized void open() {
        if (this.opened) {
            return;
        }
        this.opened = true;
        this.timer = new Timer();
        for (int i = 0; i < this.workers; i++) {
            new Thread(this).start();
        }
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Queues the request; returns its id (0 if the queue was full). */
    // Sends a request to the URL-table entry `key`, with the session parameters and `params` appended.
    public final int request(int key, byte[] sessionKey, String params) {
        return this.send(ResourceRegistry.buildRequest((byte) key, -1, params));
    }

    public final int send(HttpRequest request) {
        synchronized (this.queue) {
            if (this.queue.size() < this.capacity) {
                int i = 0;
                while (i < this.queue.size() && ((HttpRequest) this.queue.elementAt(i)).priority >= request.priority) {
                    i++;
                }
                this.queue.insertElementAt(request, i);
                this.queue.notify();
                return request.getId();
            }
        }
        fail(request, new HttpRequest(request.getUrl(), null, null, false));
        return 0;
    }

    public final int fetch(HttpRequest request) {
        return send(request);
    }

    public final int submit(HttpRequest request) {
        return send(request);
    }

    public final int add(HttpRequest request) {
        return send(request);
    }

    public final int track(HttpRequest request) {
        return send(request);
    }

    /** True while a request is queued or running. */
    public final boolean isBusy() {
        synchronized (this.queue) {
            return !this.queue.isEmpty() || !this.running.isEmpty();
        }
    }

    /** Cancels by id (the id HttpRequest.getTask() gives). */
    public final void submit(int id) {
        cancel(id);
    }

    /** Drops a queued request or stops a running one; its listener is not called. */
    public final void cancel(int id) {
        synchronized (this.queue) {
            for (int i = this.queue.size() - 1; i >= 0; i--) {
                if (((HttpRequest) this.queue.elementAt(i)).getId() == id) {
                    this.queue.removeElementAt(i);
                }
            }
            for (int i = 0; i < this.running.size(); i++) {
                HttpRequest r = (HttpRequest) this.running.elementAt(i);
                if (r.getId() == id) {
                    r.cancelled = true;
                    r.abort();
                }
            }
        }
    }

    public final void run() {
        while (true) {
            HttpRequest request;
            synchronized (this.queue) {
                while (this.queue.isEmpty()) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                request = (HttpRequest) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
                this.running.addElement(request);
            }
            try {
                process(request);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            synchronized (this.queue) {
                this.running.removeElement(request);
            }
        }
    }

    private void process(HttpRequest request) {
        HttpRequest response = null;
        for (int attempt = 0; attempt <= request.retryCount && !request.cancelled; attempt++) {
            response = new HttpRequest(request.getUrl(), null, null, false);
            try {
                if (execute(request, response)) {
                    if (!request.cancelled && request.listener != null) {
                        request.listener.onPairAdded(request, response);
                    }
                    return;
                }
                break;
            } catch (IOException e) {
                // network failure or timeout: try again while attempts are left
            } catch (SecurityException e) {
                break;
            }
        }
        fail(request, response);
    }

    private void fail(HttpRequest request, HttpRequest response) {
        if (!request.cancelled && request.listener != null) {
            request.listener.onPairRemoved(request, response);
        }
    }

    // true = a usable answer is in response; false = refused (HTTP error or listener).
    private boolean execute(final HttpRequest request, HttpRequest response) throws IOException {
        String url = request.getUrl();
        String method = request.method;
        byte[] body = request.getBody();
        TimerTask watchdog = null;
        if (request.timeout > 0) {
            watchdog = new TimerTask() {
                public void run() {
                    request.abort();
                }
            };
            this.timer.schedule(watchdog, request.timeout * 1000L);
        }
        HttpConnection c = null;
        try {
            for (int hops = 0; ; hops++) {
                c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                request.connection = c;
                if (request.cancelled) {
                    throw new IOException("cancelled");
                }
                c.setRequestMethod(method);
                if (this.userAgent != null && request.getHeader("User-Agent") == null) {
                    c.setRequestProperty("User-Agent", this.userAgent);
                }
                for (int i = 0; i < request.getHeaderCount(); i++) {
                    c.setRequestProperty(request.getHeaderName(i), request.getHeaderValue(i));
                }
                if ("POST".equals(method)) {
                    OutputStream os = c.openOutputStream();
                    if (body != null) {
                        os.write(body);
                    }
                    os.close();
                }
                int status = c.getResponseCode();
                String next = c.getHeaderField("Location");
                if ((status == 301 || status == 302 || status == 303 || status == 307) && next != null && hops < MAX_REDIRECTS) {
                    url = resolve(url, next.trim());
                    response.location = url;
                    method = "GET";
                    body = null;
                    c.close();
                    continue;
                }
                response.status = status;
                response.contentLength = c.getLength();
                for (int i = 0; c.getHeaderField(i) != null; i++) {
                    String key = c.getHeaderFieldKey(i);
                    if (key != null && response.getHeader(key) == null) {
                        response.setHeader(key, c.getHeaderField(i));
                    }
                }
                if (status >= 400) {
                    return false;
                }
                if (request.listener != null && !request.listener.isPairValid(request, response, STAGE_HEADERS)) {
                    return false;
                }
                if (request.readBody) {
                    response.setBody(readAll(c));
                }
                return true;
            }
        } finally {
            if (watchdog != null) {
                watchdog.cancel();
            }
            request.connection = null;
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static byte[] readAll(HttpConnection c) throws IOException {
        InputStream in = c.openInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // Makes a redirect target absolute against the URL that answered with it.
    private static String resolve(String base, String target) {
        if (target.startsWith("http://") || target.startsWith("https://")) {
            return target;
        }
        int hostStart = base.indexOf("://") + 3;
        int pathStart = base.indexOf('/', hostStart);
        if (pathStart < 0) {
            pathStart = base.length();
        }
        if (target.startsWith("/")) {
            return base.substring(0, pathStart) + target;
        }
        int query = base.indexOf('?');
        String path = query < 0 ? base : base.substring(0, query);
        int slash = path.lastIndexOf('/');
        return (slash < pathStart ? base.substring(0, pathStart) + "/" : path.substring(0, slash + 1)) + target;
    }
}
