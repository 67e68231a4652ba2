/*
 * Tests the https and socket wrappers, Connector.open and ConnectionManager in this package
 * against servers on loopback, each bound to port 0 so the system picks a free port. One test
 * calls every interface method through each wrapper. The others move single bytes over a real
 * socket, send an HTTP GET and POST through the pool, and fill the pool until it refuses a
 * connection. Each test builds its own servers and pool, so no state passes between tests.
 */
package PelbeRa.microedition.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.ConnectionManager;
import unnamed.EventSink;

/**
 * The Connector, its two wrappers and the connection pool, against servers on loopback.
 */
public class ConnectionTest {
    /**
     * An anonymous EventSink that overrides nothing, passed to each pool the tests build; no test
     * checks what it receives.
     */
    private final EventSink quiet = new EventSink() {
    };

    /**
     * Calls every method of the interface on the wrapper and checks that the wrapped one got it.
     */
    private static void assertForwardsEveryCall(Class<?> type, java.util.function.Function<Object, Object> wrap) throws Exception {
        // Records each Method that reaches the wrapped proxy; it is cleared before each call, so
        // its size counts the forwards of that one call.
        List<Method> calls = new ArrayList<Method>();
        // The proxy stands in for the wrapped connection. It returns 0 or 0L for int and long
        // results, because a proxy whose handler returns null for a primitive result throws. Every
        // other result is null.
        Object wrapped = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            calls.add(method);
            Class<?> r = method.getReturnType();
            return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
        Object wrapper = wrap.apply(wrapped);
        // getMethods includes methods inherited from the interface's superinterfaces, so calls
        // declared higher up, such as close, are checked too.
        for (Method method : type.getMethods()) {
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> p = method.getParameterTypes()[i];
                // int, long and byte parameters get 1, and every other parameter, objects
                // included, gets null.
                args[i] = p == int.class ? (Object) 1 : p == long.class ? (Object) 1L : p == byte.class ? (Object) (byte) 1 : null;
            }
            calls.clear();
            method.invoke(wrapper, args);
            // Exactly one call must arrive, and it must have the same name, so a wrapper that
            // skips, repeats or substitutes a call fails. Arguments are not compared.
            assertEquals(method.toString(), 1, calls.size());
            assertEquals(method.getName(), calls.get(0).getName());
        }
    }

    @Test
    public void theWrappersForwardEveryCall() throws Exception {
        assertForwardsEveryCall(HttpsConnection.class, c -> new https((HttpsConnection) c, 0));
        assertForwardsEveryCall(SocketConnection.class, c -> new socket((SocketConnection) c, 0));
    }

    @Test
    public void aSocketOpensWrappedOnARealConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            SocketConnection connection = (SocketConnection) Connector.open("socket://127.0.0.1:" + server.getLocalPort());
            assertTrue(connection instanceof socket);
            assertEquals(server.getLocalPort(), connection.getPort());
            Socket accepted = server.accept();
            // One byte each way through the wrapper's streams shows they belong to the accepted
            // socket.
            connection.openOutputStream().write(7);
            assertEquals(7, accepted.getInputStream().read());
            accepted.getOutputStream().write(9);
            assertEquals(9, connection.openInputStream().read());
            connection.close();
            accepted.close();
        }
    }

    @Test
    public void httpGetAndPostThroughThePool() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // The handler echoes method, X-Test header and body, separated by spaces. A GET with "one"
        // and an empty body gives "GET one ", 8 bytes, which is the content length the test
        // checks.
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = exchange.getRequestBody().read()) >= 0;) {
                body.write(b);
            }
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body).getBytes("UTF-8");
            // 201 rather than 200 shows the pool reports the server's code; the fixed length
            // becomes Content-Length.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            ConnectionManager pool = new ConnectionManager(quiet);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            try {
                // The URL has no ':' after "http", so openHttp must throw; the next open getting
                // slot 0 shows the failed open kept no slot.
                pool.openHttp("http//127.0.0.1/");
                fail();
            }
            catch (RuntimeException expected) {
            }
            int get = pool.openHttp(url);
            assertEquals("the slot of the bad URL is free", 0, get);
            // The header is set before getResponseCode, which is the first call here that needs
            // the response.
            pool.setHeader(get, "X-Test", "one");
            assertEquals(201, pool.getResponseCode(get));
            assertEquals(8, pool.getContentLength(get));
            assertEquals("GET one ", read(pool.openInputStream(get)));
            pool.closeConnection(get);

            int post = pool.openHttp(url);
            // Method and header come first and the body is written before the response code is
            // asked for, so the echo reads "POST two data".
            pool.setPostMethod(post);
            pool.setHeader(post, "X-Test", "two");
            pool.openOutputStream(post).write("data".getBytes("UTF-8"));
            assertEquals(201, pool.getResponseCode(post));
            assertEquals("POST two data", read(pool.openInputStream(post)));
            pool.closeConnection(post);
        }
        finally {
            // Stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    /**
     * Reads byte by byte to end of stream and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void thePoolHoldsFiveAndReusesAFreedSlot() throws Exception {
        // Backlog 10 leaves room for all six connects, none of which is ever accepted.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            ConnectionManager pool = new ConnectionManager(quiet);
            for (int i = 0; i < 5; i++) {
                // Slots are handed out in order, 0 to 4.
                assertEquals(i, pool.openSocket("127.0.0.1", server.getLocalPort()));
            }
            try {
                // The sixth open must fail with an IOException whose message is "CONN_MAN" while
                // five are held.
                pool.openSocket("127.0.0.1", server.getLocalPort());
                fail();
            }
            catch (IOException expected) {
                assertEquals("CONN_MAN", expected.getMessage());
            }
            // After slot 2 is closed, the next open must get index 2 back rather than fail.
            pool.closeConnection(2);
            assertEquals(2, pool.openSocket("127.0.0.1", server.getLocalPort()));
        }
    }
}
