/*
 * Hosts the 3D launcher menu: building creates the core, a prompt layer, a stage guard, the GL
 * stage, a scene director and the menu view, stacks stage, view and prompts in one FrameLayout,
 * and wires listeners between them. Key and joystick input is reduced to action numbers 0 to 8 and
 * routed either to the active prompt or to the menu. A stage failure, reported by the stage or
 * forced with the "fail" extra, records a notice and hands over to LauncherActivity through
 * openClassic, which sets leaving. From then on, input, focus, new intents and resume skip their
 * work. The built flag guards lifecycle callbacks that touch the views, and a main-thread poll
 * feeds drawn-frame counts to the guard until it reports good.
 */
package com.solsarex.port.s4l.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solsarex.port.Compat;
import com.solsarex.port.GameReturn;
import com.solsarex.port.LauncherActivity;
import com.solsarex.port.Selo;
import com.solsarex.port.s4l.audio.MenuMusic;
import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Option;
import com.solsarex.port.s4l.core.Prompts;
import com.solsarex.port.s4l.core.StageGuard;
import com.solsarex.port.s4l.director.Directors;
import com.solsarex.port.s4l.director.SceneDirector;
import com.solsarex.port.s4l.gl.Stage;
import com.solsarex.port.s4l.gl.StageView;
import com.solsarex.port.ui.WebsiteLinkView;

import java.io.File;

import np.dcc.protect.EntryPoint;

/**
 * The 3D launcher. When the 3D stage cannot come up, it reopens the classic LauncherActivity
 * with a short notice.
 */
public class PalcoActivity extends Activity implements StageView.Listener,
        SceneDirector.Listener, PalcoView.Host
{
    private StageView stage;
    private PalcoView view;
    private PromptView prompts;
    private SceneDirector director;
    private MenuMusic music;
    private LauncherCore core;
    private StageGuard guard;

    /** Notice handed to the classic launcher when the 3D stage fails. */
    private String whyClassic;
    /**
     * Set only by openClassic. Once true, a second openClassic returns at once and most handlers
     * fall through to the default behaviour.
     */
    private boolean leaving;
    /**
     * Turned on near the end of build, after every view, the director and the music exist, so
     * lifecycle callbacks that check it can use them without null checks.
     */
    private boolean built;
    /** Set when the core already started the game during creation; the intro is then skipped. */
    private boolean gameStarted;
    /**
     * True between a successful core.play() and the next onResume. While it is set, onStop
     * requests a garbage collection and the stage does not keep its GL context across pauses.
     */
    private boolean gameLaunched;
    private boolean statsLog;
    private final StringBuilder statsLine = new StringBuilder();

    /**
     * Main-looper handler shared by the frame poll, the stick repeat and the demo progress
     * dismissal; onDestroy clears everything posted to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The intro plays only on the first entry. */
    private static boolean introPlayed;

    static {
        EntryPoint.stub(20);
    }

    /** Refreshes the view and the music folder whenever the core reports a change. */
    private final Runnable coreChanged = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.coreChanged();
            }
            musicFolder();
        }
    };

    /**
     * With no ready core the music gets a null folder instead of a stale path; the menu view is
     * refreshed separately by coreChanged.
     */
    private void musicFolder() {
        if (music != null && core != null) {
            String g = core.ready() ? core.gameDirectory() : null;
            File gf = g != null ? new File(g) : null;
            music.setGameFolder(gf);
        }
    }

    /**
     * Counts frames drawn by the stage and reports them to the guard until it turns good,
     * at most 30 per check.
     */
    private long framesSeen = -1;
    private final Runnable frameWatch = new Runnable() {
        @Override
        public void run() {
            // Copied to a local so the checks and the frameOk calls below all use the same guard
            // object.
            StageGuard g = guard;
            // The poll stops for good once the guard is good or the stage failed, and stops while
            // leaving or paused; onResume restarts it through countGoodFrames.
            if (g == null || stage == null || leaving || guardPaused || stage.failed() || g.good()) {
                return;
            }
            long now = stage.framesDrawn();
            // A baseline of -1 means the first run only records the count. Example: baseline 100,
            // now 150 gives min(50, 30) = 30 frameOk calls; now 110 gives 10.
            if (framesSeen >= 0) {
                long frames = Math.min(now - framesSeen, 30);
                while (frames-- > 0) {
                    g.frameOk();
                }
            }
            framesSeen = now;
            if (!g.good()) {
                // Rechecks every 120 ms until the guard reports good, then posts nothing more.
                main.postDelayed(this, 120);
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The core must exist before build, which hands it the prompts and calls core.onCreate().
        core = new LauncherCore(this);
        build(saved);
        // The fail extra stands in for a stage failure, as the stage itself reports one.
        if (getIntent().getBooleanExtra("fail", false)) {
            // Runs after build has finished, so openClassic sees a complete activity and the usual
            // leaving guard.
            onFailure("fail extra");
        }
    }

    private void build(Bundle saved) {

        /* Let the launcher reach under the display cutout. */
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = Compat.cutoutMode();
        getWindow().setAttributes(lp);

        /* The prompt layer (dialogs, keyboard) lives inside the launcher itself. */
        prompts = new PromptView(this);
        // The prompts and the classic handler are given to the core before core.onCreate(), so
        // anything the core shows or triggers during creation already has them.
        core.setPrompts(prompts);
        core.setClassicHandler(new Runnable() {
            @Override
            public void run() {
                openClassic(true);
            }
        });
        // The result decides, further down, whether the intro may play.
        gameStarted = core.onCreate();

        guard = new StageGuard(this);
        // The guard begins before the stage view is created and the frame poll starts.
        guard.begin();

        stage = new StageView(this);
        stage.setListener(this);
        director = Directors.create();

        view = new PalcoView(this);

        // Children are drawn in the order added: the GL stage at the bottom, the menu view over
        // it, and the prompt layer on top, so dialogs cover the menu.
        FrameLayout root = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(prompts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        /* Pass the cutout insets to the view so its content stays in the safe area. */
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int[] cutout = Compat.cutout(insets);
                view.setInsets(cutout[0], cutout[1], cutout[2], cutout[3]);
                return insets;
            }
        });
        setContentView(root);
        // Attached after setContentView so it is added to the root already on screen.
        WebsiteLinkView.attach(this, root);

        Selo.enforce(this);

        hideSystemBars();

        view.requestFocus();

        director.attach(this, stage, core);
        director.setListener(this);

        /* Menu sounds: optional, and offered only when the director is a real one. */
        SharedPreferences prefs = getSharedPreferences("naruto_s4l", MODE_PRIVATE);
        // Both toggles default to on when the preference has never been written, matching the
        // fallback of 1 in their options.
        director.setSoundEnabled(prefs.getBoolean(KEY_SOUND, true));
        if (Directors.real(director)) {
            view.addSystemOption(soundOption(prefs));
        }

        /* Menu music, played from the game folder on this device. */
        music = new MenuMusic(this);
        music.setEnabled(prefs.getBoolean(KEY_MUSIC, true));
        musicFolder();
        // System options appear in the order added: menu sounds (only with a real director), menu
        // music, then the classic launcher action.
        view.addSystemOption(musicOption(prefs));
        view.addSystemOption(classicOption());

        // The view is bound only after the director is attached and the options are added, so it
        // starts with the full option list.
        view.bind(core, director, stage, prompts, this);

        prompts.setAccentSource(view);

        /* When typing ends, give focus back to the menu and hide the bars again. */
        prompts.setOnTypingEnd(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.requestFocus();
                }
                hideSystemBars();
            }
        });

        prompts.setOnInput(new Runnable() {
            @Override
            public void run() {
                // Each prompt input wakes the stage and plays director sound 0.
                stage.poke();
                director.sound(0);
            }
        });

        core.addListener(coreChanged);
        core.setUpdateListener(new LauncherCore.UpdateListener() {
            @Override
            public void updateAvailable(String title) {
                if (view != null) {
                    // A null title clears the notice; for example "9.9.9" shows as "UPDATE
                    // v9.9.9".
                    view.setNotice(title == null ? null : "UPDATE v" + title);
                }
            }
        });
        // Starts the frame poll with a fresh baseline.
        countGoodFrames();

        built = true;
        Intent in0 = getIntent();
        // An explicit "pad" extra wins; without it pad mode starts only if a physical gamepad or
        // joystick is connected.
        view.setPadMode(in0.getBooleanExtra("pad", controllerConnected()));
        // The intro plays only when the extra allows it (default true), the activity is not being
        // recreated, no earlier instance in this process played it, the core did not start the
        // game, and no page was requested with "open".
        boolean play = in0.getBooleanExtra("intro", true) && saved == null && !introPlayed
                && !gameStarted && !in0.hasExtra("open");
        // Set even when play is false, so a skipped first entry also counts as the intro's one
        // chance.
        introPlayed = true;
        view.start(play);
        // Runs after view.start so openDirect and demo prompts act on a started view.
        applyTestExtras(in0);
    }

    /** Toggle for the menu sounds; it does not change the game's audio. */
    private Option soundOption(final SharedPreferences prefs) {
        Option o = new Option() {
            @Override
            public int value() {
                // Reads the preference on each call instead of caching it, so the shown value
                // follows every set().
                return prefs.getBoolean(KEY_SOUND, true) ? 1 : 0;
            }

            @Override
            public void set(int v) {
                // apply() writes asynchronously; value() still reads the new state because
                // SharedPreferences updates its in-memory copy at once.
                prefs.edit().putBoolean(KEY_SOUND, v != 0).apply();
                director.setSoundEnabled(v != 0);
                // Refreshes the view and the music folder, the same as a core change.
                coreChanged.run();
            }

            @Override
            public String detail() {
                return "Menu sounds (drum, wind, bell). Does not change game audio.";
            }
        };
        o.id = "menu_sound";
        o.title = "Menu sounds";
        o.type = Option.Type.TOGGLE;
        o.group = "Launcher";
        o.fallback = 1;
        return o;
    }

    /** Toggle for the menu music. */
    private Option musicOption(final SharedPreferences prefs) {
        Option o = new Option() {
            @Override
            public int value() {
                return prefs.getBoolean(KEY_MUSIC, true) ? 1 : 0;
            }

            @Override
            public void set(int v) {
                prefs.edit().putBoolean(KEY_MUSIC, v != 0).apply();
                if (music != null) {
                    music.setEnabled(v != 0);
                }
                coreChanged.run();
            }

            @Override
            public String detail() {
                return "Play your game's opening music quietly while this menu is open.";
            }
        };
        o.id = "menu_music";
        o.title = "Menu music";
        o.type = Option.Type.TOGGLE;
        o.group = "Launcher";
        o.fallback = 1;
        return o;
    }

    /** Switches to the classic launcher; it stays the home entry until its own 3D choice. */
    private Option classicOption() {
        Option o = new Option() {
            @Override
            public int value() {
                // An action option has no state: value is always 0 and set does nothing.
                return 0;
            }

            @Override
            public void set(int v) {
            }

            @Override
            public String detail() {
                return "Use the classic launcher from now on. Its first card brings you back here.";
            }

            @Override
            public void run() {
                // Only records the choice in the core; this method does not start LauncherActivity
                // itself.
                core.setClassicLauncher(true);
            }
        };
        o.id = "classic_launcher";
        o.title = "Classic launcher";
        o.type = Option.Type.ACTION;
        o.group = "Launcher";
        o.actionLabel = "Open";
        return o;
    }

    /**
     * Preference keys in the file opened by build; the option getters and build all read them with
     * the same default, true.
     */
    private static final String KEY_SOUND = "s4l_som";
    private static final String KEY_MUSIC = "s4l_musica";

    /**
     * Test extras: open the launcher on a given page, or show a given prompt.
     */
    private void applyTestExtras(Intent in) {
        String open = in.getStringExtra("open");
        if (open != null) {
            // The row defaults to 0 when absent.
            view.openDirect(open, in.getIntExtra("row", 0));
        }
        String demo = in.getStringExtra("demo");
        if (demo != null) {
            // Unknown demo names match no branch and show nothing.
            demo(demo);
        }
    }

    /** Shows a sample of the named prompt type. */
    private void demo(String which) {
        if ("confirm".equals(which)) {
            prompts.confirm("Restore defaults?",
                    "Reset graphics, performance and display settings. Game folder, driver and controls are preserved.",
                    "Restore", "Cancel", new Runnable() {
                @Override
                public void run() {
                    prompts.toast("Confirmed.");
                }
            });
        } else if ("choose".equals(which) || "lista".equals(which)) {
            final String[] items = "lista".equals(which)
                    ? new String[] {"System (phone default)", "Turnip 25.1.0 (R8)",
                            "Turnip 25.0.2 · experimental", "Turnip 24.3.4",
                            "Mesa PanVK 25.2 · experimental", "Vendor driver v762",
                            "Vendor driver v744", "Turnip Gen8 (test)",
                            "+ Import driver (AdrenoTools ZIP)", "Remove a driver"}
                    : new String[] {"System (phone default)", "Turnip 25.1.0 (R8)",
                            "+ Import driver (AdrenoTools ZIP)", "Remove a driver"};
            prompts.choose("GPU driver", items, new Prompts.Choice() {
                @Override
                public void picked(int index) {
                    // The picked index is looked up in the same array shown, so both lists map the
                    // index back to their own entry.
                    prompts.toast("Selected: " + items[index]);
                }
            });
        } else if ("message".equals(which)) {
            prompts.message(null, "This folder does not contain Naruto Storm 4. "
                    + "Select the PC game folder containing NSUNS4.exe and the data folder.");
        } else if ("long".equals(which)) {
            core.showLicenses();
        } else if ("progress".equals(which)) {
            final Prompts.Progress pg =
                    prompts.progress("Importing mod", "Copying files...");
            // The progress prompt closes itself after 8000 ms; if the activity is destroyed first,
            // onDestroy removes this callback and it never runs.
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pg.dismiss();
                }
            }, 8000);
        } else if ("confirmlong".equals(which)) {
            prompts.confirm("The game crashed with Turnip Gen8 V36 (Vulkan 1.4)",
                    "The driver may have caused it. Switch back to the system driver?",
                    "Use system driver", "Keep", new Runnable() {
                @Override
                public void run() {
                    prompts.toast("Confirmed.");
                }
            });
        } else if ("update".equals(which)) {
            /* Simulated update notice; downloads nothing. */
            core.testUpdate("9.9.9",
                    "Test update changes:\n- The update notice is now drawn inside the launcher\n"
                            + "- This test downloads nothing");
        } else if ("note".equals(which)) {
            core.showUpdateNote();
        } else if ("toast".equals(which)) {
            prompts.toast("Checking for updates... a notice will appear shortly if one is available.");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only extras are applied; setIntent is not called, so getIntent() and openClassic still
        // see the extras of the first intent.
        if (built && !leaving) {
            applyTestExtras(intent);
        }
    }

    private void hideSystemBars() {
        Compat.hideBars(getWindow(), true, false, true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs, the keyboard or other windows, any of which can bring
        // the bars back.
        if (hasFocus && built && !leaving) {
            hideSystemBars();
        }
    }

    private void countGoodFrames() {
        // The baseline is reset so frames drawn during a pause are not counted, and any pending
        // poll is removed so at most one runs.
        framesSeen = -1;
        main.removeCallbacks(frameWatch);
        main.post(frameWatch);
    }

    /** Falls back to the classic launcher, passing on the current extras. */
    private void openClassic(boolean play) {
        // The classic handler, the fail extra and a stage failure can each reach this; only the
        // first call starts the classic launcher.
        if (leaving) {
            return;
        }
        leaving = true;
        Intent i = new Intent(this, LauncherActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Forwarding the current extras lets the classic launcher receive the same request
            // this activity was opened with.
            i.putExtras(extras);
        }
        if (play) {
            // Both callers pass true, so these request extras are never forwarded.
            i.removeExtra("play");
            i.removeExtra("prefs");
            i.removeExtra("selectDriver");
        }
        if (whyClassic != null) {
            // Only onFailure sets a reason, so a switch through the classic handler carries no
            // notice.
            i.putExtra("s4lReason", whyClassic);
        }
        // The intro, page, demo and fail extras are meant for this activity only; forwarding
        // "fail" to the classic launcher would serve no purpose.
        i.removeExtra("intro");
        i.removeExtra("open");
        i.removeExtra("demo");
        i.removeExtra("fail");
        try {
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (RuntimeException e) {
            // A failed start is only logged; finish() below still runs, so this activity closes
            // either way.
            Log.e("s4l", "palco: the classic launcher did not open", e);
        }
        finish();
    }

    /* ---------------------------------------------------------------- StageView.Listener */

    @Override
    public void onStats(Stage.Stats s) {
    }

    @Override
    public void onReady(String adapter) {
        Log.i("s4l", "palco: stage ready, " + adapter);
    }

    @Override
    public void onFailure(String reason) {
        Log.e("s4l", "palco: the stage failed (" + reason + "), going to the classic launcher");
        // The guard is built before the stage, so it is normally present; the check covers a
        // failure reported earlier.
        if (guard != null) {
            guard.fail(new RuntimeException(reason));
        }
        whyClassic = "The 3D launcher could not open on this device. This is the classic launcher.";
        openClassic(true);
    }

    /* ---------------------------------------------------------------- PalcoView.Host */

    @Override
    public void summoning(String castId, String name, float progress) {
        // These host callbacks forward straight to the menu view and do nothing while it is
        // missing.
        if (view != null) {
            view.summoning(castId, name, progress);
        }
    }

    @Override
    public void summoned(String castId, String name) {
        if (view != null) {
            view.summoned(castId, name);
        }
    }

    @Override
    public void characterFailed(String castId, String reason) {
        Log.w("s4l", "palco: no character for " + castId + ": " + reason);
        if (view != null) {
            view.characterFailed(castId, reason);
        }
    }

    @Override
    public void play() {
        /* Fade the menu music out before launching; bring it back if the launch fails. */
        if (music != null) {
            // Music fades before the launch attempt; when core.play() reports no launch it is
            // resumed, so the menu never stays silent after a failed start.
            music.fadeOut(0.4f);
        }
        boolean launched = core.play();
        if (!launched && music != null) {
            music.resume();
        }
        if (launched) {
            /* The game takes over: free the scene's memory and let the GL context go on pause. */
            gameLaunched = true;
            // After a launch the scene frees memory and the GL context may be dropped on pause;
            // onResume turns preservation back on when gameLaunched is set.
            director.trimMemory();
            stage.setPreserveEGLContextOnPause(false);
            // No transition animation for the switch to the game.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void noticeTouched() {
        core.offerUpdate();
    }

    private long backAt;

    @Override
    public void backAtMenu() {
        long now = SystemClock.uptimeMillis();
        // Example: a first Back at 10000 ms stores 10000; a second at 12000 ms (2000 < 2600)
        // finishes, while one at 13000 ms (3000) only plays the sound, shows the toast again and
        // restarts the window.
        if (now - backAt < 2600) {
            finish(); /* a second Back within the window leaves */
        } else {
            backAt = now;
            director.sound(2);
            prompts.toast("Press Back again to exit.");
        }
    }

    /* ---------------------------------------------------------------- Lifecycle */

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing to resume when creation did not finish or the activity is handing over to the
        // classic launcher.
        if (!built || leaving) {
            return;
        }
        GameReturn.check(this);
        /* Back from the game: keep the GL context across pauses again. */
        if (gameLaunched) {
            gameLaunched = false;
            // Undoes the false set by play(), so later pauses keep the GL context again.
            stage.setPreserveEGLContextOnPause(true);
        }
        if (guardPaused) {
            guardPaused = false;
            // A guard paused before it turned good begins again, and the frame poll restarts from
            // a fresh baseline.
            guard.begin();
            countGoodFrames();
        }
        stage.onResume();
        director.onResume();
        core.onResume();
        if (music != null) {
            music.resume();
        }
        view.onResumed();
        // A controller connected while paused turns pad mode on, unless the intent fixed the mode
        // with "pad".
        if (controllerConnected() && !getIntent().hasExtra("pad")) {
            view.setPadMode(true);
        }
    }
    /**
     * Set by onPause when it paused an unfinished guard; cleared by onResume when it restarts it.
     */
    private boolean guardPaused;

    @Override
    protected void onPause() {
        if (built) {
            /* A guard that has not turned good yet is paused together with its frame count. */
            if (guard != null && !guard.good()) {
                // A guard that is already good is left alone and gets no further frames.
                guard.pause();
                guardPaused = true;
                main.removeCallbacks(frameWatch);
            }
            // Stops stick repeats and forgets the held direction, so nothing keeps moving after
            // resume and the next stick movement counts as a new direction; the orbit is also
            // zeroed.
            main.removeCallbacks(stickRepeat);
            stickDir = -1;
            view.setOrbit(0f, 0f);
            view.onPaused();
            core.onPause();
            director.onPause();
            if (music != null) {
                music.pause();
            }
            // The stage pauses last, after the view, core, director and music, and before
            // super.onPause().
            stage.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (gameLaunched) {
            // Runs only after a game launch.
            Runtime.getRuntime().gc();
        }
    }

    @Override
    protected void onDestroy() {
        if (built) {
            // Unhooks from the core so its listener and handler no longer point at this destroyed
            // activity.
            core.removeListener(coreChanged);
            core.setClassicHandler(null);
            director.release();
            if (music != null) {
                music.release();
            }
        }
        // Removes every pending post: the frame poll, stick repeats and demo dismissals.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (core != null) {
            core.onActivityResult(request, result, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (built && !leaving) {
            stage.poke();
            // The stage is woken and the view relaid out after a configuration change delivered to
            // the activity.
            view.configChanged();
        }
    }

    private boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices are skipped, so only physical hardware switches pad mode on.
            if (d == null || d.isVirtual()) {
                continue;
            }
            int s = d.getSources();
            // The full source mask must match, not just any shared bit, so a device that shares
            // only the button-class bit with the gamepad mask is not counted.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------------- Input */

    /**
     * Routes keys to the prompts or the menu. While a prompt is typing, only Back, Escape,
     * A, B, Start and left/right reach the menu; every other key goes to the text.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!built || leaving) {
            return super.dispatchKeyEvent(event);
        }
        // While typing, anything outside this list goes to the normal dispatch, so Space and Enter
        // type text instead of confirming.
        if (prompts.typing()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    break;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        int d = action(event.getKeyCode());
        if (d < 0) {
            // Keys with no menu action keep the default dispatch.
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // Without this, the view hierarchy would see an UP for a key whose DOWN it never
            // received.
            return true; // the UP of a handled key is consumed too
        }
        /* Held keys repeat at a throttled rate: faster for left/right inside a section. */
        if (event.getRepeatCount() > 0) {
            // Only actions 0 to 3 (directions) repeat; held confirm, back, start or page keys act
            // once.
            if (d > 3) {
                return true; // only directions repeat
            }
            long now = SystemClock.uptimeMillis();
            // Inside a section, left or right with no active prompt accepts repeats 45 ms apart;
            // every other direction waits 90 ms.
            boolean slow = view.inSection() && (d == 2 || d == 3) && !prompts.active();
            if (now - lastRepeat < (slow ? 45 : 90)) {
                return true;
            }
            lastRepeat = now;
        }
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            // Every routed key except Back turns pad mode on.
            view.setPadMode(true);
        }
        route(d);
        return true;
    }

    /** Sends an action to the active prompt if there is one, otherwise to the menu. */
    private void route(int d) {
        // Each routed action wakes the stage, whether it goes to a prompt or to the menu.
        stage.poke();
        if (prompts.active()) {
            /* Prompts take only directions, confirm and back. */
            if (d <= 5) {
                prompts.key(d);
            }
        } else {
            view.key(d);
        }
    }

    /** Time of the last accepted key repeat. */
    private long lastRepeat;

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (built && !leaving && (event.getSource() & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                /* Left stick and hat move through the menu, repeating while held. */
                float ax = event.getAxisValue(MotionEvent.AXIS_X)
                        + event.getAxisValue(MotionEvent.AXIS_HAT_X);
                float ay = event.getAxisValue(MotionEvent.AXIS_Y)
                        + event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                int dir = -1;
                // Vertical wins ties. Example: ax 0.6, ay -0.7 gives up (0); ax 0.7, ay 0.6 gives
                // right (3); both under 0.55 gives -1.
                if (Math.abs(ay) > 0.55f && Math.abs(ay) >= Math.abs(ax)) {
                    dir = ay < 0 ? 0 : 1;
                } else if (Math.abs(ax) > 0.55f) {
                    dir = ax < 0 ? 2 : 3;
                }
                // Acts only when the direction changes: the new direction is routed at once and
                // repeats after 400 ms; returning to centre (-1) cancels the repeat.
                if (dir != stickDir) {
                    stickDir = dir;
                    main.removeCallbacks(stickRepeat);
                    if (dir >= 0) {
                        view.setPadMode(true);
                        route(dir);
                        main.postDelayed(stickRepeat, 400);
                    }
                }
                /* The right stick orbits the view. */
                view.setOrbit(event.getAxisValue(MotionEvent.AXIS_Z),
                        event.getAxisValue(MotionEvent.AXIS_RZ));
                // Every joystick move event is consumed, including ones that change neither
                // direction nor orbit.
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** Direction the stick is held in right now (-1 for none). */
    private int stickDir = -1;
    private final Runnable stickRepeat = new Runnable() {
        @Override
        public void run() {
            if (stickDir < 0) {
                return;
            }
            route(stickDir);
            // After the first 400 ms delay, a held direction repeats every 90 ms.
            main.postDelayed(this, 90);
        }
    };

    /**
     * Maps a key code to a menu action: 0-3 up, down, left, right; 4 confirm; 5 back; 6 start;
     * 7 and 8 the page-up/page-down keys and shoulder buttons. Returns -1 for other keys.
     */
    private static int action(int key) {
        // Values 0 to 3 double as directions: dispatchKeyEvent repeats only d <= 3, and the
        // joystick routes 0 to 3 the same way.
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 1;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 3;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return 4;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BUTTON_B:
                return 5;
            case KeyEvent.KEYCODE_BUTTON_START:
                return 6;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_BUTTON_L1:
                return 7;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_BUTTON_R1:
                return 8;
            default:
                return -1;
        }
    }
}
