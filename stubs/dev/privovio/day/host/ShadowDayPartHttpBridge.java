/*
 * Stand-in for the native side of DayPartHttpBridge: the native app runtime (the host) binds its
 * `native` emit methods and is not here. A Robolectric shadow that records each (id, kind, bytes)
 * that the bridge emits, in order and safely across threads, so that a caller can wait for the
 * next one.
 */
package dev.privovio.day.host;

import dev.privovio.day.bridge.day_part_http.DayPartHttpBridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DayPartHttpBridge.class)
public class ShadowDayPartHttpBridge {
    /** One emit: kind 0 carries a frame, kind 2 ends the exchange or session. */
    public static final class Emit {
        public final long id;
        public final int kind;
        public final byte[] data;

        Emit(long id, int kind, byte[] data) {
            this.id = id;
            this.kind = kind;
            this.data = data;
        }
    }

    private static final ConcurrentHashMap<Long, LinkedBlockingQueue<Emit>> exchanges =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, LinkedBlockingQueue<Emit>> webSockets =
            new ConcurrentHashMap<>();

    private static LinkedBlockingQueue<Emit> queue(
            ConcurrentHashMap<Long, LinkedBlockingQueue<Emit>> queues, long id) {
        return queues.computeIfAbsent(id, key -> new LinkedBlockingQueue<>());
    }

    /** The next emit of this exchange, or null when none comes within the time. */
    public static Emit nextExchangeEmit(long exchangeId, long timeoutMillis) throws InterruptedException {
        return queue(exchanges, exchangeId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The next emit of this WebSocket session, or null when none comes within the time. */
    public static Emit nextWebSocketEmit(long sessionId, long timeoutMillis) throws InterruptedException {
        return queue(webSockets, sessionId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected static void dayEmit_exchange_native(long exchangeId, int kind, byte[] data, String field2) {
        queue(exchanges, exchangeId).add(new Emit(exchangeId, kind, data));
    }

    @Implementation
    protected static void dayEmit_ws_open_native(long sessionId, int kind, byte[] data, String field2) {
        queue(webSockets, sessionId).add(new Emit(sessionId, kind, data));
    }
}
