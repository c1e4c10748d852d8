/*
 * Runs the fetcher against a local JDK HTTP server and against raw sockets, then checks the final
 * state it reaches and the bytes placed in a DataBuffer. The server has three contexts: one
 * replies with a declared length, one with a chunked body, and one only after a one-second delay.
 * Each fetch goes through a helper that starts a fetcher, sizes the buffer and waits. The tests
 * expect state 6 after a complete download and state 5 after each failure, and a second fetch on a
 * busy fetcher sets the game's fatal flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpFetcherTest {
    private static final byte[] BODY = "twelve bytes".getBytes();
    private static GameCanvas game;
    private static HttpServer server;
    private static String host;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
        // Port 0 lets the system pick a free port, which is read back into host once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A response length of 0 makes the server send the body chunked, with no length given.
        server.createContext("/known", exchange -> respond(exchange, BODY.length, 0));
        server.createContext("/unknown", exchange -> respond(exchange, 0, 0));
        server.createContext("/slow", exchange -> respond(exchange, BODY.length, 1000));
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, long length, long delay) {
        try {
            // The sleep comes before the headers, so a delayed reply keeps the client waiting the
            // whole time.
            Thread.sleep(delay);
            exchange.sendResponseHeaders(200, length);
            OutputStream body = exchange.getResponseBody();
            body.write(BODY);
            body.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Blocks until the fetcher's state reaches 5 or more, which these tests treat as finished,
     * whether it succeeded or failed.
     */
    private static HttpFetcher fetch(String url, int capacity, DataBuffer buffer) throws InterruptedException {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.start();
        buffer.allocate(capacity);
        fetcher.fetch(url, buffer);
        Emulator.waitFor(() -> fetcher.state >= 5);
        return fetcher;
    }

    @Test
    public void downloadsWithAKnownAndAnUnknownLength() throws Exception {
        DataBuffer known = new DataBuffer();
        assertEquals(6, fetch(host + "/known", 64, known).state);
        assertEquals("twelve bytes", new String(known.data, 0, known.length));
        DataBuffer unknown = new DataBuffer();
        assertEquals(6, fetch("http://" + host + "/unknown", 64, unknown).state);
        assertEquals(BODY.length, unknown.length);
    }

    @Test
    public void failsWhenTheDataDoesNotFitOrTheServerCannotBeReached() throws Exception {
        // Four bytes of room is less than the twelve-byte body, so both the declared and the
        // chunked reply must fail.
        assertEquals(5, fetch(host + "/known", 4, new DataBuffer()).state);
        assertEquals(5, fetch(host + "/unknown", 4, new DataBuffer()).state);
        // A server that closes before the length it gave.
        try (ServerSocket shortServer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = shortServer.accept()) {
                    socket.getInputStream().read(new byte[1024]);
                    // Declares 20 bytes but sends only the 12 of the body before the socket
                    // closes.
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 20\r\n\r\ntwelve bytes".getBytes());
                } catch (Exception e) {
                }
            }).start();
            assertEquals(5, fetch("127.0.0.1:" + shortServer.getLocalPort() + "/", 64, new DataBuffer()).state);
        }
        int closedPort;
        // Opening and then closing a socket leaves a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(5, fetch("127.0.0.1:" + closedPort + "/", 64, new DataBuffer()).state);
    }

    @Test
    public void aSecondFetchWhileOneIsUnderWayIsRefused() throws Exception {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.start();
        DataBuffer buffer = new DataBuffer();
        buffer.allocate(64);
        // The one-second delay keeps this first fetch under way when the second one is made.
        fetcher.fetch(host + "/slow", buffer);
        assertFalse(game.fatal);
        fetcher.fetch(host + "/known", buffer);
        assertTrue(game.fatal);
        assertTrue(game.fatalMessage.contains("already in progress"));
    }
}
