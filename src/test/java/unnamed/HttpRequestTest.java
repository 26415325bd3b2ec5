package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.kqq2006.SoftKeys;

/**
 * An HTTP request through the program's pool, set up as AppContext.initialize does, answered by a local
 * server (MicroEmulator's http:// Connector works without the emulator started).
 */
public class HttpRequestTest {
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void postReachesTheServerAndTheAnswerReachesTheListener() throws Exception {
        final String[] seen = new String[4];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kqq/log", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                seen[0] = x.getRequestMethod();
                seen[1] = x.getRequestHeaders().getFirst("User-Agent");
                seen[2] = x.getRequestHeaders().getFirst("Content-Type");
                seen[3] = new String(readAll(x.getRequestBody()), "UTF-8");
                byte[] answer = "RESULT=0".getBytes("UTF-8");
                x.getResponseHeaders().set("X-Kqq", "ok");
                x.sendResponseHeaders(200, answer.length);
                OutputStream os = x.getResponseBody();
                os.write(answer);
                os.close();
            }
        });
        server.start();

        ServerConfig pool = new ServerConfig(4, 20);
        pool.open();
        String userAgent = SoftKeys.buildUserAgent(240, 320, 16);
        pool.setUserAgent(userAgent);

        final HttpRequest[] answer = new HttpRequest[1];
        final CountDownLatch done = new CountDownLatch(1);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/kqq/log";
        HttpRequest request = new HttpRequest(url, "LOG=0a0b".getBytes("UTF-8"), new PairListener() {
            public void onPairAdded(HttpRequest req, HttpRequest response) {
                answer[0] = response;
                done.countDown();
            }

            public void onPairRemoved(HttpRequest req, HttpRequest response) {
                done.countDown();
            }

            public boolean isPairValid(HttpRequest req, HttpRequest response, int progress) {
                return true;
            }
        }, true);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        pool.send(request);

        assertTrue("no answer within 5 s", done.await(5, TimeUnit.SECONDS));
        assertEquals("POST", seen[0]);
        assertEquals(userAgent, seen[1]);
        assertEquals("application/x-www-form-urlencoded", seen[2]);
        assertEquals("LOG=0a0b", seen[3]);
        assertTrue("the pool reported a failure", answer[0] != null);
        assertEquals(200, answer[0].status);
        assertEquals("ok", answer[0].getHeader("X-Kqq"));
        assertEquals("RESULT=0", new String(answer[0].getBody(), "UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
