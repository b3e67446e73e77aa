/*
 * Draws a flat list of numeric drawing records with a side table of strings, on screen through
 * onDraw and off screen into bitmaps and PDF pages, and routes keyboard and soft-keyboard input to
 * a native object identified by a long handle. Content arrives through setContent, is split and
 * stored in fields, and each repaint hands it to one long-lived CommandRenderer whose path cache
 * persists between frames, while renderBitmap and renderPdf each build a fresh renderer. Input
 * flows from touch focus, hardware keys and an InputConnection into dispatchKey and flushEditable,
 * which turn keys into event 29 and text into event 36 on DayBridge. Inside the renderer, ops 14,
 * 18, 19, 23, 20 and 21 store state that the following op reads, so the order of records matters.
 */
package dev.privovio.day.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * View that paints a flat op stream of nine-double records
 * [op, x, y, w, h, rx, ry, stroke, color] plus a string table, forwards key and IME
 * input to the native side, and renders the same op stream into bitmaps and PDFs.
 */
public class DayCanvasView extends View {
    // Op records, nine doubles each.
    public double[] commands = new double[0];
    // String operands, consumed in order by the ops that take one.
    public String[] strings = new String[0];
    // Optional flat path data referenced by the path and polygon ops.
    public double[] extras = new double[0];
    /**
     * Passed unchanged to every DayBridge call this view makes; it is fixed for the life of the
     * view.
     */
    public final long nativeHandle;

    /** Named keys that are always sent as key events, never as text. */
    public static final Set<String> HANDLED_KEYS = new HashSet<>(Arrays.asList(
        "ArrowLeft", "ArrowRight", "ArrowUp", "ArrowDown", "Enter", "Tab", "Escape",
        "Backspace", "Delete", "Home", "End", "PageUp", "PageDown", "Insert",
        "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"
    ));

    /**
     * Makes the view focusable, also in touch mode, so a tap can give it focus; hardware keys and
     * the IME are delivered to the focused view, so without focus onKeyDown and
     * onCreateInputConnection would not be reached.
     */
    public DayCanvasView(Context context, long nativeHandle) {
        super(context);
        this.nativeHandle = nativeHandle;
        // Key capture: focusability + full key routing to onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // setDefaultFocusHighlightEnabled exists only from API 26, setRevealOnFocusHint from API 28.
        if (Build.VERSION.SDK_INT >= 26) {
            // Turns off the highlight that API 26 and later draw over a focused view, so taking
            // focus does not overlay the canvas content.
            setDefaultFocusHighlightEnabled(false);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // Keeps focus on this view from asking its parents to scroll it into view.
            setRevealOnFocusHint(false);
        }
    }

    /**
     * Keeps references to the given arrays without copying them, splits the packed strings into
     * the table, and schedules a repaint; a null or empty string gives an empty table, so
     * string-taking ops then fall back to an empty string.
     */
    public void setContent(double[] commands, String strings, double[] extras) {
        this.commands = commands;
        this.strings = splitFields(strings);
        this.extras = extras;
        invalidate();
    }

    /** Takes focus on touch down when the native side wants key input. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first touch on an unfocused view requests focus, and only when the native side
        // reports that it handles keys; the event itself still goes on to the normal dispatch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !isFocused() && DayBridge.nativeHandlesKeys(nativeHandle)) {
            requestFocus();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onFocusChanged(boolean gained, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gained, direction, previouslyFocusedRect);
        // Event 16: focus change.
        DayBridge.nativeOnEvent(nativeHandle, 16, gained ? 1.0 : 0.0, null);
        // In text mode the focused canvas acts as the text field: show or hide the
        // soft keyboard with focus.
        if (DayBridge.nativeHandlesText(nativeHandle)) {
            // The IME manager is looked up on each focus change; a null service skips only the
            // keyboard handling, since the focus event has already been sent.
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (gained) {
                    // Shows the keyboard for this view; onCheckIsTextEditor and
                    // onCreateInputConnection check the same text mode and decide what the IME
                    // talks to.
                    imm.showSoftInput(this, 0);
                } else {
                    // Drop any in-flight composition before hiding the IME.
                    imm.restartInput(this);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reports this view as a text editor exactly when the native side takes text, which lets
        // the framework open an input connection for it.
        return DayBridge.nativeHandlesText(nativeHandle);
    }

    /**
     * In text mode the IME commits into a scratch editable that is drained to the native
     * side as text events (36); deletions on an empty editable and the editor action are
     * sent as key events (29).
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Outside text mode the superclass connection is returned, and keys reach the native side
        // only through onKeyDown.
        if (!DayBridge.nativeHandlesText(nativeHandle)) {
            return super.onCreateInputConnection(outAttrs);
        }
        // Asks the IME for a plain text field without suggestions; whatever it commits is still
        // forwarded unchanged.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // No action button and no fullscreen or extract UI, so the canvas stays visible while
        // typing; performEditorAction still maps any action that arrives to Enter.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // The true argument makes BaseInputConnection keep its own Editable, which getEditable
        // returns; composing text stays in it until a commit, finishComposingText, an editor
        // action or a key press flushes it.
        return new BaseInputConnection(this, true) {
            // Sends the whole Editable as one event 36 and empties it, so each piece of text is
            // delivered once; an empty Editable sends nothing. Example: committing "ab" leaves
            // "ab" in the Editable, and the flush sends "ab" and clears it.
            private void flushEditable() {
                Editable editable = getEditable();
                if (editable == null) return;
                String text = editable.toString();
                editable.clear();
                if (!text.isEmpty()) {
                    DayBridge.nativeOnEvent(nativeHandle, 36, 0, text);
                }
            }

            // Committed text is forwarded and the editable emptied after every commit.
            @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                // super.commitText writes the text into the Editable in place of any composing
                // span, so the flush that follows sends the final text once.
                boolean result = super.commitText(text, newCursorPosition);
                flushEditable();
                return result;
            }
            // Example: with an empty Editable, deleteSurroundingText(2, 1) sends two Backspace
            // events and then one Delete, each as event 29 with no modifier bits.
            @Override public boolean deleteSurroundingText(int before, int after) {
                Editable editable = getEditable();
                // When the Editable still holds text, the deletion is applied to it locally and
                // nothing is sent, since that text has not reached the native side yet.
                if (editable == null || editable.length() <= 0) {
                    // Nothing left locally: turn the deletion into Backspace/Delete keys.
                    for (int i = 0; i < before; i++)
                        DayBridge.nativeOnEvent(nativeHandle, 29, 0, "Backspace");
                    for (int i = 0; i < after; i++)
                        DayBridge.nativeOnEvent(nativeHandle, 29, 0, "Delete");
                    return true;
                }
                return super.deleteSurroundingText(before, after);
            }
            @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                Editable editable = getEditable();
                if (editable == null || editable.length() <= 0) {
                    // Code point counts are passed on as plain counts, so each code point to
                    // delete becomes one Backspace or Delete event.
                    return deleteSurroundingText(before, after);
                }
                return super.deleteSurroundingTextInCodePoints(before, after);
            }
            @Override public boolean finishComposingText() {
                // Ending a composition leaves its text as plain content in the Editable; the flush
                // then delivers it.
                boolean result = super.finishComposingText();
                flushEditable();
                return result;
            }
            @Override public boolean performEditorAction(int editorAction) {
                // Pending text is flushed first so the native side sees it before Enter; the
                // result is true whatever the action code.
                flushEditable();
                DayBridge.nativeOnEvent(nativeHandle, 29, 0, "Enter");
                return true;
            }
            @Override public boolean sendKeyEvent(KeyEvent event) {
                // Only key-down events are acted on; key-up events are reported as handled and
                // dropped, so each key reaches the native side once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Pending text goes out before the key itself.
                    flushEditable();
                    // Goes through onKeyDown, so the result is false when dispatchKey declines the
                    // key and View.onKeyDown does not handle it either.
                    return DayCanvasView.this.onKeyDown(event.getKeyCode(), event);
                }
                return true;
            }
        };
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Op coordinates are multiplied by the display density, so at density 2.0 a rect at x = 10
        // lands at pixel 20.
        float scale = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.scale(scale, scale);
        // The same renderer serves each frame, so its path cache carries over between repaints
        // while draw resets its per-op style state; save and restore around it keep the scale and
        // any transform or clip an op leaves behind from outliving this call.
        renderer.draw(canvas, commands, strings, extras);
        canvas.restore();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume only keys the native side takes; anything else keeps propagating.
        if (dispatchKey(nativeHandle, keyCode, event)) return true;
        // Declined keys fall through to View.onKeyDown, whose result tells the framework whether
        // to keep routing the key.
        return super.onKeyDown(keyCode, event);
    }

    /** Character the Alt layer produces for this key, or null when Alt does not change it. */
    public static String altText(KeyEvent e) {
        // Returns null when Alt is up or Ctrl is down, so Ctrl+Alt chords are never treated as
        // Alt-layer text.
        if (!e.isAltPressed() || e.isCtrlPressed()) return null;
        // plain is the character with Alt and Shift applied and Ctrl removed; base also removes
        // Alt. A key whose Alt layer gives no character, or the same one as without Alt, is not an
        // Alt-layer key.
        int plain = e.getUnicodeChar(e.getMetaState() & ~KeyEvent.META_CTRL_MASK);
        int base = e.getUnicodeChar(
            e.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
        if (plain == 0 || plain == base) return null;
        // Dead keys, which carry the COMBINING_ACCENT flag, and control characters give null so
        // they are never sent as text.
        if ((plain & KeyCharacterMap.COMBINING_ACCENT) != 0 || Character.isISOControl(plain)) return null;
        // toChars turns a supplementary code point into a surrogate pair, so the result may be two
        // chars long.
        return new String(Character.toChars(plain));
    }

    /**
     * Maps a key to the name the native side receives: a fixed name for navigation and editing
     * keys, F1 to F12, otherwise the character typed; null means the key is not taken. Both Enter
     * keys share one name.
     */
    public static String keyName(int code, KeyEvent e) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "Enter";
            case KeyEvent.KEYCODE_TAB: return "Tab";
            case KeyEvent.KEYCODE_ESCAPE: return "Escape";
            case KeyEvent.KEYCODE_DEL: return "Backspace";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "Delete";
            case KeyEvent.KEYCODE_MOVE_HOME: return "Home";
            case KeyEvent.KEYCODE_MOVE_END: return "End";
            case KeyEvent.KEYCODE_PAGE_UP: return "PageUp";
            case KeyEvent.KEYCODE_PAGE_DOWN: return "PageDown";
            case KeyEvent.KEYCODE_INSERT: return "Insert";
            default:
                if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) {
                    // Example: KEYCODE_F5 lies four above KEYCODE_F1, so the name is "F5"; the
                    // range test relies on the F-key codes being consecutive.
                    return "F" + (code - KeyEvent.KEYCODE_F1 + 1);
                }
                // Any key held with Meta is declined here and, through dispatchKey, falls through
                // to View.onKeyDown.
                if (e.isMetaPressed()) return null;
                // The Alt layer is tried before the base character, so Alt plus a key that yields
                // a different printable character names that character.
                String alt = altText(e);
                if (alt != null) return alt;
                // The key's character without Ctrl and Alt.
                int unicode = e.getUnicodeChar(
                    e.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
                // Stripping Ctrl means Ctrl+C names the character the C key gives without Ctrl,
                // and dispatchKey's modifier bits tell it apart from plain typing; keys with no
                // character, dead keys and control characters give null.
                if (unicode == 0 || ((unicode & KeyCharacterMap.COMBINING_ACCENT) != 0)
                        || Character.isISOControl(unicode)) {
                    return null;
                }
                return new String(Character.toChars(unicode));
        }
    }

    /** Key names outside text mode: arrows, Backspace, Delete and unmodified digits. */
    public static String simpleKeyName(int code, KeyEvent e) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DEL: return "Backspace";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "Delete";
            default: {
                // Ctrl, Alt or Meta on a non-named key declines it, so shortcuts are never sent as
                // digits.
                if (e.isCtrlPressed() || e.isAltPressed() || e.isMetaPressed()) return null;
                // getUnicodeChar here uses the full meta state, so Shift, which can turn a digit
                // key into a symbol, makes such a key fail the '0' to '9' test. Example: the 7 key
                // alone gives "7".
                int unicode = e.getUnicodeChar();
                if (unicode < '0' || unicode > '9') return null;
                return String.valueOf((char) unicode);
            }
        }
    }

    /**
     * Bits: 1 Shift, 4 Alt, and Ctrl sets both 2 and 8. Example: Shift+Ctrl gives 1 | 2 | 8 = 11,
     * and Shift+Alt gives 5.
     */
    public static int modifiers(KeyEvent e) {
        int mods = 0;
        if (e.isShiftPressed()) mods |= 1;
        if (e.isCtrlPressed()) mods |= 2 | 8;
        if (e.isAltPressed()) mods |= 4;
        return mods;
    }

    /**
     * Sends a key press to the native side as a key event (29) or a text event (36);
     * returns false when the key is not taken.
     */
    public static boolean dispatchKey(long nativeHandle, int code, KeyEvent e) {
        // Nothing is sent unless the native side takes keys; in text mode keys are named by
        // keyName, otherwise by simpleKeyName.
        if (!DayBridge.nativeHandlesKeys(nativeHandle)) return false;
        if (DayBridge.nativeHandlesText(nativeHandle)) {
            String key = keyName(code, e);
            if (key == null) return false;
            int mods = modifiers(e);
            // keyName returns the altText string only when the name came from the Alt layer, so
            // this repeat check picks out those characters; the text event then carries the Shift
            // bit alone, dropping Alt's bit 4.
            if (e.isAltPressed() && key.equals(altText(e))) {
                // An Alt-layer character is text; only Shift is kept.
                DayBridge.nativeOnEvent(nativeHandle, 36, mods & 1, key);
            } else if (HANDLED_KEYS.contains(key) || (mods & (2 | 4 | 8)) != 0) {
                // Named keys and any Ctrl or Alt chord go out as event 29 with all modifier bits.
                // Example: Ctrl+S sends 29 with bits 10 and the S key's character, while a plain S
                // press reaches the text branch instead.
                DayBridge.nativeOnEvent(nativeHandle, 29, mods, key);
            } else {
                // Everything else is plain typing and goes out as event 36, with the Shift bit if
                // held.
                DayBridge.nativeOnEvent(nativeHandle, 36, mods, key);
            }
            // Returning true marks the key consumed, so onKeyDown stops there.
            return true;
        }
        String simple = simpleKeyName(code, e);
        if (simple == null) return false;
        // Outside text mode only the six named keys and bare digits are sent, as event 29 with
        // modifier bits; any other key is declined.
        DayBridge.nativeOnEvent(nativeHandle, 29,
                modifiers(e), simple);
        return true;
    }

    // Fields are separated by the unit separator (U+001F).
    public static String[] splitFields(String packed) {
        if (packed == null || packed.isEmpty()) return new String[0];
        return packed.split("\u001f", -1);
    }

    /**
     * Long-lived renderer used by onDraw; its path cache outlives each frame.
     */
    public final CommandRenderer renderer = new CommandRenderer();

    /**
     * Paints the op stream into a new bitmap of the given size and registers it under
     * `handle`. Returns null on success or the failure's description.
     */
    public static String renderBitmap(long handle, double[] commands, String packedStrings,
                               double[] extras, int width, int height, double scale) {
        try {
            // Bitmap.createBitmap throws for a zero or negative size, and the message then comes
            // back as the return value instead of an exception.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The scale maps op units to bitmap pixels, as the density scale does in onDraw; width
            // and height are already in pixels.
            canvas.scale((float) scale, (float) scale);
            new CommandRenderer().draw(canvas, commands, splitFields(packedStrings), extras);
            // The bitmap is handed to DayBridge.bitmaps only after drawing finishes; on failure
            // nothing is put there.
            DayBridge.bitmaps.put(handle, bitmap);
            return null;
        } catch (RuntimeException | OutOfMemoryError e) {
            // String.valueOf gives the exception's class name and message; a null return is the
            // only sign of success.
            return String.valueOf(e);
        }
    }

    // Description of the last failed PDF export, read back through exportError().
    public static String exportErrorMessage = "";

    /**
     * Renders each page's slice of the op stream into a PDF. `counts` and `stringCounts`
     * give the number of command values and strings per page, `pageDims` the width and
     * height of each page. Returns null on failure and records the error message.
     */
    public static byte[] renderPdf(double[] commands, int[] counts, String packedStrings,
                            int[] stringCounts, double[] pageDims) {
        // All pages share one command array and one string table, split by the running cursors
        // below.
        String[] strings = splitFields(packedStrings);
        PdfDocument document = new PdfDocument();
        try {
            // One renderer serves each page, so a path cached under an id on one page is reused on
            // later pages; draw resets the one-shot style state at the start of each page.
            CommandRenderer renderer = new CommandRenderer();
            int commandCursor = 0;
            int stringCursor = 0;
            // One page per entry in counts; stringCounts needs as many entries and pageDims twice
            // as many, otherwise the index error is caught and the export fails.
            for (int page = 0; page < counts.length; ++page) {
                // Page size is rounded to whole PDF points with a minimum of 1, so a zero or
                // negative dimension still gives a valid page. Example: 595.3 by 841.9 becomes 595
                // by 842.
                int widthPt = Math.max(1, (int) Math.round(pageDims[page * 2]));
                int heightPt = Math.max(1, (int) Math.round(pageDims[page * 2 + 1]));
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                    widthPt, heightPt, page + 1).create();
                PdfDocument.Page pdfPage = document.startPage(info);
                // Slices are clamped to the arrays, so counts that run past the end give a short
                // or empty slice instead of an error. Example: counts [18, 9] give page 1 values 0
                // to 17 (two records) and page 2 values 18 to 26.
                double[] pageCommands = Arrays.copyOfRange(commands,
                    Math.min(commandCursor, commands.length),
                    Math.min(commandCursor + counts[page], commands.length));
                String[] pageStrings = Arrays.copyOfRange(strings,
                    Math.min(stringCursor, strings.length),
                    Math.min(stringCursor + stringCounts[page], strings.length));
                // Cursors advance by the declared counts, not the clamped slice lengths, so each
                // page starts where its counts place it.
                commandCursor += counts[page];
                stringCursor += stringCounts[page];
                // Pages are drawn without flat path data, so path and polygon ops build from their
                // string operands; the page canvas is not scaled, so op units are PDF points.
                renderer.draw(pdfPage.getCanvas(), pageCommands, pageStrings);
                document.finishPage(pdfPage);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Written only after every page has been finished; PdfDocument refuses to write while
            // a page is still open.
            document.writeTo(out);
            return out.toByteArray();
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // Only this branch writes the message, so exportError returns the text of the most
            // recent failure.
            exportErrorMessage = String.valueOf(e);
            return null;
        } finally {
            // Runs on success and failure alike, releasing the document's resources.
            document.close();
        }
    }

    public static String exportError() { return exportErrorMessage; }

    /**
     * Renderer for the nine-value records: draw walks them in order, and the fields below carry
     * style, gradient and path state from one op to the next.
     */
    public static final class CommandRenderer {
        /**
         * One Paint is reused by each op, so draw resets stroke cap, join, miter, path effect and
         * shader at the start of each record, and drawing ops clear the shader after use.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Flat path data for the current draw call; when non-null, path and polygon ops read
         * offset/count runs from it instead of parsing their strings.
         */
        public double[] pathData;

        // Parsed paths by nonzero id; cleared once it grows past 512 entries.
        public final HashMap<Long, Path> pathCache = new HashMap<>();

        // Stroke style (op 18), applied to the op that follows it.
        public boolean dashed;
        /**
         * Cap 1 is round, 2 square, otherwise butt; join 1 is round, 2 bevel, otherwise miter.
         */
        public int dashCap, dashJoin;
        public float dashMiter = 10f;
        public float dashPhase;
        /**
         * Null when op 18 gave no pattern or one that failed to parse; the stroke then gets cap,
         * join and miter but no dashes.
         */
        public float[] dashIntervals;
        /**
         * Set by op 14 with at least two stops and cleared by applyGradient, so only ops that
         * apply a gradient use it up; other ops leave it pending for a later one.
         */
        public boolean gradientActive;

        /**
         * 1 means radial; any other value linear.
         */
        public int gradientType;

        public int[] gradientColors = new int[0];
        public float[] gradientStops = new float[0];
        /**
         * For a linear gradient these are start and end points as fractions of the target rect;
         * for a radial one, gradX1 and gradY1 are the center and gradX2 the radius in the unit
         * square.
         */
        public float gradX1, gradY1, gradX2, gradY2;

        // Text style (op 19), applied to the op that follows it.
        public boolean hasTypeface;
        /**
         * Family and style are passed unchanged to DayBridge.resolveTypeface; bold comes from op
         * 19's y.
         */
        public int typefaceStyle;
        public boolean typefaceBold;
        public String typefaceFamily = "";
        // Source rect (op 23), consumed by the following image op.
        public boolean hasSourceRect;
        /**
         * Source window in image pixels, read by op 22 only when op 23 came right before it.
         */
        public float srcX, srcY, srcW, srcH;

        /**
         * Builds a path from the flat run of `count` values at `off` in `d`:
         * 0 moveTo and 1 lineTo (2 coordinates), 2 quadTo (4), 3 cubicTo (6), 4 close.
         * Stops at an unknown or truncated command.
         */
        public static Path pathFromData(double[] d, int off, int count, int rule) {
            // Each op code is read, then the bounds test checks that its last coordinate lies
            // before end. Example: [0, 5, 6, 1, 7] with count 5 gives moveTo(5, 6), then op 1
            // finds one coordinate and the path ends there.
            Path path = new Path();
            // Rule 1 is even-odd; any other value is nonzero winding.
            path.setFillType(rule == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
            // The range is clamped to the array, so a negative offset starts at 0 and an oversized
            // count stops at the array end.
            int start = Math.max(0, off);
            int end = Math.min(d.length, off + count);
            int i = start;
            while (i < end) {
                // Op codes are truncated to int, so 1.9 acts as lineTo.
                int op = (int) d[i++];
                switch (op) {
                    case 0:
                        if (i + 1 >= end) return path;
                        path.moveTo((float) d[i++], (float) d[i++]);
                        break;
                    case 1:
                        if (i + 1 >= end) return path;
                        path.lineTo((float) d[i++], (float) d[i++]);
                        break;
                    case 2:
                        // cx, cy, x2, y2 follow the op code.
                        if (i + 3 >= end) return path;
                        path.quadTo((float) d[i++], (float) d[i++],
                                (float) d[i++], (float) d[i++]);
                        break;
                    case 3:
                        // c1x..c2y, x2, y2 follow the op code.
                        if (i + 5 >= end) return path;
                        path.cubicTo((float) d[i++], (float) d[i++],
                                (float) d[i++], (float) d[i++],
                                (float) d[i++], (float) d[i++]);
                        break;
                    case 4:
                        path.close();
                        break;
                    default:
                        // Any other code ends the path with the segments built so far.
                        return path;
                }
            }
            return path;
        }

        /**
         * Parses a space-separated path string (M/L/Q/C with absolute coordinates, Z).
         * An unknown command token is skipped up to the next space; parsing stops at
         * a missing or malformed coordinate.
         */
        public static Path parseSvgPath(String d, int rule) {
            Path path = new Path();
            path.setFillType(rule == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
            // Example: "M0 0 L10 0 L10 10 Z" gives a closed triangle; a coordinate may follow its
            // letter directly, as in "M0".
            PathReader reader = new PathReader(d);
            float[] arg = new float[6];
            while (reader.skipSpaces()) {
                // Commands are case-sensitive: lowercase letters and stray numbers are unknown and
                // skipped one space-separated token at a time.
                char c = d.charAt(reader.pos);
                reader.pos++;
                int need = 0;
                switch (c) {
                    case 'M': case 'L':
                        need = 2;
                        break;
                    case 'Q':
                        need = 4;
                        break;
                    case 'C':
                        need = 6;
                        break;
                    case 'Z':
                        path.close();
                        break;
                    default:
                        // Unknown command char: skip to the next space.
                        reader.skipToSpace();
                        break;
                }
                // Z and skipped tokens take no coordinates, so the loop goes straight on to the
                // next command.
                if (need == 0) {
                    continue;
                }
                int got = 0;
                while (got < need) {
                    // Coordinates are separated by spaces only; a comma stops readNumber, so
                    // "M10,20" reads 10, finds no second number and ends the path.
                    if (!reader.skipSpaces() || !reader.readNumber()) {
                        break;
                    }
                    arg[got++] = (float) reader.value;
                }
                // A truncated coordinate group ends the path.
                if (got < need) {
                    break;
                }
                switch (c) {
                    case 'M':
                        path.moveTo(arg[0], arg[1]);
                        break;
                    case 'L':
                        path.lineTo(arg[0], arg[1]);
                        break;
                    case 'Q':
                        path.quadTo(arg[0], arg[1], arg[2], arg[3]);
                        break;
                    case 'C':
                        path.cubicTo(arg[0], arg[1], arg[2], arg[3],
                                arg[4], arg[5]);
                        break;
                    default:
                        break;
                }
            }
            return path;
        }

        /**
         * Forward-only number scanner: digits accumulate into a long mantissa (up to 18
         * digits) scaled by a power-of-ten table, with Math.pow for exponents past 22.
         * Only '.' is accepted as the decimal point.
         */
        public static final class PathReader {
            /**
             * Holds 1e0 through 1e22, each exactly representable as a double, so scaling by a
             * table entry adds a single rounding.
             */
            public static final double[] POWERS_OF_TEN = new double[23];
            static {
                double v = 1.0;
                for (int i = 0; i < POWERS_OF_TEN.length; ++i) {
                    POWERS_OF_TEN[i] = v;
                    v *= 10.0;
                }
            }

            /**
             * value holds the number from the last successful readNumber; pos is the next unread
             * index in text.
             */
            public double value;
            public int pos;
            public final String text;

            public PathReader(String text) {
                this.text = text;
            }

            /** Consumes `expected` if it is the next char. */
            public boolean consume(char expected) {
                if (pos < text.length() && text.charAt(pos) == expected) {
                    pos++;
                    return true;
                }
                return false;
            }

            /** Skips spaces; false at end of data. */
            public boolean skipSpaces() {
                int n = text.length();
                while (pos < n && text.charAt(pos) == ' ') pos++;
                return pos < n;
            }

            /**
             * Reads one signed number at pos; false, with pos unchanged, when no number
             * starts there.
             */
            public boolean readNumber() {
                // Example: "-1.25e2" gives mantissa 125 and exp -2 from the fraction, then exp 0
                // after the exponent, so value is -125 and pos ends after the "2".
                int n = text.length();
                int p = pos;
                boolean negative = false;
                // A lone sign is no number: with no digits after it the method returns false and
                // pos stays where it was.
                if (p < n && (text.charAt(p) == '-' || text.charAt(p) == '+')) {
                    negative = text.charAt(p) == '-';
                    p++;
                }
                long mantissa = 0;
                int digits = 0;
                int exp = 0;
                boolean any = false;
                while (p < n && text.charAt(p) >= '0' && text.charAt(p) <= '9') {
                    // The first 18 digits fit in a long without overflow; later integer digits
                    // only raise exp, so twenty nines read as eighteen nines times 100.
                    if (digits < 18) {
                        mantissa = mantissa * 10 + (text.charAt(p) - '0');
                        ++digits;
                    } else {
                        ++exp;  // int part past 18 digits scales the result
                    }
                    ++p;
                    any = true;
                }
                // A '.' counts only when a digit follows, so "1." reads as 1 and leaves the dot
                // unread, while ".5" reads as 0.5.
                if (p + 1 < n && text.charAt(p) == '.'
                        && text.charAt(p + 1) >= '0' && text.charAt(p + 1) <= '9') {
                    ++p;
                    while (p < n && text.charAt(p) >= '0' && text.charAt(p) <= '9') {
                        // Fraction digits past the 18-digit budget are dropped without changing
                        // exp, which truncates the value.
                        if (digits < 18) {
                            mantissa = mantissa * 10 + (text.charAt(p) - '0');
                            ++digits;
                            --exp;
                        }
                        ++p;
                        any = true;
                    }
                }
                if (!any) {
                    return false;
                }
                // An 'e' with no digits after it, or after its sign, is left unread and the number
                // ends before it.
                if (p < n && (text.charAt(p) == 'e' || text.charAt(p) == 'E')) {
                    int q = p + 1;
                    boolean expNegative = false;
                    if (q < n && (text.charAt(q) == '-' || text.charAt(q) == '+')) {
                        expNegative = text.charAt(q) == '-';
                        ++q;
                    }
                    int expValue = 0;
                    boolean expDigit = false;
                    while (q < n && text.charAt(q) >= '0' && text.charAt(q) <= '9') {
                        // The cap keeps expValue bounded however long the exponent's digit run is.
                        expValue = Math.min(expValue * 10 + (text.charAt(q) - '0'), 400);
                        ++q;
                        expDigit = true;
                    }
                    if (expDigit) {
                        exp += expNegative ? -expValue : expValue;
                        p = q;
                    }
                }
                // Exponents within 22 either way use one table power; larger ones fall back to
                // Math.pow. Example: exp -3 divides by 1000.0 rather than multiplying by an
                // inexact 0.001.
                double result = mantissa;
                if (exp < 0) {
                    int e = -exp;
                    result = e <= 22 ? result / POWERS_OF_TEN[e] : result * Math.pow(10.0, exp);
                } else if (exp > 0) {
                    result = exp <= 22 ? result * POWERS_OF_TEN[exp] : result * Math.pow(10.0, exp);
                }
                // The sign is applied last, so "-0" yields negative zero.
                value = negative ? -result : result;
                pos = p;
                return true;
            }

            /** Advances past the current token to the next space. */
            public void skipToSpace() {
                int n = text.length();
                while (pos < n && text.charAt(pos) != ' ') pos++;
            }
        }

        /**
         * Path for a path op: cached under a nonzero id, built from the flat path data
         * when present, otherwise parsed from the path string.
         */
        public final Path cachedPath(double id, String string,
                                       double offset, double count, int rule) {
            // The id, truncated to long, is the only cache key, so a later op with the same id
            // gets the first path whatever its string, offset, count or rule; id 0 builds a fresh
            // path each time.
            long key = (long) id;
            Path hit = key == 0 ? null : pathCache.get(key);
            if (hit != null) return hit;
            Path path;
            // The draw call, not the op, picks the source: any non-null pathData makes each path
            // op read it.
            if (pathData != null) {
                path = pathFromData(pathData, (int) offset, (int) count, rule);
            } else {
                path = parseSvgPath(string, rule);
            }
            if (key != 0) {
                // The size check runs before the put, so the cache holds up to 513 paths; the next
                // new id empties it and starts over.
                if (pathCache.size() > 512) pathCache.clear();
                pathCache.put(key, path);
            }
            return path;
        }

        /**
         * Closed polygon from the [x0,y0,x1,y1,…] run at (offset, count) in the flat path
         * data, or from a string of space-separated "x,y" pairs; cached under a nonzero id.
         */
        public final Path polyPath(double id, String d, double offset, double count) {
            // Shares cachedPath's map and id rule, so a polygon and a path with the same id share
            // one entry.
            long key = (long) id;
            if (key != 0) {
                Path hit = pathCache.get(key);
                if (hit != null) return hit;
            }
            Path path = new Path();
            boolean first = true;
            if (pathData != null) {
                // Pairs are read while both coordinates lie before end; an odd trailing value is
                // ignored. Example: offset 4, count 6 reads (d[4], d[5]), (d[6], d[7]) and (d[8],
                // d[9]).
                int end = Math.min(pathData.length, (int) offset + (int) count);
                for (int i = (int) offset; i + 1 < end; i += 2) {
                    float x = (float) pathData[i], y = (float) pathData[i + 1];
                    if (first) { path.moveTo(x, y); first = false; } else path.lineTo(x, y);
                }
            } else {
                PathReader r = new PathReader(d);
                while (r.skipSpaces()) {
                    // String form: each vertex is "x,y" with no space around the comma; a token
                    // that does not parse is skipped to the next space and the remaining vertices
                    // are still used.
                    if (!r.readNumber()) { r.skipToSpace(); continue; }
                    float x = (float) r.value;
                    if (!r.consume(',') || !r.readNumber()) { r.skipToSpace(); continue; }
                    float y = (float) r.value;
                    if (first) { path.moveTo(x, y); first = false; } else path.lineTo(x, y);
                }
            }
            // A polygon with at least one vertex is closed back to its start; with none the path
            // stays empty, which ops 11 and 12 skip.
            if (!first) path.close();
            if (key != 0) {
                if (pathCache.size() > 512) pathCache.clear();
                pathCache.put(key, path);
            }
            return path;
        }

        /**
         * Draws without flat path data, so path and polygon ops parse their string operands.
         */
        public void draw(Canvas canvas, double[] commands, String[] strings) {
            draw(canvas, commands, strings, null);
        }

        public void draw(Canvas canvas, double[] commands, String[] strings, double[] pathData) {
            // The path data and the one-shot flags are reset so nothing carries over from a
            // previous draw; the path cache is kept.
            this.pathData = pathData;
            int stringIndex = 0;
            dashed = false; hasTypeface = false;
            gradientActive = false;
            hasSourceRect = false;
            // offsets holds translations for the next drawing op; remaining caps how many op 21
            // records may add.
            ArrayList<float[]> offsets = new ArrayList<>();
            int remaining = 0;
            // Only complete records are read. Example: 20 values give records at 0 and 9, and
            // values 18 and 19 are ignored.
            for (int i = 0; i + 8 < commands.length; i += 9) {
                int op = (int) commands[i];
                float x = (float) commands[i + 1];
                float y = (float) commands[i + 2];
                float w = (float) commands[i + 3];
                float h = (float) commands[i + 4];
                float rx = (float) commands[i + 5];
                float ry = (float) commands[i + 6];
                float stroke = (float) commands[i + 7];
                // Colors arrive as doubles: cast through long so a packed ARGB with its
                // sign bit set keeps its bits (a direct (int) cast would saturate).
                int fg = (int) (long) commands[i + 8];

                // Example: 0xFF000000 arrives as 4278190080.0; as a long it is 4278190080, and the
                // int cast keeps the low 32 bits, which is that ARGB value again.
                paint.setColor(fg);
                // The stroke style from op 18 reaches only the op right after it; other ops get
                // butt caps, miter joins, miter limit 10 and no dashes.
                if (dashed) {
                    paint.setStrokeCap(dashCap == 1 ? Paint.Cap.ROUND : (dashCap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT));
                    paint.setStrokeJoin(dashJoin == 1 ? Paint.Join.ROUND : (dashJoin == 2 ? Paint.Join.BEVEL : Paint.Join.MITER));
                    paint.setStrokeMiter(dashMiter);
                    paint.setPathEffect(dashIntervals != null ? new DashPathEffect(dashIntervals, dashPhase) : null);
                } else {
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setStrokeJoin(Paint.Join.MITER);
                    paint.setStrokeMiter(10f);
                    paint.setPathEffect(null);
                }
                // Without a pending gradient the shader is cleared so no op inherits one.
                if (!gradientActive) paint.setShader(null);

                // Op 20 starts a group of up to `x` translation offsets; op 21 appends
                // them as (x, y) pairs. The next drawing op is drawn once per offset.
                if (op == 20) {
                    // Starting a group discards earlier offsets; x is how many offsets to collect.
                    offsets.clear();
                    remaining = (int) x;
                    continue;
                }

                if (op == 21) {
                    // One record carries up to four pairs: (x, y), (w, h), (rx, ry) and (stroke,
                    // color), with color read as a plain number. Example: after op 20 with x = 3,
                    // one op 21 adds its first three pairs and ignores the fourth.
                    float[] cx = new float[]{ x, w, rx, stroke };
                    float[] cy = new float[]{ y, h, ry, (float) commands[i + 8] };
                    for (int c = 0; c < 4 && offsets.size() < remaining; c++) {
                        offsets.add(new float[]{ cx[c], cy[c] });
                    }
                    continue;
                }

                // Without offsets the op runs once untranslated; with them, once per offset inside
                // its own save and restore.
                int passes = offsets.isEmpty() ? 1 : offsets.size();
                // Every pass reads the same string operand; the index moves on once per op.
                int nextString = stringIndex;
                // Every pass also gets the same pending gradient, which the op still uses up once.
                boolean gradientPending = gradientActive;
                for (int p = 0; p < passes; p++) {
                    // Restored on each pass because applyGradient clears the flag; without this
                    // only the first copy would get the gradient.
                    gradientActive = gradientPending;
                    if (!offsets.isEmpty()) {
                        canvas.save();
                        // The translation is added on top of the current matrix, and the restore
                        // after the switch removes it.
                        canvas.translate(offsets.get(p)[0], offsets.get(p)[1]);
                    }

                    switch (op) {
                        case 0: // filled rect
                            paint.setStyle(Paint.Style.FILL);
                            // Gradient points are placed relative to this rect; the shader is
                            // cleared after drawing so the next op starts plain.
                            if (gradientActive) applyGradient(new RectF(x, y, x + w, y + h));
                            canvas.drawRect(x, y, x + w, y + h, paint);
                            paint.setShader(null);
                            break;
                        case 1: // stroked rect
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(stroke);
                            canvas.drawRect(x, y, x + w, y + h, paint);
                            break;
                        case 2: { // filled rounded rect
                            paint.setStyle(Paint.Style.FILL);
                            RectF rect = new RectF(x, y, x + w, y + h);
                            if (gradientActive) applyGradient(rect);
                            // rx serves as both corner radii; ry is not used here.
                            canvas.drawRoundRect(rect, rx, rx, paint);
                            paint.setShader(null);
                            break;
                        }
                        case 3: { // filled oval
                            paint.setStyle(Paint.Style.FILL);
                            RectF oval = new RectF(x, y, x + w, y + h);
                            if (gradientActive) applyGradient(oval);
                            canvas.drawOval(oval, paint);
                            paint.setShader(null);
                            break;
                        }
                        case 4: // stroked oval
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(stroke);
                            canvas.drawOval(new RectF(x, y, x + w, y + h), paint);
                            break;
                        case 5: // arc
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(stroke);
                            // rx is the start angle and ry the sweep, in degrees; false draws only
                            // the curve, without lines to the center.
                            canvas.drawArc(new RectF(x, y, x + w, y + h), rx, ry, false, paint);
                            break;
                        case 6: // line
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(stroke);
                            // For lines w and h are the end point, not a size.
                            canvas.drawLine(x, y, w, h, paint);
                            break;
                        case 7: { // text
                            // A missing string draws as empty text and does not advance the string
                            // index.
                            String text = stringIndex < strings.length ? strings[stringIndex] : "";
                            if (stringIndex < strings.length) nextString = stringIndex + 1;
                            paint.setStyle(Paint.Style.FILL);
                            // rx is the text size in op units.
                            paint.setTextSize(rx);
                            // The typeface applies only when op 19 came right before; the paint
                            // goes back to the default typeface after drawing.
                            paint.setTypeface(hasTypeface ? DayBridge.resolveTypeface(typefaceFamily, typefaceStyle, typefaceBold) : null);
                            Paint.FontMetrics font = paint.getFontMetrics();
                            // Alignment packed in ry: horizontal = ry / 4, vertical = ry % 4;
                            // by default y is the top of the text.
                            int bits = (int) ry;
                            // Example: ry = 6 gives horizontal 1 (centered on x) and vertical 2 (y
                            // is the baseline); ry = 0 puts x at the start and y at the top.
                            int horizontal = bits / 4, vertical = bits % 4;
                            // ascent is negative, so y - ascent puts the baseline one ascent below
                            // y and the top of the text at y.
                            float tx = x, ty = y - font.ascent;
                            if (horizontal != 0) {
                                float adv = paint.measureText(text);
                                // Any nonzero horizontal value other than 1 ends the text at x.
                                tx = x + (horizontal == 1 ? -adv / 2 : -adv);  // center : end
                            }
                            if (vertical == 1) ty = y - (font.ascent + font.descent) / 2; // center
                            else if (vertical == 2) ty = y;                               // baseline
                            else if (vertical == 3) ty = y - font.descent;                // bottom
                            canvas.drawText(text, tx, ty, paint);
                            paint.setTypeface(null);
                            break;
                        }

                        case 8:
                            // Saves matrix and clip so a later op 9 can undo transforms from op 10
                            // and clips from op 17.
                            canvas.save();
                            break;

                        case 9:
                            canvas.restore();
                            break;

                        case 10: {
                            // Affine transform [x w rx; y h ry].
                            Matrix matrix = new Matrix();
                            // Example: x = 1, w = 0, rx = 10, y = 0, h = 1, ry = 20 is a
                            // translation by (10, 20); x and h are the scales, w and y the skews.
                            matrix.setValues(new float[]{ x, w, rx, y, h, ry, 0, 0, 1 });
                            canvas.concat(matrix);
                            break;
                        }

                        case 14: {
                            // Gradient: space-separated "offset,hexcolor" stops; type in ry.
                            String stopText = stringIndex < strings.length ? strings[stringIndex] : "";
                            if (stringIndex < strings.length) nextString = stringIndex + 1;
                            gradientType = (int) ry;  // 1 radial, otherwise linear
                            // Example: "0,ff0000ff 1,ff00ff00" gives two stops at 0 and 1; a pair
                            // without a comma, starting with one, or failing to parse is skipped.
                            String[] pairs = stopText.split(" ");
                            int[] colors = new int[pairs.length];
                            float[] stops = new float[pairs.length];
                            int count = 0;
                            for (String pair : pairs) {
                                int comma = pair.indexOf(',');
                                if (comma <= 0) continue;
                                try {
                                    stops[count] = Float.parseFloat(pair.substring(0, comma));
                                    // Parsed as long so colors with alpha >= 0x80 fit.
                                    colors[count] = (int) Long.parseLong(pair.substring(comma + 1), 16);
                                    count++;
                                } catch (NumberFormatException e) {
                                    Log.w("Day", "gradient stop parse failed: " + pair, e);
                                }
                            }
                            // Fewer than two valid stops leave the earlier gradient fields and
                            // flag as they were, though the string is still used up.
                            if (count >= 2) {
                                gradientColors = Arrays.copyOf(colors, count);
                                gradientStops = Arrays.copyOf(stops, count);
                                // x, y, w and h become the gradient geometry that applyGradient
                                // later maps onto the target shape's bounds.
                                gradX1 = x; gradY1 = y; gradX2 = w; gradY2 = h;
                                gradientActive = true;
                            }
                            break;
                        }

                        case 18: {
                            // Stroke style: cap, join, miter, dash phase; dash pattern as string.
                            String pattern = stringIndex < strings.length ? strings[stringIndex] : "";
                            if (stringIndex < strings.length) nextString = stringIndex + 1;
                            dashCap = (int) x;
                            dashJoin = (int) y;
                            dashMiter = w;
                            dashPhase = h;
                            // Example: "4 2 1" has odd length, so the intervals become 4 2 1 4 2
                            // 1; one bad token drops the whole pattern.
                            String[] tokens = pattern.trim().isEmpty() ? new String[0] : pattern.split(" ");
                            float[] intervals = null;
                            if (tokens.length > 0) {
                                // An odd-length dash list is repeated so intervals
                                // alternate dash/gap.
                                int n = tokens.length % 2 == 0 ? tokens.length : 2 * tokens.length;
                                intervals = new float[n];
                                for (int t = 0; t < n; t++) {
                                    try {
                                        intervals[t] = Float.parseFloat(tokens[t % tokens.length]);
                                    } catch (NumberFormatException e) {
                                        intervals = null;
                                        break;
                                    }
                                }
                            }
                            dashIntervals = intervals;
                            // dashed is set even without a pattern, so cap, join and miter still
                            // reach the next op.
                            dashed = true;
                            break;
                        }

                        case 19: {
                            // Text style: family as string, style in x, bold when y > 0.5.
                            String family = stringIndex < strings.length ? strings[stringIndex] : "";
                            if (stringIndex < strings.length) nextString = stringIndex + 1;
                            typefaceFamily = family;
                            typefaceStyle = (int) x;
                            typefaceBold = y > 0.5f;
                            hasTypeface = true;
                            break;
                        }

                        case 23:
                            // Op 23 draws nothing; it only stores the window that an op 22 right
                            // after it uses.
                            srcX = x; srcY = y; srcW = w; srcH = h;
                            hasSourceRect = true;
                            break;

                        case 22: {
                            // Image by bitmap handle in rx, opacity in ry.
                            Bitmap image = DayBridge.bitmapForHandle((long) rx);
                            if (image != null && w > 0 && h > 0) {
                                Paint ip = new Paint(Paint.FILTER_BITMAP_FLAG);
                                // Example: ry = 0.5 gives alpha round(127.5) = 128; values outside
                                // 0 to 1 are clamped first.
                                ip.setAlpha(Math.round(Math.max(0f, Math.min(1f, ry)) * 255f));
                                RectF dest = new RectF(x, y, x + w, y + h);
                                if (hasSourceRect) {
                                    // Clamp the source window to the image bounds.
                                    float sx0 = Math.max(0, srcX), sy0 = Math.max(0, srcY);
                                    float sx1 = Math.min(image.getWidth(), srcX + srcW);
                                    float sy1 = Math.min(image.getHeight(), srcY + srcH);
                                    // A window with no overlap with the image, or with a zero or
                                    // negative size, draws nothing.
                                    if (srcW > 0 && srcH > 0 && sx1 > sx0 && sy1 > sy0) {
                                        // Scale the dest rect to match the clamped source,
                                        // shifting the dest origin by the clamped source offset.
                                        float scaleX = w / srcW, scaleY = h / srcH;
                                        // Example: srcX = -10 and srcW = 110 on a 100-pixel-wide
                                        // image with w = 220 give scaleX = 2 and a window clamped
                                        // to 0..100, so dest spans x + 20 to x + 220 and the
                                        // clamped strip stays blank instead of stretching the
                                        // image.
                                        dest = new RectF(x + (sx0 - srcX) * scaleX, y + (sy0 - srcY) * scaleY,
                                                         x + (sx1 - srcX) * scaleX, y + (sy1 - srcY) * scaleY);
                                        Rect src = new Rect(Math.round(sx0), Math.round(sy0), Math.round(sx1), Math.round(sy1));
                                        canvas.drawBitmap(image, src, dest, ip);
                                    }
                                } else {
                                    // Without a source rect the whole image is scaled into the
                                    // destination.
                                    canvas.drawBitmap(image, null, dest, ip);
                                }
                            }
                            break;
                        }

                        case 11:
                        case 12: {
                            // Polygon: 11 fills, 12 strokes.
                            String vertices = stringIndex < strings.length ? strings[stringIndex] : "";
                            if (stringIndex < strings.length) nextString = stringIndex + 1;
                            // x is the cache id, y and w the offset and count into the path data.
                            Path vpath = polyPath(x, vertices, y, w);
                            if (!vpath.isEmpty()) {
                                if (op == 11) {
                                    paint.setStyle(Paint.Style.FILL);
                                    // Only filled polygons take the gradient, over the path's
                                    // bounds; stroked ones leave it pending.
                                    if (gradientActive) {
                                        RectF vb = new RectF();
                                        vpath.computeBounds(vb, true);
                                        applyGradient(vb);
                                    }
                                } else {
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setStrokeWidth(stroke);
                                }
                                canvas.drawPath(vpath, paint);
                                paint.setShader(null);
                            }
                            break;
                        }

                        case 13: // stroked rounded rect
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(stroke);
                            canvas.drawRoundRect(new RectF(x, y, x + w, y + h), rx, rx, paint);
                            break;

                        case 15:
                        case 16: {
                            // Path: 15 fills, 16 strokes; fill rule in ry.
                            String pathStr = stringIndex < strings.length ? strings[stringIndex] : "";
                            if (stringIndex < strings.length) nextString = stringIndex + 1;
                            // x is the cache id, y and w the flat-data offset and count, and ry
                            // the fill rule.
                            Path shape = cachedPath(x, pathStr, y, w, (int) ry);
                            // Filled and stroked paths both take a pending gradient, spread over
                            // the path bounds.
                            if (op == 15) {
                                paint.setStyle(Paint.Style.FILL);
                                if (gradientActive) {
                                    RectF bounds = new RectF();
                                    shape.computeBounds(bounds, true);
                                    applyGradient(bounds);
                                }
                            } else {
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(stroke);
                                if (gradientActive) {
                                    RectF bounds = new RectF();
                                    shape.computeBounds(bounds, true);
                                    applyGradient(bounds);
                                }
                            }
                            canvas.drawPath(shape, paint);
                            paint.setShader(null);
                            break;
                        }

                        case 17: {
                            // Clip; shape kind in ry.
                            Path clip = new Path();
                            // ry picks the clip shape: 1 rounded rect with radius rx, 2 oval, 3
                            // path, 4 polygon, anything else a plain rect.
                            switch ((int) ry) {
                                case 1: clip.addRoundRect(new RectF(x, y, x + w, y + h), rx, rx, Path.Direction.CW); break;
                                case 2: clip.addOval(new RectF(x, y, x + w, y + h), Path.Direction.CW); break;
                                case 3: {  // path, fill rule in rx
                                    String spec = stringIndex < strings.length ? strings[stringIndex] : "";
                                    if (stringIndex < strings.length) nextString = stringIndex + 1;
                                    clip = cachedPath(x, spec, y, w, (int) rx);
                                    break;
                                }
                                case 4: {  // polygon
                                    String spec = stringIndex < strings.length ? strings[stringIndex] : "";
                                    if (stringIndex < strings.length) nextString = stringIndex + 1;
                                    clip = polyPath(x, spec, y, w);
                                    break;
                                }
                                default: clip.addRect(x, y, x + w, y + h, Path.Direction.CW); break;
                            }
                            // The clip intersects the current one and lasts until an op 9 restores
                            // an earlier save, or the caller's own restore.
                            canvas.clipPath(clip);
                            break;
                        }

                        // Unknown op codes draw nothing but still take part in the one-shot resets
                        // below.
                        default:
                            break;
                    }

                    if (!offsets.isEmpty()) canvas.restore();
                }
                // The offset group is spent by this one op, whatever it was, even a save or a
                // style op.
                offsets.clear();

                // Stroke style, text style and source rect apply only to the op right
                // after the one that set them.
                if (op != 18) dashed = false;
                if (op != 19) hasTypeface = false;
                if (op != 23) hasSourceRect = false;
                // Only ops that found a string advance the index, once per op however many passes
                // ran.
                stringIndex = nextString;
            }
        }

        /** Applies the current gradient (set by op 14) as a linear/radial shader over the given rect. */
        public final void applyGradient(RectF r) {
            // Example of the linear case: gradX1 = 0, gradY1 = 0, gradX2 = 1, gradY2 = 0 over a
            // rect at left 10 with width 100 runs from x = 10 to x = 110 along the top edge.
            Shader shader;
            if (gradientType == 1) {
                // Radial geometry lives in a unit square and the minimum keeps the radius
                // positive; the local matrix scales x by the width and y by the height, so a
                // non-square rect stretches the circle into an ellipse.
                shader = new RadialGradient(gradX1, gradY1, Math.max(gradX2, 0.0001f),
                        gradientColors, gradientStops, Shader.TileMode.CLAMP);
                // Map the unit-space radial gradient onto the target rect.
                Matrix m = new Matrix();
                m.setScale(r.width(), r.height());
                m.postTranslate(r.left, r.top);
                shader.setLocalMatrix(m);
            } else {
                shader = new LinearGradient(r.left + gradX1 * r.width(), r.top + gradY1 * r.height(),
                        r.left + gradX2 * r.width(), r.top + gradY2 * r.height(),
                        gradientColors, gradientStops, Shader.TileMode.CLAMP);
            }
            paint.setShader(shader);
            // Clearing the flag marks the gradient as used; draw sets it again for each pass of an
            // offset group.
            gradientActive = false;
        }
    }
}
