/*
 * Bridges native callers to OkHttp: client_native builds and registers a configured OkHttpClient
 * and returns its id, exchange_native runs one HTTP request on such a client, and ws_open_native
 * opens a WebSocket on one. Results go back as binary frames built by FrameWriter, each a type
 * byte and the 8-byte exchange or session id followed by fields, passed to dayEmit_exchange_native
 * or dayEmit_ws_open_native; an exchange or session ends with a terminal frame and then a kind 2
 * emit with no data. The static maps clients, exchanges and webSockets let later native calls
 * (demand, body chunks, certificate answers, cancel, send, close) reach live objects by id.
 * Exchange and session entries leave their maps when they end, and client entries leave on
 * client_release_native. Response body chunks flow only as far as the caller has granted demand, a
 * duplex upload pulls its bytes from the caller chunk by chunk, and with userInsecure each server
 * certificate chain is put to the caller as a question.
 */
package dev.privovio.day.bridge.day_part_http;

import dev.privovio.day.bridge.DayRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Protocol;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.EventListener;
import okhttp3.WebSocket;
import okhttp3.Callback;
import okhttp3.WebSocketListener;
import okhttp3.HttpUrl;
import okhttp3.CookieJar;
import okhttp3.Response;
import okhttp3.MediaType;
import okio.BufferedSink;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import unnamed.HttpSupport;
import okio.ByteString;
import okhttp3.OkHttpClient;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Dispatcher;

public final class DayPartHttpBridge {

    /**
     * Per-request state shared by native-call threads, the OkHttp threads running the call and its
     * listener, and the executor thread that streams the response; window, canceled and finished
     * are guarded by the object's monitor.
     */
    private static final class Exchange {
        final long id;
        final String host;
        final int readTimeoutMillis;
        /**
         * Volatile because exchange_native sets it after the exchange is already reachable through
         * the exchanges map, so cancel may read it from another thread; it is null until
         * client.newCall returns.
         */
        volatile Call call;
        /**
         * Number of response body chunks streamResponse may still send; each demand_native count
         * adds to it and each awaitWindow takes one.
         */
        int window;
        /**
         * Set by cancel and by finish; once true, awaitWindow and readBodyChunk fail with
         * "Canceled" and awaitReply returns 3 without sending its question.
         */
        boolean canceled;
        /**
         * Lets finish run its emits at most once, so at most one terminal frame goes out and send
         * stops emitting afterwards.
         */
        boolean finished;
        final MetricsListener listener = new MetricsListener(this);
        /**
         * Open certificate questions by reply id, each holding a one-slot queue that answer_native
         * fills with the caller's decision.
         */
        final ConcurrentHashMap<Integer, ArrayBlockingQueue<Integer>> pendingReplies =
                new ConcurrentHashMap<>();
        /**
         * Starts at 0, so the first reply id handed out by incrementAndGet is 1.
         */
        final AtomicInteger nextReplyId = new AtomicInteger();
        /**
         * Request body chunks from body_native for a duplex upload, taken by readBodyChunk; it
         * holds at most four chunks at once.
         */
        final ArrayBlockingQueue<byte[]> bodyChunks = new ArrayBlockingQueue<>(4);

        Exchange(long id, String host, int readTimeoutMillis) {
            this.id = id;
            this.host = host;
            this.readTimeoutMillis = readTimeoutMillis;
        }

        /**
         * Wakes awaitWindow threads after the grant. Example: with window 0, demand_native(id, 2)
         * makes window 2, so two more reads proceed before streamResponse blocks again.
         */
        synchronized void addWindow(int n) {
            window += n;
            notifyAll();
        }

        /**
         * Registers the reply queue before emitting the question so an answer_native arriving
         * right after the emit finds it; the canceled check comes after registering so a cancel
         * that ran before the put, and never saw this queue, still yields 3. Returns the caller's
         * decision, 0 when none arrives within 10 minutes, or 3 on interrupt or cancel. The entry
         * is removed on every path, so a late answer is ignored.
         */
        int awaitReply(FrameWriter frame, int replyId) {
            ArrayBlockingQueue<Integer> reply = new ArrayBlockingQueue<>(1);
            pendingReplies.put(replyId, reply);
            try {
                if (isCanceled()) return 3;
                send(frame);
                Integer decision = reply.poll(10, TimeUnit.MINUTES);
                return decision == null ? 0 : decision;
            } catch (InterruptedException e) {
                return 3;
            } finally {
                pendingReplies.remove(replyId);
            }
        }

        /**
         * Unlike finish, this leaves the exchange in the map and emits nothing; the terminal frame
         * comes later from the thread that sees the failure, such as streamResponse's awaitWindow
         * or the call's onFailure.
         */
        void cancel() {
            synchronized (this) {
                canceled = true;
                // Wakes a thread blocked in awaitWindow so it sees the flag and throws.
                notifyAll();
            }
            Call c = call;
            // Canceling the OkHttp call fails any pending connect, read or write on it.
            if (c != null) c.cancel();
            // Decision 3 makes a waiting certificate check reject the chain.
            for (ArrayBlockingQueue<Integer> reply : pendingReplies.values()) {
                reply.offer(3);
            }
            bodyChunks.offer(new byte[0]); // unblock readBodyChunk
        }

        /**
         * Ends the exchange at most once: the first call emits its terminal frame and later calls
         * return at once. It also marks the exchange canceled so a blocked awaitWindow gives up,
         * and removes it from exchanges so further native calls for this id are ignored.
         */
        void finish(FrameWriter terminal) {
            synchronized (this) {
                if (finished) return;
                finished = true;
                canceled = true;
                notifyAll();
            }
            exchanges.remove(id);
            for (ArrayBlockingQueue<Integer> reply : pendingReplies.values()) {
                reply.offer(3);
            }
            // Emitted directly rather than through send, which stops emitting once finished is
            // set; kind 0 carries the terminal frame and the following kind 2 carries no data.
            dayEmit_exchange_native(id, 0, terminal.toBytes(), null);
            dayEmit_exchange_native(id, 2, null, null);
        }

        synchronized boolean isCanceled() { return canceled; }
        synchronized boolean isFinished() { return finished; }

        /** Asks the caller for up to 64 KB of request body and waits for the
         *  next chunk. A zero-length chunk marks the end of the stream. */
        byte[] readBodyChunk() {
            // Frame type 8 carries the requested size, 65536 bytes. A readTimeoutMillis of 0 makes
            // poll return at once, so the chunk must already be queued or the read times out.
            try {
                send(new FrameWriter(8, id).writeInt(64 * 1024));
                try {
                    byte[] chunk = bodyChunks.poll(readTimeoutMillis, TimeUnit.MILLISECONDS);
                    if (chunk == null) throw new SocketTimeoutException("timeout");
                    // Checked after a chunk arrives because cancel queues a zero-length chunk;
                    // without this check that chunk would read as a normal end of stream.
                    if (isCanceled()) throw new IOException("Canceled");
                    return chunk;
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted");
                }
            } catch (IOException e) {
                // Rethrows the IOException unchecked so this method needs no throws clause;
                // writeChunks still sees the original IOException.
                throw sneakyThrow(e);
            }
        }

        /**
         * Once the exchange has finished, frames are dropped, so nothing follows the terminal
         * frame.
         */
        void send(FrameWriter frame) {
            if (!isFinished()) dayEmit_exchange_native(id, 0, frame.toBytes(), null);
        }

        /**
         * Each successful return uses up one unit of window, matching one chunk read in
         * streamResponse; cancel and finish both end the wait with an IOException.
         */
        synchronized void awaitWindow() throws IOException {
            try {
                while (window == 0 && !canceled) wait();
                if (canceled) throw new IOException("Canceled");
                window -= 1;
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
        }
    }

    /** Records call lifecycle timestamps and builds the per-exchange
     *  metrics frame. */
    private static final class MetricsListener extends EventListener {
        private final Exchange exchange;
        /**
         * nanoTime stamps of call phases; a phase that never happens keeps 0, which micros turns
         * into -1.
         */
        long callStartNanos, dnsStartNanos, dnsEndNanos, connectStartNanos, connectEndNanos;
        long secureConnectStartNanos, secureConnectEndNanos, responseHeadersStartNanos;
        /**
         * Set by cacheHit and by streamResponse when the response came only from the cache.
         */
        boolean connectionReused;
        long bytesRead;
        /**
         * Stays 2 until a connection is acquired; connectStart sets 0 for a freshly opened
         * connection, and connectionAcquired turns a remaining 2 into 1 when a connection came
         * without connectStart, as a pooled one does. A pure cache hit reports 2.
         */
        int protocolCode = 2;
        String protocol = "", remoteAddress = "", tlsVersion = "";
        /**
         * Request body size reported by requestBodyEnd; stays -1 when no body was sent.
         */
        long contentLength = -1L;

        MetricsListener(Exchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public void callStart(Call call) {
            callStartNanos = System.nanoTime();
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            dnsStartNanos = System.nanoTime();
        }

        @Override
        public void dnsEnd(Call call, String domainName, List inetAddressList) {
            dnsEndNanos = System.nanoTime();
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            connectStartNanos = System.nanoTime();
            protocolCode = 0;
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            if (protocolCode == 2) protocolCode = 1;
            protocol = connection.protocol().toString();
            // Uses the route's address, so remoteAddress stays empty when that address is
            // unresolved.
            InetAddress address = connection.route().socketAddress().getAddress();
            if (address != null) remoteAddress = address.getHostAddress();
            Handshake h = connection.handshake();
            // Plain-text connections have no handshake, leaving tlsVersion empty.
            if (h != null) tlsVersion = h.tlsVersion().javaName();
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            connectEndNanos = System.nanoTime();
        }

        @Override
        public void connectFailed(
                Call call,
                InetSocketAddress inetSocketAddress,
                Proxy proxy,
                Protocol protocol,
                IOException ioe) {
            // Clears the thread binding from secureConnectStart, because a connect that fails
            // during the handshake never reaches secureConnectEnd; removing an absent binding does
            // nothing.
            handshakeExchange.remove();
        }

        @Override
        public void secureConnectStart(Call call) {
            secureConnectStartNanos = System.nanoTime();
            // Binds this exchange to the current thread for PinningTrustManager. The binding is
            // cleared again in secureConnectEnd and in connectFailed.
            handshakeExchange.set(exchange);
        }

        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            contentLength = byteCount;
        }

        @Override
        public void cacheHit(Call call, Response cachedResponse) {
            // Reused here records that the response was served from the cache rather than from a
            // network connection.
            connectionReused = true;
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            secureConnectEndNanos = System.nanoTime();
            handshakeExchange.remove();
            if (handshake != null) tlsVersion = handshake.tlsVersion().javaName();
        }

        @Override
        public void responseHeadersStart(Call call) {
            responseHeadersStartNanos = System.nanoTime();
        }

        private static long micros(long start, long end) {
            // Converts a nanoTime span to microseconds, or -1 when either end is missing (0) or
            // the span runs backwards. Example: start 5_000_000 and end 7_500_000 give (7_500_000
            // - 5_000_000) / 1000 = 2500.
            return start == 0 || end == 0 || end < start ? -1 : (end - start) / 1000;
        }

        /**
         * Field order is a fixed wire layout: DNS, connect, TLS and time-to-headers spans, total
         * time up to now, then protocol, protocolCode, remote address, TLS version, reused flag,
         * request body length and response bytes read. streamResponse calls it after the body has
         * been read, so bytesRead is final.
         */
        FrameWriter buildMetrics() {
            long done = System.nanoTime();
            return new FrameWriter(5, exchange.id)
                    .writeLong(micros(dnsStartNanos, dnsEndNanos))
                    .writeLong(micros(connectStartNanos, connectEndNanos))
                    .writeLong(micros(secureConnectStartNanos, secureConnectEndNanos))
                    .writeLong(micros(callStartNanos, responseHeadersStartNanos))
                    .writeLong(micros(callStartNanos, done))
                    .writeString(protocol)
                    .writeByte(protocolCode)
                    .writeString(remoteAddress)
                    .writeString(tlsVersion)
                    .writeByte(connectionReused ? 1 : 0)
                    .writeLong(contentLength)
                    .writeLong(bytesRead);
        }
    }

    /** A request body that reports each written chunk to the caller as a
     *  progress frame. */
    private abstract static class StreamedRequestBody extends RequestBody {
        final Exchange exchange;
        final long contentLength;
        final boolean duplex;
        private long bytesWritten;
        StreamedRequestBody(Exchange exchange, long contentLength, boolean duplex) {
            this.exchange = exchange;
            this.contentLength = contentLength;
            this.duplex = duplex;
        }
        @Override public long contentLength() { return contentLength; }
        /**
         * A null content type means the body adds no Content-Type header of its own.
         */
        @Override public MediaType contentType() { return null; }
        /**
         * Duplex bodies, used for the streamed kind 3 body, let OkHttp read the response over
         * HTTP/2 while the request body is still being written.
         */
        @Override public boolean isDuplex() { return duplex; }
        @Override public void writeTo(BufferedSink sink) throws IOException {
            // Resets the count so that each writeTo call reports progress from zero.
            bytesWritten = 0;
            writeChunks(sink);
        }
        /** Writes the body's chunks to the sink. */
        protected abstract void writeChunks(BufferedSink sink) throws IOException;
        /**
         * Emits frame type 3 with the running total and the declared length. Example: a
         * 153600-byte body written in chunks of 65536, 65536 and 22528 reports 65536, 131072 and
         * 153600, each against 153600.
         */
        void recordWritten(int count) {
            bytesWritten += count;
            exchange.send(new FrameWriter(3, exchange.id).writeLong(bytesWritten).writeLong(contentLength));
        }
    }

    /**
     * Client handles keyed by the id client_native returns; exchanges and sessions look their
     * client up once when they start.
     */
    private static final ConcurrentHashMap<Long, OkHttpClient> clients = new ConcurrentHashMap<>();
    /**
     * Live exchanges by caller-chosen id, from exchange_native until finish removes them.
     */
    private static final ConcurrentHashMap<Long, Exchange> exchanges = new ConcurrentHashMap<>();
    /**
     * The first client id is 1 and ids count up from there.
     */
    private static final AtomicLong nextClientId = new AtomicLong(1);
    /**
     * Runs streamResponse off OkHttp's callback thread; a cached pool adds threads as needed, so
     * each blocked response stream holds its own thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /** The exchange of the calling worker thread, read by PinningTrustManager. */
    private static final ThreadLocal<Exchange> handshakeExchange = new ThreadLocal<>();
    /** Shared by all client handles. */
    private static Cache cache;
    /**
     * Links a WebSocket to the caller: closeWith sends the single terminal frame and drops the
     * session from webSockets, and sendEvent stops emitting after that.
     */
    private static final class WebSocketSession {
        final long id;
        boolean closed;
        /**
         * Volatile because it is set after client.newWebSocket returns while ws_send_native and
         * ws_close_native read it on other threads.
         */
        volatile WebSocket socket;
        WebSocketSession(long id) { this.id = id; }
        void closeWith(FrameWriter terminal) {
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            webSockets.remove(id);
            dayEmit_ws_open_native(id, 0, terminal.toBytes(), null);
            dayEmit_ws_open_native(id, 2, null, null);
        }
        synchronized boolean isClosed() { return closed; }
        void sendEvent(FrameWriter event) {
            if (!isClosed()) dayEmit_ws_open_native(id, 0, event.toBytes(), null);
        }
    }
    private static final ConcurrentHashMap<Long, WebSocketSession> webSockets = new ConcurrentHashMap<>();

    /**
     * Builds one frame in memory as big-endian fields through DataOutputStream; the constructor
     * writes the 9-byte header of a type byte and the 8-byte id. The IOExceptions can be ignored
     * since writes to a ByteArrayOutputStream do not fail on I/O.
     */
    private static final class FrameWriter {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buffer);
        FrameWriter(int type, long id) { writeByte(type); writeLong(id); }
        byte[] toBytes() { return buffer.toByteArray(); }
        FrameWriter writeInt(int value) { try { out.writeInt(value); } catch (IOException ignored) {} return this; }
        FrameWriter writeLong(long value) { try { out.writeLong(value); } catch (IOException ignored) {} return this; }
        FrameWriter writeByte(int value) { try { out.writeByte(value); } catch (IOException ignored) {} return this; }
        FrameWriter writeBytes(byte[] bytes, int length) { try { out.write(bytes, 0, length); } catch (IOException ignored) {} return this; }
        /**
         * Writes a 4-byte byte count and then the UTF-8 bytes, with null sent like an empty
         * string. Example: "abc" takes 7 bytes, the int 3 followed by three bytes.
         */
        FrameWriter writeString(String value) { byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8); return writeInt(bytes.length).writeBytes(bytes, bytes.length); }
    }

    /** TrustManager that defers each certificate-chain decision to the caller. */
    private static final class PinningTrustManager extends X509ExtendedTrustManager {
        /**
         * The platform trust manager; its verdict is computed for every server chain and stands
         * whenever the caller gives no decisive answer.
         */
        private final X509TrustManager delegate;
        PinningTrustManager(X509TrustManager delegate) { this.delegate = delegate; }

        /**
         * With no exchange bound to this thread the delegate's verdict stands unchanged. Otherwise
         * the chain goes to the caller as frame type 4 and the thread blocks for the answer:
         * decision 1 accepts even a chain the delegate rejected, 2 or 3 rejects even a trusted
         * chain, and anything else, such as 0 after the 10-minute wait, keeps the delegate's
         * verdict.
         */
        private void verifyServerChain(X509Certificate[] chain, String authType, Socket socket, SSLEngine engine) throws CertificateException {
            boolean trusted = true;
            String error = "";
            try {
                if (delegate instanceof X509ExtendedTrustManager && socket != null) {
                    ((X509ExtendedTrustManager) delegate).checkServerTrusted(chain, authType, socket);
                } else if (delegate instanceof X509ExtendedTrustManager && engine != null) {
                    ((X509ExtendedTrustManager) delegate).checkServerTrusted(chain, authType, engine);
                } else {
                    delegate.checkServerTrusted(chain, authType);
                }
            } catch (CertificateException certificateException) {
                trusted = false;
                error = String.valueOf(certificateException.getMessage());
            }

            // Bound only between secureConnectStart and secureConnectEnd or connectFailed on the
            // same thread, so a handshake outside that window, or on another thread, skips the
            // question.
            Exchange exchange = handshakeExchange.get();
            if (exchange == null) {
                if (!trusted) throw new CertificateException(error);
                return;
            }

            // Replies are matched by this id, unique within the exchange, so answers to successive
            // handshakes on one exchange cannot cross.
            int replyId = exchange.nextReplyId.incrementAndGet();
            // Layout after the header: reply id, the byte 1, host, delegate verdict byte, error
            // text and certificate count. Each certificate follows as an int length and its DER
            // bytes.
            FrameWriter request = new FrameWriter(4, exchange.id)
                    .writeInt(replyId)
                    .writeByte(1)
                    .writeString(exchange.host)
                    .writeByte(trusted ? 1 : 0)
                    .writeString(error)
                    .writeInt(chain.length);
            for (X509Certificate certificate : chain) {
                // getEncoded can throw CertificateEncodingException, a CertificateException, which
                // fails the handshake without asking the caller.
                byte[] der = certificate.getEncoded();
                request.writeInt(der.length).writeBytes(der, der.length);
            }
            // Blocks this handshake thread until answer_native, cancel, finish, an interrupt or
            // the 10-minute limit.
            int decision = exchange.awaitReply(request, replyId);
            if (decision == 1) return;
            if (decision == 2 || decision == 3) throw new CertificateException("the server is not trusted");
            if (!trusted) throw new CertificateException(error);
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { verifyServerChain(chain, authType, null, null); }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException { verifyServerChain(chain, authType, socket, null); }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException { verifyServerChain(chain, authType, null, engine); }
        /**
         * The client-side checks drop the socket or engine and go straight to the delegate, with
         * no question to the caller.
         */
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { delegate.checkClientTrusted(chain, authType); }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException { delegate.checkClientTrusted(chain, authType); }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException { delegate.checkClientTrusted(chain, authType); }
        @Override public X509Certificate[] getAcceptedIssuers() { return delegate.getAcceptedIssuers(); }
    }

    /**
     * Returns the URL's host, or an empty string when the URL does not parse; the host is used
     * only in certificate question frames.
     */
    private static String hostOf(String value) {
        try {
            HttpUrl url = HttpUrl.parse(value);
            return url == null ? "" : url.host();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Frame type 7 with an int code and a message; -5 and -6 are the codes this class uses for a
     * released client and a rejected request, others come from HttpSupport.errorCode.
     */
    private static FrameWriter errorFrame(long id, int code, String message) {
        return new FrameWriter(7, id).writeInt(code).writeString(message);
    }

    /**
     * Runs on the executor thread; the try-with-resources closes the response on every path. It
     * emits the head frame (type 1: status, final URL, header pairs, content length or -1), then
     * one type 2 frame per granted window unit, then metrics and the end frame type 6. Any
     * exception, including the IOException awaitWindow throws after a cancel, ends the exchange
     * with an error frame instead.
     */
    private static void streamResponse(Exchange exchange, Call call, Response response) {
        try (response) {
            ResponseBody body = response.body();
            long contentLength = body == null ? -1 : body.contentLength();
            exchange.send(new FrameWriter(1, exchange.id)
                    .writeInt(response.code())
                    .writeString(response.request().url().toString())
                    .writeString(HttpSupport.headerPairs(response.headers()))
                    .writeLong(contentLength));
            if (body != null) {
                BufferedSource source = body.source();
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    // Waits for demand before each read, so no more chunks go out than
                    // demand_native has granted; a read may return fewer than 64 KB.
                    exchange.awaitWindow();
                    int count = source.read(buffer);
                    // -1 marks the end of the body; metrics and the end frame follow.
                    if (count == -1) break;
                    exchange.listener.bytesRead += count;
                    exchange.send(new FrameWriter(2, exchange.id).writeBytes(buffer, count));
                }
            }
            // Counts a response served from the cache with no network response as reused,
            // alongside cacheHit.
            exchange.listener.connectionReused |= response.cacheResponse() != null && response.networkResponse() == null;
            exchange.send(exchange.listener.buildMetrics());
            exchange.finish(new FrameWriter(6, exchange.id));
        } catch (Exception e) {
            exchange.finish(errorFrame(exchange.id, HttpSupport.errorCode(call, e), String.valueOf(e)));
        }
    }

    /**
     * Maps bodyKind to a body: 1 sends the byte array, 2 the file at bodyPath, 3 a duplex stream
     * pulled from the caller with the given contentLength; any other kind gives null, for no body.
     * Kinds 1 and 2 write at most 64 KB at a time, and every written piece is reported as
     * progress.
     */
    private static RequestBody buildRequestBody(Exchange exchange, int bodyKind, byte[] body, String bodyPath, long contentLength) {
        switch (bodyKind) {
            case 1: return new StreamedRequestBody(exchange, body.length, false) {
                @Override protected void writeChunks(BufferedSink sink) throws IOException {
                    for (int offset = 0; offset < body.length; ) {
                        int count = Math.min(64 * 1024, body.length - offset);
                        sink.write(body, offset, count);
                        offset += count;
                        recordWritten(count);
                    }
                }
            };
            case 2: {
                File file = new File(bodyPath);
                // The file's length is taken now, when the body is built; File.length gives 0 for
                // a missing file.
                return new StreamedRequestBody(exchange, file.length(), false) {
                    @Override protected void writeChunks(BufferedSink sink) throws IOException {
                        try (FileInputStream stream = new FileInputStream(file)) {
                            byte[] buffer = new byte[64 * 1024];
                            int read;
                            while ((read = stream.read(buffer)) > 0) {
                                sink.write(buffer, 0, read);
                                recordWritten(read);
                            }
                        }
                    }
                };
            }
            case 3: return new StreamedRequestBody(exchange, contentLength, true) {
                @Override protected void writeChunks(BufferedSink sink) throws IOException {
                    // Pull bytes from the caller until the zero-length chunk
                    // that ends the stream.
                    while (true) {
                        byte[] chunk = exchange.readBodyChunk();
                        // Closing the sink ends the duplex request body.
                        if (chunk.length == 0) { sink.close(); return; }
                        sink.write(chunk);
                        recordWritten(chunk.length);
                    }
                }
            };
            default: return null;
        }
    }

    /**
     * OkHttp rejects these verbs without a body, so exchange_native gives them an empty one when
     * bodyKind selects none.
     */
    private static boolean hasRequestBody(String verb) {
        return "POST".equals(verb) || "PUT".equals(verb) || "PATCH".equals(verb);
    }

    /**
     * Creates the shared cache on first use in a "day-http" folder of ctx's cache directory; the
     * size given by that first call stays for all later clients. Returns null while DayRuntime.ctx
     * is null, so clients then run without this cache.
     */
    private static synchronized Cache openCache(long maxSize) {
        if (cache == null && DayRuntime.ctx != null) {
            cache = new Cache(
                    new File(DayRuntime.ctx.getCacheDir(), "day-http"),
                    maxSize);
        }
        return cache;
    }

    /**
     * Later exchange_native or ws_open_native calls with this id fail with code -5; exchanges and
     * sessions already started keep their client.
     */
    public static void client_release_native(long clientId) {
        clients.remove(clientId);
    }

    /**
     * Empties the shared cache for every client; does nothing before any client has opened it.
     */
    public static void cache_clear_native(long generation) {
        Cache current = cache;
        if (current == null) return;
        try {
            current.evictAll();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns a new client id. Redirects are not followed and no cookies are kept, so each 3xx
     * response reaches the caller as is; a zero or negative ping interval, cache size or per-host
     * limit leaves that setting as the base client has it.
     */
    public static long client_native(
            int connectTimeoutSeconds,
            int pingSeconds,
            long cacheManualBytes,
            int maxConnectionsPerHost,
            boolean userInsecure,
            byte[] identityPkcs12,
            String identityPassword) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        OkHttpClient.Builder builder = HttpSupport.baseClient(connectTimeoutSeconds).newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .eventListenerFactory(chain -> {
                    // Gives each exchange its own listener so that timings stay per exchange.
                    // Requests without an Exchange get EventListener.NONE.
                    Exchange exchange = chain.request().tag(Exchange.class);
                    return exchange == null ? EventListener.NONE : exchange.listener;
                });
        if (pingSeconds > 0) builder.pingInterval(pingSeconds, TimeUnit.SECONDS);
        if (cacheManualBytes > 0) {
            Cache cache = openCache(cacheManualBytes);
            if (cache != null) builder.cache(cache);
        }
        // A dispatcher of its own per client, so the per-host limit counts only this client's
        // requests.
        if (maxConnectionsPerHost > 0) {
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequestsPerHost(maxConnectionsPerHost);
            builder.dispatcher(dispatcher);
        }
        // A custom SSL context is built only when userInsecure is set or a client identity is
        // given. identityPkcs12 must not be null here.
        if (userInsecure || identityPkcs12.length > 0) {
            X509TrustManager platformTrust = HttpSupport.platformTrustManager();
            // The caller is asked about server certificates only when userInsecure is set; a
            // client with only an identity keeps the platform trust manager.
            X509TrustManager trustManager =
                    userInsecure ? new PinningTrustManager(platformTrust) : platformTrust;
            KeyManager[] keyManagers = null;
            if (identityPkcs12.length > 0) {
                // identityPassword serves as both the store password and the key password.
                KeyStore identity = KeyStore.getInstance("PKCS12");
                identity.load(
                        new ByteArrayInputStream(identityPkcs12),
                        identityPassword.toCharArray());
                KeyManagerFactory factory = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                factory.init(identity, identityPassword.toCharArray());
                keyManagers = factory.getKeyManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
            // Passing the same trust manager to OkHttp lets it clean certificate chains with the
            // one used in the handshake.
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }
        long id = nextClientId.getAndIncrement();
        clients.put(id, builder.build());
        return id;
    }

    /**
     * Registers the exchange under exchangeId, builds and enqueues the request, and returns at
     * once; everything after that arrives as frames. A missing client gives error -5 and a request
     * OkHttp rejects (bad URL or header, or a body not allowed for the verb) gives -6, each
     * emitted right away.
     */
    public static void exchange_native(long clientId, String verb, String urlString, String requestHeaders, int bodyKind, byte[] body, String bodyPath, long contentLength, int readTimeoutMillis, int onlineCaching, long exchangeId) {
        Exchange exchange = new Exchange(exchangeId, hostOf(urlString), readTimeoutMillis);
        OkHttpClient client = clients.get(clientId);
        if (client == null) {
            exchange.finish(errorFrame(exchangeId, -5, "the client was released"));
            return;
        }
        exchanges.put(exchangeId, exchange);
        Request request;
        try {
            Request.Builder requestBuilder = new Request.Builder().url(urlString)
                    .tag(Exchange.class, exchange);
            // Headers come as alternating name and value lines; limit -1 keeps trailing empty
            // strings. Example: "Accept\ntext/html\nX-A\n" splits into four parts and adds X-A
            // with an empty value, which the default split would drop; an unpaired last name is
            // ignored.
            String[] pairs = requestHeaders.split("\n", -1);
            for (int index = 0; index + 1 < pairs.length; index += 2) {
                requestBuilder.addHeader(pairs[index], pairs[index + 1]);
            }
            // onlineCaching 1 bypasses the cache, 2 accepts a cached response however stale, and
            // other values use normal cache rules.
            if (onlineCaching == 1) requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            if (onlineCaching == 2) {
                requestBuilder.cacheControl(new CacheControl.Builder().maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS).build());
            }
            RequestBody requestBody = buildRequestBody(exchange, bodyKind, body, bodyPath, contentLength);
            if (requestBody == null && hasRequestBody(verb)) {
                requestBody = RequestBody.create(new byte[0], null);
            }
            request = requestBuilder.method(verb, requestBody).build();
        } catch (IllegalArgumentException e) {
            exchange.finish(errorFrame(exchangeId, -6, String.valueOf(e)));
            return;
        }

        exchange.call = client.newCall(request);
        // Catches a cancel that ran after the exchange entered the map but before call was set,
        // when cancel had no call to cancel.
        if (exchange.isCanceled()) exchange.call.cancel();
        exchange.call.enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) {
                // Handed to the executor because streamResponse blocks waiting for demand.
                executor.execute(() -> streamResponse(exchange, call, response));
            }
            @Override public void onFailure(Call call, IOException error) {
                // Failures before a response, including a canceled call, end the exchange with an
                // error frame.
                exchange.finish(errorFrame(exchangeId, HttpSupport.errorCode(call, error), String.valueOf(error)));
            }
        });
    }

    /**
     * Unknown or finished ids are ignored, so demand after the end has no effect.
     */
    public static void demand_native(long exchangeId, int count) {
        Exchange exchange = exchanges.get(exchangeId);
        if (exchange != null) exchange.addWindow(count);
    }

    /**
     * Adds one caller chunk for readBodyChunk; a zero-length chunk ends the upload.
     */
    public static void body_native(long exchangeId, byte[] chunk) {
        Exchange exchange = exchanges.get(exchangeId);
        if (exchange != null) exchange.bodyChunks.offer(chunk);
    }

    /**
     * The decision reaches a certificate check only while its awaitReply is pending; the one-slot
     * queue keeps the first answer.
     */
    public static void answer_native(long exchangeId, int replyId, int decision) {
        Exchange exchange = exchanges.get(exchangeId);
        if (exchange == null) return;
        ArrayBlockingQueue<Integer> reply = exchange.pendingReplies.get(replyId);
        if (reply != null) reply.offer(decision);
    }

    /**
     * Marks the exchange canceled; its terminal frame comes later from the failing call or stream.
     */
    public static void exchange_cancel_native(long exchangeId) {
        Exchange exchange = exchanges.get(exchangeId);
        if (exchange != null) exchange.cancel();
    }

    /**
     * Mirrors exchange_native for WebSockets: events go out as session frames 16 open, 17 text, 18
     * binary, 19 closed with code and reason, and 20 failure with code and message. Setup errors
     * close the session at once with -5 or -6.
     */
    public static void ws_open_native(
            long clientId,
            String urlString,
            String requestHeaders,
            String subprotocols,
            long sessionId) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        WebSocketSession session = new WebSocketSession(sessionId);
        OkHttpClient client = clients.get(clientId);
        if (client == null) {
            session.closeWith(new FrameWriter(20, sessionId).writeInt(-5).writeString("the client was released"));
            return;
        }
        webSockets.put(sessionId, session);
        Request request;
        try {
            Request.Builder requestBuilder = new Request.Builder().url(urlString);
            String[] pairs = requestHeaders.split("\n", -1);
            for (int index = 0; index + 1 < pairs.length; index += 2) {
                requestBuilder.addHeader(pairs[index], pairs[index + 1]);
            }
            if (!subprotocols.isEmpty()) {
                // All subprotocols go in one header value as the caller formats them; onOpen
                // reports the server's choice, or an empty string.
                requestBuilder.header("Sec-WebSocket-Protocol", subprotocols);
            }
            request = requestBuilder.build();
        } catch (IllegalArgumentException e) {
            session.closeWith(
                    new FrameWriter(20, sessionId).writeInt(-6).writeString(String.valueOf(e)));
            return;
        }

        // Listener callbacks may run before this assignment; until then session.socket is null and
        // ws_send_native and ws_close_native do nothing.
        session.socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(
                    WebSocket webSocket,
                    Response response) {
                String selected = response.header("Sec-WebSocket-Protocol");
                session.sendEvent(new FrameWriter(16, sessionId).writeString(selected == null ? "" : selected));
            }

            @Override
            public void onMessage(
                    WebSocket webSocket,
                    String text) {
                session.sendEvent(new FrameWriter(17, sessionId).writeString(text));
            }

            @Override
            public void onMessage(
                    WebSocket webSocket,
                    ByteString bytes) {
                byte[] data = bytes.toByteArray();
                session.sendEvent(new FrameWriter(18, sessionId).writeBytes(data, data.length));
            }

            @Override
            public void onFailure(
                    WebSocket webSocket,
                    Throwable error,
                    Response response) {
                // Throwables that are not Exceptions, such as Errors, get code -5.
                int code = error instanceof Exception ? HttpSupport.errorCode(null, (Exception) error) : -5;
                session.closeWith(new FrameWriter(20, sessionId).writeInt(code).writeString(String.valueOf(error)));
            }

            @Override
            public void onClosed(
                    WebSocket webSocket,
                    int code,
                    String reason) {
                // closeWith emits only the first closed or failure frame, so this does nothing
                // once onClosing has closed the session.
                session.closeWith(new FrameWriter(19, sessionId).writeInt(code).writeString(reason));
            }

            @Override
            public void onClosing(
                    WebSocket webSocket,
                    int code,
                    String reason) {
                // Answers the peer's close with the same code and reason, then reports the close
                // without waiting for onClosed.
                try {
                    webSocket.close(code, reason);
                } catch (IllegalArgumentException e) {
                    // A close with no status code arrives as 1005, which close rejects; the socket
                    // is canceled instead, as in ws_close_native.
                    webSocket.cancel();
                }
                session.closeWith(new FrameWriter(19, sessionId).writeInt(code).writeString(reason));
            }
        });
    }

    /**
     * Otherwise returns what OkHttp's send returns, which is false when the socket is closing or
     * its outgoing queue is full; text messages are the data decoded as UTF-8.
     */
    public static boolean ws_send_native(long sessionId, boolean binary, byte[] data) {
        WebSocketSession session = webSockets.get(sessionId);
        // Returns false before client.newWebSocket has returned and set the socket, and after the session has
        // closed.
        WebSocket socket = session == null ? null : session.socket;
        if (socket == null) return false;
        return binary
                ? socket.send(ByteString.of(data))
                : socket.send(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Does nothing for an unknown or closed session or one whose socket is not yet set; the close
     * itself is reported later through onClosing, onClosed or onFailure.
     */
    public static void ws_close_native(long sessionId, int code, String reason) {
        WebSocketSession session = webSockets.get(sessionId);
        WebSocket socket = session == null ? null : session.socket;
        if (socket == null) return;
        try {
            socket.close(code, reason);
        } catch (IllegalArgumentException e) {
            // When close rejects the code or reason, the socket is canceled instead.
            socket.cancel();
        }
    }

    /**
     * Always throws UnsupportedOperationException, so no delay can be scheduled through this
     * bridge.
     */
    public static void simulation_delay_native(double seconds, long callbackId) {
        throw new UnsupportedOperationException("Browser-only timer");
    }

    /**
     * Milliseconds as a fraction from System.nanoTime, which has an arbitrary origin, so only
     * differences mean anything. Example: 1_500_000 ns gives 1.5.
     */
    public static double simulation_now_native() { return System.nanoTime() / 1_000_000.0; }

    /** Throws a checked exception from a method that does not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased to Throwable, so the cast is unchecked and the original exception is thrown
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e), and
        // the method never returns.
        throw (T) thrown;
    }

    private static native void dayComplete_simulation_delay_native(long callbackId, int kind, boolean cancelled, String message);

    /**
     * Kind 0 carries a frame's bytes and kind 2, with null data, follows a terminal frame; field2
     * is null in every call here.
     */
    private static native void dayEmit_exchange_native(long exchangeId, int kind, byte[] data, String field2);

    /**
     * Same kinds as for exchanges, keyed by session id.
     */
    private static native void dayEmit_ws_open_native(long sessionId, int kind, byte[] data, String field2);
}
