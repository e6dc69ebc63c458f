/*
 * Entry activity that either hands off to another screen or builds the classic launcher from
 * LauncherCore's sections. Unless an s4lReason extra is present, onCreate first routes to the
 * controls intro or to the 3D launcher. Otherwise it creates the core, wires prompts and handlers,
 * builds the hub and the options list, and registers coreChanged. rebuild builds the list and
 * refresh keeps it current: each row adds a Runnable to shown that copies its option's value,
 * detail and disabled state back into the views. The lifecycle methods forward to the core only
 * when it exists, because an instance that handed off never builds one.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Option;
import com.solsarex.port.s4l.core.Section;
import com.solsarex.port.s4l.core.StageGuard;
import com.solsarex.port.s4l.ui.PalcoActivity;
import com.solsarex.port.s4l.ui.PromptView;
import com.solsarex.port.ui.WebsiteLinkView;

import java.util.ArrayList;
import java.util.List;

/** The classic launcher, and the home-screen entry that routes to the 3D launcher. */
public class LauncherActivity extends Activity {
    /**
     * Null when this instance handed off to another screen.
     */
    private LauncherCore core;
    private PromptView prompts;
    private LauncherFx fx;
    private LinearLayout list;
    private TextView play, folder, summary, update;
    /**
     * Display density, used to size the custom drawables.
     */
    private float unit;
    /** The catalog version the cards were built from; a new one rebuilds them. */
    private int structure = -1;
    /** Each shown option reads its value back into its widget and texts. */
    private final List<Runnable> shown = new ArrayList<>();
    /**
     * Registered with the core in onCreate and removed in onDestroy. A structure change rebuilds
     * every card; any other change only refreshes texts and controls.
     */
    private final Runnable coreChanged = () -> {
        if (core.structureVersion() != structure) rebuild();
        else refresh();
    };

    static boolean isGameDirectory(String path) {
        return LauncherCore.isGameDirectory(path);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The notice from a failed 3D launcher is shown here and never bounces back to 3D.
        String reason = getIntent().getStringExtra("s4lReason");
        // The intro is considered only when no failure reason came in, and its own prefs decide
        // whether it is still wanted.
        if (reason == null && ControlsIntroActivity.wanted(getSharedPreferences("naruto", MODE_PRIVATE))) {
            // The core's first-launch migrations run before the intro stores its choices.
            new LauncherCore(this);
            // The intro opens this entry again when it is done.
            handOff(new Intent(this, ControlsIntroActivity.class)
                    .putExtra(ControlsIntroActivity.EXTRA_THEN_LAUNCHER, true));
            // Returns before any view is built, which leaves core null for the lifecycle methods.
            return;
        }
        // With no failure reason and no need for the classic launcher, it forwards to the 3D
        // launcher and carries this intent's extras along.
        if (reason == null && !StageGuard.useClassic(this)) {
            handOff(new Intent(this, PalcoActivity.class).putExtras(getIntent()));
            return;
        }
        unit = getResources().getDisplayMetrics().density;
        core = new LauncherCore(this);
        prompts = new PromptView(this);
        // The prompts and the classic handler are given to the core before its onCreate runs.
        core.setPrompts(prompts);
        core.setClassicHandler(() -> handOff(new Intent(this, PalcoActivity.class)));
        // Runs after the prompts and handler are set, since the core may use them during its
        // onCreate.
        core.onCreate();

        LinearLayout hub = column();
        hub.setBackground(new NbCardDrawable(unit, true));
        hub.setGravity(Gravity.CENTER_HORIZONTAL);
        hub.addView(new NbEmblemView(this), new LinearLayout.LayoutParams(dp(64), dp(64)));
        hub.addView(new NbTitleView(this), new LinearLayout.LayoutParams(-1, -2));
        // The failure notice appears only when a 3D launcher sent a reason.
        if (reason != null) hub.addView(notice(reason));
        // The update notice stays hidden until the update listener receives a title.
        update = notice("");
        update.setVisibility(View.GONE);
        update.setOnClickListener(v -> core.offerUpdate());
        hub.addView(update);
        if (core.trailerEnabled()) {
            // No trailer video ships with the app: the card shows its frame and badge only.
            hub.addView(new TrailerView(this, 0, false, false), new LinearLayout.LayoutParams(-1, dp(110)));
        }
        play = button("", v -> {
            fx(v, LauncherFx.Fx.LIGHTNING);
            core.play();
        });
        hub.addView(play);
        folder = text("", 12f, NbStyle.textDim);
        summary = text("", 12f, NbStyle.text);
        hub.addView(folder);
        hub.addView(summary);
        WebsiteLinkView.attach(this, hub);
        FitLayout fit = new FitLayout(this);
        fit.addView(hub);

        list = column();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        LinearLayout content = new LinearLayout(this);
        content.setPadding(dp(12), dp(12), dp(12), 0);
        // Zero widths with weights split the row 40/60 between the hub and the options list.
        content.addView(fit, new LinearLayout.LayoutParams(0, -1, 0.4f));
        content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 0.6f));

        // Children stack in order: background, content, effect layer, then prompts on top so
        // effects never cover them.
        FrameLayout root = new FrameLayout(this);
        root.addView(new NbBackgroundView(this));
        root.addView(content);
        fx = new LauncherFx(this);
        root.addView(fx);
        root.addView(prompts);
        setContentView(root);

        // Registered after every view exists, because it calls rebuild or refresh.
        core.addListener(coreChanged);
        core.setUpdateListener(title -> {
            // A null title clears the notice.
            update.setText(title == null ? "" : "UPDATE v" + title);
            update.setVisibility(title == null ? View.GONE : View.VISIBLE);
        });
        // First build of the cards and their values.
        rebuild();
    }

    private void handOff(Intent next) {
        startActivity(next);
        // No transition animation, so the hand-off does not flash; finish removes this entry from
        // the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    /** One card per section, after the card that returns to the 3D launcher. */
    private void rebuild() {
        // Stores the version that coreChanged compares against.
        structure = core.structureVersion();
        // shown is cleared along with the views, so no updater refers to a removed row.
        shown.clear();
        list.removeAllViews();
        // A local option that is not one of the core's: value and set do nothing, and run switches
        // the core out of the classic launcher.
        Option back = new Option() {
            public int value() { return 0; }
            public void set(int value) { }
            public String detail() {
                String why = StageGuard.classicReason(LauncherActivity.this);
                return why != null ? why : "This is the classic launcher.";
            }
            public void run() { core.setClassicLauncher(false); }
        };
        back.id = "launcher_3d";
        back.title = "3D launcher";
        back.type = Option.Type.ACTION;
        back.actionLabel = "Open";
        // card already adds itself to the list; the return value is only needed to add the row.
        LinearLayout style = card("LAUNCHER", "Classic or 3D menu.");
        style.addView(row(back));
        for (Section section : core.sections()) {
            LinearLayout card = card(section.title, section.subtitle);
            for (Option option : section.options) card.addView(row(option));
        }
        // Fills the new rows with their current values.
        refresh();
    }

    private void refresh() {
        play.setText(core.playLabel());
        folder.setText(core.folderText());
        summary.setText(core.summary());
        for (Runnable r : shown) r.run();
    }

    private LinearLayout card(String title, String subtitle) {
        LinearLayout card = column();
        card.setBackground(new NbCardDrawable(unit, false));
        card.addView(text(title, 16f, NbStyle.EMBER));
        card.addView(text(subtitle, 12f, NbStyle.textDim));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(10);
        // Each card is added to the list as soon as it is made, so cards appear in creation order.
        list.addView(card, params);
        return card;
    }

    /** Title and value, the option's own control, and its detail (or why it is disabled). */
    private View row(Option o) {
        LinearLayout row = column();
        row.setPadding(0, dp(8), 0, 0);
        // Tags the row with the option id.
        row.setTag(o.id);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(o.title, 15f, NbStyle.text), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView value = text("", 13f, NbStyle.GOLD);
        head.addView(value);
        row.addView(head);
        Runnable control = null;
        switch (o.type) {
            case CHOICE: {
                // The start index is clamped to the names; e.g. a value of 5 with three names
                // selects 2, and -1 selects 0.
                SegmentedSelector selector = new SegmentedSelector(this, o.names, null,
                        Math.max(0, Math.min(o.names.length - 1, o.value())));
                selector.setListener(i -> changed(selector, o, i, LauncherFx.Fx.SPARKLE));
                row.addView(selector);
                // Resyncs the selector from the option on each refresh.
                control = () -> selector.setSelectedQuiet(o.value());
                break;
            }
            case TOGGLE: {
                TriggerSwitch toggle = new TriggerSwitch(this, o.value() != 0);
                toggle.setListener(on -> changed(toggle, o, on ? 1 : 0,
                        on ? LauncherFx.Fx.CHAKRA : LauncherFx.Fx.PUFF));
                head.addView(toggle);
                control = () -> toggle.setOn(o.value() != 0);
                break;
            }
            case SCALE: {
                SeekBar slider = new SeekBar(this);
                // The slider runs from 0 to max minus min, and its progress is offset by min; e.g.
                // min 10 and max 30 give a range of 0 to 20, and progress 5 sets 15.
                slider.setMax(o.max - o.min);
                slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                        // Only user drags apply a value, so the setProgress call in refresh does
                        // not feed back into changed.
                        if (user) changed(s, o, o.min + progress, null);
                    }
                    @Override public void onStartTrackingTouch(SeekBar s) { }
                    // The effect plays only on release; during a drag changed runs with no effect.
                    @Override public void onStopTrackingTouch(SeekBar s) { fx(s, LauncherFx.Fx.WIND); }
                });
                row.addView(slider);
                control = () -> slider.setProgress(o.value() - o.min);
                break;
            }
            // Actions have no control to resync, so control stays null for them.
            case ACTION:
                head.addView(button(o.actionLabel, v -> {
                    fx(v, LauncherFx.Fx.LIGHTNING_SOFT);
                    o.run();
                }));
                break;
            default:
                break;
        }
        TextView detail = text("", 12f, NbStyle.textDim);
        row.addView(detail);
        // Effectively final copy of control for the lambda below.
        Runnable showControl = control;
        shown.add(() -> {
            String v = o.valueText(), why = o.disabledReason();
            // An action's label is on its button already.
            value.setText(v == null || v.equals(o.actionLabel) ? "" : v);
            // A disabled reason replaces the detail and dims the row.
            detail.setText(why != null ? why : o.detail());
            row.setAlpha(why != null ? 0.5f : 1f);
            if (showControl != null) showControl.run();
        });
        return row;
    }

    /** Applies a picked value; a refused one springs back when the row is shown again. */
    private void changed(View control, Option o, int value, LauncherFx.Fx effect) {
        // Sets and then refreshes; the refresh reads value back, so a value the option refused
        // shows its previous state.
        o.set(value);
        if (effect != null) fx(control, effect);
        refresh();
    }

    private void fx(View from, LauncherFx.Fx effect) {
        int[] at = new int[2], origin = new int[2];
        from.getLocationInWindow(at);
        fx.getLocationInWindow(origin);
        // Plays at the control's centre, in the effect layer's coordinates found by subtracting
        // the two window positions.
        fx.play(effect, at[0] - origin[0] + from.getWidth() / 2f, at[1] - origin[1] + from.getHeight() / 2f);
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Side padding clears the card drawable's rod inset plus 14dp.
        int side = (int) NbCardDrawable.rodInset(unit) + dp(14);
        column.setPadding(side, dp(10), side, dp(10));
        return column;
    }

    private TextView text(String value, float sp, int color) {
        return ProUi.text(this, value, sp, color, ProUi.REGULAR);
    }

    /** A notice on a dark plate, readable on the bright card. */
    private TextView notice(String value) {
        TextView notice = text(value, 13f, NbStyle.GOLD);
        notice.setBackground(ProUi.rounded(0xB8080610, dp(6)));
        notice.setPadding(dp(8), dp(4), dp(8), dp(4));
        return notice;
    }

    private TextView button(String label, View.OnClickListener click) {
        NbButtonDrawable shape = new NbButtonDrawable(unit);
        TextView button = ProUi.text(this, label, 14f, NbStyle.onText, ProUi.CONDENSED);
        // The drawable's margin is added to the padding, so the label stays inside the drawn
        // shape.
        int m = (int) shape.margin;
        button.setBackground(shape);
        button.setPadding(m + dp(18), m + dp(6), m + dp(18), m + dp(6));
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(click);
        // Only changes the pressed look and returns false, so the click listener still fires.
        button.setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) shape.setPressedLook(action == MotionEvent.ACTION_DOWN);
            return false;
        });
        return button;
    }

    private int dp(float value) {
        return ProUi.dp(this, value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Not built when this entry handed off to another screen.
        if (core == null) return;
        // Runs before the core resumes.
        GameReturn.check(this);
        core.onResume();
    }

    @Override
    protected void onPause() {
        if (core != null) core.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (core != null) {
            // Unregisters, so the core stops calling into a destroyed activity.
            core.removeListener(coreChanged);
            core.setClassicHandler(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Forwarded only when this instance built a core.
        if (core != null) core.onActivityResult(request, result, data);
    }

    /** Back closes the open prompt first. */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // An open prompt consumes Back first; without prompts, as on an instance that handed off,
        // or when no prompt takes it, the default back runs.
        if (prompts == null || !prompts.key(PromptView.K_BACK)) super.onBackPressed();
    }
}
