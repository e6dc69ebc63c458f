/*
 * Draws a draggable translucent panel showing the performance figures passed to setValues,
 * together with the process memory. A null array hides the view; otherwise each call also
 * refreshes the memory figures before redrawing. Process PSS is read on a short-lived background
 * thread at most once every 10 s and handed back through volatile fields. A tap switches between a
 * compact FPS-only layout and a four-row GPU/CPU/RAM/FPS layout. A drag moves the panel inside its
 * parent. The collapsed state and the dragged position persist in the shared preferences.
 * restorePosition needs a laid-out parent before it can compute the default position.
 */
package com.solsarex.port;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

public class StatsOverlayView extends View {
    /**
     * Position in parent coordinates; a stored value below 0 (the default -1) makes
     * restorePosition use the default spot.
     */
    private static final String KEY_X = "stats_x";
    private static final String KEY_Y = "stats_y";
    private static final String KEY_COLLAPSED = "stats_collapsed";

    private final SharedPreferences preferences;
    private final ActivityManager activityManager;
    private final float density;
    /**
     * Movement in pixels (8 dp) a touch must exceed on one axis before it counts as a drag rather
     * than a tap.
     */
    private final float touchSlop;
    /**
     * Kept as given, not copied, so later writes by the caller show at the next draw.
     */
    private float[] values;
    private boolean collapsed;
    private final String resolution;
    /**
     * Stays -1 until a read sees a positive total memory.
     */
    private float ramPercent = -1f;

    // Memoria PSS total do processo, em MB. Atualizada no maximo a cada 10s e lida em
    // thread separada porque Debug.getMemoryInfo pode segurar o main thread por muitos ms.
    private volatile float gameMegabytes = -1f;
    private volatile boolean pssReading;
    /**
     * Used only by readMemory on its calling thread; the worker touches only the two volatile
     * fields above.
     */
    private long lastPssRead;

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint button = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float touchOffsetX;
    private float touchOffsetY;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean moved;
    private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

    public StatsOverlayView(Context context, SharedPreferences prefs) {
        super(context);
        preferences = prefs;
        activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = 8f * density;
        collapsed = preferences.getBoolean(KEY_COLLAPSED, false);
        // Read once here; later changes to this preference are not picked up.
        resolution = preferences.getString("s4_render_label", "");
        background.setColor(0x8C000000);
        label.setColor(0xFFFF8C3A);
        label.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        value.setColor(0xFFFFFFFF);
        value.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        unit.setColor(0xFFA0A4AA);
        unit.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x40FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        button.setColor(0x40FFFFFF);
    }

    public void setValues(float[] values) {
        this.values = values;
        if (values != null) readMemory();
        // With null the view goes GONE and no memory read is started.
        setVisibility(values == null ? GONE : VISIBLE);
        invalidate();
    }

    private void readMemory() {
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            // Guards the division; with 8 GB total and 3 GB available, ramPercent is 62.5.
            if (memoryInfo.totalMem > 0) {
                ramPercent = 100f * (memoryInfo.totalMem - memoryInfo.availMem)
                        / (float) memoryInfo.totalMem;
            }
        }
        // Memoria do jogo (PSS do processo): no maximo a cada 10s, em thread separada.
        long now = android.os.SystemClock.uptimeMillis();
        // Skips while a read is in flight or under 10 s since the last start; since lastPssRead
        // starts at 0, no read starts in the first 10 s after boot.
        if (now - lastPssRead < 10_000 || pssReading) return;
        lastPssRead = now;
        pssReading = true;
        // Clearing pssReading in finally lets later calls start a new read even when this one
        // throws.
        new Thread(() -> {
            try {
                android.os.Debug.MemoryInfo info = new android.os.Debug.MemoryInfo();
                android.os.Debug.getMemoryInfo(info);
                int kb = info.getTotalPss();
                // Total PSS comes in kB, so 524288 kB becomes 512 MB; a zero result keeps the
                // previous value.
                if (kb > 0) gameMegabytes = kb / 1024f;
            } catch (RuntimeException ignored) {
            } finally {
                pssReading = false;
            }
        }, "painel-ram").start();
    }

    public int preferredWidth() {
        // 64x24 dp collapsed, 152x74 dp expanded.
        return Math.round((collapsed ? 64 : 152) * density);
    }

    public int preferredHeight() {
        return Math.round((collapsed ? 24 : 74) * density);
    }

    private void setCollapsed(boolean value) {
        collapsed = value;
        preferences.edit().putBoolean(KEY_COLLAPSED, value).apply();
        // Layout params are resized only if they exist yet; the clamp is posted so it runs after
        // relayout at the new size.
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = preferredWidth();
            params.height = preferredHeight();
            setLayoutParams(params);
        }
        post(this::clampToParent);
        invalidate();
    }

    public void restorePosition() {
        float x = preferences.getFloat(KEY_X, -1f);
        float y = preferences.getFloat(KEY_Y, -1f);
        // Both default offsets derive from the parent height; a 1080 px parent gives y of about
        // 7.1 and x of about 68.0. With no parent or a zero-height one it returns without moving,
        // so it must be called again after layout.
        if (x < 0 || y < 0) {
            if (!(getParent() instanceof android.view.ViewGroup)
                    || ((android.view.ViewGroup) getParent()).getHeight() == 0) return;
            int parentHeight = ((android.view.ViewGroup) getParent()).getHeight();
            y = parentHeight * 0.0066f;
            x = parentHeight * 0.063f;
        }
        setX(x);
        setY(y);
        clampToParent();
    }

    private void clampToParent() {
        if (!(getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup parent = (android.view.ViewGroup) getParent();
        // A parent width of 0 means no layout yet; clamping then would pin the view at 0,0.
        if (parent.getWidth() == 0) return;
        setX(Math.max(0, Math.min(getX(), parent.getWidth() - getWidth())));
        setY(Math.max(0, Math.min(getY(), parent.getHeight() - getHeight())));
        parent.requestTransparentRegion(this);
    }

    private boolean onCollapseButton(float x, float y) {
        return x > getWidth() - 34f * density && y < 30f * density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                // Keeps the offset between finger and view corner so the panel does not jump to
                // the finger while dragged.
                touchOffsetX = event.getRawX() - getX();
                touchOffsetY = event.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return true;
                // The slop is checked per axis, and once moved is set it stays set until the next
                // down.
                if (Math.abs(event.getRawX() - downX) > touchSlop
                        || Math.abs(event.getRawY() - downY) > touchSlop) {
                    moved = true;
                }
                if (!moved) return true;
                setX(event.getRawX() - touchOffsetX);
                setY(event.getRawY() - touchOffsetY);
                clampToParent();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return true;
                dragging = false;
                // A touch without movement toggles collapse only on UP; a cancel without movement
                // changes nothing.
                if (moved) {
                    preferences.edit().putFloat(KEY_X, getX()).putFloat(KEY_Y, getY()).apply();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    setCollapsed(!collapsed);
                }
                return true;
            default:
                return true;
        }
    }

    private static int usageColor(float percent) {
        float clamped = Math.max(0f, Math.min(1f, percent / 100f));
        return Color.HSVToColor(new float[]{(1f - clamped) * 120f, 0.85f, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (values == null) return;
        float width = getWidth();
        float height = getHeight();
        /* values: [0]=FPS, [1]=CPU %, [2]=CPU MHz, [3]=GPU %,
         * [6]=frames/s used instead of [0] when [5] > 1, [7]=frame interval ms */
        float fps = values.length > 6 && values[5] > 1 && values[6] > 0 ? values[6] : values[0];
        // Without values[7] the interval comes from fps, e.g. 50 fps gives 20.0 ms; fps 0 gives
        // -1, and nothing is drawn for it.
        float frameMs = values.length > 7 ? values[7] : (fps > 0 ? 1000f / fps : -1f);
        rect.set(0, 0, width, height);
        float inset = 7f * density;
        canvas.drawRoundRect(rect, inset, inset, background);
        if (collapsed) {
            value.setTextSize(12f * density);
            unit.setTextSize(9f * density);
            String fpsText = fps >= 0 ? String.format("%.0f", fps) : "--";
            float total = value.measureText(fpsText) + unit.measureText(" FPS");
            // Ascent is negative, so subtracting half of ascent plus descent puts the text's
            // visual middle at the view's middle.
            float baseline = height / 2f - (value.descent() + value.ascent()) / 2f;
            // Centres the number and its FPS suffix together as one run.
            float start = (width - total) / 2f;
            canvas.drawText(fpsText, start, baseline, value);
            canvas.drawText(" FPS", start + value.measureText(fpsText), baseline, unit);
            return;
        }
        float pad = 8f * density;
        float rowHeight = 14.5f * density;
        label.setTextSize(11f * density);
        value.setTextSize(11f * density);
        unit.setTextSize(9f * density);
        // labelEnd is where the right-aligned numbers are anchored; secondStart is where the
        // second value of a row begins.
        float labelEnd = pad + 34f * density;
        float secondStart = pad + 84f * density;
        float rowY = pad + 10.5f * density;

        // The expanded layout reads values[1] to values[3], so the array needs at least four
        // entries; the collapsed layout reads only values[0].
        String[] gpu = {percent(values[3]), "%", "", ""};
        row(canvas, "GPU", gpu[0], gpu[1], gpu[2], gpu[3], pad, labelEnd,
                secondStart, rowY);
        rowY += rowHeight;
        row(canvas, "CPU", percent(values[1]), "%", values[2] > 0
                ? String.format("%.0f", values[2]) : "", "MHz", pad,
                labelEnd, secondStart, rowY);
        rowY += rowHeight;
        // Memoria do jogo (PSS do processo); "--" enquanto a leitura nao chega.
        String ramValue, ramUnit;
        // 1024 MB or more shows in GB with one decimal, e.g. 1536 MB as 1.5 GB.
        if (gameMegabytes >= 1024f) {
            ramValue = String.format("%.1f", gameMegabytes / 1024f);
            ramUnit = "GB";
        } else if (gameMegabytes >= 0) {
            ramValue = String.format("%.0f", gameMegabytes);
            ramUnit = "MB";
        } else {
            ramValue = "--";
            ramUnit = "";
        }
        row(canvas, "RAM", ramValue, ramUnit, "", "", pad, labelEnd,
                secondStart, rowY);
        rowY += rowHeight;
        row(canvas, "FPS", fps >= 0 ? String.format("%.0f", fps) : "--", "",
                frameMs > 0 ? String.format("%.1f", frameMs) : "", "ms",
                pad, labelEnd, secondStart, rowY);
    }

    /**
     * Any negative value, such as -1, is shown as "--".
     */
    private static String percent(float value) {
        return value >= 0 ? String.format("%.0f", value) : "--";
    }

    private void row(Canvas canvas, String name, String number, String unitName,
                     String secondNumber, String secondUnit, float pad,
                     float secondLabel, float secondStart, float baseline) {
        canvas.drawText(name, pad, baseline, label);
        // Numbers are right-aligned to the width of "000" past the label column, so values of up
        // to three digits line up across rows.
        float rightEdge = secondLabel + value.measureText("000");
        canvas.drawText(number, rightEdge - value.measureText(number), baseline, value);
        if (!unitName.isEmpty()) {
            canvas.drawText(unitName, rightEdge + 2f * density, baseline, unit);
        }
        if (!secondNumber.isEmpty()) {
            canvas.drawText(secondNumber, secondStart, baseline, value);
            canvas.drawText(secondUnit, secondStart + value.measureText(secondNumber) + 2f * density,
                    baseline, unit);
        }
    }
}
