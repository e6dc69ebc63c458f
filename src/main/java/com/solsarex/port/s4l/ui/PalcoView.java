/*
 * Draws and drives a two-level launcher menu over a 3D stage: a numbered list of entries built
 * from MenuModel, and the option rows of the entry that is opened. Keys arrive through key(int)
 * and touches through onTouchEvent, and both feed the same focus, section and value methods, which
 * tell the SceneDirector about sounds, camera moves and option changes, then call wake or poke to
 * schedule a redraw. relayout recomputes all geometry when size, insets, orientation or content
 * change. onDraw eases focus, mode and accent each frame, keeps posting frames while anything
 * moves, and records the item and row rectangles that touch hit tests read afterwards. bind must
 * run before start.
 */
package com.solsarex.port.s4l.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Option;
import com.solsarex.port.s4l.core.Prompts;
import com.solsarex.port.s4l.director.SceneDirector;
import com.solsarex.port.s4l.gl.StageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

// The launcher menu: a numbered list of entries (rail one) and the options of the
// entry that was opened (rail two), drawn by a single view over the 3D stage.
// Navigation works with keys (see K_*) and with touch.

public final class PalcoView extends View implements PromptView.AccentSource {

    /**
     * Callbacks into the owning screen: play runs when the launch sequence has put up its black
     * cover, or at once when game data is missing; backAtMenu runs on BACK in the top-level list;
     * noticeTouched runs when a tap is released on the notice banner.
     */
    public interface Host {
        void play();
        void backAtMenu();
        void noticeTouched();
    }

    // keys accepted by key(int)
    public static final int K_UP = 0, K_DOWN = 1, K_LEFT = 2, K_RIGHT = 3, K_OK = 4, K_BACK = 5,
        K_START = 6, K_L1 = 7, K_R1 = 8;

    /**
     * A focused item's slot is listPitch * (1 + FOCUS_GROW * focus), so the fully focused entry
     * takes about 2.05 pitches; relayout reserves itemCount + 1.05 pitches for exactly this
     * growth.
     */
    private static final float FOCUS_GROW = 1.05f;        // extra list pitch of the focused entry
    private static final float FOCUS_SCALE = 1.7f;        // list title size relative to listFont
    private static final float ROW_FOCUS_SCALE = 1.12f;   // row title size relative to secFont
    /**
     * Vertical skew factors for listM and secM. drawHero blends from one to the other while the
     * opened title travels between rails, and touch points are mapped back through the inverse
     * matrices.
     */
    private static final float LIST_SKEW = -0.085f;
    private static final float SECTION_SKEW = -0.03f;
    /**
     * Lowest shrink factor a one-column row title may reach before refresh cuts it with an
     * ellipsis; two-column sections use 0.60 instead.
     */
    private static final float MIN_FIT = 0.76f;           // floor before a row title is truncated

    /**
     * Source of entries and their options. It is built once in rebuild(true), and again by
     * coreChanged; addSystemOption appends to its systemExtras list.
     */
    private final MenuModel model = new MenuModel();
    private LauncherCore core;
    private SceneDirector director;
    private StageView stage;
    private Prompts prompts;
    private Host host;

    /**
     * items holds one Item per model entry in model order, and focus indexes into it. rows holds
     * the option rows of the most recently opened entry; makeRows refills it on enterSection and
     * on rebuild.
     */
    private final List<Item> items = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();

    // ---- state machine ----
    private static final int ST_BOOT = 0, ST_INTRO = 1, ST_MENU = 2, ST_SECTION = 3, ST_START = 4;
    /**
     * ST_BOOT until start; ST_INTRO until enterMenu; then ST_MENU or ST_SECTION. startPlay sets
     * ST_START, and onResumed sets it back to ST_SECTION or ST_MENU, depending on whether a
     * section is open.
     */
    private int state = ST_BOOT;
    /**
     * Set only by enterMenu, which also uses it as a guard, because both the director's intro
     * callback and the fallback timer call enterMenu.
     */
    private boolean textIn;                  // the text blocks have entered
    private MenuModel.Entry open;            // the section currently revealed
    private int focus;                       // rail-one cursor
    private int rowFocus;                    // rail-two cursor
    /**
     * Times from SystemClock.uptimeMillis. The draw code turns each one into 0..1 progress with
     * Ui.span, and an introAt of 0 means no intro overlay is drawn.
     */
    private long introAt;
    private long menuEnterAt;
    private long sectionEnterAt;
    private long turnAt;                     // orientation flip started
    private long startAt;                    // START decision time
    /**
     * Cleared by onPaused. The timer posted after host.play restores the menu only while this flag
     * is set and the cover is still up.
     */
    private boolean resumed = true;
    private boolean covered;                 // black cover up before launch
    private long coverAt, uncoverAt;
    /**
     * The cover step of a launch. It is posted twice, through the director and as a fallback; the
     * self check inside it lets only the first run act.
     */
    private Runnable pendingPlay;
    /**
     * onDraw eases this toward 1 while a section is open. It drives the cross-fade between rails,
     * the wash size, the hero title's travel and the name position.
     */
    private float mode;                      // 0 = rail one, 1 = rail two (eased)
    /**
     * Set by wake; onDraw keeps posting frames for 6 seconds after it.
     */
    private long lastInput;
    /**
     * Reset at the start of each onDraw and set by any draw step whose animation has not finished;
     * when it ends up true, another frame is posted.
     */
    private boolean busy;                    // keep animating next frame
    private long last;

    private boolean gameReady;
    private String summary1 = "", summary2 = "";
    private String summonText;
    private long summonAt;
    private String notice;                   // banner text; also a tap zone (noticeBox)

    // ---- geometry (rebuilt on layout) ----
    private float viewWidth, viewHeight, dens, unitScale;
    /**
     * portrait means the height exceeds the width by more than 5%; wide is a portrait shape whose
     * height is under 1.75 times the width, which moves the name and changes the stage layout.
     */
    private boolean portrait, padMode, wide;

    /**
     * Switches the bottom hints between touch text and button chips. A touch down always turns it
     * off, and a redraw is requested only on an actual change.
     */
    public void setPadMode(boolean on) {
        if (on == padMode) return;
        padMode = on;
        wake();
    }
    public boolean padMode() { return padMode; }

    /**
     * A null text removes the banner; the next drawSummary then empties noticeBox, so the tap zone
     * disappears too.
     */
    public void setNotice(String text) { notice = text; wake(); }

    /**
     * The larger of a fixed dp margin and the system inset plus a small gap, per side; relayout
     * computes them.
     */
    private float marginLeft, marginRight, marginTop, marginBottom;
    private int insetL, insetT, insetR, insetB;

    /**
     * Repeated identical insets are ignored, so relayout (which rebuilds shaders, the star and the
     * help layout) runs only on a real change.
     */
    public void setInsets(int l, int t, int r, int b) {
        if (l == insetL && t == insetT && r == insetR && b == insetB) return;
        insetL = l; insetT = t; insetR = r; insetB = b;
        relayout();
    }

    // rail one
    private float listX, listTop, listPitch, listFont, listCap, listMaxW;
    /**
     * Items are laid out unskewed and drawn through listM, which skews about the list's vertical
     * centre. itemAt maps touches back through listInv, and drawHero maps list points forward
     * through listM.
     */
    private final Matrix listM = new Matrix(), listInv = new Matrix();
    // rail two
    private float secX, secTop, secW, secBackBase, secFont, secPitch, secTitleBase;
    private float secTitleFont, valueSize, secCap, secGap;
    /**
     * secCols is 2 only for long landscape sections without adjustable rows; secPerCol is then the
     * row count of the first column, and it is the step for LEFT and RIGHT.
     */
    private int secCols = 1, secPerCol = 1;
    private float secColW;
    private boolean valueColumn;             // values live on their own right rail
    private float secValueX;                 // where that rail starts
    private final Matrix secM = new Matrix(), secInv = new Matrix();

    /**
     * accent is the target colour the director gives for the focused entry. accentShown is blended
     * toward it each frame in onDraw and is the colour the strokes use, so a change of entry fades
     * rather than jumps.
     */
    private int accent = 0xFFFF7A1A;
    private int accentShown = 0xFFFF7A1A;
    /**
     * Scratch point shared by the hit tests and drawHero; it is overwritten on every use.
     */
    private final float[] pt = new float[2];

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final TextPaint helpPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Path star = new Path();

    private Shader topShade, bottomShade;

    /**
     * The current and previous help layouts; drawBottom cross-fades them over 160 ms from helpAt.
     */
    private StaticLayout helpLayout, helpOldLayout;
    private String helpText = "";
    private long helpAt;
    /**
     * Written by drawSummary on every frame that shows a notice, so the touch zone always matches
     * the last drawn banner.
     */
    private final RectF noticeBox = new RectF();  // last laid-out notice banner, in view px

    private BrushText.Glyphs gameTitle;
    private BrushText.Glyphs kanjiNow, kanjiOld;
    private long kanjiAt;
    private BrushText.Glyphs nameGlyphs;
    private String nameText, helpOld = "";
    private long nameAt, previewAt;
    private long layoutAt;

    /**
     * An entry of rail one. top and h are written by drawList every frame and read by itemAt and
     * drawHero, so hit tests follow the last drawn layout. fit shrinks the title to listMaxW.
     * strokeIn and strokeOut time the brush stroke's wipe in and its fade out.
     */
    private static final class Item {
        MenuModel.Entry entry;
        String number, shownTitle;
        BrushText.Glyphs title;
        String sub = "", help = "";
        float focus, h, top, fit = 1f;
        long strokeIn, strokeOut;
    }

    /**
     * An option row. x, y, w and h are written by drawSection, and barL, barR and barY by
     * drawScale, all in section coordinates, for touch. lastValue starts at Integer.MIN_VALUE, so
     * the first refresh records the value without stamping a change time. extra is how much a
     * focused row grows.
     */
    private static final class Row {
        Option option;
        BrushText.Glyphs title, fullTitle;
        String value = "", detail = "";
        float valueW;
        BrushText.Glyphs stampOn, stampOff;
        // choice: every name as its own hit + draw target
        String[] names;
        /**
         * nameX holds each name's offset from the start of the names, with a 20-unit gap after
         * each; namesW is the total width without the last gap.
         */
        float[] nameW, nameX;
        float namesW;
        boolean inline;
        float y, h, x, w;
        float focus, fit = 1f, extra;
        int col;
        long changeAt, deniedAt;
        long strokeIn, strokeOut;
        int lastValue;
        boolean disabled;
        String big = "", small = "";
        String verb = "";        // what OK will do on this row
        float barL, barR, barY;
    }

    /**
     * The option's own value text, upper-cased, is used only for the stamp that matches the
     * current state. The other stamp becomes USE or IN USE when that text is one of those words,
     * and otherwise ON or OFF. Example: value 1 with text "In use" gives "IN USE" for on and "USE"
     * for off.
     */
    private static String stampWord(Option o, boolean on) {
        String use = o.valueText();
        if (on == (o.value() != 0) && use != null && !use.isEmpty()) return use.toUpperCase(Locale.ROOT);
        if ("In use".equals(use) || "Use".equals(use)) return on ? "IN USE" : "USE";
        return on ? "ON" : "OFF";
    }

    // tells the director where the stage should sit for this layout
    private void tellLayout() {
        if (director != null && viewWidth > 0) {
            float[] stone = wide
                ? new float[]{0.22f, 0.12f, 1f, 0.72f}
                : portrait ? new float[]{0.0f, 0.13f, 1f, 0.52f}
                           : new float[]{0.42f, 0.03f, 1f, 1.36f};
            float[] dock = wide
                ? new float[]{0.24f, 0.08f, 1f, 0.46f}
                : portrait ? new float[]{0.0f, 0.1f, 1f, 0.4f}
                           : new float[]{0.56f, 0.06f, 1f, 0.92f};
            director.setLayout(portrait, stone, dock);
        }
    }

    /**
     * The view must be focusable to take key focus; the default focus highlight is turned off
     * because focus is drawn as brush strokes.
     */
    public PalcoView(Context c) {
        super(c);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDefaultFocusHighlightEnabled(false);
        setHapticFeedbackEnabled(true);
    }

    // ------------------------------------------------------------------
    // binding + state from the core
    // ------------------------------------------------------------------

    public void bind(LauncherCore c, SceneDirector sc, StageView st, Prompts pr, Host h) {
        this.core = c;
        this.director = sc;
        this.stage = st;
        this.prompts = pr;
        this.host = h;
        rebuild(true);
    }

    /**
     * Must be called before the model is built for the option to take part; this method only
     * appends it to systemExtras.
     */
    public void addSystemOption(Option o) { model.systemExtras.add(o); }

    @Override
    public int accent() { return accent; }

    public void configChanged() { relayout(); }

    /**
     * Enters ST_INTRO and asks the director to play the intro for the focused entry, or "jogar"
     * when the list is empty. A fallback enterMenu is posted after 2600 ms, or 600 ms without the
     * intro; whichever call comes first sets textIn, and the other returns. Without the intro,
     * introAt stays 0, so drawIntro draws nothing.
     */
    public void start(boolean withIntro) {
        long now = SystemClock.uptimeMillis();
        state = ST_INTRO;
        textIn = false;
        introAt = withIntro ? now : 0L;
        String id = items.isEmpty() ? "jogar" : items.get(focus).entry.id;
        director.playIntro(id, !withIntro, new Runnable() {
            @Override public void run() { enterMenu(); }
        });
        // fallback in case the intro never reports back
        postDelayed(new Runnable() {
            @Override public void run() { enterMenu(); }
        }, withIntro ? 2600L : 600L);
        wake();
    }

    /**
     * Runs once per start. It fades the text in, starts the focused entry's stroke 120 ms later
     * and shows its seal and character name.
     */
    private void enterMenu() {
        if (textIn) return;
        textIn = true;
        long now = SystemClock.uptimeMillis();
        menuEnterAt = now;
        // Only ST_INTRO moves on; a key or tap that skipped the intro has already arrived here,
        // and any other state is left as is.
        if (state == ST_INTRO) state = ST_MENU;
        if (!items.isEmpty()) {
            items.get(focus).strokeIn = now + 120;
            setKanji(items.get(focus).entry.kanji, now);
        }
        refreshName(now);
        wake();
    }

    /**
     * Focuses the entry with the given id without sound or haptics, opens its section when it has
     * options, and then moves the row focus. An unknown id changes nothing, and row 0 needs no
     * call because enterSection already focuses it.
     */
    public void openDirect(String id, int row) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).entry.id.equals(id)) {
                setFocus(i, false);
                if (!items.get(i).entry.options.isEmpty()) {
                    enterSection(items.get(i).entry);
                    if (row > 0 && row < rows.size()) setRowFocus(row, false);
                }
                return;
            }
        }
    }

    /**
     * When model.build returns true, the items and rows are rebuilt; otherwise only values and
     * widths are re-measured by refresh.
     */
    public void coreChanged() {
        if (core == null) return;
        if (model.build(core, prompts, false)) rebuild(false); else refresh();
        wake();
    }

    /**
     * Ignored unless it concerns the shown entry (the open section, or else the focused item).
     * Example: name "ALPHA BETA" at progress 0.456 gives "Summoning Alpha... 46%"; progress is
     * clamped to 0..1 first.
     */
    public void summoning(String character, String name, float progress) {
        if (!currentEntryId().equals(character)) return;
        summonText = "Summoning " + (name != null && !name.isEmpty() ? firstName(name) : "personagem")
                + "... " + Math.round(Ui.clamp01(progress) * 100f) + "%";
        summonAt = SystemClock.uptimeMillis();
        wake();
    }

    /**
     * Clears the progress text and fetches the character name again, which restarts the name's
     * entrance when it changed.
     */
    public void summoned(String character, String name) {
        if (!currentEntryId().equals(character)) return;
        summonText = null;
        refreshName(SystemClock.uptimeMillis());
        wake();
    }

    public void characterFailed(String character, String name) {
        if (!currentEntryId().equals(character)) return;
        summonText = null;
        wake();
    }

    /**
     * Keeps the first word and capitalises it, e.g. "  aLPHA beta" becomes "Alpha"; a
     * one-character word is returned as is.
     */
    private static String firstName(String full) {
        String n = full.trim();
        int sp = n.indexOf(' ');
        if (sp > 0) n = n.substring(0, sp);
        return n.length() > 1 ? n.substring(0, 1).toUpperCase(Locale.ROOT) + n.substring(1).toLowerCase(Locale.ROOT) : n;
    }

    /**
     * The open section wins over the list focus; "jogar" is used when there are no items.
     */
    private String currentEntryId() {
        return open != null ? open.id : items.isEmpty() ? "jogar" : items.get(focus).entry.id;
    }

    /**
     * Recreates the items and keeps focus on the entry with the same id when it still exists;
     * otherwise focus keeps its old index, clamped into range. Numbers are zero-padded below 10:
     * "01".."09", then "10".
     */
    private void rebuild(boolean firstTime) {
        if (core == null) return;
        if (firstTime) model.build(core, prompts, true);
        // Math.min guards a focus index left beyond the end by a shorter earlier list.
        String keepId = items.isEmpty() ? null : items.get(Math.min(focus, items.size() - 1)).entry.id;
        items.clear();
        int n = 0;
        for (MenuModel.Entry e : model.entries) {
            Item it = new Item();
            it.entry = e;
            it.number = (++n < 10 ? "0" : "") + n;
            if (e.id.equals(keepId)) focus = n - 1;
            items.add(it);
        }
        // On an empty list this gives 0, and the guarded block below is skipped.
        focus = Math.max(0, Math.min(items.size() - 1, focus));
        if (!items.isEmpty()) {
            // The focused item starts fully focused, so a rebuild does not replay its focus
            // easing.
            items.get(focus).focus = 1f;
            accent = director.accentColor(items.get(focus).entry.id);
        }
        // an open section must not outlive an entry that no longer has options
        if (open != null) {
            MenuModel.Entry re = model.entry(open.id);
            if (re == null || re.options.isEmpty()) {
                open = null;
                if (state == ST_SECTION) state = ST_MENU;
                rows.clear();
            } else {
                open = re;
                // The focused row is found again by option id, because option objects can change
                // on rebuild.
                String keep = rowFocus < rows.size() ? rows.get(rowFocus).option.id : null;
                makeRows(open, keep);
            }
        }
        relayout();
    }

    /**
     * Refills rows from the entry's options. The focused row is the one with keepId; otherwise the
     * previous rowFocus is clamped into range, and it is 0 on entry because enterSection resets it
     * before calling.
     */
    private void makeRows(MenuModel.Entry e, String keepId) {
        rows.clear();
        int idx = -1;
        for (Option o : e.options) {
            Row r = new Row();
            r.option = o;
            r.lastValue = Integer.MIN_VALUE;
            if (o.id.equals(keepId)) idx = rows.size();
            rows.add(r);
        }
        rowFocus = idx >= 0 ? idx : Math.max(0, Math.min(rows.size() - 1, rowFocus));
        if (!rows.isEmpty()) rows.get(rowFocus).focus = 1f;
    }

    private String playTitle() {
        return gameReady ? "PLAY" : "DOWNLOAD GAME DATA";
    }

    // ------------------------------------------------------------------
    // layout
    // ------------------------------------------------------------------

    private void relayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || core == null) return;
        dens = getResources().getDisplayMetrics().density;
        // everything scales with the screen's short axis
        float unitScaleNow = dens * Ui.clamp(Math.min(viewWidth, viewHeight) / dens / 380f, 0.9f, 1.45f);
        // BrushText.clear is called only when the scale really moves, since every glyph size
        // requested here is a multiple of unitScale.
        if (Math.abs(unitScaleNow - unitScale) > 0.01f) BrushText.clear();
        unitScale = unitScaleNow;
        boolean wasPortrait = portrait;
        portrait = viewHeight > viewWidth * 1.05f;
        wide = portrait && viewHeight < viewWidth * 1.75f;
        // layoutAt is 0 before the first layout, so the first orientation found does not count as
        // a flip.
        if (layoutAt != 0 && wasPortrait != portrait) {
            // orientation flip: replay the text entrances in the new layout
            turnAt = SystemClock.uptimeMillis();
            // While the text is shown, moving the entry times to turnAt replays the header, list
            // and section entrances in the new layout.
            if (textIn) {
                menuEnterAt = turnAt;
                if (open != null) sectionEnterAt = turnAt;
            }
        }
        marginLeft = Math.max(20f * dens, insetL + 8f * dens);
        marginRight = Math.max(20f * dens, insetR + 8f * dens);
        marginTop = Math.max(14f * dens, insetT + 4f * dens);
        marginBottom = Math.max(12f * dens, insetB + 4f * dens);
        // At least 1, so an empty model still gives a finite pitch.
        int itemCount = Math.max(1, items.size());
        float listBottom;
        if (portrait) {
            listTop = (viewHeight < 1.8f * viewWidth ? 0.47f : 0.515f) * viewHeight;
            listBottom = viewHeight - marginBottom - 84f * unitScale;
            listX = marginLeft + 6f * unitScale;
            listMaxW = viewWidth - marginLeft - marginRight - 46f * unitScale;
        } else {
            listTop = marginTop + 88f * unitScale;
            listBottom = viewHeight - marginBottom - 44f * unitScale;
            listX = marginLeft + 6f * unitScale;
            listMaxW = viewWidth * 0.43f - marginLeft;
        }
        // The list must hold every item plus the focused item's growth. Example: 6 items with 700
        // px between listTop and listBottom give 700 / 7.05 = 99 px, which is then capped at 50
        // units.
        listPitch = Math.min(50f * unitScale, (listBottom - listTop) / (itemCount + 1.05f));
        // In portrait a short list is pushed down, so it ends 10 units above listBottom instead of
        // floating at listTop.
        if (portrait) listTop = Math.max(listTop, listBottom - listPitch * (itemCount + 1.05f) - 10f * unitScale);
        listFont = Math.min(40f * unitScale, listPitch * 0.8f);
        listM.reset();
        listM.setSkew(0f, LIST_SKEW, listX, (listTop + listBottom) * 0.5f);
        listM.invert(listInv);

        gameTitle = BrushText.get("ULTIMATE NINJA STORM 4", (portrait ? 25f : 28f) * unitScale, 0);

        secX = 6f * unitScale + marginLeft;
        if (portrait) {
            secW = viewWidth - marginLeft - marginRight - 10f * unitScale;
            secBackBase = viewHeight * 0.40f;
            secTitleFont = 36f * unitScale;
        } else {
            secW = viewWidth * 0.545f - marginLeft;
            secBackBase = marginTop + 15f * unitScale;
            secTitleFont = Math.min(38f * unitScale, viewHeight * 0.105f);
        }
        // The section title's baseline sits below the back label; rows start 16 units under it.
        secTitleBase = secBackBase + 14f * unitScale + secTitleFont * 0.78f;
        secTop = secTitleBase + 16f * unitScale;
        // Provisional value only: layoutRows sets valueColumn again, turning it off for two-column
        // sections.
        valueColumn = !portrait;
        secValueX = secX + secW * 0.45f;
        secM.reset();
        secM.setSkew(0f, SECTION_SKEW, secX, (secTop + viewHeight) * 0.5f);
        secM.invert(secInv);

        // Dark fades behind the header and the bottom hints; they are rebuilt here because they
        // depend on height and margins.
        topShade = new LinearGradient(0, 0, 0, marginTop + 96f * unitScale,
            0x8C000000, 0x00000000, Shader.TileMode.CLAMP);
        float bottomShadeH = (portrait ? 150f : 104f) * unitScale;
        bottomShade = new LinearGradient(0, viewHeight - bottomShadeH, 0, viewHeight,
            0x00000000, 0xC4000000, Shader.TileMode.CLAMP);

        // eight-pointed star with a hole in the middle, unit radius
        star.reset();
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            // Even vertices are the eight tips at radius 1, odd ones the notches at 0.34; with
            // EVEN_ODD fill the inner circle added below becomes a hole.
            float r = (i & 1) == 0 ? 1f : 0.34f;
            float px = (float) Math.cos(a) * r, py = (float) Math.sin(a) * r;
            if (i == 0) star.moveTo(px, py); else star.lineTo(px, py);
        }
        star.close();
        star.addCircle(0, 0, 0.16f, Path.Direction.CCW);
        star.setFillType(Path.FillType.EVEN_ODD);

        // layoutRows must come before refresh, because refresh reads secPitch, secValueX and each
        // row's fullTitle to compute the values and fits.
        layoutRows();
        refresh();
        helpLayout = null;
        helpOldLayout = null;
        // The layouts were nulled first, so this immediate call leaves no old layout to fade.
        setHelp(helpText, true);   // reflow for the new width without animating

        layoutAt = SystemClock.uptimeMillis();
        tellLayout();
        wake();
    }

    /**
     * Sets the column count, pitch, fonts and value rail for the current rows. It does nothing
     * without rows or a width; enterSection calls it again when a section opens.
     */
    private void layoutRows() {
        if (rows.isEmpty() || viewWidth <= 0) return;
        float availH = viewHeight - marginBottom - (portrait ? 92f : 52f) * unitScale - secTop;
        // long sections without adjustable rows are split into two columns in landscape
        int n = rows.size();
        // True when no row is a CHOICE or SCALE, that is, when no row needs extra height for names
        // or a slider.
        boolean act2 = true;
        for (Row r : rows) {
            if (r.option.type == Option.Type.CHOICE || r.option.type == Option.Type.SCALE) { act2 = false; }
        }
        // Example: 9 toggles in landscape give 2 columns with (9 + 1) / 2 = 5 rows in the first;
        // the same 9 rows in portrait stay in one column.
        secCols = (!portrait && act2 && n > 7) ? 2 : 1;
        if (secCols == 2) n = (n + 1) / 2;
        secPerCol = n;
        secGap = 26f * unitScale;
        secColW = (secCols == 2) ? (viewWidth * 0.62f - marginLeft - secGap) * 0.5f : secW;
        valueColumn = !portrait && secCols == 1;
        // two passes: the first measures the rows at a provisional pitch, the
        // second settles the pitch with the measured extra height
        for (int pass = 0; pass < 2; pass++) {
            float maxExtra = 0;
            for (Row r : rows) maxExtra = Math.max(maxExtra, r.extra);
            // The first pass assumes 50 units of extra height for the focused row; the second uses
            // the largest extra measured in the first. Two columns never grow a row.
            if (pass == 0) maxExtra = 50f * unitScale;
            if (secCols == 2) maxExtra = 0f;
            // Example: 500 px of available height, 50 px of extra and 9 rows give 50 px per row,
            // which is then clamped to 17..46 units.
            secPitch = Ui.clamp((availH - maxExtra) / secPerCol, 17f * unitScale, 46f * unitScale);
            secFont = Math.min(23f * unitScale, secPitch * 0.66f);
            valueSize = Ui.clamp(secPitch * 0.44f, 9.5f * unitScale, 13.5f * unitScale);
            for (Row r : rows) measureRow(r);
            // The value rail starts 36 units after the widest title, but never before 34% or after
            // 60% of secW; it is set from the first pass only.
            if (pass == 0 && valueColumn) {
                float maxTitle = 0;
                for (Row r : rows) maxTitle = Math.max(maxTitle, r.fullTitle.width);
                float rail = Ui.clamp(maxTitle + 36f * unitScale, 0.34f * secW, 0.60f * secW);
                secValueX = secX + rail;
            }
        }
        // Cap height of a row title at unfocused size, derived from the focused glyph size so it
        // matches how drawRow scales titles.
        secCap = BrushText.get("A", secFont * ROW_FOCUS_SCALE, 0).ascent * 0.94f / ROW_FOCUS_SCALE;
    }

    /**
     * Builds the title glyphs and, for choices, the names and their offsets, and decides how much
     * a focused row grows. It uses the shared text paint, so the typeface, size and letter spacing
     * set here must match refresh and drawRow.
     */
    private void measureRow(Row r) {
        Option o = r.option;
        r.fullTitle = BrushText.get(o.title.toUpperCase(Locale.ROOT), secFont * ROW_FOCUS_SCALE, 0);
        r.title = r.fullTitle;
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(valueSize);
        text.setLetterSpacing(0.07f);
        float titleRight = secX + secW;
        float maxValueW = titleRight - secValueX - unitScale * 8f;
        r.extra = 6f * unitScale;
        r.names = null;
        if (o.type == Option.Type.CHOICE && o.names != null) {
            r.names = new String[o.names.length];
            r.nameW = new float[o.names.length];
            r.nameX = new float[o.names.length];
            float gap = unitScale * 20f, x = 0;
            for (int i = 0; i < o.names.length; i++) {
                r.names[i] = o.names[i].toUpperCase(Locale.ROOT);
                r.nameW[i] = text.measureText(r.names[i]);
                r.nameX[i] = x;
                x += r.nameW[i] + gap;
            }
            r.namesW = x - gap;
            // names fit on the value rail: show them inline, else on a line below
            r.inline = valueColumn && r.namesW <= maxValueW;
            if (!r.inline) r.extra = 30f * unitScale;
        } else if (o.type == Option.Type.SCALE) {
            r.extra = 50f * unitScale;
        } else if (o.type == Option.Type.TOGGLE) {
            r.stampOn = BrushText.get(stampWord(o, true), valueSize * 1.12f, 2);
            r.stampOff = BrushText.get(stampWord(o, false), valueSize * 1.12f, 2);
        }
        // Runs after the type branches, so two columns always override the growth set above.
        if (secCols == 2) r.extra = 0f;       // two columns = fixed pitch, label only
        text.setLetterSpacing(0f);
    }

    // re-measure the values that can change while the menu is open
    private void refresh() {
        if (core == null || viewWidth <= 0) return;
        long now = SystemClock.uptimeMillis();
        gameReady = core.ready();
        String[] lines = core.summary().split("\n");
        // The first summary line is upper-cased and its wide separators are narrowed; the second
        // line keeps its case.
        summary1 = lines.length > 0 ? lines[0].replace("  \u00b7  ", " \u00b7 ").toUpperCase(Locale.ROOT) : "";
        summary2 = lines.length > 1 ? lines[1] : "";

        for (Item it : items) {
            String t = "jogar".equals(it.entry.id) ? playTitle() : it.entry.title;
            // Glyphs are rebuilt only when the text changes or the list font has drifted by more
            // than 1 px since they were built.
            if (!t.equals(it.shownTitle) || it.title == null
                    || Math.abs(it.title.size - Math.round(listFont * FOCUS_SCALE)) > 1f) {
                it.shownTitle = t;
                it.title = BrushText.get(t, listFont * FOCUS_SCALE, 0);
                // Example: listMaxW 300 and a 400 px title give 300 / (400 + 34 units), so the
                // title shrinks below 0.75; short titles keep fit 1.
                it.fit = Math.min(1f, listMaxW / (it.title.width + unitScale * 34f));
            }
            it.sub = subline(it.entry);
            it.help = entryHelp(it.entry);
        }

        text.setTypeface(Ui.condensedBold());
        text.setTextSize(valueSize);
        float titleRight = secX + secW;
        float fitFloor = secCols == 2 ? 0.60f : MIN_FIT;
        for (Row r : rows) {
            Option o = r.option;
            int v = o.value();
            // setValue has already stamped changeAt for changes made here, so only a value changed
            // elsewhere, and at least 30 ms after the last stamp, starts the bump animation again.
            if (r.lastValue != Integer.MIN_VALUE && v != r.lastValue && r.changeAt < now - 30) r.changeAt = now;
            r.lastValue = v;
            String why = o.disabledReason();
            r.disabled = why != null;
            r.verb = o.type == Option.Type.ACTION ? safe(o.actionLabel).toUpperCase(Locale.ROOT) : "CHANGE";
            // a disabled row says why
            r.detail = why != null ? why : safe(o.detail());
            String val = safe(o.type == Option.Type.INFO ? o.detail() : o.valueText());
            if (o.type == Option.Type.SCALE) {
                // For a SCALE the big figure is the percentage, and the small line is the render
                // size that core.settings reports for it.
                int[] wh = core.settings().renderSize(v);
                r.big = v + "%";
                r.small = wh[0] + " x " + wh[1];
            }
            text.setLetterSpacing(o.type == Option.Type.INFO ? 0f : 0.07f);
            // The online player name keeps its case; every other value except INFO text is
            // upper-cased.
            if (o.type != Option.Type.INFO && !"online_name".equals(o.id))
                val = val.toUpperCase(Locale.ROOT);
            float colW = secCols == 2 ? secColW : secW;
            float valueRoom = valueColumn ? titleRight - secValueX : colW * 0.52f;
            // two columns cannot hold long info text
            if (secCols == 2 && o.type == Option.Type.INFO && val.length() > 18) val = "";
            r.value = TextUtils.ellipsize(val, text, valueRoom, TextUtils.TruncateAt.END).toString();
            r.valueW = text.measureText(r.value);
            if (o.type == Option.Type.TOGGLE && r.stampOn != null) {
                // In one column the toggle's room is set by the wider stamp, so the title fit does
                // not change when the value flips; two columns size it to the current stamp.
                r.valueW = (secCols == 2
                    ? (v != 0 ? r.stampOn : r.stampOff).width
                    : Math.max(r.stampOn.width, r.stampOff.width)) + unitScale * 22f;
            }
            // room for the action's chevron
            if (o.type == Option.Type.ACTION) r.valueW += unitScale * 14f;

            // With a value rail the label ends 12 units before the rail; otherwise it takes the
            // column width minus the value and a gap.
            float labelW = valueColumn ? secValueX - secX - unitScale * 12f : colW - r.valueW - unitScale * 16f;
            // in two columns a cramped action label drops its value text
            if (secCols == 2 && o.type == Option.Type.ACTION && labelW < r.title.width * 0.82f) {
                r.value = "";
                r.valueW = unitScale * 14f;
                labelW = colW - r.valueW - unitScale * 16f;
            }
            // Rows whose adjuster sits on a line below still keep their label within 62% of the
            // width in portrait.
            if (!valueColumn && (o.type == Option.Type.SCALE
                    || (o.type == Option.Type.CHOICE && !r.inline)))
                labelW = Math.min(labelW, secW * 0.62f);
            r.title = r.fullTitle;
            r.fit = Math.min(1f, labelW / r.title.width);
            if (r.fit < fitFloor) {
                // too long even at the floor: cut the title proportionally and end it with an ellipsis
                String full = o.title.toUpperCase(Locale.ROOT);
                // Example: a 20-character title 400 px wide with labelW 240 and floor 0.76 has fit
                // 0.6, so keep = (int)(20 * 240 / 304) - 2 = 13 characters plus an ellipsis. At
                // least 4 are kept, and nothing is cut when keep reaches the full length.
                int keep = Math.max(4, (int) (full.length() * labelW / (r.fullTitle.width * fitFloor)) - 2);
                if (keep < full.length())
                    r.title = BrushText
                        .get(full.substring(0, keep).trim() + "\u2026", secFont * ROW_FOCUS_SCALE, 0);
                r.fit = Ui.clamp(labelW / r.title.width, fitFloor * 0.9f, 1f);
            }
        }
        // one scale for all rows of the section
        float groupFit = 1f;
        // Rows at or above the floor shrink to the smallest fit of the section, so titles share
        // one size; a row already under the floor keeps its own smaller fit.
        for (Row r : rows) groupFit = Math.min(groupFit, r.fit);
        groupFit = Math.max(groupFit, fitFloor);
        for (Row r : rows) r.fit = Math.min(r.fit, groupFit);
        text.setLetterSpacing(0f);
        updateHelp();
    }

    private static String safe(String s) { return s != null ? s : ""; }

    // the short line under the focused entry
    private String subline(MenuModel.Entry e) {
        String id = e.id;
        if ("jogar".equals(id)) return gameReady ? summary1 : "FIRST STEP";
        if ("driver".equals(id)) return core.selectedDriver() == null
            ? "SYSTEM" : core.selectedDriver().name.toUpperCase(Locale.ROOT);
        if ("online".equals(id)) return (core.onlineOn() ? "ON" : "OFF") + " \u00b7 " + core.onlinePlayerName();
        if ("sistema".equals(id)) return "VERSION " + "BETA 3.0".toUpperCase(Locale.ROOT);
        // everything else shows up to two current values, skipping locked settings
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Option o : e.options) {
            if (o.type != Option.Type.CHOICE && o.type != Option.Type.SCALE) continue;
            if (o.disabledReason() != null) continue;
            String v = o.valueText();
            if (v == null || v.isEmpty()) continue;
            // Example: a first value "HIGH" and a second choice "Shadows" with "LOW" give "HIGH ·
            // SHADOWS LOW". The fps choice never takes its title and gets " FPS" appended instead.
            if (o.type == Option.Type.CHOICE && n > 0 && !"fps".equals(o.id)) v = o.title + " " + v;
            if ("fps".equals(o.id)) v = v + " FPS";
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(v);
            if (++n >= 2) break;
        }
        // no readable value: fall back to the first clause of the section subtitle
        if (sb.length() == 0 && e.section != null) {
            String flat = e.section.subtitle;
            int comma = flat.indexOf(',');
            if (comma > 0) flat = flat.substring(0, comma);
            if (flat.endsWith(".")) flat = flat.substring(0, flat.length() - 1);
            return flat.toUpperCase(Locale.ROOT);
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    // long form for the help area
    private String entryHelp(MenuModel.Entry e) {
        if ("jogar".equals(e.id))
            return gameReady
                ? "Start the game with the current settings."
                : "Game data is missing: download it here, import downloaded files or choose an existing folder.";
        if ("driver".equals(e.id))
            return "GPU driver: " + core.driverText();
        return e.section != null ? e.section.subtitle : "";
    }

    /**
     * With a section open, the help shows the focused row's detail (a disabled row's reason);
     * otherwise it shows the focused entry's long help.
     */
    private void updateHelp() {
        String text = "";
        if (open != null && rowFocus < rows.size()) text = rows.get(rowFocus).detail;
        else if (!items.isEmpty()) text = items.get(focus).help;
        setHelp(text, false);
    }

    /**
     * Lays out the help text in at most three lines in portrait and two in landscape, ellipsized.
     * A normal change keeps the previous layout and time for the 160 ms cross-fade; an immediate
     * one (from relayout) only replaces the current layout.
     */
    private void setHelp(String str, boolean immediate) {
        if (str == null) str = "";
        // same text and already laid out: nothing to rebuild
        if (!immediate && str.equals(helpText) && helpLayout != null) return;
        // Before the first layout only the text is kept; relayout lays it out once the width is
        // known.
        if (viewWidth <= 0) { helpText = str; return; }
        helpPaint.setTypeface(Ui.body());
        helpPaint.setTextSize(13.5f * unitScale);
        helpPaint.setColor(Ui.WHITE);
        helpPaint.setShadowLayer(3.5f * unitScale, 0, 1f * unitScale, 0xF0000000);
        // In landscape the help stays left of the stage: 56% of the width, or the width minus the
        // margins and 250 units, whichever is smaller.
        float maxW = portrait
            ? viewWidth - marginLeft - marginRight
            : Math.min(viewWidth * 0.56f, viewWidth - marginLeft - marginRight - unitScale * 250f);
        StaticLayout nl = StaticLayout.Builder.obtain(str, 0, str.length(), helpPaint, Math.max(40, (int) maxW))
            .setMaxLines(portrait ? 3 : 2)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setLineSpacing(0f, 1.10f)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        if (!immediate) {
            helpOld = helpText;
            helpOldLayout = helpLayout;     // fades out
            helpAt = SystemClock.uptimeMillis();
        }
        helpText = str;
        helpLayout = nl;
    }

    /**
     * Restarts the name's entrance time only when the name text changes. Glyphs are made lazily,
     * because a name may arrive before the view has a width.
     */
    private void refreshName(long now) {
        String n = director == null ? null : director.characterName(currentEntryId());
        if (n != null) n = n.toUpperCase(Locale.ROOT);
        if (!Objects.equals(n, nameText)) {
            nameText = n;
            nameGlyphs = (n == null || viewWidth <= 0) ? null : BrushText.get(n, unitScale * 25f, 0);
            nameAt = now;
        } else if (n != null && nameGlyphs == null && viewWidth > 0) {
            nameGlyphs = BrushText.get(n, unitScale * 25f, 0);
        }
    }

    /**
     * Resets the 6-second idle window that onDraw keeps animating in, and requests a redraw.
     */
    private void wake() {
        lastInput = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Also wakes the 3D stage, so it renders again after input.
     */
    private void poke() {
        if (stage != null) stage.poke();
        wake();
    }

    /**
     * A strong key press for deliberate actions (open, launch, toggle); a light tick for moving
     * focus.
     */
    private void tick(boolean deliberate) {
        performHapticFeedback(deliberate ? HapticFeedbackConstants.VIRTUAL_KEY
            : HapticFeedbackConstants.CLOCK_TICK);
    }

    // ------------------------------------------------------------------
    // navigation (shared by keys and touch)
    // ------------------------------------------------------------------

    private void setFocus(int i, boolean scene) {
        if (i < 0 || i >= items.size() || i == focus) return;
        long now = SystemClock.uptimeMillis();
        items.get(focus).strokeOut = now;
        focus = i;
        Item it = items.get(focus);
        it.strokeIn = now;
        accent = director.accentColor(it.entry.id);
        summonText = null;
        director.showEntry(it.entry.id, false);
        setKanji(it.entry.kanji, now);
        refreshName(now);
        updateHelp();
        if (scene) { director.sound(0); tick(false); }
        poke();
    }

    /**
     * Only a kanji the text paint can render becomes a seal; otherwise the seal is removed. The
     * same glyph object returned again does not restart the zoom.
     */
    private void setKanji(String k, long now) {
        BrushText.Glyphs g = (k != null && text.hasGlyph(k))
            ? BrushText.get(k, 72f, 1) : null;
        if (g == kanjiNow) return;
        kanjiOld = kanjiNow;
        kanjiNow = g;
        kanjiAt = now;
    }

    /**
     * The "jogar" entry launches; an entry with options opens its section; any other entry does
     * nothing.
     */
    private void activate(int i) {
        if (i < 0 || i >= items.size()) return;
        MenuModel.Entry e = items.get(i).entry;
        if ("jogar".equals(e.id)) startPlay();
        else if (!e.options.isEmpty()) {
            director.sound(1);
            tick(true);
            enterSection(e);
        }
    }

    /**
     * makeRows, layoutRows and refresh must run in this order: rows first, then the pitch and rail
     * they need, then values and fits measured against that pitch. The first row is focused and
     * its stroke starts 160 ms after the entry.
     */
    private void enterSection(MenuModel.Entry e) {
        long now = SystemClock.uptimeMillis();
        open = e;
        state = ST_SECTION;
        rowFocus = 0;
        makeRows(e, null);
        layoutRows();
        refresh();
        sectionEnterAt = now;
        if (!rows.isEmpty()) rows.get(0).strokeIn = now + 160;
        director.enterSection(e.id);
        if (!rows.isEmpty()) director.onOptionFocused(rows.get(0).option);
        refreshName(now);
        updateHelp();
        poke();
    }

    /**
     * The rows are kept after leaving; makeRows rebuilds them the next time a section opens.
     */
    private void leaveSection() {
        if (open == null) return;
        open = null;
        state = ST_MENU;
        director.onOptionFocused(null);
        director.leaveSection();
        director.sound(2);
        tick(false);
        long now = SystemClock.uptimeMillis();
        if (!items.isEmpty()) items.get(focus).strokeIn = now + 120;
        refreshName(now);
        updateHelp();
        poke();
    }

    /**
     * Like setFocus, but for rows: the old row's strokeOut is stamped first, and the director is
     * told which option is now focused.
     */
    private void setRowFocus(int i, boolean scene) {
        if (i < 0 || i >= rows.size() || i == rowFocus) return;
        long now = SystemClock.uptimeMillis();
        rows.get(rowFocus).strokeOut = now;
        rowFocus = i;
        rows.get(i).strokeIn = now;
        director.onOptionFocused(rows.get(i).option);
        updateHelp();
        if (scene) { director.sound(0); tick(false); }
        poke();
    }

    /**
     * Stamps deniedAt, which drawRow turns into a 260 ms horizontal shake.
     */
    private void denied(Row r) {
        r.deniedAt = SystemClock.uptimeMillis();
        director.sound(5);
        poke();
    }

    /**
     * Clamps the value into the option's range, and a CHOICE into its name indices. Example: a
     * SCALE with min 50 and max 200 set to 210 stores 200. An unchanged value returns without a
     * sound, and a disabled row only shakes.
     */
    private void setValue(Row r, int v) {
        Option o = r.option;
        if (r.disabled) { denied(r); return; }
        if (o.type == Option.Type.SCALE) v = Math.max(o.min, Math.min(o.max, v));
        if (o.type == Option.Type.CHOICE) v = Math.max(0, Math.min(o.names.length - 1, v));
        if (v == o.value()) return;
        long now = SystemClock.uptimeMillis();
        r.changeAt = now;
        o.set(v);
        if (o.previewKey != null) previewAt = now;
        director.onOptionChanged(o);
        director.sound(3);
        tick(o.type != Option.Type.SCALE);
        poke();
    }

    // one notch in direction d; big jumps to the next multiple of 25 / the ends
    private void step(Row r, int d, boolean big) {
        Option o = r.option;
        int v = o.value();
        switch (o.type) {
            case SCALE:
                if (big) setValue(r, d > 0 ? (v / 25 + 1) * 25 : ((v + 24) / 25 - 1) * 25);
                else setValue(r, v + d);
                break;
            case CHOICE:
                // A negative value means no choice yet; any step first selects the fallback. Past
                // either end the step is refused with a shake, with no wrap-around.
                if (v < 0) setValue(r, o.fallback);
                else if (big) setValue(r, d >= 0 ? o.names.length - 1 : 0);
                else if (v + d >= 0 && v + d < o.names.length) setValue(r, v + d);
                else denied(r);
                break;
            case TOGGLE:
                // LEFT turns a toggle off and RIGHT turns it on, whatever its current state.
                setValue(r, d > 0 ? 1 : 0);
                break;
            default:
                break;
        }
    }

    // OK / tap on the current row: toggle, cycle, or run
    private void confirm(Row r) {
        Option o = r.option;
        switch (o.type) {
            case TOGGLE:
                setValue(r, o.value() != 0 ? 0 : 1);
                break;
            case CHOICE: {
                int v = o.value();
                setValue(r, v < 0 ? o.fallback : (v + 1) % o.names.length);
                break;
            }
            case ACTION:
                if (r.disabled) { denied(r); break; }
                r.changeAt = SystemClock.uptimeMillis();
                director.sound(1);
                tick(true);
                poke();
                o.run();
                break;
            default:
                break;
        }
    }

    /**
     * Without game data, host.play is called at once. Otherwise the director plays the start, then
     * pendingPlay raises the black cover; 170 ms later lift calls host.play. If the view is still
     * resumed and covered 700 ms after that, onResumed lifts the cover again and restores the
     * menu.
     */
    private void startPlay() {
        if (state == ST_START) return;           // already launching
        if (!core.ready()) {
            // the host handles the missing game data
            director.sound(1);
            tick(true);
            host.play();
            return;
        }
        long now = SystemClock.uptimeMillis();
        state = ST_START;
        startAt = now;
        director.sound(4);
        tick(true);
        // launch behind a black cover; if nothing takes over, restore the menu
        final Runnable lift = () -> {
            host.play();
            postDelayed(() -> { if (resumed && covered) onResumed(); }, 700);
        };
        pendingPlay = new Runnable() {
            @Override public void run() {
                if (pendingPlay != this) return;
                pendingPlay = null;
                covered = true;
                coverAt = SystemClock.uptimeMillis();
                wake();
                postDelayed(lift, 170);
            }
        };
        director.playStart(pendingPlay);
        // Whichever of the director callback or this timer runs first clears pendingPlay, so the
        // other run returns.
        postDelayed(pendingPlay, 2200);      // fallback if the director never calls back
        poke();
    }

    /**
     * Stops any held +/- auto-repeat and drops the gesture in progress.
     */
    public void onPaused() {
        resumed = false;
        removeCallbacks(stepRepeat);
        touch = T_NONE;
    }

    /**
     * Coming back during or after a launch returns to the section or list that was open and
     * replays the menu entrance; showEntry restores the list's entry on the stage when no section
     * is open.
     */
    public void onResumed() {
        resumed = true;
        long now = SystemClock.uptimeMillis();
        if (state == ST_START || covered) {
            // back from the game
            state = open != null ? ST_SECTION : ST_MENU;
            covered = false;
            uncoverAt = now;
            menuEnterAt = now;
            startAt = 0;
            if (open == null && !items.isEmpty()) director.showEntry(items.get(focus).entry.id, true);
        }
        wake();
    }

    /**
     * Returns false only before bind; every key is consumed otherwise. Any key skips the intro,
     * any key during a launch is passed to the director as a skip, and START launches from the
     * list or a section. Up and down wrap around in both rails.
     */
    public boolean key(int k) {
        if (core == null) return false;
        poke();
        if (state == ST_INTRO || state == ST_BOOT) {
            // any key skips the intro
            director.skip();
            enterMenu();
            return true;
        }
        if (state == ST_START) {
            director.skip();
            return true;
        }
        if (k == K_START) { startPlay(); return true; }
        if (state == ST_MENU) {
            int n = items.size();
            if (n == 0) return true;
            switch (k) {
                case K_UP:
                    setFocus((focus + n - 1) % n, true);
                    break;
                case K_DOWN:
                    setFocus((focus + 1) % n, true);
                    break;
                case K_RIGHT:
                case K_OK:
                    activate(focus);
                    break;
                case K_BACK:
                    host.backAtMenu();
                    break;
                default:
                    break;
            }
            return true;
        }
        final int rowCount = rows.size();
        // A section without rows closes on any key.
        if (rowCount == 0) { leaveSection(); return true; }
        Row r = rows.get(rowFocus);
        switch (k) {
            case K_UP:
                setRowFocus((rowFocus + rowCount - 1) % rowCount, true);
                break;
            case K_DOWN:
                setRowFocus((rowFocus + 1) % rowCount, true);
                break;
            case K_LEFT:
                // In two columns LEFT and RIGHT jump between columns. Example: 9 rows with 5 in
                // the first column move row 6 to row 1 and row 2 to row 7; row 4 goes to row 8,
                // the last row, because there is no row 9.
                if (secCols == 2)
                    { if (rowFocus - secPerCol >= 0) setRowFocus(rowFocus - secPerCol, true); }
                else step(r, -1, false);
                break;
            case K_RIGHT:
                if (secCols == 2) {
                    if (rowFocus < secPerCol)
                        setRowFocus(Math.min(rowCount - 1, rowFocus + secPerCol), true);
                } else if (r.option.type == Option.Type.ACTION) {
                    confirm(r);
                } else step(r, 1, false);
                break;
            case K_OK:
                confirm(r);
                break;
            case K_BACK:
                leaveSection();
                break;
            case K_L1:
                step(r, -1, true);
                break;
            case K_R1:
                step(r, 1, true);
                break;
            default:
                break;
        }
        return true;
    }

    // right stick, -1..1 per axis, orbits the stage camera
    public void setOrbit(float yaw, float pitch) {
        stickX = Math.abs(yaw) < 0.18f ? 0f : yaw;
        stickY = Math.abs(pitch) < 0.18f ? 0f : pitch;
        if (stickX != 0f || stickY != 0f) poke();
    }

    private float stickX, stickY;

    public boolean inSection() { return state == ST_SECTION; }

    // ------------------------------------------------------------------
    // touch (hit-tested in the skewed list/section coordinates)
    // ------------------------------------------------------------------

    private int touch = T_NONE;              // T_* gesture in progress
    private int touchIndex;
    private float downX, downY, swipeX;
    private boolean dragged;
    private boolean wasFocused, sureTap;
    private int stepDir;

    private static final int T_NONE = 0, T_ITEM = 1, T_ROW = 2, T_BAR = 3, T_BACK = 4,
        T_STEP = 5, T_SWIPE = 6, T_NOTICE = 7;

    // auto-repeat while a scale's - or + is held
    private final Runnable stepRepeat = new Runnable() {
        @Override public void run() {
            if (touch != T_STEP || touchIndex >= rows.size()) return;
            step(rows.get(touchIndex), stepDir, false);
            postDelayed(this, 55);
        }
    };

    /**
     * Maps the touch into unskewed list space and tests it against each item's last drawn slot. An
     * item is hit from 30 units left of listX to the title end plus 120 units, but at least 62%
     * (portrait) or 30% of the view width from listX, so short titles stay easy to tap.
     */
    private int itemAt(float x, float y) {
        pt[0] = x; pt[1] = y;
        listInv.mapPoints(pt);
        if (pt[0] < listX - unitScale * 30f) return -1;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            float wEff = Math.max(it.title.width * it.fit + unitScale * 120f, viewWidth * (portrait ? 0.62f : 0.30f));
            if (pt[1] < it.top || pt[1] >= it.top + it.h || pt[0] > listX + wEff) continue;
            return i;
        }
        return -1;
    }

    /**
     * Takes a point already in section space and uses the rectangles drawSection stored, with 14
     * units of horizontal slop.
     */
    private int rowAt(float x, float y) {
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (y < r.y || y >= r.y + r.h) continue;
            if (x < r.x - unitScale * 14f || x > r.x + r.w + unitScale * 14f) continue;
            return i;
        }
        return -1;
    }

    /**
     * Example: min 50, max 200 and a touch 40% along the bar give 50 + 150 * 0.4 = 110. Points
     * past either end clamp to the end values.
     */
    private void barTo(Row r, float x) {
        float f = Ui.clamp01((x - r.barL) / Math.max(1f, r.barR - r.barL));
        setValue(r, Math.round(r.option.min + (r.option.max - r.option.min) * f));
    }

    // hit test for a toggle's stamp
    private boolean onStamp(Row r, float x, float y) {
        BrushText.Glyphs g = r.lastValue != 0 ? r.stampOn : r.stampOff;
        if (g == null) return false;
        float w = g.width + unitScale * 20f;
        float left = valueColumn
            ? secValueX
            : r.x + r.w - w;
        float slop = Math.max(dens * 22f, valueSize * 1.2f);
        return x >= left - unitScale * 12f && x <= left + w + unitScale * 12f
            && Math.abs(y - (r.y + secPitch * 0.5f)) <= slop;
    }

    // tap on the focused row: choice names are directly selectable
    private void tapRow(Row r, float x, float y) {
        Option o = r.option;
        if (o.type != Option.Type.CHOICE || r.names == null) {
            // a scale row is handled by its bar
            if (o.type != Option.Type.SCALE) confirm(r);
            return;
        }
        float startX = r.inline ? secValueX : r.x + 10f * unitScale;
        float cellH = unitScale * 10f;
        // This must match drawRow: inline names sit on the value line, and wrapped names on the
        // line below the title, inside the row's extra height.
        float rowY = r.inline ? r.y + secPitch * 0.5f : r.y + secPitch + r.extra * 0.52f - valueSize * 0.35f;
        float slop = Math.max(22f * dens, valueSize * 1.5f);
        boolean onNames = Math.abs(y - rowY) <= slop;
        // A tap away from the names and outside the row's base height does nothing.
        if (!onNames && (y < r.y || y > r.y + secPitch)) return;
        if (onNames) {
            for (int i = 0; i < r.names.length; i++) {
                float cx = startX + r.nameX[i];
                if (x < cx - cellH || x > cx + r.nameW[i] + cellH) continue;
                if (i != o.value()) setValue(r, i);
                return;
            }
        }
        if (x < startX) confirm(r);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (core == null) return false;
        float x = e.getX(), y = e.getY();
        // Moves and releases of a gesture that this view refused on the press are also refused, so
        // they can reach whatever is behind it, such as the stage.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN && touch == T_NONE) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPadMode(false);
                poke();
                touch = T_NONE;
                dragged = false;
                downX = x;
                downY = y;
                if (state == ST_INTRO || state == ST_BOOT) {
                    director.skip();
                    enterMenu();
                    return true;
                }
                if (state == ST_START) { director.skip(); return true; }
                if (notice != null && noticeBox.contains(x, y)) {
                    touch = T_NOTICE;
                    return true;
                }
                if (state == ST_MENU) {
                    int i = itemAt(x, y);
                    if (i < 0) return false;
                    touch = T_ITEM;
                    touchIndex = i;
                    // focus follows the press; the entry opens on release, and only
                    // if the press was clearly on it
                    pt[0] = x; pt[1] = y;
                    listInv.mapPoints(pt);
                    Item ti = items.get(i);
                    float rf = (pt[1] - ti.top) / Math.max(1f, ti.h);
                    // Focus follows the press and the slot grows, so the entry can shift under the
                    // finger. An open on release therefore needs an already focused item, a slot
                    // at least 40 dp tall, or a press in the middle 56% of the slot.
                    sureTap = i == focus || ti.h >= dens * 40f
                        || (rf > 0.22f && rf < 0.78f);
                    setFocus(i, true);
                    return true;
                }
                // state == ST_SECTION
                secInv.mapPoints(pt, new float[]{x, y});
                float bx = pt[0], by = pt[1];
                // back zone above the rows
                if (by < secTop - unitScale * 6f && by > secBackBase - 34f * unitScale
                        && bx < secX + Math.max(150f * unitScale, secW * 0.5f)) {
                    touch = T_BACK;
                    return true;
                }
                int ri = rowAt(bx, by);
                if (ri < 0) return false;
                touchIndex = ri;
                Row r = rows.get(ri);
                wasFocused = ri == rowFocus;
                touch = T_ROW;
                swipeX = bx;
                if (!wasFocused) {
                    setRowFocus(ri, true);
                } else if (r.option.type == Option.Type.SCALE && r.focus > 0.6f
                        && Math.abs(by - r.barY) < unitScale * 26f) {
                    // on the focused scale's bar: -, + or the track itself
                    if (bx < r.barL - unitScale * 6f && bx > r.barL - unitScale * 52f) {
                        touch = T_STEP;
                        stepDir = -1;
                    } else if (bx > r.barR + unitScale * 6f && bx < r.barR + unitScale * 52f) {
                        touch = T_STEP;
                        stepDir = 1;
                    } else if (bx >= r.barL - unitScale * 6f && bx <= r.barR + unitScale * 6f) {
                        touch = T_BAR;
                        barTo(r, bx);
                    }
                    if (touch == T_STEP) {
                        step(r, stepDir, false);
                        removeCallbacks(stepRepeat);
                        postDelayed(stepRepeat, 380);
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                poke();
                // Movement beyond 10 dp on either axis turns the gesture into a drag, which
                // cancels the release actions.
                float slop = 10f * dens;
                if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) dragged = true;
                if (touch == T_ITEM) {
                    int i = itemAt(x, y);
                    // The focus follows the finger only after the drag threshold, so a plain tap
                    // never changes focus twice.
                    if (i >= 0 && i != focus && dragged) setFocus(i, true);
                } else if (touch == T_ROW || touch == T_BAR || touch == T_SWIPE) {
                    secInv.mapPoints(pt, new float[]{x, y});
                    // The index is clamped, because the rows may have been rebuilt during the
                    // gesture.
                    r = rows.get(Math.min(touchIndex, rows.size() - 1));
                    if (touch == T_BAR) {
                        barTo(r, pt[0]);
                    } else if (dragged && touch == T_ROW
                            && Math.abs(y - downY) > Math.abs(x - downX)) {
                        // vertical drag moves the row focus
                        int under = rowAt(pt[0], pt[1]);
                        if (under >= 0 && under != rowFocus) {
                            setRowFocus(under, true);
                            touchIndex = under;
                            wasFocused = false;
                        }
                    } else if (dragged && wasFocused
                            && (r.option.type == Option.Type.CHOICE
                                || r.option.type == Option.Type.SCALE
                                || r.option.type == Option.Type.TOGGLE)) {
                        // horizontal drag on a focused adjustable row changes its value
                        touch = T_SWIPE;
                    }
                    if (touch == T_SWIPE) {
                        // Each full span of travel is one step: 7 units for a scale, 46 for
                        // others. Example: 100 units of travel on a choice gives two steps, and
                        // swipeX keeps the remaining 8.
                        float span = (r.option.type == Option.Type.SCALE ? 7f : 46f) * unitScale;
                        while (pt[0] - swipeX > span) { step(r, 1, false); swipeX += span; }
                        while (pt[0] - swipeX < -span) { step(r, -1, false); swipeX -= span; }
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                int done = touch;
                touch = T_NONE;
                removeCallbacks(stepRepeat);
                poke();
                // An entry opens only on a still tap that ended on the focused item, and only if
                // the press was a sure tap.
                if (done == T_ITEM) {
                    int i = itemAt(x, y);
                    if (!dragged && i == focus && sureTap) activate(i);
                } else if (done == T_NOTICE) {
                    if (!dragged && host != null) {
                        director.sound(1);
                        tick(true);
                        host.noticeTouched();
                    }
                } else if (done == T_BACK) {
                    if (!dragged) leaveSection();
                } else if (done == T_ROW && !dragged && wasFocused
                        && touchIndex < rows.size()) {
                    secInv.mapPoints(pt, new float[]{x, y});
                    tapRow(rows.get(touchIndex), pt[0], pt[1]);
                } else if (done == T_ROW && !dragged && touchIndex < rows.size()) {
                    // a tap on an unfocused toggle's stamp flips it directly
                    r = rows.get(touchIndex);
                    secInv.mapPoints(pt, new float[]{x, y});
                    if (r.option.type == Option.Type.TOGGLE && onStamp(r, pt[0], pt[1]))
                        confirm(r);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                touch = T_NONE;
                removeCallbacks(stepRepeat);
                return true;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // drawing
    // ------------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        relayout();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (core == null || viewWidth <= 0 || items.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        // The first frame assumes 16 ms, and long gaps are capped at 50 ms, so easing does not
        // jump after a pause.
        float dt = last == 0 ? 0.016f : Math.min(0.05f, (now - last) / 1000f);
        last = now;
        busy = false;

        // ---- easing ----
        float targetMode = open != null ? 1f : 0f;
        mode = Ui.approach(mode, targetMode, dt, 9f);
        if (mode != targetMode) busy = true;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            float tgt = i == focus ? 1f : 0f;
            it.focus = Ui.approach(it.focus, tgt, dt, 16f);
            if (it.focus != tgt) busy = true;
        }
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            float tgt = i == rowFocus ? 1f : 0f;
            r.focus = Ui.approach(r.focus, tgt, dt, 15f);
            if (r.focus != tgt) busy = true;
        }
        if (accentShown != accent) {
            // When the blend step no longer changes the colour, it snaps to the target, so the
            // loop ends instead of stalling one shade away.
            int nxt = Ui.mix(accentShown, accent, Math.min(1f, dt * 9f));
            accentShown = nxt == accentShown ? accent : nxt;
            busy = true;
        }
        if (stickX != 0f || stickY != 0f) {
            director.orbit(stickX * 150f * dt, -stickY * 70f * dt);
            if (stage != null) stage.poke();
            busy = true;
        }

        int ink = Ui.bright(accentShown, 0.42f);

        // ---- entry timing ----
        float textIn = this.textIn ? 1f : 0f;
        if (state == ST_START || covered)
            textIn *= 1f - Ui.smooth(0f, 220f, now - startAt);
        // During the 420 ms after an orientation flip, flip goes from 1 to 0 and slides each group
        // in from its own side while the text fades back in.
        float turn = Ui.outCubic(Ui.span(now, turnAt, 420));
        float flip = 1f - turn;
        if (turn < 1f) { textIn *= Ui.smooth(0f, 0.45f, turn); busy = true; }

        // The two rails overlap in mode only between 0.45 and 0.55, so the list has almost faded
        // before the section shows.
        float sign = 1f - Ui.smooth(0f, 0.55f, mode);     // rail one fades out
        float sectionA = Ui.smooth(0.45f, 1f, mode);      // rail two fades in

        drawWashes(c, textIn);
        if (textIn > 0.004f) {
            // the header stays in portrait and yields to the section in landscape
            float header = portrait ? 1f : sign;
            c.save();
            c.translate(0f, -flip * 46f * unitScale);
            if (header > 0.004f) drawHeader(c, now, textIn * header, ink);
            drawSummary(c, textIn, ink);
            c.restore();

            c.save();
            c.translate(-flip * 70f * unitScale, 0f);
            if (sign > 0.004f) drawList(c, now, textIn * sign, ink);
            if (sectionA > 0.004f && open != null) drawSection(c, now, textIn * sectionA, ink);
            drawHero(c, now, textIn, ink);
            c.restore();

            c.save();
            c.translate(flip * 70f * unitScale, 0f);
            drawName(c, now, textIn, ink);
            c.restore();

            c.save();
            c.translate(0f, flip * 40f * unitScale);
            drawBottom(c, now, textIn, ink);
            c.restore();
        }
        drawStart(c, now);
        drawIntro(c, now);

        // Launch and intro always animate, and any state keeps frames coming for 6 seconds after
        // the last input.
        if (state == ST_START || state == ST_INTRO || now - lastInput < 6000) busy = true;
        if (busy) postInvalidateOnAnimation();
    }

    /**
     * Draws the wash bitmap at up to about 86% alpha, widening as a section opens, then the top
     * and bottom shades at the same alpha; the shader is removed and the alpha restored
     * afterwards, because fill is shared.
     */
    private void drawWashes(Canvas c, float alpha) {
        float a = Math.max(alpha, 0f);
        if (a <= 0.004f) return;
        Bitmap image = Ink.wash();
        bitmapPaint.setAlpha((int) (219.3f * a));
        if (portrait) {
            // the wash lies rotated along the bottom in portrait
            float span = viewHeight * Ui.lerp(0.60f, 0.72f, mode);
            c.save();
            c.translate(0, viewHeight);
            c.rotate(-90);
            rect.set(0, 0, span, viewWidth);
            c.drawBitmap(image, null, rect, bitmapPaint);
            c.restore();
        } else {
            rect.set(0, 0, viewWidth * Ui.lerp(0.7f, 0.9f, mode), viewHeight);
            c.drawBitmap(image, null, rect, bitmapPaint);
        }
        fill.setStyle(Paint.Style.FILL);
        fill.setAlpha((int) (a * 255f));
        fill.setShader(topShade);
        c.drawRect(0, 0, viewWidth, marginTop + unitScale * 96f, fill);
        fill.setShader(bottomShade);
        c.drawRect(0, viewHeight - unitScale * 150f, viewWidth, viewHeight, fill);
        fill.setShader(null);
        fill.setAlpha(255);
    }

    // ---- the seal: the entry's kanji on a rotated red square ----
    private void drawSeal(Canvas c, long now, float appear, float cx, float cy) {
        float zoom = Ui.span(now, kanjiAt, 300);
        if (zoom < 1f) busy = true;
        if (kanjiNow == null) return;

        float size = 25f * unitScale;
        float scale = Ui.lerp(1.7f, 1f, Ui.outBack(zoom));
        float alpha = appear * Ui.smooth(0f, 0.4f, zoom);

        c.save();
        c.translate(cx, cy);
        c.rotate(-6f);
        c.scale(scale, scale);
        rect.set(-size * 0.5f, -size * 0.5f, size * 0.5f, size * 0.5f);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFFC8261C);
        fill.setAlpha((int) (240f * alpha));
        c.drawRoundRect(rect, 0.16f * size, 0.16f * size, fill);

        // Scales the kanji to 74% of the seal's side and centres it horizontally and on its ascent
        // and descent.
        float kratio = size * 0.74f / kanjiNow.size;
        float kx = -kanjiNow.width * kratio * 0.5f;
        float ky = 0.5f * ((kanjiNow.ascent - kanjiNow.descent) * kratio);
        BrushText.draw(c, kanjiNow, kx, ky, kratio, Ui.BONE, alpha, 1f, 0f);
        c.restore();
    }

    /**
     * Draws one line of text with the shared paint and a shadow that fades with the text;
     * alignment and spacing are reset afterwards, because other code measures with the same paint.
     */
    private void label(Canvas c, String s, float x, float y, float size, int color, float a, float tracking, Paint.Align align, boolean bold) {
        if (a <= 0.004f || s == null) return;
        text.setTypeface(bold ? Ui.condensedBold() : Ui.condensed());
        text.setTextSize(size);
        text.setLetterSpacing(tracking);
        text.setTextAlign(align);
        text.setColor(color);
        text.setAlpha((int) (Ui.clamp01(a) * 255f));
        text.setShadowLayer(3f * unitScale, 0, 1f * unitScale, ((int) (Ui.clamp01(a) * 230f)) << 24);
        c.drawText(s, x, y, text);
        text.setTextAlign(Paint.Align.LEFT);
        text.setLetterSpacing(0f);
    }

    // slanted tag with text; solid = filled, else outlined on a dark backing
    private float tag(Canvas c, String value, float x, float top, float size, int color, float alpha, boolean solid) {
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(size);
        text.setLetterSpacing(0.16f);
        float width = text.measureText(value) + size * 1.5f;
        float height = size * 1.75f;
        float skew = height * 0.22f;
        path.reset();
        path.moveTo(x + skew, top);
        path.lineTo(x + width + skew, top);
        path.lineTo(x + width, top + height);
        path.lineTo(x, top + height);
        path.close();
        if (!solid) {
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF000000);
            fill.setAlpha((int) (Ui.clamp01(alpha) * 96f));
            c.drawPath(path, fill);
        }
        fill.setColor(color);
        fill.setAlpha((int) (Ui.clamp01(alpha) * 255f));
        if (solid) { fill.setStyle(Paint.Style.FILL); c.drawPath(path, fill); }
        else { fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(Math.max(1.5f, 1.3f * unitScale)); c.drawPath(path, fill); fill.setStyle(Paint.Style.FILL); }
        text.clearShadowLayer();
        text.setColor(solid ? Ui.INK : color);
        text.setAlpha((int) (Ui.clamp01(alpha) * 255f));
        c.drawText(value, x + size * 0.75f + skew * 0.5f, top + height * 0.5f + size * 0.36f, text);
        text.setLetterSpacing(0f);
        return width + skew;
    }

    // ---- header: series line, game title, port and version tags ----
    private void drawHeader(Canvas c, long now, float alpha, int color) {
        float in = Ui.outCubic(Ui.span(now, menuEnterAt, 420));
        if (in < 1f) busy = true;
        float tx = marginLeft + 2f * unitScale, cap = marginTop + 13f * unitScale;
        label(c, "NARUTO SHIPPUDEN", tx + 1f * unitScale, cap, 10.5f * unitScale, color, alpha * in, 0.44f, Paint.Align.LEFT, true);
        float titleBase = marginTop + 13f * unitScale + gameTitle.ascent + 9f * unitScale;
        BrushText.draw(c, gameTitle, tx, titleBase, 1f, Ui.BONE, alpha, in, 0.85f);

        float tagY = titleBase + 9f * unitScale;
        float w = tag(c, "NATIVE PC PORT", tx, tagY, 9.5f * unitScale, color, alpha * in, false);
        String version = "BETA 3.0";
        // only prefix "v" when the version starts with a digit
        version = (Character.isDigit(version.charAt(0)) ? "v" : "") + version;
        tag(c, version, tx + w + 7f * unitScale, tagY, 9.5f * unitScale, 0xFFB9B4AC, alpha * in * 0.9f, false);
    }

    // ---- rail one ----
    private void drawList(Canvas c, long now, float ra, int color) {
        c.save();
        c.concat(listM);
        float y = listTop, offset = (1f - ra) * -46f * unitScale;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            float ap = Ui.outCubic(Ui.span(now, menuEnterAt + i * 40L, 300));
            if (ap < 1f) busy = true;

            // Example: an item halfway through its focus easing takes 1 + 0.5 * 1.05 = 1.525
            // pitches.
            float span = listPitch * (it.focus * FOCUS_GROW + 1f);
            it.top = y;
            it.h = span;
            y += span;

            // the opened entry is drawn by drawHero instead
            boolean shut = mode > 0.002f && open != null && it.entry == open;
            float r = ra * ap;
            float x = listX + offset + (1f - ap) * -30f * unitScale;
            // An unfocused title draws at about 0.59 of its focused size, eased by focus.
            float fit = it.fit * Ui.lerp(0.58823526f, 1f, it.focus);
            listCap = it.title.ascent * 0.94f;
            float cap = listCap * fit;
            // The baseline rises with focus by 0.24 pitch, leaving room for the subline beneath.
            float base = it.top + span * 0.5f + cap * 0.5f - listPitch * 0.24f * it.focus;
            float numX = x, tx = x + 30f * unitScale;
            float rawW = it.title.width;
            boolean selected = i == focus && !shut;
            float wake = Ui.span(now, it.strokeOut, 150);
            // The focused item's stroke wipes in over 210 ms; a stroke that lost focus keeps
            // drawing for 150 ms after strokeOut while it fades.
            if (selected || (wake < 1f && it.strokeOut > 0 && !shut)) {
                // brush stroke behind the focused entry, wiped in from the left
                float egg = selected ? Ui.outQuint(Ui.span(now, it.strokeIn, 210)) : 1f;
                // The stroke brightens toward white by up to 13% between 250 ms and 900 ms after
                // focus.
                float dimm = selected ? Ui.smooth(250f, 900f, now - it.strokeIn) : 1f;
                if (selected && (egg < 1f || dimm < 1f) || !selected) busy = true;
                float strokeRight = Math.max(tx + rawW * fit + 96f * unitScale,
                    viewWidth * (portrait ? 0.52f : 0.27f) + x);
                rect.set(x - 34f * unitScale, base - cap - listPitch * 0.34f,
                    strokeRight, base + listPitch * 0.80f);
                int save = c.save();
                c.clipRect(rect.left, rect.top - 4f * unitScale,
                    rect.left + (rect.right - rect.left) * egg, rect.bottom + 4f * unitScale);
                Bitmap img = Ink.stroke(i);
                int att = Ui.mix(strokeColor(accentShown), Ui.WHITE, dimm * 0.13f);
                Ink.field(c, img, rect, att, selected ? 0.2f : Ui.lerp(0.2f, 1f, wake), r);
                c.restoreToCount(save);
            }
            label(c, it.number, numX, base - cap * 0.08f, 10.5f * unitScale, Ui.mix(0xFF9A958C, color, it.focus), r * (0.75f + 0.25f * it.focus), 0.10f, Paint.Align.LEFT, true);

            if (!shut) {
                int ink = Ui.mix(Ui.DIM, Ui.BONE, it.focus);
                BrushText.draw(c, it.title, tx, base, fit, ink, r * (0.88f + 0.12f * it.focus), ap, 0.9f);
            }

            if (it.focus > 0.01f && !shut) {
                label(c, it.sub, tx + 3f * unitScale, base + listPitch * 0.26f + 9f * unitScale, 10.5f * unitScale, Ui.WHITE, it.focus * r * 0.95f, 0.10f, Paint.Align.LEFT, true);
                // spinning star after the focused title
                float spin = (1f - Ui.outCubic(Ui.span(now, it.strokeIn, 520))) * 540f + (now % 14400L) / 40f;
                float d = Math.min(10f * unitScale, cap * 0.42f);
                c.save();
                c.translate(tx + rawW * fit + 20f * unitScale, base - cap * 0.5f);
                c.rotate(spin);
                c.scale(d, d);
                fill.setColor(Ui.BONE);
                fill.setAlpha((int) (it.focus * (r * 255f)));
                c.drawPath(star, fill);
                c.restore();
            }
        }
        c.restore();
    }

    // accent darkened by its own luminance, for brush strokes behind white text
    private static int strokeColor(int accent) {
        float lum = ((accent >> 16) & 0xFF) / 255f * 0.2126f
            + ((accent >> 8) & 0xFF) / 255f * 0.7152f
            + (accent & 0xFF) / 255f * 0.0722f;
        return Ui.mix(accent, 0xFF000000, Ui.smooth(0.36f, 0.72f, lum) * 0.34f + 0.10f);
    }

    // ---- hero: the opened entry's title travels from the list to the section header ----
    private void drawHero(Canvas c, long now, float textIn, int color) {
        if (open == null && mode < 0.002f) return;
        Item focusItem = null;
        int opened = -1;
        for (int i = 0; i < items.size(); i++) {
            Item next = items.get(i);
            if (open != null ? next.entry == open : i == focus) { focusItem = next; opened = i; }
        }
        if (focusItem == null || focusItem.title == null) return;
        if (open == null) return;
        float opening = Ui.smooth(0f, 1f, mode);
        float fitListed = focusItem.fit;
        float szListed = listCap * fitListed;
        float lx = listX + 30f * unitScale, rx = secX + 30f * unitScale;
        float lbase = focusItem.top + focusItem.h * 0.5f + szListed * 0.5f - listPitch * 0.24f;
        pt[0] = lx; pt[1] = lbase; listM.mapPoints(pt);
        float listX0 = pt[0], listY0 = pt[1];
        pt[0] = rx; pt[1] = secTitleBase; secM.mapPoints(pt);
        float bigX = pt[0], bigY = pt[1];
        // The header scale is limited by the title font and by the section width minus 34 units.
        float piece = Math.min(secTitleFont / focusItem.title.size, (secW - 34f * unitScale) / focusItem.title.width);
        float hx = Ui.lerp(listX0, bigX, opening), hy = Ui.lerp(listY0, bigY, opening);
        float hpiece = Ui.lerp(fitListed, piece, opening);

        c.save();
        c.translate(hx, hy);
        c.skew(0f, Ui.lerp(LIST_SKEW, SECTION_SKEW, opening));
        float w = focusItem.title.width * hpiece, ch = listCap * hpiece;
        rect.set(-40f * unitScale, -ch * 0.3f, w + 70f * unitScale, ch * 0.5f);
        float egg = Ui.outQuint(Ui.span(now, sectionEnterAt + 80, 300));
        if (egg < 1f) busy = true;
        int save = c.save();
        c.clipRect(rect.left, rect.top, rect.left + (rect.right - rect.left) * egg, rect.bottom);
        Bitmap img = Ink.stroke(opened + 1);
        int att = strokeColor(accentShown);
        Ink.field(c, img, rect, att, 0.25f, textIn * opening);
        c.restoreToCount(save);
        String number = focusItem.number;
        label(c, number, -30f * unitScale, -ch * 0.08f, 11f * unitScale, color, textIn, 0.10f, Paint.Align.LEFT, true);
        BrushText.draw(c, focusItem.title, 0f, 0f, hpiece, Ui.BONE, textIn, 1f, 0.9f);
        c.restore();
    }

    // ---- rail two ----
    private void drawSection(Canvas c, long now, float ra, int color) {
        c.save();
        c.concat(secM);
        float offset = (1f - ra) * 40f * unitScale;
        float backX = secX + offset;
        // back chevron
        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(2.2f * unitScale);
        fill.setStrokeCap(Paint.Cap.ROUND);
        fill.setColor(Ui.WHITE);
        fill.setAlpha((int) (255f * ra * 0.90f));
        path.reset();
        path.moveTo(backX + 6f * unitScale, secBackBase - 9f * unitScale);
        path.lineTo(backX + 1f * unitScale, secBackBase - 4.5f * unitScale);
        path.lineTo(backX + 6f * unitScale, secBackBase);
        c.drawPath(path, fill);
        fill.setStyle(Paint.Style.FILL);
        label(c, "BACK", backX + 13f * unitScale, secBackBase, 11f * unitScale, Ui.WHITE, ra * 0.90f, 0.20f, Paint.Align.LEFT, true);

        float y = secTop;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            float ap = Ui.outCubic(Ui.span(now, sectionEnterAt + 90L + i * 40L, 280));
            if (ap < 1f) busy = true;
            r.col = secCols == 2 ? i / secPerCol : 0;
            // The second column restarts at secTop.
            if (secCols == 2 && i == secPerCol) y = secTop;
            r.x = secX + r.col * (secColW + secGap);
            r.w = secCols == 2 ? secColW : secW;
            r.y = y;
            // Rows grow with focus, so the rows below move down smoothly as focus changes.
            r.h = secPitch + r.extra * r.focus;
            y += r.h;
            drawRow(c, r, i, now, ra * ap, offset + (1f - ap) * 26f * unitScale, color);
        }
        c.restore();
    }

    /**
     * Draws the row's stroke, its title, then its value by type. Disabled rows draw at 62% alpha
     * with a grey title.
     */
    private void drawRow(Canvas c, Row r, int index, long now, float ra, float offset, int accent) {
        Option o = r.option;
        float focusProgress = r.focus;
        if (r.disabled) ra *= 0.62f;

        // shake after a denied input
        float deniedSpan = Ui.span(now, r.deniedAt, 260);
        float shake = 0f;
        if (deniedSpan < 1f && r.deniedAt > 0) {
            // A decaying wobble of up to 5 units over 260 ms.
            shake = (float) Math.sin(22f * deniedSpan) * (1f - deniedSpan) * 5f * unitScale;
            busy = true;
        }
        float tx = r.x + offset + shake;
        float rx = r.x + r.w + offset;
        // An unfocused title draws at about 0.89 of its focused size.
        float fit = r.fit * Ui.lerp(0.89285713f, 1f, focusProgress);
        float titleCap = secCap * ROW_FOCUS_SCALE * fit;
        float base = r.y + secPitch * 0.5f + titleCap * 0.5f;

        boolean selected = index == rowFocus;
        float wake = Ui.span(now, r.strokeOut, 150);
        if (selected || (wake < 1f && r.strokeOut > 0)) {
            float egg = selected ? Ui.outQuint(Ui.span(now, r.strokeIn, 230)) : 1f;
            if (selected && egg < 1f || !selected) busy = true;
            float lead = secCols == 2 ? 14f * unitScale : 30f * unitScale;
            rect.set(tx - lead, r.y - secPitch * 0.1f, rx + lead * 0.85f, r.y + r.h + secPitch * 0.1f);
            int save = c.save();
            c.clipRect(rect.left, rect.top, rect.left + (rect.right - rect.left) * egg, rect.bottom);
            Ink.field(c, Ink.stroke(index + 1), rect, Ui.mix(accentShown, 0xFF000000, 0.42f),
                selected ? 0.2f : Ui.lerp(0.2f, 1f, wake), ra * 0.78f);
            c.restoreToCount(save);
        }

        BrushText.draw(c, r.title, tx, base, fit, r.disabled ? 0xFFB4AFA6 : Ui.mix(Ui.DIM, Ui.BONE, focusProgress),
            ra * (0.1f * focusProgress + 0.9f), 1f, r.disabled ? 1.5f : 0.9f);

        float changeProgress = Ui.span(now, r.changeAt, 240);
        if (changeProgress < 1f && r.changeAt > 0) busy = true;
        // A changed value pops from 1.16x back to 1x over 240 ms.
        float bump = r.changeAt > 0 ? (1f - Ui.outCubic(changeProgress)) * 0.16f + 1f : 1f;
        float x = valueColumn ? secValueX + offset : rx - r.valueW;
        float cap = r.y + secPitch * 0.5f + valueSize * 0.36f;
        int valueColor = Ui.mix(0xFFD9D5CD, Ui.WHITE, focusProgress);

        switch (o.type) {
            case CHOICE: {
                // A negative value means no choice yet.
                boolean pending = r.lastValue < 0;
                // Inline names replace the plain value as focus rises; names on their own line let
                // the value fade out by focus 0.6.
                float faceFade = r.inline ? 1f - focusProgress : 1f - Ui.smooth(0f, 0.6f, focusProgress);
                if (pending && r.inline) faceFade = 1f;
                if (faceFade > 0.01f && !(pending && r.inline && focusProgress > 0.5f))
                    label(c, r.value, x, cap, valueSize, valueColor,
                        faceFade * ra * 0.92f, 0.07f, Paint.Align.LEFT, true);
                if (focusProgress > 0.01f && r.names != null) {
                    float startX = r.inline ? secValueX + offset : tx + 10f * unitScale;
                    float rowY = r.inline ? cap : r.y + secPitch + r.extra * 0.52f;
                    for (int ii = 0; ii < r.names.length; ii++) {
                        boolean chosen = ii == r.lastValue;
                        float faceX = startX + r.nameX[ii];
                        if (chosen) {
                            // circle drawn around the chosen name
                            float pop = Ui.outCubic(Ui.span(now, Math.max(r.changeAt, r.strokeIn), 260));
                            if (pop < 1f) busy = true;
                            rect.set(faceX - 15f * unitScale, rowY - valueSize * 1.55f,
                                r.nameW[ii] + faceX + 15f * unitScale, rowY + valueSize * 0.85f);
                            int save = c.save();
                            path.reset();
                            path.moveTo(rect.centerX(), rect.centerY());
                            path.arcTo(rect.left - rect.width(), rect.top - rect.height() * 2f,
                                rect.right + rect.width(), rect.bottom + rect.height() * 2f,
                                130f, 360f * pop, false);
                            path.close();
                            if (pop < 0.999f) c.clipPath(path);
                            Ink.field(c, Ink.enso(), rect, accent, 0.20f, ra * focusProgress);
                            c.restoreToCount(save);
                        }
                        String face = r.names[ii];
                        float faceAlpha = ra * focusProgress * (chosen ? 1f : 0.9f);
                        label(c, face, faceX, rowY, valueSize, chosen ? Ui.WHITE : 0xFFE6E2DA, faceAlpha, 0.07f, Paint.Align.LEFT, true);
                    }
                }
                break;
            }
            case SCALE:
                if (focusProgress < 0.99f)
                    label(c, r.value, x, cap, valueSize, valueColor,
                        (1f - focusProgress) * ra * 0.92f, 0.07f, Paint.Align.LEFT, true);
                if (focusProgress > 0.01f) drawScale(c, r, now, ra * focusProgress, tx, rx, bump, accent);
                break;
            case TOGGLE: {
                boolean on = r.lastValue != 0;
                BrushText.Glyphs glyphs = on ? r.stampOn : r.stampOff;
                if (glyphs == null) break;
                // switching on slams the stamp down
                float landProgress = Ui.span(now, r.changeAt, 230);
                float appearProgress = 1f, sx = 0f;
                float dropAlpha = ra;
                if (r.changeAt > 0 && landProgress < 1f) {
                    if (on) {
                        appearProgress = Ui.lerp(1.9f, 1f, Ui.outBack(landProgress));
                        dropAlpha = ra * Ui.smooth(0f, 0.35f, landProgress);
                        sx = (float) Math.sin(40f * landProgress) * (1f - landProgress) * 2.5f * unitScale;
                    }
                    busy = true;
                }
                float pad = glyphs.width + 20f * unitScale, padH = valueSize * 2.15f;
                float padX = valueColumn ? secValueX + offset : rx - pad;
                float padCx = padX + pad * 0.5f + sx, padCy = r.y + secPitch * 0.5f;
                int stampColor = on ? Ui.STAMP_RED : 0xFFBDB8B0;
                c.save();
                c.translate(padCx, padCy);
                c.rotate(-5f);
                c.scale(appearProgress, appearProgress);
                rect.set(-pad * 0.5f, -padH * 0.5f, pad * 0.5f, padH * 0.5f);
                if (on) {
                    fill.setColor(0xFF140708);
                    fill.setAlpha((int) ((focusProgress * 80f + 150f) * dropAlpha));
                    c.drawRoundRect(rect, padH * 0.2f, padH * 0.2f, fill);
                }
                Ink.field(c, Ink.stamp(), rect, stampColor, on ? 0.20f : 0.42f,
                    dropAlpha * (on ? 1f : 0.62f));
                BrushText.draw(c, glyphs, -glyphs.width * 0.5f, glyphs.ascent * 0.47f, 1f,
                    on ? 0xFFFF5A4A : stampColor, dropAlpha * (on ? 1f : 0.72f), 1f, on ? 0.6f : 0.4f);
                c.restore();
                break;
            }
            case ACTION: {
                // The chevron sways by up to 2.2 units while the row is focused.
                float wobble = (float) Math.sin(now / 220.0) * focusProgress * 2.2f * unitScale;
                int nameColor = Ui.mix(0xFFD9D5CD, Ui.WHITE, focusProgress);
                label(c, r.value, x, cap, valueSize, nameColor, ra * (0.15f * focusProgress + 0.85f), 0.07f, Paint.Align.LEFT, true);
                // chevron after the action word
                float ax = x + r.valueW - 8f * unitScale + wobble;
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(2f * unitScale);
                fill.setStrokeCap(Paint.Cap.ROUND);
                fill.setColor(nameColor);
                fill.setAlpha((int) (ra * 255f));
                path.reset();
                path.moveTo(ax, cap - valueSize * 0.74f);
                path.lineTo(ax + valueSize * 0.36f, cap - valueSize * 0.36f);
                path.lineTo(ax, cap + valueSize * 0.02f);
                c.drawPath(path, fill);
                fill.setStyle(Paint.Style.FILL);
                if (focusProgress > 0.5f)
                    busy = busy || now - lastInput < 6000;
                break;
            }
            default:
                text.setTypeface(Ui.body());
                text.setTextSize(valueSize);
                text.setLetterSpacing(0f);
                text.setColor(valueColor);
                text.setAlpha((int) (255f * ra * 0.9f));
                text.setShadowLayer(3f * unitScale, 0, 1f * unitScale, ((int) (Ui.clamp01(ra) * 230f)) << 24);
                c.drawText(r.value, x, cap, text);
                break;
        }
    }

    /**
     * Draws the big percentage with its bump, the render size below it, then the slider track, the
     * filled part up to the value, the slanted handle, the - and + signs and the tick labels. It
     * stores the bar's ends for touch.
     */
    private void drawScale(Canvas c, Row r, long now, float ra, float tx, float rx, float bump, int accent) {
        Option o = r.option;
        float ratio = Ui.clamp01((r.lastValue - o.min) / (float) Math.max(1, o.max - o.min));
        float valueFont = Math.min(34f * unitScale, secPitch * 0.9f + 8f * unitScale);
        String big = r.big;
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(valueFont);
        text.setLetterSpacing(0f);
        // Room for the widest expected figure, so the bar does not resize as the value changes.
        float figureW = Math.max(text.measureText("200%"), 62f * unitScale);
        float figureRight = rx - 2f * unitScale;
        float figureCap = r.y + secPitch * 0.5f;
        float bigY = figureCap + valueFont * 0.62f;
        c.save();
        c.scale(bump, bump, figureRight - figureW * 0.5f, figureCap + valueFont * 0.2f);
        label(c, big, figureRight, bigY, valueFont, Ui.WHITE, ra, 0f, Paint.Align.RIGHT, true);
        c.restore();

        String small = r.small;
        label(c, small, figureRight, bigY + 15f * unitScale, 11f * unitScale, Ui.WHITE, ra * 0.92f, 0.12f, Paint.Align.RIGHT, true);

        float sliderL = tx + 30f * unitScale, sliderR = figureRight - figureW - 46f * unitScale;
        float sliderCy = r.y + secPitch + 13f * unitScale, halfH = 15f * unitScale;
        // bar ends in row coordinates, for touch
        r.barL = sliderL - (tx - r.x);
        r.barR = sliderR - (tx - r.x);
        r.barY = sliderCy;
        rect.set(sliderL - 8f * unitScale, sliderCy - halfH, sliderR + 8f * unitScale, sliderCy + halfH);
        Ink.field(c, Ink.stroke(1), rect, 0xFFB7B2C0, 0.34f, ra * 0.55f);

        float kx = Ui.lerp(sliderL, sliderR, ratio);
        int save = c.save();
        c.clipRect(rect.left, rect.top, kx, rect.bottom);
        Ink.field(c, Ink.stroke(2), rect, accent, 0.14f, ra);
        c.restoreToCount(save);

        // slanted handle with a drop shadow
        float handleH = 17f * unitScale;
        float halfW = 5.5f * unitScale * 0.5f;
        float lean = 5f * unitScale * 0.5f;
        path.reset();
        path.moveTo(kx - halfW + lean, sliderCy - handleH);
        path.lineTo(kx + halfW + lean, sliderCy - handleH);
        path.lineTo(kx + halfW - lean, sliderCy + handleH);
        path.lineTo(kx - halfW - lean, sliderCy + handleH);
        path.close();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF000000);
        fill.setAlpha((int) (150f * ra));
        c.save();
        c.translate(1.5f * unitScale, 1.5f * unitScale);
        c.drawPath(path, fill);
        c.restore();
        fill.setColor(Ui.WHITE);
        fill.setAlpha((int) (255f * ra));
        c.drawPath(path, fill);

        // Each sign dims to half when the value is at that end.
        label(c, "\u2212", sliderL - 24f * unitScale, sliderCy + 7f * unitScale, 23f * unitScale, Ui.WHITE, ra * (r.lastValue > o.min ? 1f : 0.5f), 0f, Paint.Align.CENTER, true);
        label(c, "+", sliderR + 24f * unitScale, sliderCy + 7f * unitScale, 23f * unitScale, Ui.WHITE, ra * (r.lastValue < o.max ? 1f : 0.5f), 0f, Paint.Align.CENTER, true);

        // tick labels under the bar
        float ty = sliderCy + halfH + 12f * unitScale;
        // Ticks at the minimum, 100, 150 and the maximum, each skipped when outside the range; a
        // tick within 2 of the value is highlighted.
        int[] stops = {o.min, 100, 150, o.max};
        for (int k = 0; k < 4; k++) {
            int v = stops[k];
            if (v < o.min || v > o.max) continue;
            float x0 = Ui.lerp(sliderL, sliderR, (v - o.min) / (float) Math.max(1, o.max - o.min));
            boolean cur = Math.abs(r.lastValue - v) <= 2;
            String name = v == 100 ? "100% SCREEN" : v + "%";
            label(c, name, x0, ty, 8.5f * unitScale, cur ? Ui.WHITE : 0xFFC4BFCC, ra * (cur ? 1f : 0.8f), 0.10f, k == 0 ? Paint.Align.LEFT : k == 3 ? Paint.Align.RIGHT : Paint.Align.CENTER, true);
        }
    }

    // ---- summary lines and the notice banner, top right ----
    private void drawSummary(Canvas c, float textIn, int color) {
        float rx = viewWidth - marginRight - 2f * unitScale;
        float y1 = marginTop + (portrait ? 93f : 15f) * unitScale;
        float size = (portrait ? 11f : 12.5f) * unitScale;
        label(c, summary1, rx, y1, size, Ui.WHITE, textIn, 0.10f, Paint.Align.RIGHT, true);
        label(c, summary2, rx, y1 + size * 1.45f, size * 0.86f, Ui.mix(color, Ui.WHITE, 0.78f), textIn * 0.92f, 0.02f, Paint.Align.RIGHT, false);
        if (notice != null) {
            text.setTypeface(Ui.condensedBold());
            text.setTextSize(10.5f * unitScale);
            text.setLetterSpacing(0.16f);
            float nw = text.measureText(notice) + 10.5f * unitScale * 1.5f + 4f * unitScale;
            float tagY = y1 + size * 1.45f + 10f * unitScale;
            tag(c, notice, rx - nw, tagY, 10.5f * unitScale, color, textIn, true);
            // the touch zone is at least 44dp tall
            float nh = 10.5f * unitScale * 1.75f;
            float pad = Math.max(0f, (44f * dens - nh) * 0.5f);
            noticeBox.set(rx - nw - 12f * dens, tagY - pad, viewWidth, tagY + nh + pad);
        } else noticeBox.setEmpty();
    }

    // ---- character name with the seal, or the summoning progress ----
    private void drawName(Canvas c, long now, float textIn, int color) {
        float rx = viewWidth - marginRight - 2f * unitScale;
        float cap;
        if (portrait) {
            float from = wide ? viewHeight - marginBottom - 100f * unitScale : listTop - 16f * unitScale;
            cap = Ui.lerp(from, secBackBase - 30f * unitScale, mode);
        } else {
            cap = viewHeight - marginBottom - 46f * unitScale;
        }
        Row fr = (open != null && rowFocus < rows.size()) ? rows.get(rowFocus) : null;
        // Shown only for an enabled focused row whose option has a previewKey.
        boolean livePreview = fr != null && fr.option.previewKey != null && !fr.disabled;

        BrushText.Glyphs ng = nameGlyphs;
        float adjustY = ng != null && summonText == null ? cap - ng.ascent - 8f * unitScale : cap;

        if (summonText != null) {
            label(c, summonText, rx, adjustY, 12f * unitScale, Ui.WHITE, textIn, 0.04f, Paint.Align.RIGHT, false);
            if (now - summonAt < 1500) busy = true;
        }
        if (ng != null && summonText == null) {
            float szd = Ui.outCubic(Ui.span(now, nameAt + 120, 420));
            if (szd < 1f) busy = true;
            BrushText.draw(c, ng, rx - ng.width, cap, 1f, Ui.BONE, textIn, szd, 0.9f);
            drawSeal(c, now,
                     textIn * szd,
                     rx - ng.width - 24f * unitScale, cap - ng.ascent * 0.48f);
        }
        if (livePreview) {
            // the tag blinks briefly after the previewed value changes
            float blink = Ui.span(now, previewAt, 600);
            // For 600 ms after a previewed change the tag dims and returns three times.
            float labelAlpha = previewAt > 0 && blink < 1f ? 0.55f + 0.45f * (float) Math.abs(Math.cos(blink * Math.PI * 3)) : 1f;
            if (blink < 1f) busy = true;
            text.setTypeface(Ui.condensedBold());
            text.setTextSize(9.5f * unitScale);
            text.setLetterSpacing(0.16f);
            float pw = text.measureText("LIVE PREVIEW");
            tag(c, "LIVE PREVIEW", rx - (pw + 9.5f * unitScale * 1.5f + 4f * unitScale), adjustY - 16f * unitScale, 9.5f * unitScale, color, textIn * labelAlpha * Ui.smooth(0.5f, 1f, mode), true);
        }
    }

    /**
     * Bottom-aligns the layout at bottomY and fades it together with its shadow.
     */
    private void drawHelpLayer(Canvas out, StaticLayout layout, float x, float bottomY, float alpha) {
        if (layout == null || alpha <= 0.004f) return;
        float unit = unitScale;
        out.save();
        out.translate(x + 2f * unit, bottomY - layout.getHeight());
        helpPaint.setAlpha((int) (255f * alpha * 0.95f));
        helpPaint.setShadowLayer(3.5f * unit, 0f, 1f * unit, ((int) (alpha * 240f)) << 24);
        layout.draw(out);
        out.restore();
    }

    // ---- bottom: help text, then touch hints or pad button hints ----
    private void drawBottom(Canvas c, long now, float ra, int color) {
        // old help text fades out while the new one fades in
        float swap = Ui.span(now, helpAt, 160);
        if (swap < 1f) busy = true;
        float bottomY = viewHeight - marginBottom - unitScale * (portrait ? 34f : 6f);
        drawHelpLayer(c, helpOldLayout, marginLeft, bottomY, (1f - swap) * ra);
        drawHelpLayer(c, helpLayout, marginLeft, bottomY, swap * ra);

        float y = viewHeight - marginBottom - 9f * unitScale, size = 10.5f * unitScale;
        if (!padMode) {
            String hintRest = state == ST_SECTION
                ? "TAP TO SELECT  \u00b7  SWIPE TO ADJUST"
                : "TAP TO ENTER  \u00b7  DRAG THE STAGE TO ROTATE";
            if (portrait)
                label(c, hintRest, marginLeft + 2f * unitScale, y, 9.5f * unitScale, 0xFFE2DED6, ra * 0.85f, 0.14f, Paint.Align.LEFT, true);
            else
                label(c, hintRest, viewWidth - marginRight - 2f * unitScale, y, 9.5f * unitScale, 0xFFE2DED6, ra * 0.85f, 0.14f, Paint.Align.RIGHT, true);
            return;
        }
        // pad mode: button chips, left to right in portrait, right to left in landscape
        float px = portrait ? marginLeft + 2f * unitScale : viewWidth - marginRight - 2f * unitScale;
        int dir = portrait ? 1 : -1;
        if (state == ST_SECTION) {
            Row cur = rowFocus < rows.size() ? rows.get(rowFocus) : null;
            boolean adjusts = cur != null && (cur.option.type == Option.Type.CHOICE
                || cur.option.type == Option.Type.SCALE
                || cur.option.type == Option.Type.TOGGLE);
            boolean acts = cur != null && cur.option.type != Option.Type.INFO
                && cur.option.type != Option.Type.SCALE;
            String aLabel = cur != null ? cur.verb : "CHANGE";
            if (portrait) {
                if (adjusts) px = hint(c, px, y, size, 'D', "ADJUST", ra, dir);
                if (acts) px = hint(c, px, y, size, 'A', aLabel, ra, dir);
                hint(c, px, y, size, 'B', "BACK", ra, dir);
            } else {
                px = hint(c, px, y, size, 'B', "BACK", ra, dir);
                if (acts) px = hint(c, px, y, size, 'A', aLabel, ra, dir);
                if (adjusts) hint(c, px, y, size, 'D', "ADJUST", ra, dir);
            }
        } else {
            boolean isPlay = !items.isEmpty()
                && "jogar".equals(items.get(focus).entry.id);
            boolean ready = gameReady;
            String aLabel = isPlay ? (ready ? "PLAY" : "DOWNLOAD") : "ENTER";
            if (portrait) {
                px = hint(c, px, y, size, 'A', aLabel, ra, dir);
                px = hint(c, px, y, size, 'B', "EXIT", ra, dir);
                if (ready) hint(c, px, y, size, 'S', "PLAY", ra, dir);
            } else {
                if (ready) px = hint(c, px, y, size, 'S', "PLAY", ra, dir);
                px = hint(c, px, y, size, 'B', "EXIT", ra, dir);
                hint(c, px, y, size, 'A', aLabel, ra, dir);
            }
        }
    }

    // button chip + caption; key is 'A', 'B', 'S' (start) or 'D' (d-pad left/right).
    // Returns the x where the next chip starts.
    private float hint(Canvas c, float px, float y, float size, char key, String lab, float ra, int dir) {
        text.setTypeface(Ui.condensedBold());
        text.setTextSize(size);
        text.setLetterSpacing(0.14f);
        float lw = text.measureText(lab);
        float cr = 0.92f * size;
        float cw = key == 'S' ? size * 4.4f : key == 'D' ? size * 3f : cr * 2f;
        float reach = cw + 6f * unitScale + lw;
        if (dir < 0) px -= reach;
        float bx = px, cy = y - size * 0.36f;
        fill.setStyle(Paint.Style.FILL);
        int keyRgb = key == 'A' ? 0xFF6AD07A : key == 'B' ? 0xFFF0685C : 0xFFF1EEE8;
        fill.setColor(0xFF000000);
        fill.setAlpha((int) (120f * ra));
        rect.set(bx, cy - cr + 1.5f * unitScale, bx + cw, cy + cr + 1.5f * unitScale);
        c.drawRoundRect(rect, cr, cr, fill);
        fill.setColor(keyRgb);
        fill.setAlpha((int) (255f * ra));
        rect.set(bx, cy - cr, bx + cw, cy + cr);
        c.drawRoundRect(rect, key == 'S' || key == 'D' ? cr * 0.45f : cr,
            key == 'S' || key == 'D' ? cr * 0.45f : cr, fill);
        text.clearShadowLayer();
        text.setColor(Ui.INK);
        text.setAlpha((int) (255f * ra));
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(key == 'S' ? 0.08f : 0f);
        if (key == 'D') {
            // two arrow heads pointing left and right
            float scx = cw * 0.5f + bx, icon = 0.42f * size;
            fill.setColor(Ui.INK);
            fill.setAlpha((int) (255f * ra));
            path.reset();
            path.moveTo(scx - 0.6f * icon, cy - icon);
            path.lineTo(scx - 2f * icon, cy);
            path.lineTo(scx - 0.6f * icon, cy + icon);
            path.close();
            path.moveTo(scx + 0.6f * icon, cy - icon);
            path.lineTo(scx + 2f * icon, cy);
            path.lineTo(scx + 0.6f * icon, cy + icon);
            path.close();
            c.drawPath(path, fill);
        } else {
            c.drawText(key == 'S' ? "START" : key == 'A' ? "A" : "B", cw * 0.5f + bx, y - 0.02f * size, text);
        }
        text.setTextAlign(Paint.Align.LEFT);
        label(c, lab, bx + cw + 6f * unitScale, y, size, Ui.WHITE, ra, 0.14f, Paint.Align.LEFT, true);
        float step = 16f * unitScale;
        return dir < 0 ? px - step : px + reach + step;
    }

    // ---- START: the play title zooms to the middle, then the black cover ----
    private void drawStart(Canvas c, long now) {
        if (state == ST_START && startAt > 0 && !items.isEmpty()) {
            float t = Ui.clamp01((now - startAt) / 700f);
            Item it = items.get(0);
            if (it.title != null && t < 1f) {
                float k = Ui.lerp(1.2f, 3.4f, Ui.inCubic(t)) * Math.min(1f, viewWidth * 0.5f / it.title.width);
                float a = (1f - Ui.smooth(0.45f, 1f, t)) * Ui.smooth(0f, 0.12f, t);
                float bx = viewWidth * 0.5f - it.title.width * k * 0.5f, by = viewHeight * 0.5f + it.title.ascent * k * 0.4f;
                rect.set(bx - 80f * unitScale * k, by - it.title.ascent * k * 1.25f,
                         bx + it.title.width * k + 110f * unitScale * k, by + it.title.ascent * k * 0.45f);
                Ink.field(c, Ink.stroke(0), rect, Ui.mix(accentShown, 0xFF000000, 0.10f), 0.20f, a * 0.9f);
                BrushText.draw(c, it.title, bx, by, k, Ui.BONE, a, 1f, 0.9f);
            }
        }
        // When neither a cover time nor an uncover time has been set, span returns full progress,
        // and nothing is drawn.
        float darkAmount = covered
            ? Ui.span(now, coverAt, 150)
            : 1f - Ui.span(now, uncoverAt, 380);
        if (darkAmount > 0.004f) {
            // while covering, a diagonal black stroke sweeps in before the solid fill
            if (covered && darkAmount < 1f) {
                float d = (float) Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight);
                c.save();
                c.translate(viewWidth * 0.5f, viewHeight * 0.5f);
                c.rotate(portrait ? -58f : -13f);
                rect.set(-d * 0.62f, -d * 0.62f, d * 0.62f, d * 0.62f);
                Ink.field(c, Ink.stroke(0), rect, 0xFF000000, Ui.lerp(1f, 0f, darkAmount), 1f);
                c.restore();
            }
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(0xFF000000);
            fill.setAlpha((int) ((covered ? Ui.smooth(0.55f, 1f, darkAmount) : Ui.clamp01(darkAmount)) * 255f));
            c.drawRect(0, 0, viewWidth, viewHeight, fill);
            if (darkAmount < 1f || !covered) busy = true;
        }
    }

    // ---- intro: black screen opened by a widening diagonal brush stroke ----
    private void drawIntro(Canvas c, long now) {
        if (introAt <= 0) return;
        float t = (now - introAt) / 1000f;
        if (t >= 1.25f) { introAt = 0; return; }
        busy = true;
        float fade = 1f - Ui.smooth(0.95f, 1.25f, t);
        // The black and the stroke share one layer, so the hole cut by the stroke and the final
        // fade apply to the overlay as a whole.
        int save = c.saveLayerAlpha(0, 0, viewWidth, viewHeight, (int) (fade * 255f));
        c.drawColor(0xFF000000);
        float progress = Ui.outCubic(Ui.clamp01((t - 0.12f) / 0.42f));
        if (progress > 0f) {
            float d = (float) Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight);
            float band = Ui.lerp(viewHeight * 0.20f, 1.9f * d, Ui.inCubic(Ui.clamp01((t - 0.4f) / 0.62f)));
            c.save();
            c.translate(viewWidth * 0.5f, viewHeight * 0.5f);
            c.rotate(portrait ? -58f : -13f);
            rect.set(-d * 0.62f, -band * 0.5f, d * 0.70f, band * 0.5f);
            c.clipRect(rect.left, rect.top, rect.left + (rect.right - rect.left) * progress, rect.bottom);
            Ink.hole(c, Ink.stroke(0), rect, Ui.lerp(0.20f, 0.02f, Ui.clamp01((t - 0.5f) / 0.4f)));
            c.restore();
        }
        c.restoreToCount(save);
    }
}
