/*
 * A three-page introduction to the touch controls that ends with a choice of control style.
 * onCreate builds the view tree once, and show() then refills the text, the dots, the buttons and
 * the stage area for the current page. The first two pages put a scaled Preview of a game screen
 * on the stage, with a live control view drawn over it. The last page offers two Preview cards,
 * one per style. The page and style fields are shared by show(), choice(), mark() and done(), and
 * they are kept across recreation through the instance state. Only done() writes the chosen style
 * and the seen flag to preferences, and it can start LauncherActivity before finishing.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Three-page introduction to the touch controls, ending with the choice of control style. */
public class ControlsIntroActivity extends Activity {
    /**
     * Preference key: wanted() stays true until done() stores true under it.
     */
    static final String KEY_SEEN = "s4_tutorial_botoes";
    /**
     * Intent extra. When it is true, Back on the first page does nothing, the last button reads
     * Start, and done() starts LauncherActivity before finishing.
     */
    static final String EXTRA_THEN_LAUNCHER = "depoisLauncher";
    /**
     * Index of the last page: Skip jumps here, and Next on this page calls done() instead of
     * advancing.
     */
    private static final int PAGE_CHOICE = 2;
    private static final int PAGES = 3;
    /**
     * TITLES and LINES are indexed by page, so each must hold PAGES entries or show() would index
     * past the end.
     */
    private static final String[] TITLES = {"Battle mode", "Story mode", "Choose your buttons"};
    private static final String[][] LINES = {
            {"Analog stick on the left; attack, jump, shuriken and chakra on the right.",
             "Portraits beside Jump switch leaders. LB and RB portraits call supports. Items have their own buttons.",
             "Pause is at the top center of the screen."},
            {"Only the button needed for a cutscene appears when you need to press it.",
             "SKIP appears during the opening. Tap anywhere on the title screen.",
             "Tap the Shadow icon in the top corner to move, resize and hide buttons."},
            {"New controls are designed for Storm 4: each screen shows only the buttons it needs.",
             "Classic controls keep every controller button on screen.",
             "You can change this later under Controls."},
    };

    private SharedPreferences preferences;
    private FrameLayout stage;
    private LinearLayout lines;
    private TextView counter;
    private TextView title;
    private TextView skip;
    private TextView back;
    private TextView next;
    private View[] dots;
    /**
     * Kept within 0..PAGES-1, because onCreate and show() both clamp it before any array lookup.
     */
    private int page;
    /**
     * 0 selects the ShinobiControlsView style and 1 the TouchControlsView style, matching how
     * Preview picks its child.
     */
    private int style;
    /**
     * Read once in onCreate; it fixes the row direction of both content and choice() and decides
     * whether show() resizes the stage.
     */
    private boolean landscape;

    /**
     * True until done() has stored the seen flag, so a caller can use it to decide whether to open
     * this screen.
     */
    static boolean wanted(SharedPreferences preferences) {
        return !preferences.getBoolean(KEY_SEEN, false);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("naruto", MODE_PRIVATE);
        ProUi.setup(this);
        // Any stored value other than 1, including a missing one, maps to style 0.
        style = preferences.getInt("s4_touch_style", 0) == 1 ? 1 : 0;
        // On recreation, the bundle overrides the preferences, so a card picked but not yet saved
        // survives. The page is clamped so a bad value cannot index past the arrays.
        if (saved != null) {
            page = Math.max(0, Math.min(PAGES - 1,
                    saved.getInt("pagina", 0)));
            style = saved.getInt("estilo", style);
        }
        landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF07090D);
        LinearLayout content = new LinearLayout(this);
        // Landscape places the stage to the left of the text column; portrait stacks the stage
        // above it.
        content.setOrientation(landscape
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int margin = dp(landscape ? 22 : 18);
        content.setPadding(margin, landscape ? margin : dp(40), margin,
                margin);

        stage = new FrameLayout(this);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        counter = ProUi.text(this, "", 11f, 0xFFFFA04D,
                ProUi.CONDENSED);
        counter.setLetterSpacing(.14f);
        text.addView(counter);
        title = ProUi.text(this, "", landscape ? 26f : 24f,
                0xFFF2F4F8, ProUi.DISPLAY);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(4);
        text.addView(title, titleParams);
        lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero height lets the bullet list take the spare height, which pushes the
        // dots and the action row to the bottom of the column.
        LinearLayout.LayoutParams linesParams =
                new LinearLayout.LayoutParams(-1, 0, 1);
        linesParams.topMargin = dp(12);
        text.addView(lines, linesParams);

        LinearLayout dotRow = new LinearLayout(this);
        dotRow.setGravity(Gravity.CENTER_VERTICAL);
        // One dot per page; show() recolours them so the current page is orange.
        dots = new View[PAGES];
        for (int i = 0; i < PAGES; i++) {
            dots[i] = new View(this);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(dp(8), dp(8));
            params.rightMargin = dp(7);
            dotRow.addView(dots[i], params);
        }
        text.addView(dotRow);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        skip = button("Skip", false);
        // Skip only moves to the choice page and saves nothing; the user must still press the
        // final button.
        skip.setOnClickListener(value -> show(PAGE_CHOICE));
        back = button("Back", false);
        // show() clamps page - 1, and Back is hidden on page 0 anyway.
        back.setOnClickListener(value -> show(page - 1));
        next = button("Next", true);
        next.setOnClickListener(value -> {
            if (page == PAGE_CHOICE) done();
            else show(page + 1);
        });
        actions.addView(skip);
        // A zero-width spacer with weight 1 absorbs the free width, which keeps Skip at the left
        // and Back and Next at the right.
        actions.addView(new View(this), new LinearLayout.LayoutParams(
                0, 1, 1f));
        LinearLayout.LayoutParams backParams =
                new LinearLayout.LayoutParams(-2, -2);
        backParams.rightMargin = dp(8);
        actions.addView(back, backParams);
        actions.addView(next);
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(12);
        text.addView(actions, actionsParams);

        if (landscape) {
            // The 1.45 : 1 weights give the stage about 59% of the row width left after the
            // margin.
            LinearLayout.LayoutParams stageParams =
                    new LinearLayout.LayoutParams(
                    0, -1, 1.45f);
            stageParams.rightMargin = dp(22);
            content.addView(stage, stageParams);
            content.addView(text, new LinearLayout.LayoutParams(
                    0, -1, 1f));
        } else {
            // Portrait needs a fixed stage height, which starts at the page-0 value; show()
            // replaces it per page.
            content.addView(stage, new LinearLayout.LayoutParams(
                    -1, uprightStage(0)));
            LinearLayout.LayoutParams textParams =
                    new LinearLayout.LayoutParams(-1, 0, 1);
            textParams.topMargin = dp(20);
            content.addView(text, textParams);
        }
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        Compat.hideBars(getWindow(), false, false, true);
        // Must run after every view above exists, since show() writes to counter, title, lines,
        // dots, the buttons and stage. It also redraws the page restored from the bundle.
        show(page);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putInt("pagina", page);
        outState.putInt("estilo", style);
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // Steps back one page while possible. On the first page the activity closes only when it
        // was not opened with EXTRA_THEN_LAUNCHER; otherwise the press is ignored, so that flow
        // cannot be left before a choice is made.
        if (page > 0) show(page - 1);
        else if (!getIntent().getBooleanExtra(
                EXTRA_THEN_LAUNCHER, false)) super.onBackPressed();
    }

    /**
     * A strong button is the filled orange primary action with dark text and wider padding; the
     * others are outlined with light text.
     */
    private TextView button(String label, boolean strong) {
        TextView view = ProUi.text(this, label, 14f,
                strong ? 0xFF14100A : 0xFFF2F4F8, ProUi.MEDIUM);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(strong ? 22 : 16), dp(11), dp(strong ? 22 : 16),
                dp(11));
        view.setBackground(strong ? ProUi.rounded(0xFFFF7A1A, dp(22))
                : ProUi.outlined(0xFF1A2030, dp(22), dp(1), 0x1FFFFFFF));
        ProUi.pressable(view);
        return view;
    }

    /**
     * Clamps the requested page, so show(3) shows page 2 and show(-1) shows page 0. It then
     * rebuilds the bullet rows, dots, button states and stage content, and fades the stage in.
     */
    private void show(int newPage) {
        page = Math.max(0, Math.min(PAGES - 1, newPage));
        counter.setText("CONTROLS  " + (page + 1) + " OF " + PAGES);
        title.setText(TITLES[page]);
        // Earlier rows are removed first, because each call appends a fresh set.
        lines.removeAllViews();
        for (String info : LINES[page]) {
            LinearLayout row = new LinearLayout(this);
            View bullet = new View(this);
            bullet.setBackground(ProUi.rounded(0xFFFF7A1A, dp(3)));
            LinearLayout.LayoutParams bulletParams =
                    new LinearLayout.LayoutParams(dp(6), dp(6));
            bulletParams.topMargin = dp(7);
            bulletParams.rightMargin = dp(10);
            row.addView(bullet, bulletParams);
            TextView line = ProUi.text(this, info, 14.5f, 0xFF9AA3B2,
                    ProUi.REGULAR);
            line.setLineSpacing(dp(3), 1f);
            row.addView(line, new LinearLayout.LayoutParams(
                    0, -2, 1f));
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(9);
            lines.addView(row, rowParams);
        }
        for (int i = 0; i < PAGES; i++) {
            dots[i].setBackground(ProUi.rounded(i == page ? 0xFFFF7A1A : 0x33FFFFFF,
                    dp(4)));
        }
        back.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps Skip's slot in the action row on the last page.
        skip.setVisibility(page < PAGE_CHOICE ? View.VISIBLE
                : View.INVISIBLE);
        // The last page's button reads Start when it leads on to the launcher, and Save otherwise.
        next.setText(page == PAGE_CHOICE
                ? (getIntent().getBooleanExtra(EXTRA_THEN_LAUNCHER, false)
                ? "Start" : "Save")
                : "Next");

        stage.removeAllViews();
        if (!landscape) {
            // Portrait stage height depends on the page, because the choice page stacks two cards.
            // requestLayout is needed for the changed height to take effect.
            stage.getLayoutParams().height = uprightStage(page);
            stage.requestLayout();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER);
        // The preview pages always use style 0, whatever card is selected. Each call builds new
        // views, since the stage was just cleared.
        if (page == 0) stage.addView(
                new Preview(this, Preview.FIGHT, 0), params);
        else if (page == 1) stage.addView(
                new Preview(this, Preview.SCENE, 0), params);
        else stage.addView(choice(), new FrameLayout.LayoutParams(
                -1, -2, Gravity.CENTER));
        // Starting from alpha 0 makes every page change fade in over 180 ms.
        stage.setAlpha(0f);
        stage.animate().alpha(1f).setDuration(180).start();
    }

    /**
     * Portrait stage height in pixels. Width is the screen width minus both side paddings. With
     * dp(n) equal to n on a 360 px screen, width is 324, and a preview page gets round(324 × 0.45)
     * = 146. The choice page gets (round((324 − 16) × 0.45) + 64) × 2 + 12 = (139 + 64) × 2 + 12 =
     * 418.
     */
    private int uprightStage(int current) {
        int width = getResources().getDisplayMetrics().widthPixels
                - dp(18) * 2;
        if (current == PAGE_CHOICE) {
            // Two stacked cards: preview plus caption each, and the gap between them.
            return (Math.round((width - dp(8) * 2) * Preview.SHAPE) + dp(64)) * 2 + dp(12);
        }
        return Math.round(width * Preview.SHAPE);
    }

    /**
     * Builds the two style cards, side by side in landscape and stacked in portrait. Each card
     * shows a FIGHT preview in its own style. A tap only changes the style field and the
     * highlight; nothing is saved until done().
     */
    private View choice() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(landscape
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        String[] names = {"NEW", "CLASSIC"};
        String[] descriptions = {"Shinobi controls  \u00b7  recommended",
                "Classic controls"};
        // The listeners capture this array, and the loop fills both slots before any tap can
        // happen.
        View[] cards = new View[2];
        for (int i = 0; i < 2; i++) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(8), dp(8), dp(8), dp(10));
            card.addView(new Preview(this, Preview.FIGHT, i),
                    new LinearLayout.LayoutParams(-1, -2));
            TextView name = ProUi.text(this, names[i], 15f,
                    0xFFF2F4F8, ProUi.DISPLAY);
            name.setLetterSpacing(.06f);
            LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(-2, -2);
            nameParams.topMargin = dp(8);
            nameParams.leftMargin = dp(4);
            card.addView(name, nameParams);
            TextView description = ProUi.text(this, descriptions[i],
                    12f, 0xFF9AA3B2, ProUi.REGULAR);
            LinearLayout.LayoutParams descParams =
                    new LinearLayout.LayoutParams(-2, -2);
            descParams.topMargin = dp(2);
            descParams.leftMargin = dp(4);
            card.addView(description, descParams);
            final int selected = i;
            card.setOnClickListener(value -> {
                style = selected;
                mark(cards);
            });
            LinearLayout.LayoutParams params = landscape
                    ? new LinearLayout.LayoutParams(0, -2, 1f)
                    : new LinearLayout.LayoutParams(-1, -2);
            // Only the first card gets a margin, which forms the single gap between the two cards.
            if (i == 0) {
                if (landscape) params.rightMargin = dp(12);
                else params.bottomMargin = dp(12);
            }
            cards[i] = card;
            row.addView(card, params);
        }
        // Highlights the current style before any tap, including a style restored from the bundle.
        mark(cards);
        return row;
    }

    /**
     * The card whose index equals style gets the orange 2 dp outline and full opacity; the other
     * is dimmed to 72% with a faint 1 dp outline.
     */
    private void mark(View[] cards) {
        for (int i = 0; i < cards.length; i++) {
            boolean selected = i == style;
            cards[i].setBackground(ProUi.outlined(
                    selected ? 0xFF1E1810 : 0xFF1A2030, dp(14),
                    dp(selected ? 2 : 1),
                    selected ? 0xFFFF7A1A : 0x1FFFFFFF));
            cards[i].setAlpha(selected ? 1f : .72f);
        }
    }

    /**
     * apply() writes the style and the seen flag in the background without blocking the UI thread.
     * The activity finishes in both branches.
     */
    private void done() {
        preferences.edit()
                .putInt("s4_touch_style", style)
                .putBoolean(KEY_SEEN, true)
                .apply();
        if (getIntent().getBooleanExtra(EXTRA_THEN_LAUNCHER, false)) {
            // Opens LauncherActivity as a main launcher entry, and overridePendingTransition(0, 0)
            // suppresses the switch animation.
            startActivity(new Intent(this, LauncherActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER));
            overridePendingTransition(0, 0);
        }
        finish();
    }

    private int dp(float value) {
        return ProUi.dp(this, value);
    }

    /** Non-interactive, scaled-down picture of a game screen with the chosen controls on top. */
    private static final class Preview extends ViewGroup {
        /**
         * Kind selects the backdrop colours and the scene mode of the Shinobi child: SCENE sets
         * mode 2 and MENU sets mode 1.
         */
        static final int FIGHT = 0;
        static final int SCENE = 1;
        static final int MENU = 2;
        /**
         * Height-to-width ratio, equal to TALL / WIDE (720 / 1600 = 0.45).
         */
        static final float SHAPE = .45f;
        /**
         * Fixed virtual screen size: the child is measured and laid out at 1600 × 720 and then
         * drawn scaled down to fit.
         */
        private static final int WIDE = 1600;
        private static final int TALL = 720;
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Shader sky;
        /**
         * Set in onLayout and read in dispatchDraw, so drawing depends on layout having run first.
         */
        private float scale = 1f;
        private float left;
        private float top;

        /**
         * Picks the child control view from style, giving it a listener that ignores every
         * callback, so the preview never drives game input.
         */
        Preview(Context context, int kind, int style) {
            super(context);
            this.kind = kind;
            sky = new LinearGradient(0, 0, 0, TALL,
                    kind == SCENE ? 0xFF1B1030 : 0xFF243457,
                    kind == SCENE ? 0xFF3A1B2E : 0xFF6A4A52,
                    Shader.TileMode.CLAMP);
            setWillNotDraw(false);
            TouchControlsView.Listener none = new TouchControlsView.Listener() {
                @Override public void onState(int jump, int attack,
                        int skill, int crouch, int up, int left, int right) {}
                @Override public void onStretch(boolean active) {}
            };
            View child;
            if (style == 1) {
                child = new TouchControlsView(context, none, false);
            } else {
                ShinobiControlsView view = new ShinobiControlsView(context, none);
                if (kind == SCENE) {
                    view.setMode(2);
                    // The prompt is posted to the view's queue, so it runs after the current UI
                    // work rather than during construction.
                    view.post(() -> view.setScenePrompt(128));
                } else if (kind == MENU) {
                    view.setMode(1);
                }
                child = view;
            }
            addView(child);
        }

        /**
         * A height that is not EXACTLY follows the width: width 324 with UNSPECIFIED gives 146,
         * and with AT_MOST 100 gives min(146, 100) = 100.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) {
                int byRatio = Math.round(width * SHAPE);
                if (MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST) {
                    height = Math.min(byRatio, height);
                } else {
                    height = byRatio;
                }
            }
            setMeasuredDimension(width, height);
            // The child is always measured at the virtual size, whatever size this view ends up
            // with.
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(WIDE, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(TALL, MeasureSpec.EXACTLY));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r,
                int b) {
            getChildAt(0).layout(0, 0, WIDE, TALL);
            float availableWidth = r - l;
            float availableHeight = b - t;
            // The smaller ratio keeps the whole virtual screen visible. For 324 × 146: 324 / 1600
            // = 0.2025 and 146 / 720 ≈ 0.2028, so scale is 0.2025, left is 0 and top is (146 −
            // 145.8) / 2 = 0.1, which centres it.
            scale = Math.min(availableWidth / WIDE,
                    availableHeight / TALL);
            left = (availableWidth - WIDE * scale) * .5f;
            top = (availableHeight - TALL * scale) * .5f;
        }

        private final Path clip = new Path();
        private final RectF frame = new RectF();

        /**
         * The order matters: translate and scale first, so the rounded clip, the backdrop and the
         * children all use virtual coordinates. The backdrop is drawn before super, so the
         * controls appear on top of it.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            frame.set(0, 0, WIDE, TALL);
            clip.rewind();
            clip.addRoundRect(frame, 34f, 34f, Path.Direction.CW);
            canvas.clipPath(clip);
            backdrop(canvas);
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        /**
         * Everything here is in 1600 × 720 virtual units. The ground starts at 66% of the height,
         * with a thin light line on its edge.
         */
        private void backdrop(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(sky);
            canvas.drawRect(0, 0, WIDE, TALL, paint);
            paint.setShader(null);

            paint.setColor(kind == SCENE ? 0xFF120B18 : 0xFF2B2A33);
            canvas.drawRect(0, TALL * .66f, WIDE, TALL, paint);
            paint.setColor(0x22FFFFFF);
            canvas.drawRect(0, TALL * .66f, WIDE, TALL * .664f, paint);

            // Two fighter silhouettes.
            paint.setColor(kind == SCENE ? 0xFF09060D : 0xFF14151C);
            // Each figure is a head circle above a rounded body at 40% and 62% of the width.
            float[] figures = {WIDE * .40f, WIDE * .62f};
            for (float x : figures) {
                canvas.drawCircle(x, TALL * .445f, 26f, paint);
                frame.set(x - 30f, TALL * .48f, x + 30f, TALL * .70f);
                canvas.drawRoundRect(frame, 22f, 22f, paint);
            }

            // Resets frame to the full screen after the figures reused it.
            frame.set(0, 0, WIDE, TALL);
            // Scenes get black letterbox bands on the top and bottom 9%. Other kinds get two
            // health bars, each inset from a different end so they look unequal.
            if (kind == SCENE) {
                paint.setColor(0xFF000000);
                canvas.drawRect(0, 0, WIDE, TALL * .09f, paint);
                canvas.drawRect(0, TALL * .91f, WIDE, TALL, paint);
            } else {
                for (int side = 0; side < 2; side++) {
                    float barLeft = side == 0 ? WIDE * .10f : WIDE * .58f;
                    float barRight = barLeft + WIDE * .32f;
                    paint.setColor(0xAA000000);
                    canvas.drawRoundRect(barLeft - 4, TALL * .06f,
                            barRight + 4, TALL * .096f, 10f, 10f, paint);
                    paint.setColor(0xFFE2B33C);
                    canvas.drawRoundRect(barLeft + (side == 0 ? 0 : WIDE * .09f),
                            TALL * .066f,
                            barRight - (side == 0 ? WIDE * .06f : 0),
                            TALL * .09f, 7f, 7f, paint);
                }
            }
        }

        /**
         * Intercepts every touch so the control child never sees one.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }

        /**
         * Returning false passes the touch up to the parent, so a choice card's click listener
         * still fires.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /** Looping animation of a menu being navigated with the stick and confirmed with A. */
    private static final class MenuFilm extends View {
        /**
         * The loop draws a row for each item, though the animated selection only moves over the
         * first three.
         */
        private static final String[] ITEMS = {"Story", "Adventure", "Free battle",
                "Online", "Collection"};
        /**
         * One full animation loop lasts 5.2 s, and time is taken modulo this.
         */
        private static final long ROUND_MS = 5200L;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final Path clip = new Path();
        private final long startedAt = SystemClock.uptimeMillis();
        private Shader sky;
        /**
         * -1 forces the gradient to be built on the first draw.
         */
        private float skyTop = -1f;
        private float skyTall;

        MenuFilm(Context context) {
            super(context);
            text.setTypeface(ProUi.MEDIUM);
        }

        /**
         * Smoothstep on a clamped time: 0.5 maps to 0.5 and 0.25 maps to 0.15625.
         */
        private static float ease(float time) {
            float value = Math.max(0f, Math.min(1f, time));
            return value * value * (3f - 2f * value);
        }

        @Override protected void onDraw(Canvas canvas) {
            float availableWidth = getWidth();
            float availableHeight = getHeight();
            // Fits the largest centred 16:9 box: a 400 × 300 view gives width min(400, 533.3) =
            // 400, height 225 and y = 37.5.
            float width = Math.min(availableWidth,
                    availableHeight * 16f / 9f);
            float height = width * 9f / 16f;
            float x = (availableWidth - width) * .5f;
            float y = (availableHeight - height) * .5f;
            box.set(x, y, x + width, y + height);
            canvas.save();
            clip.rewind();
            clip.addRoundRect(box, height * .047f, height * .047f,
                    Path.Direction.CW);
            canvas.clipPath(clip);
            paint.setStyle(Paint.Style.FILL);
            // The gradient uses absolute y, so it is rebuilt only when the box moves or changes
            // height.
            if (sky == null || skyTop != y || skyTall != height) {
                sky = new LinearGradient(0f, y, 0f, y + height,
                        0xFF1D2A4A, 0xFF4A2C3C, Shader.TileMode.CLAMP);
                skyTop = y;
                skyTall = height;
            }
            paint.setShader(sky);
            canvas.drawRect(box, paint);
            paint.setShader(null);

            long elapsed = (SystemClock.uptimeMillis() - startedAt)
                    % ROUND_MS;
            float progress = elapsed / (float) ROUND_MS;
            // The selection moves during the first 45% of the loop. At progress 0.225 the time is
            // 0.5, the ramp is 0.5, and (int)(2.999 × 0.5) = 1 selects the second row; it reaches
            // row 2 only near the end of that span.
            float selectionTime = Math.max(0f,
                    Math.min(1f, progress / .45f));
            float selectionRamp = selectionTime * selectionTime
                    * (3f - 2f * selectionTime);
            int selected = Math.min(2,
                    (int) (2.999f * selectionRamp));
            float rowHeight = height * .105f;
            float rowX = x + width * .09f;
            float rowY = y + height * .16f;
            float rowWidth = width * .40f;
            text.setTextSize(height * .052f);
            for (int row = 0; row < ITEMS.length; row++) {
                float top = rowY + row * rowHeight * 1.16f;
                box.set(rowX, top, rowX + rowWidth, top + rowHeight);
                boolean active = row == selected;
                paint.setColor(active ? 0xFFFF7A1A : 0x66000000);
                canvas.drawRoundRect(box, rowHeight * .30f,
                        rowHeight * .30f, paint);
                text.setColor(active ? 0xFF14100A : 0xFFE8ECF4);
                // Centres the text vertically: ascent is negative, so subtracting half of ascent
                // plus descent moves the baseline down from the row middle.
                float baseline = top + rowHeight * .5f
                        - (text.ascent() + text.descent()) * .5f;
                canvas.drawText(ITEMS[row], rowX + rowHeight * .5f,
                        baseline, text);
            }

            float barHeight = height * .085f;
            float barTop = y + height * .885f;
            paint.setColor(0xB0000000);
            canvas.drawRect(x, barTop, x + width, barTop + barHeight, paint);
            float aX = x + width * .66f;
            float bX = x + width * .86f;
            float centerY = barTop + barHeight * .5f;
            // The press highlight shows between 62% and 80% of the loop, from 3224 ms to 4160 ms
            // of the 5200 ms loop.
            boolean confirming = progress > .62f && progress < .80f;
            if (confirming) {
                paint.setColor(0x55FFFFFF);
                canvas.drawRoundRect(
                        aX - barHeight * .34f * 1.7f,
                        barTop + barHeight * .08f,
                        aX + width * .165f,
                        barTop + barHeight * .92f,
                        barHeight * .4f, barHeight * .4f, paint);
            }
            drawButton(canvas, aX, centerY, barHeight * .34f,
                    0xFF4CAF50, "A", "Confirm");
            drawButton(canvas, bX, centerY, barHeight * .34f,
                    0xFFE5322D, "B", "Back");

            // Finger swipes down the list, then moves onto the A button.
            float stickY = y + height * .26f;
            float stickEndY = y + height * .56f;
            float dragX = aX;
            float dragY = centerY;
            if (progress < .45f) {
                dragY = stickY + (stickEndY - stickY) * ease(progress / .45f);
                paint.setColor(0x40FFFFFF);
                paint.setStrokeWidth(height * .012f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(aX, stickY, aX, dragY, paint);
                paint.setStyle(Paint.Style.FILL);
            } else if (progress < .62f) {
                float travelProgress = ease((progress - .45f) / .17f);
                dragX = aX + width * .07f * travelProgress;
                dragY = stickEndY + (centerY - stickEndY) * travelProgress;
            } else {
                dragX = aX + width * .07f;
            }
            // The finger is drawn smaller and brighter while swiping or pressing, and larger and
            // fainter while moving or resting.
            float radius = height * (confirming || progress < .45f
                    ? .050f : .058f);
            paint.setColor(confirming || progress < .45f
                    ? 0xCCFFFFFF : 0x77FFFFFF);
            canvas.drawCircle(dragX, dragY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(height * .008f);
            paint.setColor(0xFFFFC93C);
            canvas.drawCircle(dragX, dragY, radius * 1.45f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
            // Requests another frame every time it draws, so the loop keeps running while the view
            // is shown.
            postInvalidateOnAnimation();
        }

        /**
         * Draws a filled circle with its glyph centred inside, and the label starting half a
         * radius past the circle's right edge, both centred on y.
         */
        private void drawButton(Canvas canvas, float x, float y,
                float radius, int color, String glyph, String name) {
            paint.setColor(color);
            canvas.drawCircle(x, y, radius, paint);
            text.setColor(0xFFFFFFFF);
            text.setTextSize(radius * 1.25f);
            canvas.drawText(glyph, x - text.measureText(glyph) * .5f,
                    y - (text.ascent() + text.descent()) * .5f, text);
            text.setTextSize(radius * 1.35f);
            canvas.drawText(name, x + radius * 1.5f,
                    y - (text.ascent() + text.descent()) * .5f, text);
        }
    }
}
