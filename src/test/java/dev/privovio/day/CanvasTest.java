package dev.privovio.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.bridge.DayCanvasView;
import dev.privovio.day.bridge.DayCanvasView.CommandRenderer;
import dev.privovio.day.host.ShadowDayBridge;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
    /**
     * Opaque ARGB ints, so they compare directly with Bitmap.getPixel and BufferedImage.getRGB.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

    @Before
    public void forget() {
        // Without this, handles set by one test would keep taking keys in the next, and events()
        // would hold events from earlier tests.
        ShadowDayBridge.reset();
    }

    /** One op record. */
    private static double[] op(double... values) {
        // Missing trailing fields stay 0, so op(19, 0, 1) becomes [19, 0, 1, 0, 0, 0, 0, 0, 0];
        // more than nine values makes arraycopy throw.
        double[] record = new double[9];
        System.arraycopy(values, 0, record, 0, values.length);
        return record;
    }

    private static double[] ops(double[]... records) {
        // Copies exactly nine doubles from each record, so every record must come from op().
        double[] all = new double[records.length * 9];
        for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, all, i * 9, 9);
        return all;
    }

    private static Bitmap render(long handle, double[] commands, String strings, double[] extras, int w, int h) {
        // renderBitmap returns null on success and the failure text otherwise; the scale here is
        // 1, so sizes are in pixels.
        assertNull(DayCanvasView.renderBitmap(handle, commands, strings, extras, w, h, 1));
        return DayBridge.bitmapForHandle(handle);
    }

    private static int ink(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Counts pixels with nonzero alpha in [left, right) × [top, bottom), which is how the
        // tests measure how much a band of text inks.
        int count = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++) if (Color.alpha(bitmap.getPixel(x, y)) > 0) count++;
        return count;
    }

    private static DayCanvasView viewInWindow(long handle) {
        // A view in a set-up Activity's window can take focus, show the soft keyboard and open an
        // input connection, which a bare view could not.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DayCanvasView view = new DayCanvasView(activity, handle);
        activity.setContentView(view);
        return view;
    }

    private static List<String> events() {
        // Each event prints as "kind:value:text", such as "36:0:a" for typed text or "16:1" for a
        // focus change.
        List<String> texts = new ArrayList<>();
        for (ShadowDayBridge.Event event : ShadowDayBridge.events()) texts.add(event.toString());
        return texts;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void drawsTheOpStreamAtDpScaleWithStyledTextAndImages() {
        // Image 42 is 4×4 pixels, its left half red and its right half blue, so which colour shows
        // tells which part of it op 22 drew.
        render(42, ops(op(0, 0, 0, 2, 4, 0, 0, 0, RED), op(0, 2, 0, 2, 4, 0, 0, 0, BLUE)), "", null, 4, 4);
        DayCanvasView view = viewInWindow(7);
        // Records: a blue 10 dp rect; op 22 drawing image 42 at x 20 dp, 10 × 10 dp; op 19 with a
        // bold flag, taking the first string as its family; two text ops in the other two strings;
        // and a trailing op 23 with a source rect over the image's right half.
        view.setContent(ops(
                op(0, 0, 0, 10, 10, 0, 0, 0, BLUE),
                op(22, 20, 0, 10, 10, 42, 1),
                op(19, 0, 1),
                op(7, 0, 20, 0, 0, 16, 0, 0, BLACK),
                op(7, 0, 40, 0, 0, 16, 0, 0, BLACK),
                op(23, 2, 0, 2, 4)), "Day\u001fDay\u001fDay", null);
        // Image op 22 sits at 20 dp → 40 px and spans 20 px, so x 44 falls in the image's red half
        // and x 56 in its blue half.
        Bitmap screen = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 100, 140);
        view.draw(new Canvas(screen));
        // Density 2: a 10 dp rect covers 20 pixels.
        assertEquals(BLUE, screen.getPixel(18, 18));
        // (22, 22) lies just past the 20-pixel rect and gets no ink.
        assertEquals(0, screen.getPixel(22, 22));
        assertEquals(RED, screen.getPixel(44, 10));
        assertEquals(BLUE, screen.getPixel(56, 10));
        // The two bands hold the text ops placed at y 20 dp and 40 dp; that bold inks more than
        // plain shows op 19's style does not reach the second text op.
        int bold = ink(screen, 0, 40, 100, 80), plain = ink(screen, 0, 80, 100, 120);
        assertTrue(plain > 0);
        assertTrue("bold text from op 19 inks more", bold > plain);
        // The source rect that ended the last frame is gone: the next image is drawn whole.
        view.setContent(ops(op(22, 20, 0, 10, 10, 42, 1)), "", null);
        view.draw(new Canvas(screen));
        assertEquals(RED, screen.getPixel(44, 10));
    }

    @Test
    public void renderBitmapRegistersTheBitmapOrReturnsTheFailure() {
        // Op 3 inks the centre of its 8 × 8 box but not the corner (0, 0).
        Bitmap bitmap = render(5, ops(op(3, 0, 0, 8, 8, 0, 0, 0, RED)), "", null, 8, 8);
        assertEquals(RED, bitmap.getPixel(4, 4));
        assertEquals(0, bitmap.getPixel(0, 0));
        // A width of 0 makes bitmap creation throw IllegalArgumentException; renderBitmap returns
        // that as text and registers nothing under handle 6.
        String failure = DayCanvasView.renderBitmap(6, new double[0], "", null, 0, 8, 1);
        assertTrue(failure, failure.contains("IllegalArgumentException"));
        assertNull(DayBridge.bitmapForHandle(6));
    }

    @Test
    public void renderPdfWritesEachPageAtItsSizeWithItsOwnSlice() throws Exception {
        // {9, 9} gives each page one nine-double record of the op array, {0, 0} gives each page no
        // strings, and the sizes come in width, height pairs, so the pages are 100 × 50 and 60 ×
        // 80.
        byte[] pdf = DayCanvasView.renderPdf(
                ops(op(0, 0, 0, 100, 50, 0, 0, 0, RED), op(0, 0, 0, 60, 80, 0, 0, 0, BLUE)),
                new int[] {9, 9}, "", new int[] {0, 0}, new double[] {100, 50, 60, 80});
        // exportError is the assertion message, so a null PDF fails with the reason the export
        // stopped.
        assertNotNull(DayCanvasView.exportError(), pdf);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            assertEquals(100, document.getPage(0).getMediaBox().getWidth(), 0.01);
            assertEquals(80, document.getPage(1).getMediaBox().getHeight(), 0.01);
            BufferedImage first = new PDFRenderer(document).renderImage(0);
            BufferedImage second = new PDFRenderer(document).renderImage(1);
            assertEquals(RED, first.getRGB(50, 25));
            assertEquals(BLUE, second.getRGB(30, 40));
        }
        // One page with no size pair reads past the empty sizes array; renderPdf returns null and
        // exportError keeps the exception text.
        assertNull(DayCanvasView.renderPdf(new double[0], new int[] {0}, "", new int[] {0}, new double[0]));
        assertTrue(DayCanvasView.exportError().contains("ArrayIndexOutOfBounds"));
    }

    private static KeyEvent key(int code, int meta) {
        long now = SystemClock.uptimeMillis();
        // A key-down with the given meta state; the view is only shown key-downs here.
        return new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta);
    }

    @Test
    public void hardwareKeysGoToTheNativeSideInAndOutOfTextMode() {
        DayCanvasView view = viewInWindow(3);
        // Handle 3 has no setHandles yet, so the native side takes no keys and the event is left
        // to Android.
        assertFalse("no keys taken", view.dispatchKeyEvent(key(KeyEvent.KEYCODE_1, 0)));
        ShadowDayBridge.setHandles(3, true, true);
        // In text mode a plain letter goes as text (kind 36); an arrow, Ctrl or Alt letter and F5
        // go as named keys (kind 29) with modifier bits as value: Ctrl 10, Alt 4.
        assertTrue(view.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, 0)));
        view.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_LEFT, 0));
        view.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        view.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        view.dispatchKeyEvent(key(KeyEvent.KEYCODE_F5, 0));
        ShadowDayBridge.setHandles(3, true, false);
        // Outside text mode a plain letter is not taken, but a digit is sent as a named key; with
        // Ctrl held, the digit is not taken.
        assertFalse("letters are not taken outside text mode", view.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, 0)));
        assertTrue(view.dispatchKeyEvent(key(KeyEvent.KEYCODE_7, 0)));
        assertFalse(view.dispatchKeyEvent(key(KeyEvent.KEYCODE_7, KeyEvent.META_CTRL_ON)));
        view.dispatchKeyEvent(key(KeyEvent.KEYCODE_DEL, 0));
        view.dispatchKeyEvent(key(KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.META_SHIFT_ON));
        // DEL maps to Backspace and FORWARD_DEL to Delete; Shift adds 1 to the value.
        assertEquals(List.of("36:0:a", "29:0:ArrowLeft", "29:10:a", "29:4:a", "29:0:F5",
                "29:0:7", "29:0:Backspace", "29:1:Delete"), events());
    }

    @Test
    public void keyModifiersAndNames() {
        // Ctrl (10) plus Shift (1) gives 11.
        assertEquals(11, DayCanvasView.modifiers(
                key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON)));
        assertEquals("A", DayCanvasView.keyName(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON)));
        assertEquals("F12", DayCanvasView.keyName(KeyEvent.KEYCODE_F12, key(KeyEvent.KEYCODE_F12, 0)));
        // Shift changes the name to the shifted character; Meta, a lone modifier key and an Alt
        // that gives the plain character yield null.
        assertNull("Meta leaves the key untaken",
                DayCanvasView.keyName(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A, KeyEvent.META_META_ON)));
        assertNull("Alt that yields the plain character is no Alt character",
                DayCanvasView.altText(key(KeyEvent.KEYCODE_A, KeyEvent.META_ALT_ON)));
        assertNull(DayCanvasView.keyName(KeyEvent.KEYCODE_SHIFT_LEFT, key(KeyEvent.KEYCODE_SHIFT_LEFT, 0)));
    }

    @Test
    public void imeTextDeletionsAndEditorActionReachTheNativeSide() {
        DayCanvasView view = viewInWindow(4);
        // Outside text mode onCreateInputConnection returns null, so no IME attaches.
        assertNull("outside text mode there is no text connection", view.onCreateInputConnection(new EditorInfo()));
        ShadowDayBridge.setHandles(4, true, true);
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        input.commitText("héllo", 1);
        // Each character deleted before the cursor becomes one Backspace and each one after it one
        // Delete: (2, 1) gives Backspace, Backspace, Delete, and the code-point form (1, 0) one
        // more Backspace.
        input.deleteSurroundingText(2, 1);
        input.deleteSurroundingTextInCodePoints(1, 0);
        // Composing text is sent as text like committed text; IME_ACTION_DONE is sent as Enter.
        input.setComposingText("ab", 1);
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        input.sendKeyEvent(key(KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        // The key-up yields no event; only the key-down's ArrowRight appears.
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(List.of("36:0:héllo", "29:0:Backspace", "29:0:Backspace", "29:0:Delete",
                "29:0:Backspace", "36:0:ab", "29:0:Enter", "29:0:ArrowRight"), events());
    }

    @Test
    public void touchTakesFocusAndTextModeShowsTheKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DayCanvasView view = new DayCanvasView(activity, 9);
        View other = new View(activity);
        other.setFocusableInTouchMode(true);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(view, 50, 50);
        layout.addView(other, 50, 50);
        activity.setContentView(layout);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The first touch adds no event, since the native side took no keys then; events holds
        // only the focus gain (16:1) and the loss to `other` (16:0).
        assertFalse("no focus when the native side takes no keys", view.isFocused());
        ShadowDayBridge.setHandles(9, true, true);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(view.isFocused());
        InputMethodManager keyboard = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Moving focus to a second focusable view hides the keyboard.
        other.requestFocus();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(List.of("16:1", "16:0"), events());
        // API 27 lacks setRevealOnFocusHint: the view is built without it.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is read when the view is built, so setting it before the constructor exercises
        // the API 27 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            // true is the platform default for the hint, which the view keeps on this path.
            assertTrue(new DayCanvasView(activity, 10).getRevealOnFocusHint());
        } finally {
            // SDK_INT is static and shared with later tests, so it is restored even if the
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pathStringsAndFlatPathData() {
        // 2.5E1 reads as 25 and 1e1 as 10; the unknown command x and its numbers are skipped, and
        // parsing goes on with the next L.
        assertBounds(0, 0, 25, 10, CommandRenderer.parseSvgPath("M0 0 L2.5E1 0 x9 9 L1e1 1e1 Z", 0));
        // Neither the lower-case l50 50 nor the L20 without a y moves the bounds past (10, 0).
        assertBounds(0, 0, 10, 0, CommandRenderer.parseSvgPath("M0 0 L10 0 l50 50 L20", 0));
        // The cubic's bounds reach y 10, where its control points sit.
        assertBounds(0, 0, 10, 10, CommandRenderer.parseSvgPath("M0 0 C0 10 10 10 10 0", 0));
        // Reading starts at index 1 and stops before index 13, so the leading 99 and the trailing
        // 1, 50 are left out.
        assertBounds(0, 0, 10, 10, CommandRenderer.pathFromData(
                new double[] {99, 0, 0, 0, 1, 10, 0, 2, 10, 10, 0, 10, 4, 1, 50}, 1, 13, 1));
        // Nothing from op code 7 on reaches the path, so the line to (50, 50) after it is not
        // added.
        assertBounds(0, 0, 10, 0, CommandRenderer.pathFromData(new double[] {0, 0, 0, 1, 10, 0, 7, 1, 50, 50}, 0, 10, 0));
        // The second argument 1 sets EVEN_ODD even when the string holds no commands.
        assertEquals(Path.FillType.EVEN_ODD, CommandRenderer.parseSvgPath("", 1).getFillType());
    }

    @Test
    public void numbersInPathStrings() {
        // Cases: a negative exponent, an "e" with no digits (reads as 3), a trailing dot, a
        // leading dot after the sign, more digits than a double holds (rounded), and a tiny
        // exponent.
        CommandRenderer.PathReader reader = new CommandRenderer.PathReader("12.5e-1 3e 5. -.5 1234567890123456789012 1e-30 +");
        double[] expected = {1.25, 3, 5, -0.5, 1.2345678901234568e21, 1e-30};
        for (double value : expected) {
            assertTrue(reader.skipSpaces());
            assertTrue(reader.readNumber());
            // The tolerance is relative, 1e-12 of the expected value, so the 1e21 and 1e-30 cases
            // are checked at their own scale.
            assertEquals(value, reader.value, Math.abs(value) * 1e-12);
            // Moves past whatever the number left unread, such as the "e" of "3e", so the next
            // skipSpaces starts on the next token.
            reader.skipToSpace();
        }
        reader.skipSpaces();
        int at = reader.pos;
        // A sign with no digits fails and leaves pos where it was, so a caller can retry the token
        // another way.
        assertFalse("a lone sign is no number", reader.readNumber());
        assertEquals(at, reader.pos);
    }

    @Test
    public void polygonsFromStringsAndFlatDataShareTheCache() {
        CommandRenderer renderer = new CommandRenderer();
        // "bad" is skipped and the trailing lone 4 has no pair, so the points are (0,0), (10,0)
        // and (10,10).
        Path polygon = renderer.polyPath(3, "0,0 bad 10,0 10,10 4", 0, 0);
        assertBounds(0, 0, 10, 10, polygon);
        // Id 3 is cached: the second call gets the first Path back and its points are ignored.
        assertSame("an id keeps its first shape", polygon, renderer.polyPath(3, "0,0 90,90", 0, 0));
        // A token with no comma makes no point, so "5 6" gives an empty path.
        assertTrue(renderer.polyPath(0, "5 6", 0, 0).isEmpty());
        renderer.pathData = new double[] {0, 0, 20, 0, 20, 20, 99};
        // With a null string, points come from pathData as x, y pairs over the given count; the
        // odd seventh value 99 is dropped. Id 0 was not cached above, since this builds a new
        // path.
        assertBounds(0, 0, 20, 20, renderer.polyPath(0, null, 0, 7));
    }

    @Test
    public void anOffsetGroupRepeatsTheNextOpOnly() {
        // Op 20 with count 2 repeats the next op at the first two offset pairs from op 21: x 0 and
        // x 20.
        Bitmap bitmap = render(11, ops(
                op(20, 2),
                op(21, 0, 0, 20, 0, 40, 0, 60, 0),
                op(0, 0, 0, 10, 10, 0, 0, 0, RED),
                op(0, 0, 20, 10, 10, 0, 0, 0, BLUE)), "", null, 80, 40);
        assertEquals(RED, bitmap.getPixel(5, 5));
        assertEquals(RED, bitmap.getPixel(25, 5));
        // The third pair (40, 0) is past the count of 2, so nothing is drawn at x 40.
        assertEquals("pairs past the count are dropped", 0, bitmap.getPixel(45, 5));
        assertEquals(BLUE, bitmap.getPixel(5, 25));
        assertEquals("the group ends with its op", 0, bitmap.getPixel(25, 25));
        // A gradient from op 14, green to blue per the strings' offset,colour stops, set before an
        // offset group of two copies at x 0 and x 40.
        bitmap = render(13, ops(
                op(14, 0, 0, 1, 0),
                op(20, 2),
                op(21, 0, 0, 40, 0),
                op(0, 0, 0, 20, 10, 0, 0, 0, BLACK),
                op(0, 0, 20, 20, 10, 0, 0, 0, BLACK)), "0,ff00ff00 1,ff0000ff", null, 60, 30);
        // x 59 is the right edge of the second copy, which is blue there.
        assertTrue("every copy gets the gradient", Color.blue(bitmap.getPixel(59, 5)) > 200);
        // The rect after the group is plain black, so the gradient was taken by the grouped op
        // alone.
        assertEquals("the op uses it up", BLACK, bitmap.getPixel(15, 25));
    }

    @Test
    public void aGradientNeedsTwoValidStops() {
        Bitmap bitmap = render(12, ops(
                op(14, 0, 0, 1, 0),
                op(0, 0, 0, 100, 10, 0, 0, 0, BLACK),
                op(14, 0, 0, 1, 0),
                op(0, 0, 10, 100, 10, 0, 0, 0, BLACK)),
                "0,ffff0000 1,ff0000ff\u001f0,ffff0000 ,ff00ff00 x,1 1,zz", null, 100, 20);
        // The first row runs red at x 0 to blue at x 99.
        assertTrue(Color.red(bitmap.getPixel(0, 5)) > 200);
        assertTrue(Color.blue(bitmap.getPixel(99, 5)) > 200);
        assertEquals("one valid stop leaves no gradient", BLACK, bitmap.getPixel(50, 15));
    }

    private static void assertBounds(float left, float top, float right, float bottom, Path path) {
        RectF bounds = new RectF();
        // Exact bounds; RectF equality compares all four floats exactly.
        path.computeBounds(bounds, true);
        assertEquals(new RectF(left, top, right, bottom), bounds);
    }
}
