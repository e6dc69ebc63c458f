/*
 * Draws a stack of modal prompts over the host screen: confirmations, pick lists, messages, long
 * monospace text, marked-up notes, progress panels and single-line text entry, each as a
 * scroll-shaped panel, plus a timed toast. Each public prompt call fills an Ask record and pushes
 * it onto `asks`. Only the top Ask takes keys, touches and keyboard input and is drawn; closing it
 * hands it to `leaving` for its closing animation and re-times the Ask beneath. Layout is lazy:
 * drawScroll lays out any Ask whose `laid` flag is false, and size or window-inset changes clear
 * that flag. Text entry runs through the inner Typist connection, which edits the top Ask's
 * `typed` buffer and `composing` string.
 */
package com.solsarex.port.s4l.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.solsarex.port.Compat;
import com.solsarex.port.s4l.core.Prompts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class PromptView extends View implements Prompts {

    /**
     * Navigation codes accepted by key(); the host maps its own input to these values rather than
     * passing Android key codes.
     */
    public static final int K_UP = 0, K_DOWN = 1, K_LEFT = 2, K_RIGHT = 3, K_OK = 4, K_BACK = 5;

    /**
     * Values of Ask.type; they choose the panel width, body font, which actions take focus and
     * which input paths apply.
     */
    private static final int CONFIRM = 0, CHOOSE = 1, MESSAGE = 2, LONG = 3, PROGRESS = 4, TEXT = 5, NOTE = 6;

    /**
     * Queried by open() each time a prompt is pushed, so every later frame uses the accent that
     * was current when the newest prompt opened.
     */
    public interface AccentSource {
        int accent();
    }

    /**
     * Prompt stack: the last element is the one drawn and given input, and earlier entries stay
     * hidden until the ones above them close.
     */
    private final List<Ask> asks = new ArrayList<>();
    private float viewWidth;
    private float viewHeight;
    private float dens;
    /**
     * Size unit used for nearly every measurement: density times a factor that depends on the
     * short side in dp relative to 380, passed to Ui.clamp with 0.9 and 1.45.
     */
    private float unitScale;
    /**
     * Portrait only when the height exceeds the width by more than 5%; a near-square view counts
     * as landscape.
     */
    private boolean portrait;
    private int accent = Ui.STAMP_RED;
    private AccentSource accentSource;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Carries the tiled paper BitmapShader; bitmap filtering smooths the texture when it is scaled
     * by unitScale.
     */
    private final Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final TextPaint bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final TextPaint monoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF rect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Built on the first drawScroll and reused; its local matrix is rewritten every frame.
     */
    private BitmapShader paperShader;
    /**
     * Run on every touch down and every pulse(), so the host hears about any prompt interaction.
     */
    private Runnable onInput;
    /**
     * Decoded note bitmaps keyed by asset name, kept for the life of the view so a re-layout of a
     * NOTE does not read the asset again.
     */
    private final HashMap<String, Bitmap> noteImages = new HashMap<>();

    public PromptView(Context c) {
        super(c);
    }

    public void setAccentSource(AccentSource s) {
        accentSource = s;
    }

    public void setOnInput(Runnable r) {
        onInput = r;
    }

    /**
     * True while any prompt is stacked, including one that is still animating open; a prompt that
     * is only animating closed no longer counts.
     */
    public boolean active() {
        return !asks.isEmpty();
    }

    @Override
    public void confirm(String title, String text, String yes, String no, Runnable ok) {
        // The negative action goes first and the positive one second, and focus starts on index 0,
        // so OK or Enter without moving focus cancels.
        Ask a = new Ask();
        a.type = CONFIRM;
        a.title = title;
        a.text = text;
        // act() runs `ok` only for index 1, and key() maps LEFT to 0 and RIGHT to 1, so this order
        // decides which button accepts.
        a.actions = new String[]{no == null ? "Cancel" : no, yes == null ? "OK" : yes};
        a.onYes = ok;
        a.focus = 0;
        open(a);
    }

    @Override
    public void choose(String title, String[] items, Choice result) {
        Ask a = new Ask();
        a.type = CHOOSE;
        a.title = title;
        // A null list becomes empty, so pick() rejects every index and the list occupies no
        // height.
        a.items = items == null ? new String[0] : items;
        // The single action only closes; choosing goes through pick(), which reports the index to
        // `result`.
        a.actions = new String[]{"Close"};
        a.onChoice = result;
        open(a);
    }

    @Override
    public void message(String title, String text) {
        Ask a = new Ask();
        a.type = MESSAGE;
        a.title = title;
        a.text = text;
        a.actions = new String[]{"OK"};
        open(a);
    }

    @Override
    public void longText(String title, String body, String kind) {
        Ask a = new Ask();
        a.type = LONG;
        a.title = title;
        a.text = body;
        // `kind` is used only as the button label, with "Close" when null.
        a.actions = new String[]{kind == null ? "Close" : kind};
        open(a);
    }

    @Override
    public void note(String title, String body, String failNote) {
        Ask a = new Ask();
        a.type = NOTE;
        a.title = title;
        a.text = body;
        // `failNote` is used only as the button label, with "Close" when null.
        a.actions = new String[]{failNote == null ? "Close" : failNote};
        open(a);
    }

    // Line markup: "![asset]" images, "# " headings, "- " bullets, "> " quotes.
    private CharSequence noteText(String src, int width) {
        // Builds one styled line per source line; each line after the first is preceded by exactly
        // one newline, so line structure is kept even when a line renders as nothing.
        SpannableStringBuilder b = new SpannableStringBuilder();
        // The -1 limit keeps trailing empty strings, so blank lines at the end of the text still
        // produce newlines.
        String[] lines = src.split("\n", -1);
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            if (k > 0) b.append('\n');
            int from = b.length();
            // An image line needs its "]" after index 2, so the asset name is non-empty:
            // "![map.png]" loads "map.png", while "![]" falls through and is shown as plain text.
            // If the image cannot be loaded, the line stays empty.
            if (line.startsWith("![") && line.indexOf(']') > 2) {
                Drawable d = noteImage(line.substring(2, line.indexOf(']')), width);
                if (d != null) {
                    // One placeholder character carries the ImageSpan, which draws the bitmap in
                    // its place aligned to the line bottom.
                    b.append('\uFFFC');
                    b.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), from, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // A newline plus a half-size space forms a short spacer line, so the following
                    // text does not touch the image.
                    b.append('\n');
                    int a = b.length();
                    b.append(' ');
                    b.setSpan(new RelativeSizeSpan(0.5f), a, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (line.startsWith("# ")) {
                // `from > 0` means earlier content exists; a heading on the first line gets no
                // spacer, and any other heading gets a 0.45-size space line above it.
                if (from > 0) {
                    b.append(' ');
                    b.setSpan(new RelativeSizeSpan(0.45f), from, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    b.append('\n');
                    from = b.length();
                }
                String head = line.substring(2);
                // Text from the first "{" on stays in mixed case and goes through appendStamps;
                // only the part before it is upper-cased. For example, "# Route {B2}" becomes
                // "ROUTE " in the heading style, followed by a stamp reading "B2".
                int exam = head.indexOf('{');
                String eyebrow = (exam < 0 ? head : head.substring(0, exam)).toUpperCase(Locale.ROOT);
                b.append(eyebrow);
                b.setSpan(new TypefaceSpan(Ui.condensedBold()), from, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.setSpan(new ForegroundColorSpan(NOTE_ORANGE), from, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.setSpan(new RelativeSizeSpan(1.16f), from, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (exam >= 0) appendStamps(b, head.substring(exam), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (line.startsWith("- ")) {
                // Only the first character, the marker, is tinted and shrunk; the two spaces after
                // it keep body size.
                b.append("\u25C6  ");
                b.setSpan(new ForegroundColorSpan(NOTE_ORANGE), from, from + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.setSpan(new RelativeSizeSpan(0.8f), from, from + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appendStamps(b, line.substring(2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // bodyPaint is set to the font and size that layout() uses for NOTE bodies, so the
                // measured indent matches the rendered marker. layout() sets bodyPaint again after
                // noteText returns.
                bodyPaint.setTypeface(Ui.body());
                bodyPaint.setTextSize(13.4f * unitScale);
                // The first line has no indent and the wrapped lines are indented by the marker's
                // width, so the continuation text lines up under the bullet text.
                b.setSpan(new LeadingMarginSpan.Standard(0, (int) bodyPaint.measureText("\u25C6  ")),
                        from, b.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (line.startsWith("> ")) {
                // Quote lines keep their stamps and bold runs, with italic and the soft colour
                // laid over the whole line.
                appendStamps(b, line.substring(2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.setSpan(new StyleSpan(Typeface.ITALIC), from, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.setSpan(new ForegroundColorSpan(NOTE_SOFT), from, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                appendStamps(b, line, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return b;
    }

    /**
     * Palette for note markup: headings and bullets, quotes, and stamps plus the NOTE seal.
     */
    private static final int NOTE_ORANGE = 0xFFC2410C, NOTE_SOFT = 0xFF5E4A3A, NOTE_RED = 0xFFB3121B;

    /**
     * Returns a drawable sized for the note width, or null on any failure. The scale fits the
     * width but never exceeds 1.35: a 200 px bitmap in a 400 px width scales by 1.35 to 270 px,
     * while an 800 px bitmap scales by 0.5 to 400 px.
     */
    private Drawable noteImage(String asset, int width) {
        try {
            Bitmap bitmap = noteImages.get(asset);
            if (bitmap == null) {
                // Assets are read from the "nota/" folder; try-with-resources closes the stream
                // even when decoding throws.
                try (InputStream in = getContext().getAssets().open("nota/" + asset)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // A failed decode is not cached, so the next layout of the note tries the asset
                // again.
                if (bitmap == null) return null;
                noteImages.put(asset, bitmap);
            }
            float scale = Math.min(1.35f, width / (float) bitmap.getWidth());
            int w = Math.round(bitmap.getWidth() * scale), h = Math.round(bitmap.getHeight() * scale);
            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            d.setBounds(0, 0, w, h);
            return d;
        } catch (Exception e) {
            Log.w("naruto", "note: image " + asset + ": " + e);
            return null;
        }
    }

    // "{...}" becomes a red stamp, "*...*" bold text.
    private void appendStamps(SpannableStringBuilder b, String line, int flags) {
        // Scans for whichever of the next "{" or "*" comes first, copies the plain text before it,
        // then styles the enclosed run. For example, "a {B} *c*" yields "a ", a padded stamp "B",
        // " ", then a bold "c".
        for (int i = 0; i < line.length(); ) {
            int brace = line.indexOf('{', i);
            int star = line.indexOf('*', i);
            int at;
            if (brace < 0) at = star;
            else if (star < 0) at = brace;
            else at = Math.min(brace, star);
            // No markers remain, so the rest of the line is copied and the scan ends.
            if (at < 0) {
                b.append(line.substring(i));
                return;
            }
            b.append(line, i, at);
            char open = line.charAt(at);
            char close = open == '{' ? '}' : '*';
            int end = line.indexOf(close, at + 1);
            // An opener with no closer is copied literally with everything after it, so "5 * 3"
            // keeps its asterisk.
            if (end < 0) {
                b.append(line.substring(at));
                return;
            }
            int from = b.length();
            if (open == '{') {
                // A padding character on each side widens the red background past the stamp's
                // glyphs.
                b.append('\u2009').append(line.substring(at + 1, end)).append('\u2009');
                b.setSpan(new BackgroundColorSpan(NOTE_RED), from, b.length(), flags);
                b.setSpan(new ForegroundColorSpan(0xFFFFF4E0), from, b.length(), flags);
                b.setSpan(new TypefaceSpan(Ui.condensedBold()), from, b.length(), flags);
                b.setSpan(new RelativeSizeSpan(0.82f), from, b.length(), flags);
            } else {
                b.append(line.substring(at + 1, end));
                b.setSpan(new TypefaceSpan(Ui.bodyBold()), from, b.length(), flags);
            }
            // Resumes after the closer; an empty pair such as "{}" still produces the padded red
            // stamp, and "**" produces nothing visible.
            i = end + 1;
        }
    }

    @Override
    public Progress progress(String title, String text) {
        Ask a = new Ask();
        a.type = PROGRESS;
        a.title = title;
        a.text = text;
        // With no actions, layout() reserves only a 10-unit strip at the bottom instead of a
        // button row.
        a.actions = new String[0];
        open(a);
        return a;
    }

    @Override
    public void text(String title, String placeholder, String initial, int maxLen, Text result) {
        // The placeholder is shown as body text above the field. Focus starts on index 1, so Enter
        // or OK saves.
        Ask a = new Ask();
        a.type = TEXT;
        a.title = title;
        a.text = placeholder;
        a.actions = new String[]{"Cancel", "Save"};
        a.focus = 1;
        // The limit is at least 1, and the initial text is cut to fit: with maxLen 4, "abcdef"
        // starts as "abcd".
        a.maxLength = Math.max(1, maxLen);
        String s = initial == null ? "" : initial;
        a.typed = new StringBuilder(s.length() > a.maxLength ? s.substring(0, a.maxLength) : s);
        a.onText = result;
        open(a);
        // Called after open() so that typing() and the delayed keyboard request already see this
        // TEXT prompt on top.
        startTyping();
    }

    /**
     * Set by startTyping and cleared by stopTyping, so the keyboard teardown and the onTypingEnd
     * callback run once per typing session.
     */
    private boolean typing;
    private Runnable onTypingEnd;
    /**
     * Posted after a delay and re-checked when run, because the TEXT prompt may have closed in the
     * meantime. restartInput makes the IME ask onCreateInputConnection again for the current
     * prompt.
     */
    private final Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            if (!typing()) return;
            InputMethodManager im = getContext().getSystemService(InputMethodManager.class);
            if (im != null) {
                im.restartInput(PromptView.this);
                im.showSoftInput(PromptView.this, 0);
            }
        }
    };

    /**
     * Derived only from the stack, independent of the `typing` flag; the input paths use this to
     * decide whether to accept text.
     */
    public boolean typing() {
        Ask a = top();
        return a != null && a.type == TEXT;
    }

    public void setOnTypingEnd(Runnable r) {
        onTypingEnd = r;
    }

    /**
     * The view becomes focusable only while typing; clearing any pending keyboard request first
     * means repeated starts post just one.
     */
    private void startTyping() {
        typing = true;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        removeCallbacks(showKeyboard);
        postDelayed(showKeyboard, 120);
    }

    /**
     * Hides the keyboard, makes the view unfocusable again and notifies the host through
     * onTypingEnd.
     */
    private void stopTyping() {
        if (!typing) return;
        typing = false;
        removeCallbacks(showKeyboard);
        InputMethodManager im = getContext().getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
        setFocusable(false);
        setFocusableInTouchMode(false);
        if (onTypingEnd != null) onTypingEnd.run();
    }

    /**
     * Appends characters until maxLength is reached, dropping control characters below 0x20 and
     * 0x7F. With maxLength 5 and "abc" already typed, "defg" leaves "abcde". Resetting focusAt
     * keeps the caret solid right after input.
     */
    private void type(Ask a, CharSequence s) {
        if (s == null) return;
        for (int i = 0; i < s.length() && a.typed.length() < a.maxLength; i++) {
            char ch = s.charAt(i);
            if (ch >= 0x20 && ch != 0x7F) a.typed.append(ch);
        }
        a.focusAt = SystemClock.uptimeMillis();
        invalidate();
    }

    private void erase(Ask a, int n) {
        // Removes up to n chars; a single-char delete that would leave half a surrogate pair
        // removes both halves, so a trailing two-char emoji goes in one press.
        int k = Math.min(n, a.typed.length());
        if (k > 0) {
            if (k == 1 && a.typed.length() >= 2 && Character.isLowSurrogate(a.typed.charAt(a.typed.length() - 1)))
                k = 2;
            a.typed.setLength(a.typed.length() - k);
        }
        a.focusAt = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return typing();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo o) {
        // Returns null when no TEXT prompt is on top, so no keyboard connection is made. Otherwise
        // it asks for plain text without suggestions, with a Done key and no fullscreen or extract
        // UI, and puts the cursor at the end of the typed text.
        if (!typing()) return null;
        o.inputType = android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        o.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        o.initialSelStart = o.initialSelEnd = top().typed.length();
        return new Typist();
    }

    /**
     * Handles hardware keys and keys the IME sends. DEL trims the uncommitted composition before
     * touching committed text, Enter acts as Save (index 1), and printable characters are typed.
     */
    private boolean typedKey(KeyEvent e) {
        Ask a = top();
        if (a == null || a.type != TEXT) return false;
        int code = e.getKeyCode();
        if (code == KeyEvent.KEYCODE_DEL) {
            if (!a.composing.isEmpty()) a.composing = a.composing.substring(0, a.composing.length() - 1);
            else erase(a, 1);
            invalidate();
            return true;
        }
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            act(a, 1);
            return true;
        }
        int c = e.getUnicodeChar();
        // getUnicodeChar gives 0 for keys with no character, and sets the COMBINING_ACCENT bit for
        // dead keys; both are left unhandled.
        if (c >= 0x20 && (c & KeyCharacterMap.COMBINING_ACCENT) == 0) {
            type(a, new String(Character.toChars(c)));
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        if (typing() && typedKey(event)) return true;
        return super.onKeyDown(code, event);
    }

    /**
     * Input connection with no backing Editable: the composition lives in Ask.composing until it
     * is committed or finished, the cursor is always at the end, and nothing follows it. The false
     * passed to super marks it as not a full editor.
     */
    private final class Typist extends BaseInputConnection {
        Typist() {
            super(PromptView.this, false);
        }

        /**
         * Returns null once the TEXT prompt is closed or covered, so calls on a stale connection
         * return false or empty values.
         */
        private Ask ask() {
            Ask a = top();
            return a != null && a.type == TEXT ? a : null;
        }

        @Override
        public boolean commitText(CharSequence text, int position) {
            Ask a = ask();
            if (a == null) return false;
            a.composing = "";
            type(a, text);
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int position) {
            Ask a = ask();
            if (a == null) return false;
            String s = text == null ? "" : text.toString();
            int room = Math.max(0, a.maxLength - a.typed.length());
            a.composing = s.length() > room ? s.substring(0, room) : s;
            invalidate();
            return true;
        }

        @Override
        public boolean finishComposingText() {
            Ask a = ask();
            if (a == null) return false;
            String s = a.composing;
            a.composing = "";
            type(a, s);
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            Ask a = ask();
            if (a == null) return false;
            erase(a, before);
            return true;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            return deleteSurroundingText(before, after);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent e) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) typedKey(e);
            return true;
        }

        @Override
        public boolean performEditorAction(int action) {
            Ask a = ask();
            if (a != null) act(a, 1);
            return true;
        }

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            Ask a = ask();
            if (a == null) return "";
            String s = a.typed.toString() + a.composing;
            return s.substring(Math.max(0, s.length() - Math.max(0, n)));
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags) {
            return "";
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            return null;
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            Ask a = ask();
            return a == null ? 0 : TextUtils.getCapsMode(a.typed, a.typed.length(), reqModes);
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest r, int flags) {
            Ask a = ask();
            if (a == null) return null;
            ExtractedText t = new ExtractedText();
            t.text = a.typed.toString();
            t.selectionStart = t.selectionEnd = t.text.length();
            t.partialEndOffset = t.partialStartOffset = -1;
            return t;
        }
    }

    /**
     * Value from Compat.imeBottom for the latest insets; topOf and layout treat it as a height
     * reserved at the bottom of the view for TEXT prompts.
     */
    private int imeBottom;

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Layout is cleared only when the value changes, since TEXT layout depends on it; every
        // Ask is marked because any of them may later come to the top.
        int bottom = Compat.imeBottom(insets);
        if (bottom != imeBottom) {
            imeBottom = bottom;
            for (Ask a : asks) a.laid = false;
            invalidate();
        }
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Non-TEXT panels are centred vertically. A TEXT panel is centred in the space above the
     * larger of imeBottom and 38% (portrait) or 54% (landscape) of the height, but never closer
     * than 16 units to the top. For example, a 2000 px portrait view with imeBottom 900 and a 500
     * px panel gives (2000-900-500)/2 = 300.
     */
    private float topOf(Ask a) {
        if (a.type != TEXT) return (viewHeight - a.height) * 0.5f;
        float target = Math.max(imeBottom, viewHeight * (portrait ? 0.38f : 0.54f));
        return Math.max(16.0f * unitScale, (viewHeight - target - a.height) * 0.5f);
    }

    /**
     * Toast state: the shown, measured, max, size and width fields cache the ellipsized text and
     * its metrics until the text or available width changes; toastAt is when it started.
     */
    private String toastText;
    private String toastShown;
    private String toastMeasured;
    private float toastMax;
    private float toastSize;
    private float toastWidth;
    private long toastAt;

    @Override
    public void toast(String text) {
        toastText = text;
        toastAt = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * One prompt: its request, its callbacks and the geometry computed by layout(). Y positions
     * are offsets from the panel top and action X positions from its left edge; everything
     * computed is rewritten on each re-layout.
     */
    private static final class Ask implements Progress {
        PromptView owner;
        int type;
        String title;
        String text;
        String[] actions;
        String[] items;
        CharSequence rich;
        BrushText.Glyphs titleGlyphs, titleSecond;
        float titleScale = 1f;
        float titleStep;
        float width;
        /**
         * `scroll` is the body offset; `bodyView` the visible body height; `bodyHeight` the full
         * content height; `bodyTop`, `fieldTop` and `fieldBase` are vertical offsets within the
         * panel.
         */
        float scroll, bodyView, bodyHeight, bodyTop, fieldTop, fieldBase;
        float actionsBase;
        String[] actionsShown;
        float[] actionX, actionW, actionY;
        int focus;
        /**
         * Uptime milliseconds that drive the open, focus-ink and close animations in onDraw and
         * drawContent.
         */
        long openAt, focusAt, closeAt;
        Choice onChoice;
        Text onText;
        Runnable onYes;
        int maxLength;
        StringBuilder typed;
        /**
         * Uncommitted IME text: drawn and counted after `typed`, and included in the saved result
         * by act().
         */
        String composing = "";
        boolean laid;
        StaticLayout body;
        StaticLayout[] itemLayouts;
        float height, itemH;

        @Override
        public void dismiss() {
            if (owner != null) owner.close(this);
        }
    }

    /**
     * Sets focusAt 260 ms after openAt, so focus-ink animations run behind the panel's opening; a
     * new Ask starts with laid false, so the next draw lays it out.
     */
    private void open(Ask a) {
        a.owner = this;
        if (accentSource != null) accent = accentSource.accent();
        a.openAt = SystemClock.uptimeMillis();
        a.focusAt = a.openAt + 260;
        asks.add(a);
        invalidate();
    }

    /**
     * Does nothing for an Ask not on the stack. A TEXT prompt ends typing first. The closed Ask
     * takes the single `leaving` slot, replacing any earlier one, and the prompt now on top gets
     * fresh open and focus times, so it animates in again.
     */
    private void close(Ask a) {
        if (!asks.remove(a)) return;
        if (a.type == TEXT) stopTyping();
        a.closeAt = SystemClock.uptimeMillis();
        leaving = a;
        if (!asks.isEmpty()) {
            Ask under = asks.get(asks.size() - 1);
            under.openAt = a.closeAt;
            under.focusAt = a.closeAt + 260;
        }
        invalidate();
    }

    private Ask top() {
        return asks.isEmpty() ? null : asks.get(asks.size() - 1);
    }

    /**
     * Strong feedback marks an action that closes the prompt; weak feedback marks focus moves,
     * scrolling and dismissal.
     */
    private void pulse(boolean strong) {
        performHapticFeedback(strong ? HapticFeedbackConstants.VIRTUAL_KEY : HapticFeedbackConstants.CLOCK_TICK);
        if (onInput != null) onInput.run();
    }

    /**
     * Returns false only when no prompt is open; every other key is consumed. PROGRESS prompts
     * ignore all keys, including BACK.
     */
    public boolean key(int code) {
        Ask a = top();
        if (a == null) return false;
        invalidate();
        if (a.type == PROGRESS) return true;
        switch (code) {
            case K_LEFT:
            case K_RIGHT:
                if (a.type == CONFIRM || a.type == TEXT) setFocus(a, code == K_LEFT ? 0 : 1);
                break;
            case K_UP:
            case K_DOWN: {
                int d = code == K_UP ? -1 : +1;
                // In the stacked button layout, index 1 sits on the top row, so UP focuses 1 and
                // DOWN focuses 0; this applies only when the two buttons have different Y values.
                if ((a.type == CONFIRM || a.type == TEXT) && a.actionY != null && a.actionY.length > 1
                        && a.actionY[0] != a.actionY[1]) {
                    setFocus(a, code == K_UP ? 1 : 0);
                } else if (a.type == CHOOSE && a.items.length > 0) {
                    // Wraps around the list: from item 0 with 5 items, UP gives (0-1+5)%5 = 4.
                    setFocus(a, (a.focus + d + a.items.length) % a.items.length);
                    reveal(a);
                } else if (a.type == LONG || a.bodyHeight > a.bodyView) {
                    a.scroll = Ui.clamp(a.scroll + d * a.bodyView * 0.5f, 0, Math.max(0, a.bodyHeight - a.bodyView));
                    pulse(false);
                }
                break;
            }
            case K_OK:
                if (a.type == CHOOSE) pick(a, a.focus);
                else act(a, a.type == CONFIRM || a.type == TEXT ? a.focus : 0);
                break;
            case K_BACK:
                // BACK closes without running any callback.
                pulse(false);
                close(a);
                break;
        }
        return true;
    }

    private void setFocus(Ask a, int f) {
        // Unchanged focus returns early, so holding a direction at a list end or repeating LEFT
        // gives no extra haptic.
        if (f == a.focus) return;
        a.focus = f;
        a.focusAt = SystemClock.uptimeMillis();
        pulse(false);
    }

    private void reveal(Ask a) {
        // Scrolls the list by the smallest amount that shows the focused row fully. With 100 px
        // rows, a 350 px view and focus 5, the row spans 500–600, so a scroll of 0 becomes 250.
        if (a.type != CHOOSE || a.itemH <= 0) return;
        float top = a.focus * a.itemH, bottom = top + a.itemH;
        if (top < a.scroll) a.scroll = top;
        if (bottom > a.scroll + a.bodyView) a.scroll = bottom - a.bodyView;
    }

    private void act(Ask a, int which) {
        // Closes before running callbacks, so a callback that opens a new prompt stacks it where
        // the closed one was. A TEXT result is the committed text plus any composition, trimmed.
        pulse(true);
        close(a);
        if (a.type == CONFIRM && which == 1 && a.onYes != null) a.onYes.run();
        if (a.type == TEXT && which == 1 && a.onText != null)
            a.onText.typed((a.typed + a.composing).trim());
    }

    private void pick(Ask a, int i) {
        // Out-of-range indexes are ignored, which includes every index for an empty list.
        if (i < 0 || i >= a.items.length) return;
        pulse(true);
        close(a);
        if (a.onChoice != null) a.onChoice.picked(i);
    }

    /**
     * Gesture state for the current touch sequence, set on ACTION_DOWN.
     */
    private float lastY;
    private float downY;
    private float downX;
    private boolean dragging;
    private boolean inside;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Ask a = top();
        if (a == null) return false;
        if (!a.laid) return true;
        float x = e.getX(), y = e.getY();
        float left = (viewWidth - a.width) * 0.5f, top = topOf(a);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = lastY = y;
                dragging = false;
                inside = x >= left - 20.0f * unitScale && x <= left + a.width + 20.0f * unitScale
                        && y >= top - 10.0f * unitScale && y <= top + a.height + 10.0f * unitScale;
                if (onInput != null) onInput.run();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(y - downY) > 8.0f * dens) dragging = true;
                if (dragging && inside && a.bodyHeight > a.bodyView) {
                    // Dragging the finger down lowers `scroll`, moving the content down with it.
                    a.scroll = Ui.clamp(a.scroll - (y - lastY), 0, a.bodyHeight - a.bodyView);
                    invalidate();
                }
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // A drag never counts as a tap, and PROGRESS panels cannot be closed or tapped.
                if (dragging || a.type == PROGRESS) return true;
                if (!inside) {
                    pulse(false);
                    close(a);
                    return true;
                }
                if (a.actionX != null) {
                    // A button's hit area reaches 21 units above and below a point 5 units over
                    // its baseline, and 16 units past each side of its label.
                    for (int i = 0; i < a.actions.length; i++)
                        if (Math.abs(y - (top + a.actionY[i] - 5.0f * unitScale)) < 21.0f * unitScale
                                && x >= left + a.actionX[i] - 16.0f * unitScale
                                && x <= left + a.actionX[i] + a.actionW[i] + 16.0f * unitScale) {
                            // CONFIRM and TEXT take the tapped index as focus, so the focus ink
                            // matches the button that was used.
                            a.focus = a.type == CONFIRM || a.type == TEXT ? i : a.focus;
                            act(a, i);
                            return true;
                        }
                }
                if (a.type == TEXT && y >= top + a.fieldTop - 8.0f * unitScale
                        && y <= top + a.fieldBase + 16.0f * unitScale) {
                    // Tapping the field row asks for the keyboard again, for example after the
                    // user has hidden it.
                    showKeyboard.run();
                    return true;
                }
                if (a.type == CHOOSE && y >= top + a.bodyTop && y <= top + a.bodyTop + a.bodyView) {
                    // The row comes from the tap position plus scroll: with top 300, bodyTop 80,
                    // scroll 150 and 100 px rows, y 520 gives (520-300-80+150)/100 = 2.9, so row
                    // 2.
                    int i = (int) ((y - top - a.bodyTop + a.scroll) / a.itemH);
                    if (i >= 0 && i < a.items.length) {
                        a.focus = i;
                        pick(a, i);
                    }
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        viewWidth = w;
        viewHeight = h;
        dens = getResources().getDisplayMetrics().density;
        // With density 3 and a 1080 px short side, the short side is 360 dp, so the factor passed
        // to Ui.clamp is 360/380, about 0.95.
        unitScale = dens * Ui.clamp(Math.min(viewWidth, viewHeight) / dens / 380.0f, 0.9f, 1.45f);
        portrait = viewHeight > viewWidth * 1.05f;
        // Every stacked prompt needs a new layout, since widths, scales and the portrait flag may
        // have changed.
        for (Ask a : asks) a.laid = false;
    }

    /**
     * Computes, in order, the panel width, the title lines, the button area, the body or list, the
     * TEXT field position and the button positions. Later steps depend on the running `y` and on
     * the button-area height computed earlier.
     */
    private void layout(Ask a) {
        a.laid = true;
        float pad = 30.0f * unitScale;
        // Width is the smaller of the view width minus 36 dp and a per-type maximum of 640, 600 or
        // 500 units.
        a.width = Math.min(viewWidth - 36.0f * dens,
                (a.type == LONG ? 640.0f : a.type == NOTE ? 600.0f : 500.0f) * unitScale);
        float inner = a.width - pad * 2.0f;
        float y = 22.0f * unitScale;
        a.titleSecond = null;
        a.titleGlyphs = null;
        a.titleScale = 1.0f;
        a.titleStep = 0.0f;
        // The title is upper-cased with the root locale. If it is wider than the inner width, it
        // is split at the best space and then both lines are shrunk by one common scale.
        if (a.title != null && !a.title.isEmpty()) {
            String title = a.title.toUpperCase(Locale.ROOT);
            a.titleGlyphs = BrushText.get(title, 23.0f * unitScale, 0);
            float natural = a.titleGlyphs.width;
            if (natural > inner) {
                int best = -1;
                float worst = natural;
                // Break the title at the space that gives the narrowest pair of lines.
                for (int gap = title.indexOf(' '); gap > 0; gap = title.indexOf(' ', gap + 1)) {
                    // The wider half of each split is kept when it beats the best so far; `gap >
                    // 0` skips a leading space, and no split is used unless it is narrower than
                    // the single line.
                    float wide = Math.max(BrushText.width(title.substring(0, gap), 23.0f * unitScale, 0),
                            BrushText.width(title.substring(gap + 1), 23.0f * unitScale, 0));
                    if (wide < worst) {
                        worst = wide;
                        best = gap;
                    }
                }
                if (best > 0) {
                    a.titleGlyphs = BrushText.get(title.substring(0, best), 23.0f * unitScale, 0);
                    a.titleSecond = BrushText.get(title.substring(best + 1), 23.0f * unitScale, 0);
                    natural = worst;
                }
                // The scale never grows the title; with inner 400 and a natural width of 500, it
                // is 0.8.
                a.titleScale = Math.min(1.0f, inner / natural);
            }
            a.titleStep = (a.titleGlyphs.ascent + 9.0f * unitScale) * a.titleScale;
            // The running `y` moves past the first title line and a 14-unit gap, plus one
            // titleStep when there is a second line.
            y += a.titleGlyphs.ascent * a.titleScale + 14.0f * unitScale + (a.titleSecond != null ? a.titleStep : 0.0f);
        }
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(13.5f * unitScale);
        text.setLetterSpacing(0.14f);
        float rowW = 0;
        // The row width is measured with the same upper-case labels and 0.14 letter spacing that
        // are drawn later, plus 44-unit gaps between labels; the shared paint's spacing is reset
        // afterwards.
        for (int i = 0; i < a.actions.length; i++)
            rowW += text.measureText(a.actions[i].toUpperCase(Locale.ROOT)) + (i > 0 ? 44.0f * unitScale : 0);
        text.setLetterSpacing(0);
        // With more than one action and a row that would overflow inner minus 40 units, the
        // buttons stack vertically, one per rowH.
        boolean table = a.actions.length > 1 && rowW > inner - 40.0f * unitScale;
        float rowH = 42.0f * unitScale;
        // The button area is 10 units with no actions, one rowH per action plus 2 units when
        // stacked, and 44 units for a single row.
        float buttons = a.actions.length == 0 ? 10.0f * unitScale
                : table ? a.actions.length * rowH + 2.0f * unitScale : 44.0f * unitScale;
        // The body may fill what remains of 86% of the view height after the title, the buttons
        // and a 14-unit margin.
        float avail = viewHeight * 0.86f - y - buttons - 14.0f * unitScale;
        a.bodyTop = y;
        a.body = null;
        a.itemLayouts = null;
        if (a.type == CHOOSE) {
            bodyPaint.setTypeface(Ui.body());
            bodyPaint.setTextSize(14.0f * unitScale);
            // Rows are at least 40 units tall, or 0.9 × 44 dp when that is larger.
            a.itemH = Math.max(40.0f * unitScale, 44.0f * dens * 0.9f);
            a.itemLayouts = new StaticLayout[a.items.length];
            for (int i = 0; i < a.items.length; i++) {
                String it = a.items[i] == null ? "" : a.items[i];
                // Each item is one line, ellipsized at the end, narrowed by 34 units to leave room
                // for the diamond marker.
                a.itemLayouts[i] = StaticLayout.Builder.obtain(it, 0, it.length(), bodyPaint,
                        (int) (inner - 34.0f * unitScale))
                        .setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).build();
            }
            a.bodyHeight = a.itemH * a.items.length;
            // With more than 6 items, the view shows 6.5 rows so the half row hints at more: 10
            // rows of 100 px give bodyHeight 1000 but at most 650 visible.
            a.bodyView = Math.min(Math.min(a.bodyHeight, avail),
                    a.items.length > 6 ? a.itemH * 6.5f : a.bodyHeight);
        } else {
            // Note markup is rebuilt on each layout because image sizes depend on the current
            // inner width.
            if (a.type == NOTE) a.rich = noteText(a.text == null ? "" : a.text, (int) inner);
            CharSequence content = a.type == NOTE ? a.rich : (a.text == null ? "" : a.text);
            TextPaint paint = a.type == LONG ? monoPaint : bodyPaint;
            // drawContent applies the same typeface and size before drawing, so the StaticLayout
            // built here matches what is painted.
            paint.setTypeface(a.type == LONG ? Ui.mono() : Ui.body());
            paint.setTextSize((a.type == LONG ? 9.2f : a.type == NOTE ? 13.4f : 14.0f) * unitScale);
            a.body = StaticLayout.Builder.obtain(content, 0, content.length(), paint, (int) inner)
                    .setLineSpacing(0, a.type == NOTE ? 1.2f : 1.14f)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            a.bodyHeight = a.body.getHeight();
            a.bodyView = Math.min(a.bodyHeight, avail);
            // Adds room under the text for the progress bar, which drawContent places 16 units
            // below the body.
            if (a.type == PROGRESS) a.bodyView += 30.0f * unitScale;
        }
        // Keeps the old scroll within the new overflow, for example after rotation shortens the
        // body.
        a.scroll = Ui.clamp(a.scroll, 0, Math.max(0, a.bodyHeight - a.bodyView));
        boolean beside = false;
        // For TEXT, `room` is the height above the keyboard target, and `fixed` covers the title,
        // the 48-unit field area, the margins and the buttons. When the body cannot fit in what is
        // left, it is dropped. If even the field alone does not fit, the buttons move beside a
        // single-line title, but only when they form a single row.
        if (a.type == TEXT) {
            float target = Math.max(imeBottom, viewHeight * (portrait ? 0.38f : 0.54f));
            float room = viewHeight - target - 16.0f * dens;
            float fixed = y + 48.0f * unitScale + 12.0f * unitScale + buttons + 6.0f * unitScale;
            float spare = room - fixed;
            // Drop the body text when the field would not fit above the keyboard.
            if (a.bodyHeight > spare) {
                a.body = null;
                a.bodyView = a.bodyHeight = 0;
                beside = spare < 0 && !table && a.titleSecond == null && a.titleGlyphs != null;
            }
            a.fieldTop = y + a.bodyView + (a.bodyView > 0 ? 6.0f * unitScale : 0);
            a.fieldBase = a.fieldTop + 30.0f * unitScale;
            // Sets `y` so that y + bodyView equals fieldTop + 48, letting the shared height
            // formula below place the buttons under the field.
            y = a.fieldTop + 48.0f * unitScale - a.bodyView;
        }
        a.height = y + a.bodyView + 12.0f * unitScale + buttons + 6.0f * unitScale;
        a.actionsBase = y + a.bodyView + 12.0f * unitScale + 22.0f * unitScale;
        if (beside) {
            // Side-by-side mode puts the button baseline near the title line and ends the panel 24
            // units below the field baseline.
            a.actionsBase = a.titleGlyphs.ascent * a.titleScale + 22.0f * unitScale;
            a.height = a.fieldBase + 24.0f * unitScale;
        }
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(13.5f * unitScale);
        text.setLetterSpacing(0.14f);
        a.actionX = new float[a.actions.length];
        a.actionW = new float[a.actions.length];
        a.actionY = new float[a.actions.length];
        a.actionsShown = new String[a.actions.length];
        for (int i = 0; i < a.actions.length; i++) a.actionsShown[i] = a.actions[i].toUpperCase(Locale.ROOT);
        // A single row is filled right to left from the right padding with 44-unit gaps, so the
        // last action ends up rightmost. Stacked buttons are right-aligned, never left of the
        // padding, with the last action on the top row.
        float rx = a.width - pad - 6.0f * unitScale;
        for (int i = a.actions.length - 1; i >= 0; i--) {
            a.actionW[i] = text.measureText(a.actionsShown[i]);
            if (table) {
                a.actionX[i] = Math.max(pad, a.width - pad - 6.0f * unitScale - a.actionW[i]);
                a.actionY[i] = a.actionsBase + (a.actions.length - 1 - i) * rowH;
            } else {
                a.actionX[i] = rx - a.actionW[i];
                a.actionY[i] = a.actionsBase;
                rx = a.actionX[i] - 44.0f * unitScale;
            }
        }
        text.setLetterSpacing(0);
        // Keeps the focused list row visible after a re-layout.
        reveal(a);
    }

    /**
     * Unit gradients created on first use: 0 and 1 shade the paper's left and right edges, 2 the
     * rods, 3 the rod caps, and 4 and 5 the top and bottom scroll fades.
     */
    private final Shader[] gradients = new Shader[6];
    private final Matrix gradientMatrix = new Matrix();

    /**
     * The most recently closed prompt, drawn while its closing animation runs, then cleared in
     * onDraw.
     */
    private Ask leaving;

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        Ask a = top();
        boolean alive = false;
        float dim = a != null ? Ui.span(now, asks.size() > 1 ? 1 : a.openAt, 220.0f) : 0.0f;
        if (leaving != null) {
            float out = Ui.span(now, leaving.closeAt, 200.0f);
            alive = !(out >= 1.0f);
            if (alive) {
                // With no prompt left, the backdrop follows the closing prompt out instead of
                // vanishing at once.
                if (a == null) dim = 1.0f - out;
            } else leaving = null;
        }
        if (dim > 0.004f) {
            fill.setShader(null);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF05040A);
            fill.setAlpha((int) (168 * dim));
            canvas.drawRect(0, 0, viewWidth, viewHeight, fill);
            if (dim < 1.0f) alive = true;
        }
        if (leaving != null) {
            float reveal = Ui.span(now, leaving.closeAt, 200.0f);
            // The closing prompt is drawn with active false, so its intro effects show in their
            // finished state.
            drawScroll(canvas, leaving, now, 1.0f - Ui.outCubic(reveal), false);
        }
        if (a != null) {
            float reveal = Ui.outCubic(Ui.span(now, a.openAt, 340.0f));
            if (reveal < 1.0f) alive = true;
            drawScroll(canvas, a, now, reveal, true);
            // PROGRESS bars and TEXT carets move on every frame, so these prompts keep frames
            // coming for as long as they are open.
            if (a.type == PROGRESS || a.type == TEXT || now - a.focusAt < 400) alive = true;
        }
        if (toastText != null) {
            float t = (now - toastAt) / 1000.0f;
            if (t > 3.4f) {
                toastText = null;
            } else {
                drawToast(canvas, t);
                alive = true;
            }
        }
        last = now;
        if (alive) postInvalidateOnAnimation();
    }

    private long last;

    /**
     * `t` sets how far the panel is unrolled from the centre: each side sits at half the width
     * times t, so a 600 px panel at t 0.5 spans 150 px on each side of the centre. Shadow, paper,
     * edge bands and edge shading are drawn first, then the content clipped between the rods, and
     * the rods last so they cover the paper edges.
     */
    private void drawScroll(Canvas canvas, Ask a, long now, float t, boolean active) {
        if (!a.laid) layout(a);
        if (t <= 0.004f) return;
        float cx = viewWidth * 0.5f, top = topOf(a);
        float bottom = top + a.height;
        float open = (a.width * 0.5f) * t;
        float sl = cx - open, sr = cx + open;
        float rodW = 15.0f * unitScale;
        fill.setShader(null);
        fill.setColor(0xFF000000);
        fill.setAlpha((int) (110 * t));
        rect.set(sl - rodW * 0.5f, top + 9.0f * unitScale, sr + rodW * 0.5f, bottom + 12.0f * unitScale);
        canvas.drawRoundRect(rect, 6.0f * unitScale, 6.0f * unitScale, fill);
        if (paperShader == null)
            paperShader = new BitmapShader(Ink.paper(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The paper texture is anchored at the panel's centre and top, so it stays put while the
        // sides unroll.
        shaderMatrix.setScale(0.85f * unitScale, 0.85f * unitScale);
        shaderMatrix.postTranslate(cx, top);
        paperShader.setLocalMatrix(shaderMatrix);
        paper.setShader(paperShader);
        canvas.drawRect(sl, top, sr, bottom, paper);
        int edge = Ui.mix(accent, 0xFF1A1014, 0.45f);
        fill.setColor(edge);
        fill.setAlpha(255);
        canvas.drawRect(sl, top, sr, top + 7.0f * unitScale, fill);
        canvas.drawRect(sl, bottom - 7.0f * unitScale, sr, bottom, fill);
        fill.setColor(Ui.mix(accent, 0xFFFFE9B0, 0.55f));
        canvas.drawRect(sl, top + 7.0f * unitScale, sr, top + 8.2f * unitScale, fill);
        canvas.drawRect(sl, bottom - 8.2f * unitScale, sr, bottom - 7.0f * unitScale, fill);
        fill.setShader(across(0, sl, 26.0f * unitScale));
        canvas.drawRect(sl, top, sl + 26.0f * unitScale, bottom, fill);
        fill.setShader(across(1, sr - 26.0f * unitScale, 26.0f * unitScale));
        canvas.drawRect(sr - 26.0f * unitScale, top, sr, bottom, fill);
        fill.setShader(null);
        float content = Ui.smooth(0.55f, 1.0f, t);
        if (content > 0.01f) {
            int save = canvas.save();
            // The clip stops 0.4 of a rod width inside each side, so content is hidden under the
            // rods as they close in.
            canvas.clipRect(sl + 0.4f * rodW, top, sr - 0.4f * rodW, bottom);
            drawContent(canvas, a, now, cx - a.width * 0.5f, top, content, active);
            canvas.restoreToCount(save);
        }
        drawRod(canvas, sl, top, bottom, rodW);
        drawRod(canvas, sr, top, bottom, rodW);
    }

    private Shader gradient(int which) {
        Shader s = gradients[which];
        if (s != null) return s;
        switch (which) {
            case 0:
                s = new LinearGradient(0, 0, 1, 0, 0x55000000, 0x00000000, Shader.TileMode.CLAMP);
                break;
            case 1:
                s = new LinearGradient(0, 0, 1, 0, 0x00000000, 0x55000000, Shader.TileMode.CLAMP);
                break;
            case 2:
                s = new LinearGradient(0, 0, 1, 0, new int[]{0xFF1A0E0A, 0xFF6B3A22, 0xFF9A5A34, 0xFF4A2616, 0xFF120907},
                        new float[]{0, 0.30f, 0.48f, 0.78f, 1}, Shader.TileMode.CLAMP);
                break;
            case 3:
                s = new LinearGradient(0, 0, 1, 0, new int[]{0xFF5E4310, 0xFFE9C766, 0xFFFFF0B0, 0xFFB98B2A, 0xFF4E370B},
                        new float[]{0, 0.30f, 0.45f, 0.75f, 1}, Shader.TileMode.CLAMP);
                break;
            case 4:
                s = new LinearGradient(0, 0, 0, 1, 0xE6E4D6B4, 0x00E4D6B4, Shader.TileMode.CLAMP);
                break;
            default:
                s = new LinearGradient(0, 0, 0, 1, 0x00E4D6B4, 0xE6E4D6B4, Shader.TileMode.CLAMP);
        }
        gradients[which] = s;
        return s;
    }

    /**
     * Stretches gradient `gradient` to span `width` horizontally from `left`. Each index is one
     * shared Shader, so a later call with the same index moves it again.
     */
    private Shader across(int gradient, float left, float width) {
        Shader s = gradient(gradient);
        gradientMatrix.setScale(width, 1);
        gradientMatrix.postTranslate(left, 0);
        s.setLocalMatrix(gradientMatrix);
        return s;
    }

    /**
     * Vertical counterpart of across(), spanning `height` from `top`.
     */
    private Shader down(int gradient, float top, float height) {
        Shader s = gradient(gradient);
        gradientMatrix.setScale(1, height);
        gradientMatrix.postTranslate(0, top);
        s.setLocalMatrix(gradientMatrix);
        return s;
    }

    /**
     * The rod body spans the panel height plus 0.45 of a cap at each end, and wider caps are drawn
     * over each end.
     */
    private void drawRod(Canvas canvas, float x, float top, float bottom, float w) {
        float cap = 13.0f * unitScale;
        fill.setShader(across(2, x - 0.5f * w, w));
        fill.setAlpha(255);
        rect.set(x - 0.5f * w, top - 0.45f * cap, x + 0.5f * w, bottom + 0.45f * cap);
        canvas.drawRoundRect(rect, 3.0f * unitScale, 3.0f * unitScale, fill);
        fill.setShader(across(3, x - 0.62f * w, 1.24f * w));
        rect.set(x - 0.62f * w, top - cap, x + 0.62f * w, top - 0.36f * cap);
        canvas.drawRoundRect(rect, 3.0f * unitScale, 3.0f * unitScale, fill);
        rect.set(x - 0.62f * w, bottom + 0.36f * cap, x + 0.62f * w, bottom + cap);
        canvas.drawRoundRect(rect, 3.0f * unitScale, 3.0f * unitScale, fill);
        fill.setShader(null);
    }

    private void drawSeal(Canvas canvas, Ask a, long now, float x, float y, float alpha, boolean active) {
        // Active prompts start the stamp 420 ms after opening; both the ring radius and the glyph
        // size shrink from 1.25× to 1× as p rises from 0 to 1.
        float p = active ? Ui.outCubic(Ui.span(now, a.openAt + 420, 260.0f)) : 1.0f;
        if (p <= 0.01f) return;
        final int red = NOTE_RED;
        float radius = 21.0f * unitScale * (1.25f - 0.25f * p);
        int save = canvas.save();
        canvas.rotate(-12, x, y);
        fill.setShader(null);
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(2.6f * unitScale);
        fill.setColor(red);
        fill.setAlpha((int) (230 * alpha * p));
        canvas.drawCircle(x, y, radius, fill);
        fill.setStrokeWidth(1.1f * unitScale);
        canvas.drawCircle(x, y, radius - 4.2f * unitScale, fill);
        fill.setStyle(Paint.Style.FILL);
        text.setTypeface(Ui.kanji());
        text.setTextSize(22.0f * unitScale * (1.25f - 0.25f * p));
        text.setLetterSpacing(0);
        text.setColor(red);
        text.setAlpha((int) (235 * alpha * p));
        text.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = text.getFontMetrics();
        canvas.drawText("\u65B0", x, y - 0.5f * (fm.ascent + fm.descent), text);
        text.setTextAlign(Paint.Align.LEFT);
        canvas.restoreToCount(save);
        // Requests its own next frame while the stamp animates, since onDraw does not track this
        // timing.
        if (p < 1.0f) postInvalidateOnAnimation();
    }

    /**
     * Draws the title and its underline, the NOTE stamp, the clipped body or list, the TEXT field,
     * the scroll fades and bar, and finally the action labels. The title, underline and list focus
     * are drawn with extra intro timing only when `active`.
     */
    private void drawContent(Canvas canvas, Ask a, long now, float left, float top, float alpha, boolean active) {
        float pad = 30.0f * unitScale;
        float y = top + 22.0f * unitScale;
        if (a.titleGlyphs != null) {
            float seal = active ? Ui.outCubic(Ui.span(now, a.openAt + 160, 380.0f)) : 1.0f;
            float rendered = a.titleScale;
            float rule = y + a.titleGlyphs.ascent * rendered;
            BrushText.Glyphs last = a.titleGlyphs;
            BrushText.draw(canvas, a.titleGlyphs, left + pad, rule, rendered, Ui.PAPER_INK, alpha, seal, 0.0f);
            if (a.titleSecond != null) {
                rule += a.titleStep;
                last = a.titleSecond;
                BrushText.draw(canvas, a.titleSecond, left + pad, rule, rendered, Ui.PAPER_INK, alpha, seal, 0.0f);
            }
            // The underline sits under the last title line and runs 60 units past it, but never
            // wider than the inner width.
            rect.set(left + pad - 8.0f * unitScale, rule + 2.0f * unitScale,
                    left + pad + Math.min(a.width - pad * 2.0f, last.width * rendered + 60.0f * unitScale),
                    rule + 10.0f * unitScale);
            Ink.field(canvas, Ink.stroke(2), rect, Ui.mix(accent, 0xFF200808, 0.25f), 0.2f, alpha * seal);
        }
        if (a.type == NOTE) drawSeal(canvas, a, now, left + a.width - 30.0f * unitScale - 22.0f * unitScale,
                top + 34.0f * unitScale, alpha, active);
        float by = top + a.bodyTop;
        int save = canvas.save();
        canvas.clipRect(left + pad - 12.0f * unitScale, by, left + a.width - pad + 12.0f * unitScale, by + a.bodyView);
        if (a.type == CHOOSE) {
            for (int i = 0; i < a.items.length; i++) {
                float iy = by + i * a.itemH - a.scroll;
                // Only rows that overlap the visible window are drawn.
                if (iy + a.itemH < by || iy > by + a.bodyView) continue;
                boolean on = i == a.focus;
                if (on) {
                    float ink = Ui.outQuint(Ui.span(now, a.focusAt, 200.0f));
                    rect.set(left + pad - 12.0f * unitScale, iy + a.itemH * 0.1f,
                            left + a.width - pad + 12.0f * unitScale, iy + a.itemH * 0.92f);
                    int clip = canvas.save();
                    // The focused row's band is revealed left to right, in proportion to the focus
                    // animation's progress.
                    canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * ink, rect.bottom);
                    Ink.field(canvas, Ink.stroke(i), rect, Ui.mix(accent, 0xFF200808, 0.18f), 0.2f, alpha * 0.85f);
                    canvas.restoreToCount(clip);
                }
                fill.setColor(on ? Ui.WHITE : Ui.PAPER_INK);
                fill.setAlpha((int) (alpha * 255 * (on ? 1.0f : 0.55f)));
                canvas.save();
                canvas.translate(left + pad + 6.0f * unitScale, iy + a.itemH * 0.5f);
                canvas.rotate(45);
                // The marker is a square rotated 45°, drawn around the row's left edge.
                canvas.drawRect(-3.2f * unitScale, -3.2f * unitScale, 3.2f * unitScale, 3.2f * unitScale, fill);
                canvas.restore();
                StaticLayout layout = a.itemLayouts[i];
                bodyPaint.setTypeface(on ? Ui.bodyBold() : Ui.body());
                bodyPaint.setTextSize(14.0f * unitScale);
                bodyPaint.setColor(on ? Ui.WHITE : Ui.PAPER_INK);
                bodyPaint.setAlpha((int) (alpha * 255));
                canvas.save();
                canvas.translate(left + pad + 22.0f * unitScale, iy + (a.itemH - layout.getHeight()) * 0.5f);
                layout.draw(canvas);
                canvas.restore();
            }
        } else if (a.body != null) {
            TextPaint paint = a.type == LONG ? monoPaint : bodyPaint;
            paint.setTypeface(a.type == LONG ? Ui.mono() : Ui.body());
            paint.setTextSize((a.type == LONG ? 9.2f : a.type == NOTE ? 13.4f : 14.0f) * unitScale);
            paint.setColor(Ui.PAPER_INK);
            paint.setAlpha((int) (alpha * 255));
            canvas.save();
            canvas.translate(left + pad, by - a.scroll);
            a.body.draw(canvas);
            canvas.restore();
            if (a.type == PROGRESS) {
                float py = by + a.bodyHeight + 16.0f * unitScale;
                rect.set(left + pad - 4.0f * unitScale, py - 8.0f * unitScale,
                        left + a.width - pad + 4.0f * unitScale, py + 8.0f * unitScale);
                Ink.field(canvas, Ink.stroke(1), rect, 0xFF8A7F70, 0.34f, alpha * 0.7f);
                // The bar's lit window repeats every 1400 ms and runs from p × 1.4 - 0.4 to p ×
                // 1.4 of the width: at p 0.5 that is 0.3–0.7, and at p 0.2 it is 0–0.28.
                float p = ((now % 1400) / 1400.0f);
                int clip = canvas.save();
                canvas.clipRect(rect.left + rect.width() * Math.max(0, p * 1.4f - 0.4f), rect.top,
                        rect.left + rect.width() * Math.min(1, p * 1.4f), rect.bottom);
                Ink.field(canvas, Ink.stroke(2), rect, Ui.mix(accent, 0xFF200808, 0.15f), 0.2f, alpha);
                canvas.restoreToCount(clip);
            }
        }
        canvas.restoreToCount(save);
        if (a.type == TEXT) drawField(canvas, a, now, left + pad, top, a.width - pad * 2.0f, alpha, active);
        // Scroll cues appear only when the content overflows by more than a pixel; each fade shows
        // only when more content lies beyond that edge.
        if (a.bodyHeight > a.bodyView + 1.0f) {
            float fade = 18.0f * unitScale;
            if (a.scroll > 1) {
                fill.setShader(down(4, by, fade));
                canvas.drawRect(left + pad - 12.0f * unitScale, by, left + a.width - pad + 12.0f * unitScale, by + fade, fill);
            }
            if (a.scroll < a.bodyHeight - a.bodyView - 1) {
                fill.setShader(down(5, by + a.bodyView - fade, fade));
                canvas.drawRect(left + pad - 12.0f * unitScale, by + a.bodyView - fade,
                        left + a.width - pad + 12.0f * unitScale, by + a.bodyView, fill);
            }
            fill.setShader(null);
            float track = a.bodyView - 8.0f * unitScale;
            // The thumb is proportional to the visible share but at least 18 units: a 400 px view
            // of 1600 px content gives a quarter of the track.
            float thumb = Math.max(18.0f * unitScale, track * (a.bodyView / a.bodyHeight));
            float ty = by + 4.0f * unitScale + (track - thumb) * (a.scroll / (a.bodyHeight - a.bodyView));
            fill.setColor(Ui.PAPER_INK);
            fill.setAlpha((int) (alpha * 150));
            rect.set(left + a.width - pad + 14.0f * unitScale, ty, left + a.width - pad + 16.5f * unitScale, ty + thumb);
            canvas.drawRoundRect(rect, 2.0f * unitScale, 2.0f * unitScale, fill);
        }
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(13.5f * unitScale);
        text.setLetterSpacing(0.14f);
        for (int i = 0; i < a.actions.length; i++) {
            // CONFIRM and TEXT highlight only the focused button; the other types treat their
            // buttons as highlighted, but CHOOSE never draws ink behind its Close label.
            boolean on = a.type != CONFIRM && a.type != TEXT || i == a.focus;
            float cx = left + a.actionX[i], cy = top + a.actionY[i];
            if (on && a.type != CHOOSE) {
                float ink = active ? Ui.outCubic(Ui.span(now, a.focusAt, 300.0f)) : 1.0f;
                rect.set(cx - 22.0f * unitScale, cy - 25.0f * unitScale,
                        cx + a.actionW[i] + 22.0f * unitScale, cy + 14.0f * unitScale);
                int clip = canvas.save();
                if (ink < 0.999f)
                    canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * ink, rect.bottom);
                Ink.field(canvas, Ink.enso(), rect, Ui.mix(accent, 0xFF500A0A, 0.3f), 0.2f, alpha);
                canvas.restoreToCount(clip);
            }
            text.setColor(Ui.PAPER_INK);
            text.setAlpha((int) (alpha * 255 * (on ? 1.0f : 0.62f)));
            canvas.drawText(a.actionsShown[i], cx, cy, text);
        }
        text.setLetterSpacing(0);
    }

    /**
     * Key for the cached counter text: count × 1000 + limit; the text is rebuilt only when the key
     * changes.
     */
    private int counterFor = -1;
    private String counterText;

    /**
     * Draws the underline, the typed text with the composition, a caret at its end and a
     * right-aligned count; `top` is the panel top, and the baseline comes from fieldBase.
     */
    private void drawField(Canvas canvas, Ask a, long now, float left, float top, float width, float alpha, boolean active) {
        float base = top + a.fieldBase;
        rect.set(left - 8.0f * unitScale, base + 5.0f * unitScale, left + width + 8.0f * unitScale, base + 15.0f * unitScale);
        Ink.field(canvas, Ink.stroke(1), rect, Ui.mix(accent, 0xFF200808, 0.2f), 0.2f, alpha);
        text.setTypeface(Ui.bodyBold());
        text.setLetterSpacing(0.02f);
        text.clearShadowLayer();
        float size = 19.0f * unitScale;
        text.setTextSize(size);
        String shown = (a.composing.isEmpty() ? a.typed : a.typed + a.composing).toString();
        // Text wider than the field minus 62 units for the count is shrunk, but not below 60%:
        // with 300 px of space and a 400 px text, the size becomes 0.75 × 19 units.
        float has = width - 62.0f * unitScale, w = text.measureText(shown);
        if (w > has) {
            size *= Math.max(0.6f, has / w);
            text.setTextSize(size);
            w = text.measureText(shown);
        }
        text.setColor(Ui.PAPER_INK);
        text.setAlpha((int) (255 * alpha));
        canvas.drawText(shown, left, base, text);
        long since = now - a.focusAt;
        // Caret stays solid right after input, then blinks.
        if (active && (since < 500 || since / 530 % 2 == 0)) {
            fill.setShader(null);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(Ui.PAPER_INK);
            fill.setAlpha((int) (255 * alpha));
            // The caret follows the measured, possibly shrunk, text. 1100 ms after the last input,
            // 1100/530 = 2 is even, so the caret is visible.
            float cx = left + w + 2.0f * unitScale;
            canvas.drawRect(cx, base - 0.86f * size, cx + Math.max(2.0f, 1.6f * unitScale), base + 0.16f * size, fill);
        }
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(10.5f * unitScale);
        text.setLetterSpacing(0.1f);
        text.setColor(Ui.PAPER_INK);
        text.setAlpha((int) (255 * alpha * 0.6f));
        text.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(counter(a), left + width, base, text);
        text.setTextAlign(Paint.Align.LEFT);
        text.setLetterSpacing(0);
    }

    private String counter(Ask a) {
        // The count includes the uncommitted composition, so it matches the text shown in the
        // field.
        int n = a.typed.length() + a.composing.length();
        if (counterText == null || counterFor != n * 1000 + a.maxLength) {
            counterFor = n * 1000 + a.maxLength;
            counterText = n + "/" + a.maxLength;
        }
        return counterText;
    }

    private void drawToast(Canvas canvas, float t) {
        text.setTypeface(Ui.body());
        text.setTextSize(13.5f * unitScale);
        text.setLetterSpacing(0);
        float maxw = viewWidth - 56.0f * dens;
        // The measurement is redone when the toast string reference or the available width
        // changes. The text may first shrink to as little as 74% of its size, and is ellipsized
        // only after that.
        if (toastText != toastMeasured || maxw != toastMax) {
            toastSize = 13.5f * unitScale * Ui.clamp((maxw - 40.0f * unitScale)
                    / Math.max(1, text.measureText(toastText)), 0.74f, 1.0f);
            text.setTextSize(toastSize);
            toastShown = TextUtils.ellipsize(toastText, text,
                    maxw - 40.0f * unitScale, TextUtils.TruncateAt.END).toString();
            toastWidth = text.measureText(toastShown);
            toastMeasured = toastText;
            toastMax = maxw;
        }
        text.setTextSize(toastSize);
        float w = toastWidth, cx = viewWidth * 0.5f;
        // Portrait toasts sit at 40.5% of the height and landscape ones at 74%.
        float cy = portrait ? viewHeight * 0.405f : viewHeight * 0.74f;
        float enter = Ui.outQuint(Ui.clamp01(t / 0.22f));
        // The argument passed to Ui.clamp01 crosses 0 at 2.9 s and 1 at 3.4 s, the same moment
        // onDraw drops the toast.
        float leave = Ui.clamp01((t - 2.9f) / 0.5f);
        rect.set(cx - w * 0.5f - 44.0f * unitScale, cy - 21.0f * unitScale,
                cx + w * 0.5f + 56.0f * unitScale, cy + 21.0f * unitScale);
        int clip = canvas.save();
        // The backing is clipped to a width that grows with `enter`, so the toast sweeps in from
        // the left.
        canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * enter, rect.bottom);
        Ink.field(canvas, Ink.stroke(1), rect, 0xFF0C0A12, Ui.lerp(0.04f, 1.0f, leave), 0.96f);
        float y = rect.bottom - 7.0f * unitScale;
        rect.set(rect.left + 26.0f * unitScale, y, rect.right - 40.0f * unitScale, y + 6.0f * unitScale);
        Ink.field(canvas, Ink.stroke(2), rect, Ui.bright(accent, 0.4f), Ui.lerp(0.2f, 1.0f, leave), 1.0f);
        text.setColor(Ui.WHITE);
        text.setAlpha((int) (255 * (1.0f - leave)));
        text.setShadowLayer(2.0f * unitScale, 0, 1.0f * unitScale, 0xC0000000);
        canvas.drawText(toastShown, cx - w * 0.5f, cy + 13.5f * unitScale * 0.36f, text);
        text.clearShadowLayer();
        canvas.restoreToCount(clip);
    }
}
