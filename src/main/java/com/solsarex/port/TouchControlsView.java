package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.s4l.core.Settings;

import java.util.Locale;

/**
 * The classic touch controls: a four-way pad on the left, jump, attack and skill on the right and
 * a stretch toggle at the top. In edit mode the elements are dragged, resized and turned off
 * instead of pressed.
 */
final class TouchControlsView extends View implements GameControls {

    /** Receives the held buttons, 1 = held, on every change, and the stretch toggle. */
    interface Listener {
        void onState(int jump, int attack, int skill, int crouch, int up, int left, int right);
        void onStretch(boolean active);
    }

    static final String KEY_LAYOUT = "classic_layout";
    static final String KEY_OPACITY = "classic_opacity";
    static final float DEFAULT_OPACITY = 0.5f;

    static final int JUMP = 0, ATTACK = 1, SKILL = 2, PAD = 3, STRETCH = 4;
    private static final String[] NAMES = {"JUMP", "ATK", "SKILL", "", "STRETCH"};
    private static final int[] COLORS = {0xFF3FA9F5, 0xFFFF5A36, 0xFFFFC21A, 0xFF9AA3AD,
            0xFFB07CFF};
    /** Default centres as fractions of the view, and radii as fractions of its height. */
    private static final float[][] DEFAULTS = {
            {0.86f, 0.78f}, {0.74f, 0.86f}, {0.90f, 0.52f}, {0.15f, 0.70f}, {0.50f, 0.08f}};
    private static final float[] RADII = {0.095f, 0.095f, 0.085f, 0.2f, 0.055f};

    private final Listener listener;
    /** True: the layout and opacity are read from and written to the app prefs. */
    private final boolean saved;
    private final SharedPreferences preferences;

    private final float[] cx = new float[5], cy = new float[5], scale = new float[5];
    private final boolean[] off = new boolean[5];
    private float opacity = DEFAULT_OPACITY;
    private boolean editing;
    private boolean stretched;
    private int selected = -1;

    /** The element each pointer id is on (-1 none); 10 pointers at most. */
    private final int[] pointerElement = new int[10];
    private final int[] held = new int[7];
    private float dragDx, dragDy;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    TouchControlsView(Context context, Listener listener, boolean saved) {
        super(context);
        this.listener = listener;
        this.saved = saved;
        preferences = context.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
        defaults();
        if (saved) {
            load(preferences.getString(KEY_LAYOUT, ""));
            opacity = preferences.getFloat(KEY_OPACITY, DEFAULT_OPACITY);
        }
        java.util.Arrays.fill(pointerElement, -1);
        ring.setStyle(Paint.Style.STROKE);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
    }

    private void defaults() {
        for (int i = 0; i < 5; i++) {
            cx[i] = DEFAULTS[i][0];
            cy[i] = DEFAULTS[i][1];
            scale[i] = 1f;
            off[i] = false;
        }
    }

    /** Format: per element "x,y,scale,off" joined by ';'. Anything unreadable keeps the defaults. */
    private void load(String layout) {
        String[] parts = layout.split(";");
        if (parts.length != 5) return;
        try {
            for (int i = 0; i < 5; i++) {
                String[] v = parts[i].split(",");
                cx[i] = Float.parseFloat(v[0]);
                cy[i] = Float.parseFloat(v[1]);
                scale[i] = Float.parseFloat(v[2]);
                off[i] = "1".equals(v[3]);
            }
        } catch (RuntimeException e) {
            defaults();
        }
    }

    private void save() {
        if (!saved) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(i == 0 ? "" : ";").append(String.format(Locale.US, "%.4f,%.4f,%.3f,%s",
                    cx[i], cy[i], scale[i], off[i] ? "1" : "0"));
        }
        preferences.edit().putString(KEY_LAYOUT, sb.toString()).putFloat(KEY_OPACITY, opacity)
                .apply();
    }

    /** Centre x of an element in view pixels. */
    float centerX(int element) {
        return cx[element] * getWidth();
    }

    float centerY(int element) {
        return cy[element] * getHeight();
    }

    float radius(int element) {
        return RADII[element] * scale[element] * getHeight();
    }

    private int elementAt(float x, float y) {
        for (int i = 0; i < 5; i++) {
            if (off[i] && !editing) continue;
            float dx = x - centerX(i), dy = y - centerY(i), r = radius(i) * 1.15f;
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    @Override public View view() {
        return this;
    }

    @Override public void setEditing(boolean on) {
        releaseAll();
        editing = on;
        if (!on) selected = -1;
        invalidate();
    }

    @Override public boolean isEditing() {
        return editing;
    }

    @Override public float getOpacity() {
        return opacity;
    }

    @Override public void setOpacity(float opacity) {
        this.opacity = Math.max(0.05f, Math.min(1f, opacity));
        save();
        invalidate();
    }

    @Override public void setSelectedScale(float value) {
        if (selected < 0) return;
        scale[selected] = Math.max(0.5f, Math.min(2f, value));
        save();
        invalidate();
    }

    @Override public void setSelectedOff(boolean value) {
        if (selected < 0) return;
        off[selected] = value;
        save();
        invalidate();
    }

    @Override public void resetLayout() {
        defaults();
        opacity = DEFAULT_OPACITY;
        selected = -1;
        save();
        invalidate();
    }

    @Override public void releaseAll() {
        java.util.Arrays.fill(pointerElement, -1);
        java.util.Arrays.fill(held, 0);
        send();
    }

    private void send() {
        listener.onState(held[0], held[1], held[2], held[3], held[4], held[5], held[6]);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        if (editing) {
            edit(e, action, index);
            return true;
        }
        int id = e.getPointerId(index);
        if (id >= pointerElement.length) return true;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int element = elementAt(e.getX(index), e.getY(index));
            pointerElement[id] = element;
            if (element == STRETCH) {
                stretched = !stretched;
                listener.onStretch(stretched);
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            pointerElement[id] = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            java.util.Arrays.fill(pointerElement, -1);
        }
        int[] now = new int[7];
        for (int i = 0; i < e.getPointerCount(); i++) {
            int pid = e.getPointerId(i);
            if (pid >= pointerElement.length || pointerElement[pid] < 0) continue;
            // The lifted pointer is still in the event; it holds nothing any more.
            boolean lifted = (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP) && i == index;
            if (lifted) continue;
            int element = pointerElement[pid];
            if (element <= SKILL) {
                now[element] = 1;
            } else if (element == PAD) {
                pad(e.getX(i) - centerX(PAD), e.getY(i) - centerY(PAD), now);
            }
        }
        if (!java.util.Arrays.equals(now, held)) {
            System.arraycopy(now, 0, held, 0, 7);
            send();
            invalidate();
        }
        return true;
    }

    /** Eight ways: a direction is held when the finger is within 67.5 degrees of it, outside
     * a dead zone of a fifth of the pad. */
    private void pad(float dx, float dy, int[] out) {
        float r = radius(PAD);
        if (dx * dx + dy * dy < r * r * 0.04f) return;
        double angle = Math.toDegrees(Math.atan2(-dy, dx));
        if (Math.abs(angle) < 67.5) out[6] = 1;
        if (Math.abs(angle) > 112.5) out[5] = 1;
        if (angle > 22.5 && angle < 157.5) out[4] = 1;
        if (angle < -22.5 && angle > -157.5) out[3] = 1;
    }

    private void edit(MotionEvent e, int action, int index) {
        if (index != 0) return;
        float x = e.getX(), y = e.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            selected = elementAt(x, y);
            if (selected >= 0) {
                dragDx = centerX(selected) - x;
                dragDy = centerY(selected) - y;
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE && selected >= 0 && getWidth() > 0) {
            cx[selected] = Math.max(0f, Math.min(1f, (x + dragDx) / getWidth()));
            cy[selected] = Math.max(0f, Math.min(1f, (y + dragDy) / getHeight()));
            invalidate();
        } else if (action == MotionEvent.ACTION_UP && selected >= 0) {
            save();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        int alpha = Math.round(255 * opacity);
        for (int i = 0; i < 5; i++) {
            if (off[i] && !editing) continue;
            float x = centerX(i), y = centerY(i), r = radius(i);
            boolean down = i <= SKILL ? held[i] == 1 : i == STRETCH && stretched;
            fill.setColor(down ? COLORS[i] : 0xFF20242A);
            fill.setAlpha(off[i] ? alpha / 3 : alpha);
            ring.setColor(i == selected ? Color.WHITE : COLORS[i]);
            ring.setStrokeWidth(i == selected ? r * 0.12f : r * 0.06f);
            ring.setAlpha(off[i] ? alpha / 3 : Math.min(255, alpha + 60));
            canvas.drawCircle(x, y, r, fill);
            canvas.drawCircle(x, y, r, ring);
            text.setAlpha(Math.min(255, alpha + 80));
            if (i == PAD) {
                // One wedge per direction, lit while held: right, up, left, crouch.
                int[] dirs = {6, 4, 5, 3};
                oval.set(x - r * 0.8f, y - r * 0.8f, x + r * 0.8f, y + r * 0.8f);
                for (int d = 0; d < 4; d++) {
                    fill.setColor(held[dirs[d]] == 1 ? COLORS[PAD] : 0xFF40464E);
                    fill.setAlpha(alpha);
                    canvas.drawArc(oval, -d * 90 - 30, 60, true, fill);
                }
            } else {
                // Long labels shrink to stay inside their circle.
                text.setTextSize(Math.min(getHeight() * 0.035f, 2.4f * r / NAMES[i].length()));
                canvas.drawText(NAMES[i], x, y - (text.descent() + text.ascent()) / 2, text);
            }
        }
    }
}
