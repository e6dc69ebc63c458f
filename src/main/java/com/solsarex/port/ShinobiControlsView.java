/*
 * Draws the touch controls over the game picture and turns touches into button and stick state for
 * the listener. Each control's place comes from HOME in layout units plus the user's offsets,
 * scale and hide flag, which loadLayout reads from preferences and saveLayout writes back. Touches
 * go through press, stick and the pointer map. send folds them into bits and calls onState only
 * when something changed, and onDraw lights the same held bits. Watcher state is read under lock,
 * and dropZonePointers is posted to the main thread so that it changes pointers alongside touch
 * handling.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.s4l.core.Settings;

/**
 * The Shinobi touch controls (GameControls.STYLE_SHINOBI): each game phase shows only the buttons
 * it needs. A fight has the stick, attack, jump, shuriken and chakra, the leader portraits beside
 * Jump, the LB and RB support portraits, the item buttons and pause; a scene has only the button it
 * asks for (setScenePrompt) and SKIP; a menu has the stick and the buttons the game's help bar
 * shows (setHelpZones), or A and B and a tap anywhere for START while no bar is seen.
 *
 * <p>State goes to the listener as onState(jump = A held, attack = B held, crouch, up, left,
 * right = the stick's directions, each 0 or 1, and skill = the other held buttons, 0 for none, as
 * bits 1 &lt;&lt; GameButtonArt id and the item places up, left, right, down as bits
 * 1 &lt;&lt; (GameButtonArt.COUNT + place)).
 *
 * <p>HelpBarWatcher calls the set/update/forget methods from its own thread; they only swap state
 * under a lock and ask for a redraw.
 */
final class ShinobiControlsView extends View implements GameControls {
    /**
     * The mode numbers double as shift amounts: FIGHT, MENU and SCENE below are 1 << mode and are
     * tested against HOME's last column.
     */
    static final int MODE_FIGHT = 0, MODE_MENU = 1, MODE_SCENE = 2;
    private static final String KEY_LAYOUT = "shinobi_layout";
    private static final String KEY_OPACITY = "shinobi_opacity";
    /** Layout units: the view's height is 720 of them. */
    private static final float TALL = 720f;
    /**
     * MIDDLE measures x from the view's horizontal centre; only PAUSE uses it.
     */
    private static final int LEFT_SIDE = 0, RIGHT_SIDE = 1, MIDDLE = 2;
    private static final int FIGHT = 1 << MODE_FIGHT, MENU = 1 << MODE_MENU, SCENE = 1 << MODE_SCENE;
    /** Control indexes: the rows of HOME, LABELS and BITS. */
    private static final int STICK = 0, ATTACK = 1, JUMP = 2, SHURIKEN = 3, CHAKRA = 4, LEADER_LEFT = 5,
            LEADER_RIGHT = 6, SUPPORT_LB = 7, SUPPORT_RB = 8, ITEM = 9, PAUSE = 13, SKIP = 14, PROMPT = 15,
            CONFIRM = 16, CANCEL = 17;
    /**
     * Item bits start just above the GameButtonArt ids, so the four item places never share a bit
     * with a button.
     */
    private static final int ITEM_BITS = GameButtonArt.COUNT;
    /**
     * Both arrays are indexed by GameButtonArt id. COLORS also colours the help-bar zones and the
     * prompt button.
     */
    private static final String[] NAMES = {"A", "B", "X", "Y", "LB", "RB", "LT", "RT", "START", "BACK"};
    private static final int[] COLORS = {0xFF2E9E4F, 0xFFD2372F, 0xFF2F6FD6, 0xFFD9A21E, 0xFF6B7280,
            0xFF6B7280, 0xFF8B5CF6, 0xFF8B5CF6, 0xFF374151, 0xFF374151};
    /** Per control: side, x from that side, y from the top, radius (layout units), modes shown in. */
    private static final int[][] HOME = {
            {LEFT_SIDE, 230, 520, 120, FIGHT | MENU},
            {RIGHT_SIDE, 200, 540, 78, FIGHT},
            {RIGHT_SIDE, 340, 640, 58, FIGHT},
            {RIGHT_SIDE, 360, 470, 54, FIGHT},
            {RIGHT_SIDE, 210, 380, 54, FIGHT},
            {RIGHT_SIDE, 450, 660, 34, FIGHT},
            {RIGHT_SIDE, 230, 680, 34, FIGHT},
            {RIGHT_SIDE, 340, 330, 44, FIGHT},
            {RIGHT_SIDE, 80, 420, 44, FIGHT},
            {LEFT_SIDE, 230, 188, 30, FIGHT},
            {LEFT_SIDE, 168, 250, 30, FIGHT},
            {LEFT_SIDE, 292, 250, 30, FIGHT},
            {LEFT_SIDE, 230, 312, 30, FIGHT},
            {MIDDLE, 0, 44, 30, FIGHT},
            {RIGHT_SIDE, 120, 60, 40, SCENE},
            {RIGHT_SIDE, 240, 470, 80, SCENE},
            {RIGHT_SIDE, 200, 540, 70, MENU},
            {RIGHT_SIDE, 340, 630, 56, MENU},
    };
    /**
     * Empty for STICK, which draws no label, and for PROMPT, whose label is built by label() from
     * the prompt bits.
     */
    private static final String[] LABELS = {"", "ATTACK", "JUMP", "SHURIKEN", "CHAKRA", "SW", "SW", "LB", "RB",
            "\u25B2", "\u25C0", "\u25B6", "\u25BC", "II", "SKIP", "", "A", "B"};
    /** Buttons each control holds (bits 1 << GameButtonArt id); PROMPT uses the scene prompt. */
    private static final int[] BITS = {0, 1 << GameButtonArt.B, 1 << GameButtonArt.A, 1 << GameButtonArt.X,
            1 << GameButtonArt.Y, 1 << GameButtonArt.LT, 1 << GameButtonArt.RT, 1 << GameButtonArt.LB,
            1 << GameButtonArt.RB, 1 << ITEM_BITS, 1 << (ITEM_BITS + 1), 1 << (ITEM_BITS + 2),
            1 << (ITEM_BITS + 3), 1 << GameButtonArt.START, 1 << GameButtonArt.START, 0,
            1 << GameButtonArt.A, 1 << GameButtonArt.B};
    /**
     * ZONE is added to a button id so zone entries sit above every control index (0 to 17).
     * TAP_ANYWHERE is negative so it matches neither.
     */
    private static final int TAP_ANYWHERE = -2, ZONE = 1000;

    private final TouchControlsView.Listener listener;
    private final SharedPreferences preferences;
    private final Object lock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Rect picture = new Rect();
    private final Rect strip = new Rect();
    private final Path clip = new Path();
    /** Pointer id to what it holds: a control index, ZONE + zone index or TAP_ANYWHERE. */
    private final SparseIntArray pointers = new SparseIntArray();
    /**
     * User offsets in layout units, added to HOME's position; 0 means the control is at home.
     */
    private final float[] moveX = new float[HOME.length], moveY = new float[HOME.length];
    /**
     * Radius multiplier, kept between 0.5 and 2 by setSelectedScale.
     */
    private final float[] scale = new float[HOME.length];
    /**
     * Controls hidden by the user. press never picks them, and they draw at 30% of the opacity.
     */
    private final boolean[] off = new boolean[HOME.length];
    private int mode = MODE_FIGHT;
    private float opacity;
    private boolean editing;
    private int selected = -1;
    /**
     * Last touch position while dragging in edit mode, so each move adds only the step since the
     * previous event.
     */
    private float grabX, grabY;
    /**
     * Stick deflection, each axis in -1..1 with the vector clamped to length 1; both are 0 when
     * released.
     */
    private float stickX, stickY;
    /**
     * -1 when no finger holds the stick. The stick finger is kept here and not in pointers.
     */
    private int stickPointer = -1;
    /**
     * The last state reported. Starting at -1 makes the first send report even an all-released
     * state.
     */
    private int sent = -1;
    private int stickSent = -1;

    // Guarded by lock: what HelpBarWatcher tells.
    private int scenePrompt;
    private HelpBarReader.Zones zones;
    private boolean facesKnown;
    private final boolean[] faceShown = new boolean[2];
    private final Bitmap[] faces = new Bitmap[2];
    private boolean itemsKnown;
    private final boolean[] itemHeld = new boolean[ItemPalette.PLACES];
    private final Bitmap[] items = new Bitmap[ItemPalette.PLACES];

    ShinobiControlsView(Context context, TouchControlsView.Listener listener) {
        super(context);
        this.listener = listener;
        preferences = context.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
        opacity = preferences.getFloat(KEY_OPACITY, .8f);
        // An empty string gives every control its home place, scale 1, and shown.
        loadLayout(preferences.getString(KEY_LAYOUT, ""));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(ProUi.CONDENSED);
    }

    /** MODE_FIGHT, MODE_MENU or MODE_SCENE; buttons held from the previous mode are let go. */
    void setMode(int mode) {
        if (mode == this.mode) return;
        this.mode = mode;
        releaseAll();
    }

    /** The buttons the current cutscene asks for, as bits 1 << GameButtonArt id; 0 for none. */
    void setScenePrompt(int button) {
        synchronized (lock) {
            scenePrompt = button;
        }
        // Uses postInvalidate rather than invalidate because HelpBarWatcher calls this from its
        // own thread.
        postInvalidate();
    }

    /** The game's help bar: rows 0.885 to 0.975 of the picture, in view coordinates. */
    boolean getHelpStrip(Rect out) {
        if (!getPictureRect(out)) return false;
        int height = out.height();
        out.set(out.left, out.top + Math.round(height * HelpBarReader.TOP), out.right,
                out.top + Math.round(height * HelpBarReader.BOTTOM));
        return true;
    }

    /** The game's 16:9 picture, centred in the view. */
    boolean getPictureRect(Rect out) {
        int width = getWidth(), height = getHeight();
        // Before layout the size is 0, so callers get false and skip zone work.
        if (width <= 0 || height <= 0) return false;
        // Fits 16:9 inside the view. For 2400 × 1080, the width is min(2400, 1920) = 1920 and the
        // height min(1080, 1080) = 1080, leaving 240-pixel bars left and right.
        int pictureWidth = Math.min(width, Math.round(height * 16f / 9f));
        int pictureHeight = Math.min(height, Math.round(pictureWidth * 9f / 16f));
        int left = (width - pictureWidth) / 2, top = (height - pictureHeight) / 2;
        out.set(left, top, left + pictureWidth, top + pictureHeight);
        return true;
    }

    /** The buttons the help bar shows, with their horizontal spans; null when no bar is seen. */
    void setHelpZones(HelpBarReader.Zones zones) {
        synchronized (lock) {
            // A bar with no buttons counts as no bar, so menus fall back to CONFIRM, CANCEL and
            // tap-anywhere.
            if (zones != null && zones.buttons.length == 0) zones = null;
            // Going from no bar to no bar changes nothing, so the redraw and the pointer sweep are
            // skipped.
            if (zones == null && this.zones == null) return;
            this.zones = zones;
        }
        // Posted to the main thread, where touch events also change pointers, so the sweep runs in
        // step with them.
        main.post(this::dropZonePointers);
        postInvalidate();
    }

    void setSupportFaces(Bitmap lb, Bitmap rb) {
        synchronized (lock) {
            faces[0] = lb;
            faces[1] = rb;
        }
        postInvalidate();
    }

    /** A side with its flag set and no picture keeps the picture it had. */
    void updateSupportFaces(boolean hasLb, Bitmap lb, boolean hasRb, Bitmap rb) {
        synchronized (lock) {
            facesKnown = true;
            faceShown[0] = hasLb;
            faceShown[1] = hasRb;
            // For example, hasLb true with lb null keeps the old LB picture, while hasLb false
            // clears it whatever lb is.
            faces[0] = !hasLb ? null : lb != null ? lb : faces[0];
            faces[1] = !hasRb ? null : rb != null ? rb : faces[1];
        }
        postInvalidate();
    }

    /** Back to the plain LB and RB buttons. */
    void forgetSupportFaces() {
        synchronized (lock) {
            facesKnown = false;
            faces[0] = faces[1] = null;
        }
        postInvalidate();
    }

    /** Places in the order up, left, right, down; a held place with no picture keeps its picture. */
    void updateItemPictures(boolean[] holds, Bitmap[] pictures) {
        synchronized (lock) {
            itemsKnown = true;
            // holds and pictures must each have at least PLACES entries.
            for (int place = 0; place < ItemPalette.PLACES; place++) {
                itemHeld[place] = holds[place];
                items[place] = !holds[place] ? null
                        : pictures[place] != null ? pictures[place] : items[place];
            }
        }
        postInvalidate();
    }

    /** Back to the four plain item buttons. */
    void forgetItemPictures() {
        synchronized (lock) {
            itemsKnown = false;
            // itemHeld is left as it is; with itemsKnown false, shown ignores it.
            java.util.Arrays.fill(items, null);
        }
        postInvalidate();
    }

    @Override public View view() {
        return this;
    }

    @Override public void setEditing(boolean on) {
        if (editing == on) return;
        // Releases first so no button stays held across the switch.
        releaseAll();
        editing = on;
        selected = -1;
        // The layout, including scale and hide changes, is written only when editing ends.
        if (!on) saveLayout();
        invalidate();
    }

    @Override public boolean isEditing() {
        return editing;
    }

    @Override public float getOpacity() {
        return opacity;
    }

    @Override public void setOpacity(float opacity) {
        // Clamped to 0.1..1 so the controls can't fade out completely, and stored at once.
        this.opacity = Math.max(.1f, Math.min(1f, opacity));
        preferences.edit().putFloat(KEY_OPACITY, this.opacity).apply();
        invalidate();
    }

    @Override public void setSelectedScale(float scale) {
        if (selected < 0) return;
        this.scale[selected] = Math.max(.5f, Math.min(2f, scale));
        invalidate();
    }

    @Override public void setSelectedOff(boolean off) {
        if (selected < 0) return;
        this.off[selected] = off;
        invalidate();
    }

    @Override public void resetLayout() {
        loadLayout("");
        // loadLayout("") puts every control home, and removing the key keeps it that way after a
        // restart.
        preferences.edit().remove(KEY_LAYOUT).apply();
        invalidate();
    }

    @Override public void releaseAll() {
        pointers.clear();
        stickPointer = -1;
        stickX = stickY = 0;
        // send reports the release to the listener if anything was held.
        send();
        invalidate();
    }

    private void loadLayout(String stored) {
        // The layout is stored as one x,y,scale,off group per control, separated by ';'. A group
        // without exactly four fields leaves that control at home. "".split gives one empty part,
        // so an empty string sets all defaults.
        String[] parts = stored.split(";");
        for (int i = 0; i < HOME.length; i++) {
            String[] values = i < parts.length ? parts[i].split(",") : new String[0];
            boolean known = values.length == 4;
            moveX[i] = known ? Float.parseFloat(values[0]) : 0;
            moveY[i] = known ? Float.parseFloat(values[1]) : 0;
            scale[i] = known ? Float.parseFloat(values[2]) : 1;
            off[i] = known && values[3].equals("1");
        }
    }

    private void saveLayout() {
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < HOME.length; i++) {
            // The trailing ';' is harmless because split drops trailing empty strings.
            stored.append(moveX[i]).append(',').append(moveY[i]).append(',').append(scale[i])
                    .append(',').append(off[i] ? 1 : 0).append(';');
        }
        preferences.edit().putString(KEY_LAYOUT, stored.toString()).apply();
    }

    private float unit() {
        // At 1080 pixels tall, one unit is 1.5 pixels.
        return getHeight() / TALL;
    }

    private float centerX(int control) {
        int[] home = HOME[control];
        // For example, on a 1600 × 720 view (unit 1), ATTACK, 200 from the right side, sits at x =
        // 1400, and PAUSE, middle at 0, sits at x = 800.
        float x = home[0] == LEFT_SIDE ? home[1] * unit() : home[0] == RIGHT_SIDE
                ? getWidth() - home[1] * unit() : getWidth() * .5f + home[1] * unit();
        return x + moveX[control] * unit();
    }

    private float centerY(int control) {
        return (HOME[control][2] + moveY[control]) * unit();
    }

    private float radius(int control) {
        return HOME[control][3] * scale[control] * unit();
    }

    /** Whether the control shows now (edit mode shows hidden ones dimmed). */
    private boolean shown(int control) {
        // The mode mask comes first: a control not in the current mode doesn't show, even while
        // editing.
        if ((HOME[control][4] & (1 << mode)) == 0) return false;
        synchronized (lock) {
            // CONFIRM and CANCEL give way to the help bar's own buttons.
            if ((control == CONFIRM || control == CANCEL) && zones != null) return false;
            if (control == PROMPT) return scenePrompt != 0;
            // Once the watcher has reported faces or items, it alone decides whether those
            // controls show, and the user's hide flag isn't consulted here.
            if ((control == SUPPORT_LB || control == SUPPORT_RB) && facesKnown) {
                return faceShown[control - SUPPORT_LB];
            }
            if (control >= ITEM && control < ITEM + ItemPalette.PLACES && itemsKnown) {
                return itemHeld[control - ITEM];
            }
        }
        // Edit mode shows hidden controls so they can be found and turned back on.
        return editing || !off[control];
    }

    private int bits(int control) {
        if (control != PROMPT) return BITS[control];
        synchronized (lock) {
            return scenePrompt;
        }
    }

    /** Span of the zone in view coordinates, from a little above the help bar to the picture's foot. */
    private boolean zoneBox(HelpBarReader.Zones zones, int index, RectF out) {
        if (!getPictureRect(picture) || !getHelpStrip(strip)) return false;
        // The zone's x span comes from its left and right fractions of the picture width. It
        // starts 0.6 strip heights above the strip, so a finger slightly high still hits it.
        out.set(picture.left + zones.left[index] * picture.width(), strip.top - strip.height() * .6f,
                picture.left + zones.right[index] * picture.width(), picture.bottom);
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        if (editing) return edit(event, action, index);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                press(event.getPointerId(index), event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the stick follows a moving finger. A finger on a button keeps that button
                // until it lifts, even if it slides off.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (event.getPointerId(i) == stickPointer) stick(event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                int id = event.getPointerId(index);
                pointers.delete(id);
                if (id == stickPointer) {
                    stickPointer = -1;
                    stickX = stickY = 0;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // releaseAll has already sent the state and redrawn.
                releaseAll();
                return true;
            default:
                // Other actions change nothing, so send and redraw are skipped.
                return true;
        }
        send();
        invalidate();
        return true;
    }

    private void press(int id, float x, float y) {
        synchronized (lock) {
            // Help-bar zones win over controls where they overlap; a finger takes the first zone
            // that contains it.
            if (zones != null) {
                for (int i = 0; i < zones.buttons.length; i++) {
                    if (zoneBox(zones, i, box) && box.contains(x, y)) {
                        pointers.put(id, ZONE + zones.buttons[i]);
                        return;
                    }
                }
            }
        }
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int control = 0; control < HOME.length; control++) {
            if (!shown(control) || off[control]) continue;
            float distance = (float) Math.hypot(x - centerX(control), y - centerY(control));
            // A little slack around each button, more for the stick.
            float reach = radius(control) * (control == STICK ? 1.6f : 1.2f);
            if (distance <= reach && distance / reach < bestDistance) {
                bestDistance = distance / reach;
                best = control;
            }
        }
        // The stick's finger goes to stickPointer rather than pointers, so it adds no button bits.
        if (best == STICK) {
            stickPointer = id;
            stick(x, y);
        } else if (best >= 0) {
            pointers.put(id, best);
        } else if (mode == MODE_MENU) {
            synchronized (lock) {
                if (zones == null) pointers.put(id, TAP_ANYWHERE);
            }
        }
    }

    private void stick(float x, float y) {
        float reach = radius(STICK);
        float dx = (x - centerX(STICK)) / reach, dy = (y - centerY(STICK)) / reach;
        float length = (float) Math.hypot(dx, dy);
        // Scales the vector back onto the unit circle: dx 3, dy 4 has length 5 and becomes 0.6,
        // 0.8. Values inside the circle pass unchanged.
        if (length > 1) {
            dx /= length;
            dy /= length;
        }
        stickX = dx;
        stickY = dy;
    }

    /** Lets go of help-bar buttons that the bar no longer shows. */
    private void dropZonePointers() {
        int offered = 0;
        synchronized (lock) {
            if (zones != null) for (int button : zones.buttons) offered |= 1 << button;
        }
        boolean changed = false;
        // Iterates backwards because removeAt shifts later entries down.
        for (int i = pointers.size() - 1; i >= 0; i--) {
            int what = pointers.valueAt(i);
            if (what >= ZONE && (offered & 1 << (what - ZONE)) == 0) {
                pointers.removeAt(i);
                changed = true;
            }
        }
        if (changed) {
            send();
            invalidate();
        }
    }

    /** Every held button as bits: 1 << GameButtonArt id, items 1 << (COUNT + place). */
    private int held() {
        int held = 0;
        for (int i = 0; i < pointers.size(); i++) {
            int what = pointers.valueAt(i);
            held |= what >= ZONE ? 1 << (what - ZONE) : what == TAP_ANYWHERE ? 1 << GameButtonArt.START
                    : bits(what);
        }
        return held;
    }

    private void send() {
        int held = held();
        // Screen y grows downward, so a positive stickY is down (bit 1, sent as crouch). A
        // direction counts beyond ±0.4; for example, (0.5, -0.1) gives right only, bit 8.
        int directions = (stickY > .4f ? 1 : 0) | (stickY < -.4f ? 2 : 0) | (stickX < -.4f ? 4 : 0)
                | (stickX > .4f ? 8 : 0);
        // An unchanged state sends nothing, so repeated MOVE events don't flood the listener.
        if (held == sent && directions == stickSent) return;
        sent = held;
        stickSent = directions;
        // A and B go out as jump and attack, and every other held bit, items included, goes out as
        // skill.
        listener.onState(held >> GameButtonArt.A & 1, held >> GameButtonArt.B & 1,
                held & ~(1 << GameButtonArt.A | 1 << GameButtonArt.B),
                directions & 1, directions >> 1 & 1, directions >> 2 & 1, directions >> 3 & 1);
    }

    private boolean edit(MotionEvent event, int action, int index) {
        float x = event.getX(index), y = event.getY(index);
        if (action == MotionEvent.ACTION_DOWN) {
            selected = -1;
            for (int control = 0; control < HOME.length; control++) {
                // With overlapping controls, the last index that contains the touch wins, since
                // the loop doesn't stop at the first match.
                if (shown(control) && Math.hypot(x - centerX(control), y - centerY(control)) <= radius(control)) {
                    selected = control;
                }
            }
            grabX = x;
            grabY = y;
        } else if (action == MotionEvent.ACTION_MOVE && selected >= 0) {
            // Offsets are kept in layout units, so a moved control stays in proportion when the
            // view's height changes.
            moveX[selected] += (x - grabX) / unit();
            moveY[selected] += (y - grabY) / unit();
            grabX = x;
            grabY = y;
        }
        invalidate();
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        int held = held();
        paint.setAlpha(255);
        HelpBarReader.Zones zones;
        Bitmap[] faces, items;
        // Copies the watcher state once under the lock, so the watcher can swap it while drawing
        // goes on.
        synchronized (lock) {
            zones = this.zones;
            faces = this.faces.clone();
            items = this.items.clone();
        }
        if (zones != null) {
            for (int i = 0; i < zones.buttons.length; i++) {
                // Without a picture rect, no zone can be placed, so drawing zones stops here.
                if (!zoneBox(zones, i, box)) break;
                boolean down = (held & 1 << zones.buttons[i]) != 0;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(down ? 0x66FFFFFF : 0x22FFFFFF);
                canvas.drawRoundRect(box, 12 * unit(), 12 * unit(), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * unit());
                paint.setColor(COLORS[zones.buttons[i]]);
                canvas.drawRoundRect(box, 12 * unit(), 12 * unit(), paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        for (int control = 0; control < HOME.length; control++) {
            if (!shown(control)) continue;
            // Controls the user hid draw at 30% of the chosen opacity.
            float alpha = opacity * (off[control] ? .3f : 1f);
            if (control == STICK) {
                drawStick(canvas, alpha);
                continue;
            }
            int bits = bits(control);
            // All of the control's bits must be held, so an A+B prompt lights only when both are
            // down.
            boolean down = bits != 0 && (held & bits) == bits;
            // The leader portraits share the support pictures: LEADER_LEFT uses LB's and
            // LEADER_RIGHT uses RB's.
            Bitmap face = control == SUPPORT_LB || control == LEADER_LEFT ? faces[0]
                    : control == SUPPORT_RB || control == LEADER_RIGHT ? faces[1]
                    : control >= ITEM && control < ITEM + ItemPalette.PLACES ? items[control - ITEM] : null;
            drawButton(canvas, control, label(control, bits), color(bits), face, down, alpha);
        }
    }

    private String label(int control, int bits) {
        if (control != PROMPT) return LABELS[control];
        StringBuilder label = new StringBuilder();
        for (int button = 0; button < GameButtonArt.COUNT; button++) {
            // Joins the names with '+', so bits for A and B give "A+B".
            if ((bits & 1 << button) != 0) label.append(label.length() > 0 ? "+" : "").append(NAMES[button]);
        }
        return label.toString();
    }

    private static int color(int bits) {
        for (int button = 0; button < GameButtonArt.COUNT; button++) {
            // Returns the colour of the lowest set button, or grey when none is set.
            if ((bits & 1 << button) != 0) return COLORS[button];
        }
        return 0xFF4B5563;
    }

    private void drawButton(Canvas canvas, int control, String label, int color, Bitmap face,
            boolean down, float alpha) {
        float x = centerX(control), y = centerY(control), r = radius(control);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(down ? 0xFFFFFFFF : color);
        // Alpha is set after setColor because setColor replaces it with the colour's own alpha.
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawCircle(x, y, r, paint);
        if (face != null) {
            canvas.save();
            clip.rewind();
            // The picture is clipped to 88% of the radius, leaving a ring of the button colour
            // around it.
            clip.addCircle(x, y, r * .88f, Path.Direction.CW);
            canvas.clipPath(clip);
            box.set(x - r, y - r, x + r, y + r);
            canvas.drawBitmap(face, null, box, paint);
            canvas.restore();
        } else {
            text.setColor(down ? 0xFF14100A : 0xFFFFFFFF);
            text.setAlpha(Math.round(alpha * 255));
            // Labels longer than three characters, such as ATTACK, use a smaller size so they fit.
            text.setTextSize(r * (label.length() > 3 ? .42f : .7f));
            // Shifting the baseline by half of ascent plus descent centres the text vertically on
            // y.
            canvas.drawText(label, x, y - (text.ascent() + text.descent()) * .5f, text);
        }
        if (editing && control == selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * unit());
            paint.setColor(0xFFFF7A1A);
            canvas.drawCircle(x, y, r + 6 * unit(), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawStick(Canvas canvas, float alpha) {
        float x = centerX(STICK), y = centerY(STICK), r = radius(STICK);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x44000000);
        // The fill alpha is scaled from 0x44, so the base stays faint even at full opacity.
        paint.setAlpha(Math.round(alpha * 0x44));
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * unit());
        paint.setColor(editing && selected == STICK ? 0xFFFF7A1A : 0xFFE5E7EB);
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(stickPointer >= 0 ? 0xFFFFFFFF : 0xFF9CA3AF);
        paint.setAlpha(Math.round(alpha * 255));
        // The knob moves up to 55% of the radius in the stick's direction.
        canvas.drawCircle(x + stickX * r * .55f, y + stickY * r * .55f, r * .42f, paint);
    }
}
