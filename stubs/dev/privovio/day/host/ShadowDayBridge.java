/*
 * Stand-in for the native side of DayBridge: the native app runtime (the host) binds these
 * `native` methods and is not here. A Robolectric shadow that answers, per view handle, what the
 * caller set, and records every event in order.
 */
package dev.privovio.day.host;

import dev.privovio.day.bridge.DayBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DayBridge.class)
public class ShadowDayBridge {
    /** One event the view sent: kind 16 focus, 29 key, 36 text. */
    public static final class Event {
        public final long handle;
        public final int kind;
        public final double value;
        public final String text;

        Event(long handle, int kind, double value, String text) {
            this.handle = handle;
            this.kind = kind;
            this.value = value;
            this.text = text;
        }

        @Override public String toString() {
            return kind + ":" + (value == (long) value ? String.valueOf((long) value) : String.valueOf(value))
                    + (text == null ? "" : ":" + text);
        }
    }

    private static final Map<Long, Boolean> takesKeys = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> takesText = new ConcurrentHashMap<>();
    private static final List<Event> events = new ArrayList<>();

    /** What the native side answers for this view handle. */
    public static void setHandles(long handle, boolean keys, boolean text) {
        takesKeys.put(handle, keys);
        takesText.put(handle, text);
    }

    /** The events sent so far, in order. */
    public static synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    /** Forgets the answers and the events. */
    public static synchronized void reset() {
        takesKeys.clear();
        takesText.clear();
        events.clear();
    }

    @Implementation
    protected static boolean nativeHandlesKeys(long handle) {
        return takesKeys.getOrDefault(handle, false);
    }

    @Implementation
    protected static boolean nativeHandlesText(long handle) {
        return takesText.getOrDefault(handle, false);
    }

    @Implementation
    protected static synchronized void nativeOnEvent(long handle, int kind, double value, String text) {
        events.add(new Event(handle, kind, value, text));
    }
}
