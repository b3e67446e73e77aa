package dev.privovio.day.bridge;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

/** The canvas's calls into the native side, and the state that the canvas ops share. */
public final class DayBridge {
    /** Bitmaps by handle, registered by DayCanvasView.renderBitmap from any thread. */
    public static final ConcurrentHashMap<Long, Bitmap> bitmaps = new ConcurrentHashMap<>();

    private DayBridge() {}

    /** Whether the native side takes key input for this view. */
    public static native boolean nativeHandlesKeys(long handle);

    /** Whether the view acts as a text field (text mode) for the native side. */
    public static native boolean nativeHandlesText(long handle);

    /** Sends an event (16 focus, 29 key, 36 text) to the native side. */
    public static native void nativeOnEvent(long handle, int kind, double value, String text);

    /** The bitmap registered under `handle`, or null. */
    public static Bitmap bitmapForHandle(long handle) {
        return bitmaps.get(handle);
    }

    /** The typeface for op 19: the family (the default one when empty), bold, italic when style is not 0. */
    public static Typeface resolveTypeface(String family, int style, boolean bold) {
        int flags = (bold ? Typeface.BOLD : 0) | (style != 0 ? Typeface.ITALIC : 0);
        return Typeface.create(family == null || family.isEmpty() ? null : family, flags);
    }
}
