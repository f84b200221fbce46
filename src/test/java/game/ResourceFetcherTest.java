/*
 * Runs ResourceFetcher against a local JDK HttpServer and against a port with nothing listening.
 * joinThread waits for the fetch thread, so the listener has already stored into called and result
 * before the asserts. A successful fetch hands over the body bytes; a refused connection still
 * calls the listener, with a null result.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ResourceFetcherTest {

    boolean called;
    Object result;

    /**
     * JUnit creates a new instance for each test, so called starts false and result null every
     * time.
     */
    final Listener listener = new Listener() {
        public void onResult(int resultCode, Object r) {
            called = true;
            result = r;
        }
    };

    @Test
    public void listenerGetsTheBytes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "hello".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            new ResourceFetcher("http://127.0.0.1:" + server.getAddress().getPort() + "/data", listener).joinThread();
        } finally {
            server.stop(0);
        }
        assertEquals("hello", new String((byte[]) result, 0, 5, "UTF-8"));
    }

    @Test
    public void refusedConnectionGivesNull() throws Exception {
        // Binding and then closing a socket gives a port that is almost certainly unused, so the
        // fetch's connect is refused.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        new ResourceFetcher("http://127.0.0.1:" + port + "/data", listener).joinThread();
        assertTrue(called);
        assertNull(result);
    }
}
