package dev.privovio.day.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;

import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.bridge.DayCanvasView;
import dev.privovio.day.bridge.DayRuntime;
import dev.privovio.day.bridge.day_part_http.DayPartHttpBridge;
import dev.privovio.day.host.ShadowDayBridge;
import dev.privovio.day.host.ShadowDayPartHttpBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the native side's part once under Robolectric. It draws an op stream in a
 * view, types keys into it, renders the op stream to a bitmap and a PDF, and fetches the URL in
 * the system property day.example.url. Files go to the folder in day.example.out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayExample {
    public static void main(String[] args) {
        // Robolectric runs code only through JUnit, so the example enters it that way.
        Result result = JUnitCore.runClasses(DayExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static final long VIEW = 1, IMAGE = 2;

    /** Op records [op, x, y, w, h, rx, ry, stroke, color]: a card, a ring, a line and a bold title. */
    private static final double[] OPS = {
        2, 10, 10, 180, 100, 12, 0, 0, 0xFFE8F0FE,
        4, 130, 30, 50, 50, 0, 0, 4, 0xFF1A73E8,
        6, 20, 95, 120, 95, 0, 0, 2, 0xFF34A853,
        19, 0, 1, 0, 0, 0, 0, 0, 0,
        7, 20, 30, 0, 0, 20, 0, 0, 0xFF202124,
    };

    /** The string operands: op 19's family, then op 7's text. */
    private static final String STRINGS = "sans-serif\u001fDay";

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("day.example.out", "target"));
        out.mkdirs();
        DayRuntime.ctx = RuntimeEnvironment.getApplication();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DayCanvasView view = new DayCanvasView(activity, VIEW);
        activity.setContentView(view);
        view.setContent(OPS, STRINGS, null);
        Bitmap screen = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 200, 120);
        view.draw(new Canvas(screen));
        save(screen, new File(out, "day-view.png"));

        // The native side takes keys, as text: letters go as text, Enter and arrows as keys.
        ShadowDayBridge.setHandles(VIEW, true, true);
        view.requestFocus();
        for (int code : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_LEFT}) {
            long now = SystemClock.uptimeMillis();
            view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        }
        System.out.println("events (kind:value:text): " + ShadowDayBridge.events());

        String failure = DayCanvasView.renderBitmap(IMAGE, OPS, STRINGS, null, 400, 240, 2);
        if (failure != null) throw new IllegalStateException(failure);
        save(DayBridge.bitmapForHandle(IMAGE), new File(out, "day-bitmap.png"));
        byte[] pdf = DayCanvasView.renderPdf(OPS, new int[] {OPS.length}, STRINGS, new int[] {2},
                new double[] {200, 120});
        if (pdf == null) throw new IllegalStateException(DayCanvasView.exportError());
        Files.write(new File(out, "day.pdf").toPath(), pdf);
        System.out.println("wrote day-view.png, day-bitmap.png and day.pdf to " + out);

        fetch(System.getProperty("day.example.url", "http://localhost:8000/"));
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Fetches the URL as the native side does, printing what the frames carry. */
    private static void fetch(String url) throws Exception {
        long client = DayPartHttpBridge.client_native(10, 0, 0, 0, false, new byte[0], "");
        long exchange = 1;
        DayPartHttpBridge.exchange_native(client, "GET", url, "", 0, null, null, 0, 10_000, 0, exchange);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            ShadowDayPartHttpBridge.Emit emit = ShadowDayPartHttpBridge.nextExchangeEmit(exchange, 30_000);
            if (emit == null) throw new IllegalStateException("no answer from " + url);
            if (emit.kind == 2) break;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(emit.data));
            int type = in.readByte();
            in.readLong();
            if (type == 1) {
                System.out.println("status " + in.readInt() + " from " + string(in));
                System.out.println("headers:\n" + string(in));
                DayPartHttpBridge.demand_native(exchange, 1000);
            } else if (type == 2) {
                body.write(in.readAllBytes());
            } else if (type == 7) {
                System.out.println("error " + in.readInt() + ": " + string(in));
            }
        }
        System.out.println("body:\n" + body.toString(StandardCharsets.UTF_8));
        DayPartHttpBridge.client_release_native(client);
    }
}
