package dev.privovio.day.bridge;

import android.content.Context;

/** What the host hands the bridge at start. */
public final class DayRuntime {
    /** The application Context; the HTTP cache lives under its cache directory. */
    public static volatile Context ctx;

    private DayRuntime() {}
}
