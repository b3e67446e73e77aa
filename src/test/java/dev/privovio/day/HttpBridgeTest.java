/*
 * Drives DayPartHttpBridge through its native entry points against a MockWebServer and reads what
 * the bridge emits from ShadowDayPartHttpBridge's queues, one per exchange or WebSocket id. An
 * emit of kind 0 carries a frame; kind 2 marks the end. Each frame begins with a type byte and a
 * long, then its fields in DataInput order, strings being an int length plus UTF-8 bytes. An
 * exchange sends its head (type 1), then body frames (2) only after demand_native, then metrics
 * (5) and a finish frame (6); an error frame (7) carries a negative code instead. WebSocket frames
 * use types 16 to 20.
 */
package dev.privovio.day;

import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.answer_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.body_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.cache_clear_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.client_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.client_release_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.demand_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.exchange_cancel_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.exchange_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.ws_close_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.ws_open_native;
import static dev.privovio.day.bridge.day_part_http.DayPartHttpBridge.ws_send_native;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dev.privovio.day.bridge.DayRuntime;
import dev.privovio.day.bridge.day_part_http.DayPartHttpBridge;
import dev.privovio.day.host.ShadowDayPartHttpBridge;
import dev.privovio.day.host.ShadowDayPartHttpBridge.Emit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {
    /**
     * Every exchange and socket takes a new id, so emits from one test never land in another id's
     * queue; the start of 1000 keeps them apart from the small ids used elsewhere.
     */
    private static final AtomicLong ids = new AtomicLong(1000);
    /**
     * A self-signed certificate for localhost; the platform's trust store does not know it, which
     * is what the certificate tests rely on.
     */
    private static final HeldCertificate SERVER_CERT =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    /**
     * JUnit makes a new test instance per test, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws IOException {
        server.start();
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    /** A frame the bridge emitted: its type, then its fields in `in`. */
    private static final class Frame {
        final int type;
        final DataInputStream in;

        /**
         * Reads the type and skips the long after it, leaving `in` at the first field of the
         * frame.
         */
        Frame(byte[] data) throws IOException {
            in = new DataInputStream(new ByteArrayInputStream(data));
            type = in.readByte();
            in.readLong();
        }

        String string() throws IOException {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * The bytes left after the fields read so far, such as a body chunk.
         */
        byte[] rest() throws IOException {
            return in.readAllBytes();
        }
    }

    private static Frame frame(long id) throws Exception {
        // Waits up to 10 s; an end emit (kind 2) here fails the test, since callers expect more
        // frames.
        Emit emit = ShadowDayPartHttpBridge.nextExchangeEmit(id, 10_000);
        assertNotNull("a frame", emit);
        assertEquals("a frame, not the end", 0, emit.kind);
        return new Frame(emit.data);
    }

    private static Frame wsFrame(long id) throws Exception {
        Emit emit = ShadowDayPartHttpBridge.nextWebSocketEmit(id, 10_000);
        assertNotNull("a frame", emit);
        // null stands for the socket's end, so callers can assert that nothing follows a close.
        return emit.kind == 2 ? null : new Frame(emit.data);
    }

    private static void assertEnded(long id) throws Exception {
        assertEquals(2, ShadowDayPartHttpBridge.nextExchangeEmit(id, 10_000).kind);
    }

    private static long client() throws Exception {
        // As the tests use them: a connect timeout of 10, no ping interval, no cache, no per-host
        // limit, no certificate questions and no client identity.
        return client_native(10, 0, 0, 0, false, new byte[0], "");
    }

    private static long get(long client, String url, int caching) {
        long id = ids.incrementAndGet();
        // Arguments in order: client, method, URL, headers as name\nvalue pairs, body mode (0
        // none, 1 bytes, 2 file, 3 chunks on request), bytes, file path, a value used only by
        // chunked bodies, timeout in ms, caching mode, and the id frames come back under.
        exchange_native(client, "GET", url, "", 0, null, null, 0, 10_000, caching, id);
        return id;
    }

    /** Takes an exchange to its end: the head's status, then the whole body as text. */
    private static String finish(long id) throws Exception {
        Frame head = frame(id);
        while (head.type == 3) head = frame(id);
        assertEquals(1, head.type);
        int status = head.in.readInt();
        // Asks for up to 1000 body frames, enough for the small bodies these tests serve.
        demand_native(id, 1000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Frame next = frame(id); next.type != 6; next = frame(id)) {
            if (next.type == 2) body.write(next.rest());
            // An error frame ends the exchange without a finish frame, so the error is returned as
            // text in place of the body.
            if (next.type == 7) return "error " + next.in.readInt() + " " + next.string();
        }
        assertEnded(id);
        // A body-less answer gives "200 " with the trailing space.
        return status + " " + body.toString(StandardCharsets.UTF_8);
    }

    private static int errorCode(long id) throws Exception {
        Frame frame = frame(id);
        while (frame.type != 7) frame = frame(id);
        int code = frame.in.readInt();
        assertEnded(id);
        return code;
    }

    @Test
    public void anExchangeStreamsHeadBodyPacedByDemandMetricsAndEnd() throws Exception {
        server.enqueue(new MockResponse().setBody("hello day").addHeader("X-Day", "1"));
        long client = client();
        long id = ids.incrementAndGet();
        // "X-Empty\n" has an empty value, which still reaches the server as an empty header.
        exchange_native(client, "GET", server.url("/a").toString(), "X-Ask\nyes\nX-Empty\n", 0, null, null, 0, 10_000, 0, id);
        Frame head = frame(id);
        assertEquals(1, head.type);
        assertEquals(200, head.in.readInt());
        assertEquals(server.url("/a").toString(), head.string());
        String headers = head.string();
        // Response headers come as name\nvalue pairs, as HttpSupport.headerPairs builds them, with
        // Content-Length first here.
        assertTrue(headers, headers.startsWith("Content-Length\n9\n") && headers.contains("\nX-Day\n1"));
        assertEquals(9, head.in.readLong());
        // The head is followed by nothing until demand: a 300 ms wait finds no body frame.
        assertNull("no body before demand", ShadowDayPartHttpBridge.nextExchangeEmit(id, 300));
        demand_native(id, 1);
        Frame body = frame(id);
        assertEquals(2, body.type);
        assertEquals("hello day", new String(body.rest(), StandardCharsets.UTF_8));
        // Each demand of 1 releases one more frame: the first gave the whole nine-byte body, this
        // one the metrics.
        demand_native(id, 1);
        Frame metrics = frame(id);
        assertEquals(5, metrics.type);
        // Five longs, then the protocol name, a byte and the remote address.
        for (int i = 0; i < 5; i++) metrics.in.readLong();
        assertEquals("http/1.1", metrics.string());
        assertEquals(0, metrics.in.readByte());
        assertEquals("127.0.0.1", metrics.string());
        assertEquals(6, frame(id).type);
        assertEnded(id);
        RecordedRequest request = server.takeRequest();
        assertEquals("yes", request.getHeader("X-Ask"));
        assertEquals("", request.getHeader("X-Empty"));

        client_release_native(client);
        // An exchange on a released client fails with -5; a URL that cannot be parsed gets the
        // bridge's own -6.
        assertEquals(-5, errorCode(get(client, server.url("/").toString(), 0)));
        assertEquals(-6, errorCode(get(client(), "no url", 0)));
        String gone = server.url("/").toString();
        server.shutdown();
        // The server's port is closed by then, so the connection fails with -3.
        assertEquals("a host that can't be reached", -3, errorCode(get(client(), gone, 0)));
    }

    @Test
    public void clientOptionsLimitRequestsPerHost() throws Exception {
        // The fourth argument 1 caps requests per host at one, so the second exchange waits in the
        // client's queue.
        long limited = client_native(5, 30, 0, 1, false, new byte[0], "");
        server.enqueue(new MockResponse().setBody("slow").setHeadersDelay(700, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("next"));
        long first = get(limited, server.url("/1").toString(), 0);
        long second = get(limited, server.url("/2").toString(), 0);
        assertEquals("/1", server.takeRequest().getPath());
        // The first answer's headers are held back 700 ms, so within 300 ms the server has not
        // seen the second request.
        assertNull("the second waits for the host", server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertEquals("200 slow", finish(first));
        assertEquals("200 next", finish(second));
    }

    @Test
    public void requestBodiesReachTheServerWholeWithProgress() throws Exception {
        long client = client();
        byte[] bytes = new byte[150_000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        server.enqueue(new MockResponse());
        long id = ids.incrementAndGet();
        exchange_native(client, "POST", server.url("/").toString(), "", 1, bytes, null, 0, 10_000, 0, id);
        long[] progress = new long[3];
        for (int i = 0; i < 3; i++) {
            Frame frame = frame(id);
            assertEquals(3, frame.type);
            progress[i] = frame.in.readLong();
            assertEquals(bytes.length, frame.in.readLong());
        }
        // Progress comes every 65536 bytes and once at the end: 65536, 131072, then 150000, each
        // with the total 150000.
        assertArrayEquals(new long[] {65536, 131072, 150000}, progress);
        assertArrayEquals(bytes, server.takeRequest().getBody().readByteArray());

        File file = File.createTempFile("day", ".txt");
        Files.writeString(file.toPath(), "from a file");
        server.enqueue(new MockResponse());
        id = ids.incrementAndGet();
        // Mode 2 sends the file at the given path as the body.
        exchange_native(client, "PUT", server.url("/").toString(), "", 2, null, file.getPath(), 0, 10_000, 0, id);
        assertEquals("200 ", finish(id));
        assertEquals("from a file", server.takeRequest().getBody().readUtf8());

        server.enqueue(new MockResponse());
        id = ids.incrementAndGet();
        exchange_native(client, "POST", server.url("/").toString(), "", 0, null, null, 0, 10_000, 0, id);
        assertEquals("200 ", finish(id));
        RecordedRequest empty = server.takeRequest();
        // Mode 0 on a POST still sends an empty body with Content-Length 0.
        assertEquals("0", empty.getHeader("Content-Length"));
    }

    @Test
    public void aDuplexBodyIsFedChunkByChunk() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(SERVER_CERT).build()
                .sslSocketFactory(), false);
        // Chunked bodies are run over HTTP/2, which needs TLS here, hence HTTPS with the
        // self-signed certificate.
        server.setProtocols(List.of(Protocol.HTTP_2, Protocol.HTTP_1_1));
        server.enqueue(new MockResponse().setBody("got it"));
        // With certificate questions on (true), the first frame is a question about the untrusted
        // server, answered 1 to accept it.
        long client = client_native(10, 0, 0, 0, true, new byte[0], "");
        long id = ids.incrementAndGet();
        exchange_native(client, "POST", server.url("/").toString(), "", 3, null, null, 8, 10_000, 0, id);
        Frame question = frame(id);
        assertEquals(4, question.type);
        answer_native(id, question.in.readInt(), 1);
        for (String chunk : new String[] {"dupl", "ex!!", ""}) {
            Frame ask = frame(id);
            assertEquals(8, ask.type);
            // Each body request (type 8) asks for up to 65536 bytes; each non-empty chunk is
            // acknowledged with a progress frame, and the empty chunk ends the body.
            assertEquals(64 * 1024, ask.in.readInt());
            body_native(id, chunk.getBytes(StandardCharsets.UTF_8));
            if (!chunk.isEmpty()) assertEquals(3, frame(id).type);
        }
        assertEquals("200 got it", finish(id));
        assertEquals("duplex!!", server.takeRequest().getBody().readUtf8());

        id = ids.incrementAndGet();
        exchange_native(client, "POST", server.url("/").toString(), "", 3, null, null, 8, 300, 0, id);
        // The 300 ms timeout passes with no chunk sent, giving the timeout code -2.
        assertEquals("a body chunk that never comes times out", -2, errorCode(id));
    }

    @Test
    public void cancelEndsTheExchangeWithTheCanceledCode() throws Exception {
        server.enqueue(new MockResponse().setBody("never read"));
        long id = get(client(), server.url("/").toString(), 0);
        assertEquals(1, frame(id).type);
        // Cancelling after the head, before any demand, ends the exchange with -1.
        exchange_cancel_native(id);
        assertEquals(-1, errorCode(id));
    }

    @Test
    public void theCacheAnswersModeTwoUntilCleared() throws Exception {
        // The cache lives under this Context's cache directory, so it must be set before a client
        // with a cache is made.
        DayRuntime.ctx = RuntimeEnvironment.getApplication();
        long client = client_native(10, 0, 1 << 20, 0, false, new byte[0], "");
        // Clears entries left by earlier runs, so the first request below goes to the server.
        cache_clear_native(0);
        for (int i = 1; i <= 3; i++) {
            server.enqueue(new MockResponse().setBody("v" + i).addHeader("Cache-Control", "max-age=60"));
        }
        String url = server.url("/cached").toString();
        // Mode 2 answers the second request from the cache: the server counts one request.
        assertEquals("200 v1", finish(get(client, url, 2)));
        assertEquals("200 v1", finish(get(client, url, 2)));
        assertEquals(1, server.getRequestCount());
        // Mode 1 goes to the server even with a fresh entry, getting v2.
        assertEquals("200 v2", finish(get(client, url, 1)));
        cache_clear_native(1);
        // After clearing, mode 2 has nothing cached and reaches the server for v3.
        assertEquals("200 v3", finish(get(client, url, 2)));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void certificateDecisionsAndClientIdentity() throws Exception {
        HeldCertificate identity = new HeldCertificate.Builder().commonName("day client").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(SERVER_CERT)
                .addTrustedCertificate(identity.certificate()).build().sslSocketFactory(), false);
        // The server asks for a client certificate and trusts only `identity`.
        server.requestClientAuth();
        for (int i = 0; i < 2; i++) server.enqueue(new MockResponse().setBody("trusted"));
        String url = server.url("/").toString();
        // Without certificate questions the platform's trust decides, and the handshake fails with
        // -4.
        assertEquals("platform trust refuses a self-signed server", -4, errorCode(get(client(), url, 0)));

        long id = get(client_native(10, 0, 0, 0, true, new byte[0], ""), url, 0);
        Frame question = frame(id);
        assertEquals(4, question.type);
        // The question's fields: a reply id, a byte, the host, the platform's verdict (0,
        // refused), a string skipped here, and an int.
        int reply = question.in.readInt();
        assertEquals(1, question.in.readByte());
        assertEquals("localhost", question.string());
        assertEquals("the platform's verdict", 0, question.in.readByte());
        question.string();
        assertEquals(1, question.in.readInt());
        // Answering 2 refuses the server, so the exchange fails with -4.
        answer_native(id, reply, 2);
        assertEquals(-4, errorCode(id));

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("day", identity.keyPair().getPrivate(), "secret".toCharArray(),
                new Certificate[] {identity.certificate()});
        ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
        store.store(pkcs12, "secret".toCharArray());
        // The PKCS12 bytes and their password give the client the identity it presents when the
        // server asks.
        id = get(client_native(10, 0, 0, 0, true, pkcs12.toByteArray(), "secret"), url, 0);
        Frame accept = frame(id);
        answer_native(id, accept.in.readInt(), 1);
        // Accepting the server and presenting the identity lets the request through; the server
        // records the client's certificate.
        assertEquals("200 trusted", finish(id));
        assertEquals(identity.certificate(),
                server.takeRequest().getHandshake().peerCertificates().get(0));
    }

    /** The server's side of a WebSocket: echoes messages and closes when asked to. */
    private static final class EchoServer extends WebSocketListener {
        /**
         * Close codes and reasons the server side received, for tests to wait on.
         */
        final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();

        @Override public void onMessage(WebSocket socket, String text) {
            // The message "close" makes the server start the close, as the second socket test
            // needs.
            if (text.equals("close")) socket.close(1000, "done");
            else socket.send("echo " + text);
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            socket.send(bytes);
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            seen.add(code + " " + reason);
            // Returns the close with the same code and reason, completing the handshake the client
            // started.
            socket.close(code, reason);
        }
    }

    private long openSocket(long client, EchoServer echo) throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo).setHeader("Sec-WebSocket-Protocol", "chat"));
        long id = ids.incrementAndGet();
        // The fourth argument asks for the subprotocol "chat"; the open frame (16) carries the one
        // the server chose.
        ws_open_native(client, server.url("/").toString(), "", "chat", id);
        Frame open = wsFrame(id);
        assertEquals(16, open.type);
        assertEquals("chat", open.string());
        return id;
    }

    @Test
    public void webSocketsSendReceiveAndCloseEitherWay() throws Exception {
        // The second argument 1 sets the ping interval; the 1.5 s sleep below lets at least one
        // interval pass before the binary send.
        long client = client_native(10, 1, 0, 0, false, new byte[0], "");
        EchoServer echo = new EchoServer();
        long id = openSocket(client, echo);
        // The second argument picks text (false) or binary (true); text arrives as type 17 and
        // binary as 18.
        assertTrue(ws_send_native(id, false, "hi".getBytes(StandardCharsets.UTF_8)));
        Frame text = wsFrame(id);
        assertEquals(17, text.type);
        assertEquals("echo hi", text.string());
        Thread.sleep(1500);
        assertTrue(ws_send_native(id, true, new byte[] {1, 2, 3}));
        Frame binary = wsFrame(id);
        assertEquals("the connection outlives a ping interval", 18, binary.type);
        assertArrayEquals(new byte[] {1, 2, 3}, binary.rest());
        ws_close_native(id, 1000, "bye");
        // The server sees the close code and reason before the client reports the close.
        assertEquals("1000 bye", echo.seen.poll(10, TimeUnit.SECONDS));
        Frame closed = wsFrame(id);
        assertEquals(19, closed.type);
        assertEquals(1000, closed.in.readInt());
        assertNull(wsFrame(id));
        // After the socket ends, ws_send_native returns false.
        assertFalse(ws_send_native(id, false, new byte[0]));

        id = openSocket(client, echo);
        ws_send_native(id, false, "close".getBytes(StandardCharsets.UTF_8));
        // A close begun by the server reaches the client as type 19 with the server's code and
        // reason.
        closed = wsFrame(id);
        assertEquals(19, closed.type);
        assertEquals(1000, closed.in.readInt());
        assertEquals("done", closed.string());

        // A close frame with no status code (0x88 0x00) from a bare server.
        try (ServerSocket bare = new ServerSocket(0)) {
            id = ids.incrementAndGet();
            ws_open_native(client, "http://localhost:" + bare.getLocalPort() + "/", "", "", id);
            try (Socket socket = bare.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String key = "";
                // Reads the upgrade request's headers up to the blank line, keeping the key for
                // the accept value.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.startsWith("Sec-WebSocket-Key: ")) key = line.substring(19);
                }
                // The accept value is the base64 SHA-1 of the key plus the fixed WebSocket GUID,
                // as RFC 6455 requires.
                String accept = ByteString.encodeUtf8(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").sha1().base64();
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().write(new byte[] {(byte) 0x88, 0});
                assertEquals(16, wsFrame(id).type);
                closed = wsFrame(id);
                assertEquals(19, closed.type);
                // A close with no status is reported as 1005.
                assertEquals(1005, closed.in.readInt());
                assertNull(wsFrame(id));
            }
        }

        server.enqueue(new MockResponse().setBody("no upgrade"));
        id = ids.incrementAndGet();
        ws_open_native(client, server.url("/").toString(), "", "", id);
        Frame failure = wsFrame(id);
        // An answer without an upgrade fails the socket with type 20, code -5 and a message
        // mentioning the expected 101.
        assertEquals(20, failure.type);
        assertEquals(-5, failure.in.readInt());
        assertTrue(failure.string().contains("101"));
    }

    @Test
    public void theClockIsMonotonicMillisecondsAndDelaysAreBrowserOnly() throws Exception {
        // Robolectric runs the bridge on its own clock, which moves when told to.
        double now = DayPartHttpBridge.simulation_now_native();
        // 2.5 ms on Robolectric's clock should move simulation_now_native by 2.5, showing it
        // counts milliseconds as a double.
        ShadowSystemClock.advanceBy(Duration.ofNanos(2_500_000));
        assertEquals(2.5, DayPartHttpBridge.simulation_now_native() - now, 1e-9);
        try {
            // Delays are not available on this side: the call throws
            // UnsupportedOperationException, which the catch below expects.
            DayPartHttpBridge.simulation_delay_native(1, 1);
            throw new AssertionError("delay ran");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
