/*
 * Directs the launcher's 3D stage. It picks a character code for the focused menu entry, loads it
 * through a CharacterLoader or reuses a parsed copy from a small least-recently-used map, and
 * shows it in one of two alternating actor slots with an entrance. It then frames the camera into
 * a normalised screen area for the menu or a settings section. Loader callbacks post Arrive,
 * Progress and failure runnables back to the main Handler, and a serial counter bumped by dismiss,
 * settle and release marks every older load as stale. Public entry points do nothing until attach
 * has run, and most timers are Runnable fields that the lifecycle, intro, start close-up and
 * section calls post and cancel. Stage effects are queued as FxJob objects, and quality is rebuilt
 * from defaults, economy mode and the launcher's own settings whenever something relevant changes.
 */
package com.solsarex.port.s4l.scene;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Option;
import com.solsarex.port.s4l.director.SceneDirector;
import com.solsarex.port.s4l.gl.Camera;
import com.solsarex.port.s4l.gl.CharacterLoader;
import com.solsarex.port.s4l.gl.CharacterRenderer;
import com.solsarex.port.s4l.gl.GlUtil;
import com.solsarex.port.s4l.gl.Quality;
import com.solsarex.port.s4l.gl.SceneFx;
import com.solsarex.port.s4l.gl.Stage;
import com.solsarex.port.s4l.gl.StageView;
import com.solsarex.port.s4l.model.CharacterData;
import com.solsarex.port.s4l.model.Clip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The scene director: decides which character stands on the launcher's
 * stage, how it enters and leaves, and how the camera frames it in the
 * menu and in the settings sections.
 */
public final class Director implements SceneDirector {

    private static final String TAG = "s4l";

    /** Delay between a tab flip and the settle that brings the next character. */
    private static final long DEBOUNCE_MS = 130L;

    // ---- effect kinds understood by FxJob --------------------------

    private static final int FX_SEAL_SET = 0;       // x y radius progress alpha
    /**
     * These kind codes, together with the one above, are switched on in FxJob.run; each kind reads
     * a fixed count of floats, so an fx call must pass at least that many values.
     */
    private static final int FX_SEAL_PROGRESS = 1;  // fraction
    private static final int FX_SEAL_FADE = 2;      // seconds
    private static final int FX_SMOKE = 3;
    private static final int FX_FLASH = 4;
    private static final int FX_INK_CUT = 5;
    private static final int FX_INK_FROM = 6;
    private static final int FX_INK_SET = 7;
    private static final int FX_FLASH_IN = 8;
    private static final int FX_SEAL_PLAY = 9;
    private static final int FX_BOLT = 10;          // lightning strike

    // ---- idle loop orders, by requested role -------------------------

    private static final int[] ORDER_SELECT = { 4, 1, 10, 11 };
    /**
     * Each order lists the clip roles loop() tries in turn, and the first role the character has a
     * clip for wins; loop uses HOLD for role 10, IDLE for 1, WIN for 11 and the select order above
     * for any other role.
     */
    private static final int[] ORDER_HOLD = { 10, 4, 1, 11 };
    private static final int[] ORDER_IDLE = { 1, 4, 10, 11 };
    private static final int[] ORDER_WIN = { 11, 10, 4, 1 };

    /**
     * Height assumed before a real height is known; camera distances elsewhere divide by the same
     * 1.73, so a character of this height gets the base distance.
     */
    private static final float DEFAULT_HEIGHT = 1.73F;
    /**
     * Radius passed to the empty-stage seal, the loading-progress seal and the entrance seal
     * alike.
     */
    private static final float SEAL_RADIUS = 1.45F;
    /** How long an old character takes to vanish before the next one is settled. */
    private static final float VANISH = 0.24F;

    /**
     * Every delayed step in this class is posted here, and release() drops them all at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Activity activity;
    private StageView stage;
    private LauncherCore core;
    private SceneDirector.Listener listener;

    /**
     * Used as two actor slots, 0 and 1; settle alternates between them so one character can vanish
     * while the next one arrives.
     */
    private final CharacterRenderer characters = new CharacterRenderer();

    private CharacterLoader loader;
    /**
     * Game directory the current loader was built for; ensureLoader and coreChanged compare it
     * with the core's directory to replace the loader when the folder moves.
     */
    private String loaderDir;
    private MenuSounds sounds;

    // ---- parsed characters, least recently used first ----------------

    private final LinkedHashMap<String, CharacterData> memory =
            new LinkedHashMap<String, CharacterData>(8, 0.75F, true);
    /**
     * Capacity of memory, set to 2 or 4 by attach from total RAM; preloadRun only preloads when it
     * is at least 3. The map above is in access order, so its first key is always the least
     * recently used one that remember evicts.
     */
    private int memoryLimit = 4;
    /**
     * Heights of every code ever remembered; unlike memory it is never cleared, so expectedHeight
     * can still frame a code whose parsed data has been dropped.
     */
    private final HashMap<String, Float> heights = new HashMap<String, Float>();
    /** Codes the player's game does not contain. */
    private final HashSet<String> missing = new HashSet<String>();
    /** What each entry actually resolved to. */
    private final HashMap<String, String> resolved = new HashMap<String, String>();
    /** Character codes the player picked per entry. */
    private final HashMap<String, String> chosen = new HashMap<String, String>();

    // ---- state -------------------------------------------------------

    private volatile int serial;
    /**
     * attached is set by attach and never cleared; released is set once by release, after which
     * the entry points and most runnables return early.
     */
    private boolean attached;
    private boolean gameOk;
    /**
     * Power-saving state decided by checkPower; it lowers the default quality and stops idle
     * gestures and preloading.
     */
    private boolean economy;
    private boolean released;
    /**
     * Set by trimMemory after it emptied the stage; onResume then posts a settle to bring a
     * character back, and settle clears it.
     */
    private boolean trimmed;
    /**
     * True below 4200 MiB of total memory; it lowers memoryLimit to 2 and default textures to 0.
     */
    private boolean lowRam;

    /**
     * Focused menu entry id; entry() falls back to the first listed entry whenever Cast does not
     * know it.
     */
    private String entryId = "jogar";
    /** The entry whose character is being loaded. */
    private String requestEntry;
    /** The entry whose character is on stage. */
    private String shownEntry;
    /**
     * Code of the latest arrival; dismiss keeps it, so tune() keeps using that character's tuning
     * until the next one arrives, and it is the fallback code only before the first.
     */
    private String shownCode;
    private CharacterData shownData;
    /**
     * Slot used by the latest settle; -1 until the first one, so the first character always lands
     * in slot 0.
     */
    private int lastPlace = -1;
    /** Slot of the character on stage, -1 when empty. */
    private int shown = -1;
    /**
     * Height after arrive's scale-down; expectedHeight returns it whenever a slot is shown.
     */
    private float shownHeight = DEFAULT_HEIGHT;
    /** When each slot's vanish ends. */
    private final long[] vanishEnd = new long[2];
    /** Occupancy counter per slot, so a late free does not hit a new occupant. */
    private final int[] placeUse = new int[2];
    /**
     * Uptime at which the current entrance ends; poses, reactions and closeSection wait for it so
     * an entrance clip is not cut.
     */
    private long entranceEnd;
    /**
     * True while a loading-progress seal is drawn; arrive, failed and dismiss fade it out.
     */
    private boolean sealOn;
    /**
     * True while the seal marks a stage with no usable game folder; the next settle with a ready
     * game fades it.
     */
    private boolean emptySeal;
    /**
     * Whether the environment was last applied in its studio form for the shadows preview;
     * closeSection restores the plain environment when it is set.
     */
    private boolean studio;

    /**
     * Chooses section or menu framing, idle role and timers: the tracker runs only in a section,
     * gestures only outside one.
     */
    private boolean section;
    private Option focus;
    /**
     * Index into react's candidate list; -1 makes the first reaction pick index 0, and each
     * arrival resets it.
     */
    private int lastReaction = -1;
    /**
     * Times of the last three entry flips, oldest first; settle counts three flips within 600 ms
     * as fast flipping.
     */
    private final long[] flips = new long[3];
    /**
     * Time of the last ink cut; settle wants more than 1300 ms between two.
     */
    private long lastInk;
    /**
     * Time of the last charge glow; react glows at most once per 450 ms.
     */
    private long lastCharge;
    /** The current animation owns the body until this time. */
    private long busyUntil;
    /**
     * Any orientation other than landscape counts as portrait here; it picks areas, field of view
     * and yaw throughout.
     */
    private boolean portrait;
    /** Normalised screen areas (x0, y0, x1, y1) the character is framed into. */
    private final float[] menuArea = { 0.40F, 0.05F, 0.97F, 0.95F };
    /**
     * Default landscape areas; applyPortraitAreas and setLayout overwrite both arrays in place,
     * and frame and applyShade read them.
     */
    private final float[] sectionArea = { 0.52F, 0.00F, 1.00F, 1.00F };
    /**
     * Round-robin counter over the gesture candidates; it only grows and is taken modulo the list
     * size at use.
     */
    private int gestureTurn;
    /**
     * Uptime of the last player interaction; gestureRun stops after 100 s without one.
     */
    private long lastActivity;

    /**
     * Scratch buffer filled by Actor.head; only its first three values are read here.
     */
    private final float[] head = new float[4];
    /**
     * Last quality handed to the stage; applyQuality skips setQuality when the new one compares
     * equal field by field.
     */
    private final Quality applied = new Quality();
    /**
     * One reusable pose, filled by introPose, playStart and frame just before each camera call.
     */
    private final Camera.Pose pose = new Camera.Pose();
    /**
     * Output buffer of accentLinear, overwritten on every call, so callers read it before calling
     * again.
     */
    private final float[] accent = new float[3];

    /**
     * Head position the section camera last aimed at; trackRun reframes once the head has moved
     * farther than 0.035 units from it.
     */
    private float aimX, aimY, aimZ;

    private boolean introActive;
    private long introStart;
    /**
     * Callback a caller waits on after an intro or start close-up; firePending clears it before
     * running it, so it runs at most once.
     */
    private Runnable pending;
    /** While the intro crane runs, camera moves last at least until this time. */
    private long craneUntil;
    /** A character may not arrive before this time. */
    private long arriveNotBefore;
    /**
     * Stage frame count when playIntro began; introDrawn waits for two more frames past it.
     */
    private long introFrames;

    /**
     * Lab switch that makes gameReady report no game.
     */
    private boolean labNoGame;
    /** Lab override of the power heuristic: 0 auto, positive on, negative off. */
    private int labEconomy;
    private boolean soundOn = true;
    /**
     * False until the first setQuality, so the first applyQuality always reaches the stage even
     * when it equals the blank applied copy.
     */
    private boolean qualityGiven;
    private boolean resumed;
    /**
     * True from playStart until firePending or restoreAfterStart ends the close-up; framing,
     * gestures, tracking and orbiting stand down meanwhile.
     */
    private boolean startActive;
    /**
     * True after the close-up finished until restoreAfterStart undoes it, which happens through
     * restoreRun after 1600 ms, on the next resume, or on an entry or section change.
     */
    private boolean startDone;

    /**
     * Reframes the current shot over 0.35 s; setLayout posts it 120 ms after its own immediate
     * shot, and it stands down while the start close-up owns the camera.
     */
    private final Runnable reshotRun = new Runnable() {
        @Override public void run() {
            if (released || startActive) return;
            shot(0.35F);
        }
    };

    /**
     * Starts the intro crane once the stage has drawn two frames past introFrames, polling every
     * 30 ms until then. It snaps to the crane's start pose, moves to the menu shot over 1.7 s,
     * sets craneUntil so later framing cannot shorten that move, and lets the character arrive 430
     * ms into it.
     */
    private final Runnable introDrawn = new Runnable() {
        @Override public void run() {
            if (!introActive || released) return;
            // Wait until the stage has drawn a couple of frames since the intro began.
            if (stage.framesDrawn() < introFrames + 2L) {
                main.postDelayed(this, 30L);
                return;
            }
            // One timestamp for both deadlines, so craneUntil and arriveNotBefore share a base.
            final long t0 = SystemClock.uptimeMillis();
            introPose();
            craneUntil = t0 + 1700L;
            menuShot(1.70F);
            arriveNotBefore = t0 + 430L;
        }
    };

    /** The intro must always end, even when nothing arrives. */
    private final Runnable introDeadline = new Runnable() {
        @Override public void run() {
            if (!introActive) return;
            if (arriveNotBefore == Long.MAX_VALUE) arriveNotBefore = 0L;
            firePending();
        }
    };

    /**
     * Fires 610 ms into the close-up: a flash tinted 20 percent toward the entry's accent, so a
     * linear accent channel of 1.0 gives 1.2.
     */
    private final Runnable startFlash = new Runnable() {
        @Override public void run() {
            if (!startActive) return;
            float[] tint = accentLinear();
            fx(FX_FLASH_IN, tint[0] * 0.2F + 1.0F, tint[1] * 0.2F + 1.0F,
                    tint[2] * 0.2F + 1.0F, 1.15F, 0.36F, 4.0F, 0.60F);
        }
    };
    /**
     * Ends the close-up at 1080 ms; firePending runs the waiting callback and moves startActive
     * over to startDone.
     */
    private final Runnable startEnd = new Runnable() {
        @Override public void run() {
            if (startActive) firePending();
        }
    };

    /**
     * Posted 1600 ms after the close-up ends and eases back to the normal shot; onPause cancels
     * it, and onResume then restores instantly instead.
     */
    private final Runnable restoreRun = new Runnable() {
        @Override public void run() {
            if (resumed && startDone) restoreAfterStart(false);
        }
    };

    /**
     * Ends the intro once a character has arrived (320 ms later) or the stage was found empty (700
     * ms later).
     */
    private final Runnable introFire = new Runnable() {
        @Override public void run() {
            if (introActive) firePending();
        }
    };

    /**
     * Posted by most callers that want a character on stage, so a burst of requests collapses into
     * one settle after removeCallbacks.
     */
    private final Runnable settleRun = new Runnable() {
        @Override public void run() { settle(false); }
    };

    /** Poses the section character once its entrance has ended. */
    private final Runnable poseRun = new Runnable() {
        @Override public void run() {
            if (released || shown < 0 || !section) return;
            sectionPose(false);
        }
    };

    /**
     * Takes the camera from the wide shot used for a role 6 reaction back to the section shot
     * shortly before that clip ends.
     */
    private final Runnable backShotRun = new Runnable() {
        @Override public void run() {
            if (released || !section || startActive) return;
            sectionShot(0.60F);
        }
    };

    /** Plays an occasional idle gesture in the menu. */
    private final Runnable gestureRun = new Runnable() {
        @Override public void run() {
            // An early return here ends the gesture chain; only scheduleGesture starts it again.
            if (released || !resumed || section || startActive || introActive) return;
            long now = SystemClock.uptimeMillis();
            // No gestures once the player has been idle for a while.
            if (now - lastActivity > 100000L) return;
            // Plays only with a character on stage and no clip owning the body.
            if (shown >= 0 && shownData != null && now >= busyUntil) {
                CharacterRenderer.Actor actor = characters.actor(shown);
                Cast.Tune tune = tune();
                ArrayList<Clip> beats = new ArrayList<Clip>();
                // Candidates are the role 3 clip when shorter than 4.2 s, plus role 6 clips when
                // the tune allows them, capping the list at three.
                Clip body = shownData.clipOfRole(3);
                if (body != null && body.seconds() < 4.2F) beats.add(body);
                if (tune.blows && shownData.clips != null) {
                    for (Clip clip : shownData.clips) {
                        if (clip.role == 6 && beats.size() < 3) beats.add(clip);
                    }
                }
                if (!beats.isEmpty()) {
                    // Round robin: with two candidates, turns 0, 1, 2 pick the first, second,
                    // first.
                    Clip pick = beats.get((gestureTurn++) % beats.size());
                    actor.play(pick, 0.22F);
                    // Queues the menu idle loop behind the gesture so the body returns to it once
                    // the gesture ends.
                    loop(actor, shownData, tune.menuRole, 0.50F, true);
                    // Body is busy for the clip plus 500 ms, so a 2.0 s gesture blocks others for
                    // 2500 ms.
                    busyUntil = now + (long) (pick.seconds() * 1000F) + 500L;
                }
            }
            // Reschedules even when nothing played, keeping the chain alive while the character
            // loads.
            scheduleGesture();
        }
    };

    /** Pre-loads the characters of the neighbouring entries. */
    private final Runnable preloadRun = new Runnable() {
        @Override public void run() {
            if (released || !resumed || !gameOk || economy || startActive) return;
            int index = Cast.index(entryId);
            if (index < 0) return;
            // dir takes 1 then -1, so the following entry is preloaded first, then the preceding
            // one.
            for (int dir = 1; dir >= -1; dir -= 2) {
                Cast.Entry entry = null;
                int at = index;
                // Walks at most one full lap, skipping mods and save when the core cannot offer
                // them.
                for (int steps = 0; steps < Cast.ENTRIES.length && entry == null; steps++) {
                    // Adding ENTRIES.length keeps the index non-negative when stepping back from
                    // 0.
                    at = (at + dir + Cast.ENTRIES.length) % Cast.ENTRIES.length;
                    Cast.Entry candidate = Cast.ENTRIES[at];
                    if ("mods".equals(candidate.id) && !core.modsSupported()) continue;
                    if ("save".equals(candidate.id) && !core.fullSaveAvailable()) continue;
                    entry = candidate;
                }
                if (entry == null) continue;
                String code = nextCode(entry);
                if (code == null) continue;
                boolean warm;
                synchronized (memory) { warm = memory.containsKey(code); }
                // Preloading is limited to a memoryLimit of at least 3, so a 2-slot device never
                // preloads.
                if (!warm && memoryLimit >= 3) {
                    ensureLoader();
                    loader.load(code, new CharacterLoader.Callback() {
                        // Loaded neighbours only go into memory; nothing is shown and no serial is
                        // checked.
                        @Override public void onLoaded(String c, CharacterData data, String source) {
                            remember(c, data);
                        }
                        @Override public void onFailed(final String c, String reason) {
                            // Posted so missing is only changed on the main thread, like every
                            // other update to it.
                            main.post(new Runnable() {
                                @Override public void run() { missing.add(c); }
                            });
                        }
                        @Override public void onProgress(String c, String source, float fraction) { }
                    });
                }
            }
        }
    };

    /** Re-checks the game folder when the launcher core reports a change. */
    private final Runnable coreChanged = new Runnable() {
        @Override public void run() {
            if (released || !attached) return;
            // The core may report from any thread, so the check is rerun on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                main.post(this);
                return;
            }
            boolean ready = gameReady();
            String dir = core == null ? null : core.gameDirectory();
            // A folder counts as moved only while ready and when both directories are known and
            // differ.
            boolean movedFolder = ready && loaderDir != null && dir != null
                    && !dir.equals(loaderDir);
            // Either change invalidates every resolution: missing codes, resolved names and parsed
            // data all belong to the old folder.
            if (ready != gameOk || movedFolder) {
                Log.i(TAG, "director: the game folder is "
                        + (ready ? "ready" : "not ready"));
                gameOk = ready;
                missing.clear();
                resolved.clear();
                synchronized (memory) { memory.clear(); }
                // Closing the loader makes the next ensureLoader build one for the new folder.
                if (movedFolder && loader != null) {
                    loader.close();
                    loader = null;
                }
                dismiss(0.30F);
                main.removeCallbacks(settleRun);
                // A new settle comes 350 ms later unless an intro or the close-up owns the stage.
                if (!introActive && !startActive) main.postDelayed(settleRun, 350L);
            }
            // Runs on every report, since the core's quality settings may have changed without a
            // folder change.
            applyQuality();
        }
    };

    /** Re-aims the section camera when the character's head drifts. */
    private final Runnable trackRun = new Runnable() {
        @Override public void run() {
            if (released || !resumed || !section) return;
            // Reposts before the checks below, so the tracker keeps ticking every 220 ms while it
            // skips; only the guards above end the chain.
            main.postDelayed(this, 220L);
            if (shown < 0 || startActive) return;
            long now = SystemClock.uptimeMillis();
            String key = focus == null ? null : focus.previewKey;
            // These previews frame a fixed target rather than the head, so drift is ignored.
            if ("shadows".equals(key) || "particles".equals(key)) return;
            // Holds off while a reaction that started after the entrance still has over 400 ms to
            // run; during the entrance itself tracking continues.
            if (now < busyUntil && now >= entranceEnd && busyUntil - now > 400L) return;
            CharacterRenderer.Actor actor = characters.actor(shown);
            if (!actor.head(head)) return;
            float dx = head[0] - aimX, dy = head[1] - aimY, dz = head[2] - aimZ;
            // 0.001225 is 0.035 squared, so the comparison avoids a square root.
            if (dx * dx + dy * dy + dz * dz > 0.001225F) {
                sectionShot(0.55F);
            }
        }
    };

    private final Runnable qualityRun = new Runnable() {
        @Override public void run() {
            if (!released) applyQuality();
        }
    };

    /** Re-checks the power heuristic while attached and resumed. */
    private final Runnable powerRun = new Runnable() {
        @Override public void run() {
            if (released || !resumed) return;
            // Checks every 20 s while resumed; onPause removes it and onResume restarts it.
            checkPower();
            main.postDelayed(this, 20000L);
        }
    };

    // ==================================================================
    // lifecycle
    // ==================================================================

    @Override
    public void attach(Activity activity, StageView stage, LauncherCore core) {
        this.activity = activity;
        this.stage = stage;
        this.core = core;
        attached = true;
        // attach counts as a resume, so timers that require resumed can start right away.
        resumed = true;

        // Devices with less memory keep fewer parsed characters.
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // 4200 × 1024 × 1024 bytes, about 4.1 GiB of total memory, is the threshold.
            lowRam = info.totalMem < 4200L * 1024L * 1024L;
            memoryLimit = lowRam ? 2 : 4;
        }

        portrait = activity.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        if (portrait) applyPortraitAreas();
        // Registers the renderer with the stage; release removes it again.
        stage.add(characters);

        Camera camera = stage.camera();
        camera.setLimits(48.0F, 16.0F, 9.0F, 0.3F, 0.2F);
        camera.setDrift(1.0F);

        // Order matters: gameOk and the environment come before the first shot, and checkPower
        // runs before applyQuality so the first quality already reflects economy mode.
        gameOk = gameReady();
        applyEnvironment(entry(), 0F);
        menuShot(0F);
        applyShade();
        checkPower();
        applyQuality();

        // coreChanged re-checks the folder on every core report until release removes it.
        if (core != null) core.addListener(coreChanged);
        sounds = new MenuSounds();
        sounds.setEnabled(soundOn);
        lastActivity = SystemClock.uptimeMillis();
        // Starts the 20 s power check chain; onResume removes and reposts it to avoid a second
        // chain.
        main.postDelayed(powerRun, 20000L);

        Log.i(TAG, "director: attached, game " + (gameOk ? "ready" : "not ready")
                + ", " + (lowRam ? "low memory" : "normal memory"));
    }

    @Override public void setListener(SceneDirector.Listener listener) { this.listener = listener; }

    @Override
    public void onResume() {
        if (!attached || released) return;
        resumed = true;
        stage.onResume();
        // A close-up that finished while paused is undone instantly, without the eased restore.
        if (startDone) restoreAfterStart(true);
        // A trimmed stage has no character, so one is settled again on resume.
        if (trimmed) {
            trimmed = false;
            main.removeCallbacks(settleRun);
            main.post(settleRun);
        }
        checkPower();
        // Catches folder changes that happened while paused, with the same path as a core report.
        coreChanged.run();
        applyQuality();
        main.removeCallbacks(powerRun);
        main.postDelayed(powerRun, 20000L);
        // Restarts whichever periodic job suits the current mode.
        if (section) startTracker();
        else scheduleGesture();
        lastActivity = SystemClock.uptimeMillis();
    }

    @Override
    public void onPause() {
        if (!attached || released) return;
        resumed = false;
        // A waiting intro or start callback is run now rather than left hanging through the pause.
        if (pending != null) skip();
        main.removeCallbacks(restoreRun);
        main.removeCallbacks(gestureRun);
        main.removeCallbacks(trackRun);
        main.removeCallbacks(powerRun);
        main.removeCallbacks(preloadRun);
        stage.onPause();
    }

    @Override
    public void trimMemory() {
        if (!attached || released || trimmed) return;
        trimmed = true;

        main.removeCallbacks(preloadRun);
        main.removeCallbacks(settleRun);
        // Parsed data is dropped; the loader's own files are kept.
        synchronized (memory) { memory.clear(); }

        // Instant dismiss, then both slots are emptied, including one still vanishing.
        dismiss(0F);
        characters.actor(0).set(null);
        characters.actor(1).set(null);
        shownData = null;
    }

    @Override
    public void release() {
        if (released) return;
        released = true;

        // Bumping serial makes every in-flight SetJob, LoadJob, Arrive and Progress a no-op.
        serial++;
        // Drops every posted runnable at once, including the self-reposting tracker and power
        // checks.
        main.removeCallbacksAndMessages(null);
        pending = null;

        if (core != null) core.removeListener(coreChanged);
        if (loader != null) loader.close();
        loader = null;
        if (sounds != null) sounds.release();
        if (stage != null) stage.remove(characters);
        synchronized (memory) { memory.clear(); }
        shownData = null;
        listener = null;
    }

    // ==================================================================
    // intents
    // ==================================================================

    private static void setRect(float[] out, float l, float t, float r, float b) {
        out[0] = l; out[1] = t; out[2] = r; out[3] = b;
    }

    /** Clamps a rect to a sane range and rejects slivers. */
    private static boolean acceptRect(float[] rect, float[] out) {
        if (rect == null || rect.length < 4) return false;
        // Corners may come in either order; each is clamped to -0.5..1.5, so areas may extend past
        // the screen but not far.
        float x0 = GlUtil.clamp(Math.min(rect[0], rect[2]), -0.5F, 1.5F);
        float x1 = GlUtil.clamp(Math.max(rect[0], rect[2]), -0.5F, 1.5F);
        float y0 = GlUtil.clamp(Math.min(rect[1], rect[3]), -0.5F, 1.5F);
        float y1 = GlUtil.clamp(Math.max(rect[1], rect[3]), -0.5F, 1.5F);
        // Slivers under 0.12 of the screen in either direction are refused, e.g. a 0.10-wide rect.
        if (x1 - x0 < 0.12F || y1 - y0 < 0.12F) return false;
        setRect(out, x0, y0, x1, y1);
        return true;
    }

    private void applyPortraitAreas() {
        // Portrait puts the character above the text: menu across the top 7–56 percent, section
        // across 5–46 percent.
        setRect(menuArea, 0.00F, 0.07F, 1.00F, 0.56F);
        setRect(sectionArea, 0.00F, 0.05F, 1.00F, 0.46F);
    }

    /** Installs the menu and section areas, falling back to the defaults for a rejected rect. */
    @Override
    public void setLayout(boolean portraitNow, float[] left, float[] right) {
        boolean changed = portraitNow != portrait;
        portrait = portraitNow;

        // acceptRect writes menuArea only on success; a rejected rect gets the default for the new
        // orientation.
        boolean gotLeft = acceptRect(left, menuArea);
        if (!gotLeft) {
            if (portraitNow) setRect(menuArea, 0.00F, 0.07F, 1.00F, 0.56F);
            else setRect(menuArea, 0.40F, 0.05F, 0.97F, 0.95F);
        }
        if (!acceptRect(right, sectionArea)) {
            if (portraitNow) setRect(sectionArea, 0.00F, 0.05F, 1.00F, 0.46F);
            else setRect(sectionArea, 0.52F, 0.00F, 1.00F, 1.00F);
        }

        if (attached && !released) {
            // The environment depends on orientation, so it is rebuilt only when portrait flipped.
            if (changed) applyEnvironment(entry(), 0.40F);
            applyShade();
            // During the close-up the new areas are stored but the camera is left alone.
            if (startActive) return;
            // An orientation flip snaps the camera; a same-orientation resize eases over 0.5 s.
            shot(changed ? 0F : 0.5F);
            main.removeCallbacks(reshotRun);
            main.postDelayed(reshotRun, 120L);
        }
    }

    @Override
    public void playIntro(String entryId, boolean first, Runnable pending) {
        // Without a stage the caller is still released immediately.
        if (!attached || released) {
            if (pending != null) pending.run();
            return;
        }
        Cast.Entry entry = Cast.entry(entryId);
        if (entry != null) this.entryId = entry.id;

        // The first intro is just an instant showEntry, with the callback posted after it.
        if (first) {
            showEntry(this.entryId, true);
            if (pending != null) main.post(pending);
            return;
        }

        // A previous intro or close-up is completed before this one takes over pending.
        finishPending();

        this.pending = pending;
        introActive = true;
        this.introStart = SystemClock.uptimeMillis();
        section = false;
        stage.poke();

        applyEnvironment(entry(), 0F);
        fx(FX_INK_FROM, 0.20F, 0.60F, 18.0F);

        // The old character disappears at once behind the ink transition.
        dismiss(0F);
        main.removeCallbacks(reshotRun);
        introPose();
        applyShade();
        // Nothing arrives until the crane has started.
        arriveNotBefore = Long.MAX_VALUE;
        main.removeCallbacks(settleRun);
        // The load starts now; Arrive polls until the crane lifts arriveNotBefore.
        settle(false);
        introFrames = stage.framesDrawn();
        main.postDelayed(introDrawn, 30L);
        // Two deadlines may both be posted; whichever fires first while the intro is active ends
        // it, and firePending removes the other.
        main.postDelayed(introDeadline, 2000L);
        if (!gameOk) main.postDelayed(introDeadline, 900L);
    }

    /** Snaps the camera to the crane's starting pose. */
    private void introPose() {
        float h = expectedHeight();
        pose.targetX = 0.0F;
        pose.targetZ = 0.0F;
        pose.targetY = 0.8F * h;
        // Distance scales with height: 1.73 in landscape gives 8.6, a 2.0 character gives about
        // 9.94.
        pose.distance = (portrait ? 10.0F : 8.6F) * h / 1.73F;
        pose.yaw = portrait ? -14.0F : -22.0F;
        pose.pitch = 14.0F;
        pose.fov = portrait ? 46.0F : 38.0F;
        stage.camera().snapTo(pose);
    }

    @Override
    public void showEntry(String entryId, boolean first) {
        if (!attached || released) return;
        Cast.Entry entry = Cast.entry(entryId);
        // Unknown ids fall back to the first listed entry.
        if (entry == null) entry = Cast.ENTRIES[0];
        boolean same = entry.id.equals(this.entryId);
        this.entryId = entry.id;
        touch();

        if (section) closeSection();
        // Any start close-up state is undone instantly before switching entries.
        if (startActive || startDone) restoreAfterStart(true);

        // The entry already on stage or on its way only gets a fresh shot.
        if (same && !first && (shown >= 0 && entry.id.equals(shownEntry)
                || entry.id.equals(requestEntry))) {
            menuShot(0.6F);
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Shifts the flip history so flips[0] is the third-most-recent flip.
        flips[0] = flips[1];
        flips[1] = flips[2];
        flips[2] = now;

        applyEnvironment(entry, first ? 0F : 0.85F);

        main.removeCallbacks(settleRun);
        main.removeCallbacks(gestureRun);
        main.removeCallbacks(preloadRun);
        main.removeCallbacks(poseRun);
        // First show is instant: old slot gone, no arrival gate, direct settle and snapped shot.
        if (first) {
            dismiss(0F);
            arriveNotBefore = 0L;
            settle(true);
            menuShot(0F);
        } else {
            dismiss(VANISH);
            // Each quick flip removes the pending settle, so only the last flip of a burst loads a
            // character after the 130 ms debounce.
            main.postDelayed(settleRun, DEBOUNCE_MS);
            menuShot(0.7F);
        }
        applyShade();
        applyQuality();
    }

    @Override
    public void enterSection(String entryId) {
        if (!attached || released) return;
        // Switches entry first when a known, different entry is named; an unknown id keeps the
        // current one.
        if (entryId != null && !entryId.equals(this.entryId)
                && Cast.entry(entryId) != null) {
            showEntry(entryId, false);
        }
        if (startActive || startDone) restoreAfterStart(true);
        touch();

        section = true;
        focus = null;
        main.removeCallbacks(gestureRun);

        sectionShot(0.75F);
        applyShade();
        // true asks for the pick clip when the tune allows it.
        sectionPose(true);
        main.removeCallbacks(qualityRun);
        // Section quality is applied after 320 ms rather than at once.
        main.postDelayed(qualityRun, 320L);
        startTracker();
    }

    @Override
    public void leaveSection() {
        if (!attached || released || !section) return;
        touch();
        closeSection();
        menuShot(0.75F);
        applyShade();
        scheduleGesture();
    }

    private void closeSection() {
        section = false;
        focus = null;
        // Leaving the shadows preview puts the entry's normal environment back.
        if (studio) applyEnvironment(entry(), 0.5F);
        main.removeCallbacks(trackRun);
        main.removeCallbacks(qualityRun);
        main.removeCallbacks(poseRun);
        main.removeCallbacks(backShotRun);
        long now = SystemClock.uptimeMillis();
        // The menu idle loop replaces the section one only after the entrance, with a 450 ms busy
        // window for the blend.
        if (shown >= 0 && now >= entranceEnd) {
            loop(characters.actor(shown), shownData, tune().menuRole, 0.45F, false);
            busyUntil = now + 450L;
        }
        applyQuality();
    }

    @Override
    public void onOptionFocused(Option option) {
        if (!attached || released) return;
        focus = option;
        touch();
        if (section && !startActive) {
            sectionShot(0.7F);
            applyQuality();
            String key = option == null ? null : option.previewKey;
            // The environment is rebuilt only when the shadows preview is gained or lost; studio
            // holds the previous state.
            if ("shadows".equals(key) != studio) applyEnvironment(entry(), 0.5F);
        }
    }

    @Override
    public void onOptionChanged(Option option) {
        if (!attached || released) return;
        touch();
        applyQuality();

        // Outside a section, or during the close-up, a change only updates quality.
        if (!section || startActive) return;
        react(option);
    }

    @Override
    public void orbit(float dx, float dy) {
        if (!attached || released || startActive) return;
        stage.camera().nudge(dx, dy);
        stage.poke();
    }

    @Override
    public String characterName(String entryId) {
        // Null until some character has arrived for this entry, and again after a failure or
        // folder change.
        String code = resolved.get(entryId);
        return code == null ? null : Cast.nameOf(code);
    }

    @Override
    public int accentColor(String entryId) {
        Cast.Entry entry = Cast.entry(entryId);
        // The accent comes from Cast, falling back to the first entry's.
        return (entry == null ? Cast.ENTRIES[0] : entry).accent;
    }

    @Override
    public void sound(int which) {
        // Sounds play only while resumed, with sound on and attached.
        if (sounds != null && soundOn && resumed) sounds.play(which);
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
        if (sounds != null) sounds.setEnabled(enabled);
    }

    /** Plays the start-of-game close-up, then runs {@code pending}. */
    @Override
    public void playStart(Runnable pending) {
        if (!attached || released) {
            if (pending != null) pending.run();
            return;
        }
        // A previous intro or close-up is completed before this one takes pending.
        finishPending();
        this.pending = pending;
        startActive = true;
        startDone = false;
        touch();
        stage.poke();
        main.removeCallbacks(gestureRun);
        main.removeCallbacks(trackRun);
        main.removeCallbacks(backShotRun);
        main.removeCallbacks(poseRun);

        // Without a character the head is assumed at 0.9 of the last shown height.
        float height = shownHeight;
        float headX = 0F, headY = height * 0.9F, headZ = 0F;
        if (shown >= 0) {
            CharacterRenderer.Actor actor = characters.actor(shown);
            // Tries roles 3, 6 and 5 in that order, stopping at the first clip that plays.
            if (!actor.playRole(3, 0.1F) && !actor.playRole(6, 0.1F)) {
                actor.playRole(5, 0.1F);
            }
            actor.setSpeed(1.25F);
            float[] tint = accentLinear();
            // Glow tinted by the accent: a linear channel of 0.2 gives 0.2 × 3 + 0.5 = 1.1.
            actor.charge(tint[0] * 3.0F + 0.5F, tint[1] * 3.0F + 0.5F, tint[2] * 3.0F + 0.5F, 1.3F, 1.3F);
            if (actor.head(head)) {
                headX = head[0];
                headY = head[1];
                headZ = head[2];
            }
        }
        // Aims 80 percent of the way toward the head; with height 1.73 the distance is 0.62.
        pose.targetX = headX * 0.8F;
        pose.targetY = headY - 0.04F * height;
        pose.targetZ = headZ * 0.8F;
        pose.distance = height * 0.62F / 1.73F;
        pose.yaw = 0.0F;
        pose.pitch = -5.0F;
        pose.fov = portrait ? 66.0F : 58.0F;
        stage.camera().moveTo(pose, 0.74F);
        stage.setFraming(0.0F, portrait ? 0.12F : 0.0F);
        stage.camera().shake(0.018F, 0.9F);
        fx(FX_FLASH, 1.0F, 0.95F, 0.85F, 0.28F, 0.3F);
        fx(FX_BOLT);
        // The flash at 610 ms and the end at 1080 ms fix the close-up's timing; skip may cut it
        // short.
        main.postDelayed(startFlash, 610L);
        main.postDelayed(startEnd, 1080L);
    }

    /** Undoes the start close-up and returns to the current shot. */
    private void restoreAfterStart(boolean instant) {
        main.removeCallbacks(startFlash);
        main.removeCallbacks(startEnd);
        main.removeCallbacks(restoreRun);
        // Whether a close-up was running or just finished decides if the visuals below need
        // undoing.
        boolean wasStarting = startActive || startDone;
        Runnable waiting = startActive ? this.pending : null;
        // pending is cleared before running so the callback cannot run twice if it re-enters.
        if (waiting != null) this.pending = null;
        startActive = false;
        startDone = false;
        // A close-up still running hands its callback over before the flags drop, so the caller is
        // not left waiting.
        if (waiting != null) waiting.run();
        if (!wasStarting) return;

        // An instant restore uses a near-zero flash instead of the 0.6 s one.
        fx(FX_FLASH, 1.0F, 1.0F, 1.0F, instant ? 0.0F : 0.6F, instant ? 0.01F : 0.5F);
        if (shown >= 0) {
            CharacterRenderer.Actor actor = characters.actor(shown);
            actor.setSpeed(1.0F);
            // Normal speed and the idle loop for the current role replace the close-up clip.
            loop(actor, shownData, role(), instant ? 0.0F : 0.5F, false);
        }
        shot(instant ? 0.0F : 0.9F);
        applyShade();
        if (section) startTracker();
        else scheduleGesture();
    }

    @Override
    public void skip() {
        if (pending == null) return;
        // Skipping the intro clears the ink, opens the arrival gate, ends the crane and snaps to
        // the menu shot.
        if (introActive) {
            fx(FX_INK_SET, 0.0F, 0.0F);
            arriveNotBefore = 0L;
            craneUntil = 0L;
            menuShot(0.0F);
        } else if (startActive) {
            main.removeCallbacks(startFlash);
            // Skipping the close-up cancels its tinted flash and plays a short white one instead.
            fx(FX_FLASH_IN, 1.0F, 1.0F, 1.0F, 1.15F, 0.05F, 4.0F, 0.6F);
        }
        firePending();
    }

    private void firePending() {
        // Taken and cleared before anything runs, since the callback may start another intro.
        Runnable waiting = this.pending;
        this.pending = null;
        main.removeCallbacks(introDeadline);
        main.removeCallbacks(introFire);
        main.removeCallbacks(introDrawn);
        main.removeCallbacks(startEnd);
        if (introActive) introActive = false;
        // A close-up becomes startDone and is undone 1600 ms later by restoreRun unless something
        // earlier undoes it.
        if (startActive) {
            startActive = false;
            startDone = true;
            main.removeCallbacks(restoreRun);
            main.postDelayed(restoreRun, 1600L);
        }
        if (waiting != null) waiting.run();
    }

    private void finishPending() {
        if (pending != null) firePending();
        // Also undoes a close-up that had already finished into startDone.
        if (startActive || startDone) restoreAfterStart(true);
    }

    // ==================================================================
    // composition
    // ==================================================================

    private Cast.Entry entry() {
        Cast.Entry entry = Cast.entry(entryId);
        return entry == null ? Cast.ENTRIES[0] : entry;
    }

    private boolean gameReady() {
        if (labNoGame || core == null) return false;
        // Any exception from the core counts as no game.
        try {
            return core.ready();
        } catch (Throwable e) {
            return false;
        }
    }

    private Cast.Tune tune() {
        // Tuning comes from the last arrived code, or the fallback code before any arrival.
        return Cast.tuneOf(shownCode == null ? "2nrt" : shownCode);
    }

    private int role() {
        Cast.Tune tune = tune();
        return section ? tune.sectionRole : tune.menuRole;
    }

    private void touch() {
        lastActivity = SystemClock.uptimeMillis();
        if (stage != null) stage.poke();
    }

    /** The code an entry will show: the player's pick when the game has it, else the first listed one. */
    private String nextCode(Cast.Entry entry) {
        // Resolution order: the player's pick if not missing, then the first non-missing listed
        // code, then the fallback code, then null.
        String override = chosen.get(entry.id);
        if (override != null && !missing.contains(override)) return override;
        for (String code : entry.codes) if (!missing.contains(code)) return code;
        return missing.contains("2nrt") ? null : "2nrt";
    }

    private float expectedHeight() {
        String code = shown >= 0 ? shownCode : nextCode(entry());
        Float known;
        synchronized (memory) { known = code == null ? null : heights.get(code); }
        // While a slot is shown its scaled height wins; the lookup above only matters otherwise.
        if (shown >= 0) return shownHeight;
        // Known heights are capped at 2.30 for framing, so a 2.8 character is framed at 2.30
        // before it arrives.
        return known == null ? DEFAULT_HEIGHT : Math.min(known, 2.30F);
    }

    private void ensureLoader() {
        String dir = core == null ? null : core.gameDirectory();
        // The loader is reused only for the same known directory; a null directory always
        // rebuilds.
        if (loader != null && dir != null && dir.equals(loaderDir)) return;
        if (loader != null) loader.close();
        loaderDir = dir;
        // A null directory becomes the root folder.
        File game = new File(dir == null ? "/" : dir);
        File cache = activity.getCacheDir();
        loader = new CharacterLoader(game, cache);
        // Each new loader first checks the cache stamp for its folder.
        loader.run(stampJob(game, cache));
    }

    /**
     * Drops the cached characters when the game files changed since the
     * stamp was written. A missing stamp drops nothing.
     */
    private static Runnable stampJob(final File game, final File cache) {
        return new Runnable() {
            @Override public void run() {
                try {
                    String current = stamp(game);
                    File dir = new File(cache, "s4l");
                    File origin = new File(dir, "origem.txt");
                    String previous = null;
                    if (origin.isFile()) {
                        // Reads at most 8192 bytes of the old stamp.
                        byte[] buf = new byte[(int) Math.min(origin.length(), 8192L)];
                        FileInputStream in = new FileInputStream(origin);
                        try { previous = new String(buf, 0, Math.max(0, in.read(buf)), "UTF-8"); }
                        finally { in.close(); }
                    }
                    // An unchanged stamp keeps the cache as it is.
                    if (current.equals(previous)) return;
                    int stale = 0;
                    File[] files = dir.listFiles();
                    // With no previous stamp, nothing is deleted; the stamp is only written.
                    if (files != null && previous != null) {
                        for (File file : files) {
                            // Deletes files whose names contain .s4lc and counts those actually
                            // removed.
                            if (file.getName().contains(".s4lc") && file.delete()) stale++;
                        }
                    }
                    // The folder may not exist yet, so it is created before the stamp is written.
                    dir.mkdirs();
                    FileOutputStream out = new FileOutputStream(origin);
                    try { out.write(current.getBytes("UTF-8")); }
                    finally { out.close(); }
                    if (previous != null) Log.i(TAG, "director: the game files changed, "
                            + stale + " cached characters dropped");
                } catch (Throwable e) {
                    Log.w(TAG, "director: cache stamp: " + e);
                }
            }
        };
    }

    private static void stampOf(StringBuilder s, File file) {
        if (!file.exists()) return;
        s.append(file.getName()).append(' ')
         .append(file.length()).append(' ')
         .append(file.lastModified()).append('\n');
    }

    /** Name, size and modification time of the game files characters are read from. */
    private static String stamp(File game) {
        StringBuilder s = new StringBuilder();
        // The absolute path starts the stamp, so a different folder never matches the old one.
        s.append(game.getAbsolutePath()).append('\n');
        stampOf(s, new File(game, "data/launch/data1.cpk"));
        stampOf(s, new File(game, "data/launch/dataRegion.cpk"));
        stampOf(s, new File(game, "data/sim/data2.cpk"));
        stampOf(s, new File(game, "data/patch/12/data.cpk"));
        stampOf(s, new File(game, "data/patch/12/launch.cpk"));
        // Directories are stamped by name, length and time too; missing paths add nothing.
        stampOf(s, new File(game, "data/spc"));
        stampOf(s, new File(game, "data/ui/max/crsel/c"));
        return s.toString();
    }

    private void dismiss(float fade) {
        serial++;       // any in-flight load is now stale
        requestEntry = null;
        // A loading seal still on screen fades over 0.25 s.
        if (sealOn) { sealOn = false; fx(FX_SEAL_FADE, 0.25F); }

        if (shown >= 0) {
            CharacterRenderer.Actor actor = characters.actor(shown);
            // A zero fade empties the slot now and clears its vanish wait.
            if (fade <= 0F) {
                actor.setDissolve(1F);
                vanishEnd[shown] = 0;
                actor.set(null);
            } else {
                actor.vanish(fade, 1);
                long millis = (long) (fade * 1000F);
                // vanishEnd carries 20 ms of slack for settle; e.g. fade 0.24 gives now + 260 ms.
                vanishEnd[shown] = SystemClock.uptimeMillis() + millis + 20L;
                // The Free runs 60 ms after the fade, 300 ms for 0.24, carrying the slot's use
                // count so a reused slot is left alone.
                main.postDelayed(new Free(shown, placeUse[shown]), millis + 60L);
            }
            actor.setAura(0, 0, 0, 0);
            shown = -1;
            shownEntry = null;
        }
    }

    /** Brings the focused entry's character on stage. */
    private void settle(boolean first) {
        if (released) return;
        trimmed = false;
        // This token identifies the request; any later dismiss or settle makes it stale.
        int token = ++serial;
        // Readiness is re-checked on every settle, not only on core reports.
        gameOk = gameReady();

        if (!gameOk) {
            emptyStage();
            return;
        }

        // Alternate slots; wait for the slot's previous occupant to finish vanishing.
        long now = SystemClock.uptimeMillis();
        // Slots alternate -1→0, 0→1, 1→0.
        int place = lastPlace < 0 ? 0 : 1 - lastPlace;
        // A slot still vanishing delays the settle until its vanish ends; a first settle skips the
        // wait.
        if (!first && vanishEnd[place] > now) {
            main.removeCallbacks(settleRun);
            main.postDelayed(settleRun, vanishEnd[place] - now);
            return;
        }
        if (first) characters.actor(place).set(null);
        if (emptySeal) { emptySeal = false; fx(FX_SEAL_FADE, 0.30F); }
        lastPlace = place;
        // Bumping the use count disarms any pending Free for this slot.
        placeUse[place]++;

        Cast.Entry entry = entry();
        requestEntry = entry.id;

        // Fast flipping gets an ink cut instead of a full entrance.
        long[] f = flips;
        long firstFlip;
        // Fast flipping means the third-latest flip was under 600 ms ago, and the last ink cut
        // over 1300 ms ago.
        if (!first && !introActive && (firstFlip = f[0]) > 0L && now - firstFlip < 600L
                && now - lastInk > 1300L) {
            // The last value is 16, 24 or 32 depending on token modulo 3.
            fx(FX_INK_CUT, 0.1F, 0.03F, 0.26F, token % 3 * 8.0F + 16.0F);
            arriveNotBefore = now + 110L;
            lastInk = now;
            // Clearing the history makes the next ink cut need three fresh flips.
            f[1] = 0L;
            f[0] = 0L;
        } else if (!introActive) arriveNotBefore = 0L;
        request(token, place, entry, first);
    }

    private void request(final int token, final int place, final Cast.Entry entry, final boolean first) {
        String code = nextCode(entry);
        // No code left means every listed code, and the fallback, is known missing.
        if (code == null) {
            failed(entry, "this character is not in the game");
            return;
        }
        ensureLoader();

        CharacterData cached;
        synchronized (memory) { cached = memory.get(code); }
        // Parsed data takes the same path as a load through a SetJob and Arrive, without progress
        // or seal.
        if (cached != null) {
            loader.run(new SetJob(token, place, entry, code, cached, first));
            return;
        }
        loader.load(code, new LoadJob(token, place, entry, first));
    }

    private void failed(Cast.Entry entry, String reason) {
        requestEntry = null;
        resolved.remove(entry.id);
        if (sealOn) { sealOn = false; fx(FX_SEAL_FADE, 0.5F); }
        Log.w(TAG, "director: no character for " + entry.id + ": " + reason);
        // A failure ends the intro rather than waiting for its deadline.
        if (introActive) firePending();
        SceneDirector.Listener l = listener;
        if (l != null) l.characterFailed(entry.id, reason);
    }

    private void emptyStage() {
        requestEntry = null;
        // The empty seal is drawn once, and settle fades it when a game appears.
        if (!emptySeal) {
            emptySeal = true;
            sealOn = false;
            fx(FX_SEAL_SET, 0F, 0F, SEAL_RADIUS, 1F, 0.9F);
        }
        emptyShot(0.7F);
        if (introActive) {
            main.removeCallbacks(introFire);
            // The intro ends 700 ms after an empty stage is shown.
            main.postDelayed(introFire, 700L);
        }
    }

    private void remember(String code, CharacterData data) {
        synchronized (memory) {
            memory.put(code, data);
            heights.put(code, data.height);
            // Evicts from the head until within memoryLimit.
            while (memory.size() > memoryLimit) {
                String eldest = memory.keySet().iterator().next();
                // Never drop the character on stage.
                if (eldest.equals(shownCode) && memory.size() > 1) {
                    CharacterData keep = memory.remove(eldest);
                    memory.put(eldest, keep);
                    eldest = memory.keySet().iterator().next();
                    if (eldest.equals(code)) break;
                }
                memory.remove(eldest);
            }
        }
    }

    /** Puts a loaded character on stage with its entrance. */
    private void arrive(int slot, Cast.Entry entry, String code, CharacterData data,
                        boolean cold, boolean instant) {
        CharacterRenderer.Actor actor = characters.actor(slot);
        Cast.Tune tune = Cast.tuneOf(code);
        long now = SystemClock.uptimeMillis();

        shown = slot;
        shownEntry = entry.id;
        shownCode = code;
        shownData = data;
        requestEntry = null;
        // characterName reads this mapping.
        resolved.put(entry.id, code);

        // Very tall characters are scaled down.
        float scale = data.height > 2.6F ? 2.2F / data.height : 1F;
        // Taller than 2.6 scales to 2.2: a 3.0 character gets scale 0.733 and shownHeight 2.2.
        shownHeight = data.height * scale;
        // The slot is occupied again, so settle must not wait on an old vanish.
        vanishEnd[slot] = 0;
        actor.setScale(scale);
        actor.place(0F, 0F, tune.turn);
        actor.setHairBand(tune.hairBand);
        actor.setLookAt(tune.lookAt);
        actor.setSpeed(1F);
        actor.setOpacity(1F);
        actor.setAura(0, 0, 0, 0);

        float tall = shownHeight;
        // A cold load, a visible loading seal or the intro gets the larger entrance effects.
        boolean spectacle = cold || sealOn || introActive;

        // Instant arrivals skip the entrance: full opacity, idle loop, no wait.
        if (instant) {
            actor.setDissolve(0F);
            loop(actor, data, role(), 0F, false);
            entranceEnd = now;
            if (sealOn) fx(FX_SEAL_FADE, 0.30F);
        } else {
            Clip in = data.clipOfRole(2);
            float wait;
            if (in != null) {
                actor.play(in, 0F);
                if (tune.entranceSeek > 0F) actor.seek(tune.entranceSeek);
                loop(actor, data, role(), 0.34F, true);
                // With a 1.2 s entrance clip and seek 0.25 the entrance lasts 1.2 × 0.75 + 0.34 =
                // 1.24 s.
                wait = in.seconds() * (1F - tune.entranceSeek) + 0.34F;
                actor.appear(spectacle ? 0.42F : 0.26F, 0);
            } else {
                loop(actor, data, role(), 0F, false);
                wait = 0.60F;
                actor.appear(0.60F, 0);
            }
            entranceEnd = now + (long) (wait * 1000F);

            if (spectacle) {
                // A loading seal completes and fades; otherwise a fresh seal plays around the
                // feet.
                if (sealOn) {
                    fx(FX_SEAL_PROGRESS, 1F);
                    fx(FX_SEAL_FADE, 0.90F);
                } else fx(FX_SEAL_PLAY, 0F, 0F, SEAL_RADIUS,
                        0.30F, 0.25F, 0.80F);
                fx(FX_SMOKE, 0F, tall * 0.20F, 0.10F, tall / 3.6F, 0.80F);
                fx(FX_FLASH, 1F, 0.95F, 0.86F, 0.20F, 0.30F);
                stage.camera().shake(0.028F, 0.35F);
            } else {
                fx(FX_SMOKE, 0F, tall * 0.10F, 0.12F, tall / 6.5F, 0.55F);
                stage.camera().shake(0.010F, 0.22F);
            }
        }

        // Any seal has been handled above, so the flag drops.
        sealOn = false;
        busyUntil = entranceEnd;
        lastReaction = -1;
        shot(instant ? 0F : 0.65F);
        if (section) { main.removeCallbacks(poseRun); startTracker(); }
        else scheduleGesture();

        main.removeCallbacks(preloadRun);
        // Neighbours are preloaded 2 s after each arrival.
        main.postDelayed(preloadRun, 2000L);
        stage.poke();

        SceneDirector.Listener l = listener;
        if (l != null) l.summoned(entry.id, Cast.nameOf(code));
        if (introActive) {
            main.removeCallbacks(introFire);
            // The intro ends 320 ms after the character appears.
            main.postDelayed(introFire, 320L);
        }
    }

    /** Plays or queues the first available idle loop for the role. */
    private boolean loop(CharacterRenderer.Actor actor, CharacterData data, int role,
                         float blend, boolean then) {
        int[] order = role == 10 ? ORDER_HOLD
                : role == 1 ? ORDER_IDLE
                : role == 11 ? ORDER_WIN : ORDER_SELECT;
        for (int target : order) {
            Clip clip = data == null ? null : data.clipOfRole(target);
            // With then, the clip is queued behind the current one; otherwise it replaces it with
            // the blend.
            if (clip != null && (then ? actor.queue(clip, blend) : actor.play(clip, blend))) return true;
        }
        // No idle clip: a direct play stops the actor, a queue leaves it alone.
        if (!then) actor.stop(blend);
        return false;
    }

    private void sectionPose(boolean picked) {
        if (shown < 0 || shownData == null) return;
        long now = SystemClock.uptimeMillis();
        // During the entrance the pose waits until 20 ms after it ends.
        if (now < entranceEnd) {
            main.removeCallbacks(poseRun);
            main.postDelayed(poseRun, entranceEnd - now + 20L);
            return;
        }
        CharacterRenderer.Actor actor = characters.actor(shown);
        Cast.Tune tune = tune();
        Clip pick = shownData.clipOfRole(5);
        if (picked && tune.pick && pick != null) {
            // Hold roles blend faster: 0.12 s into the loop and 150 ms extra busy, against 0.45 s
            // and 450 ms.
            boolean hold = tune.sectionRole == 10;
            actor.play(pick, 0.15F);
            loop(actor, shownData, tune.sectionRole, hold ? 0.12F : 0.45F, true);
            busyUntil = now + (long) (pick.seconds() * 1000F) + (hold ? 150 : 450);
            lastReaction = 0;
        } else {
            loop(actor, shownData, tune.sectionRole, 0.4F, false);
            busyUntil = now + 400L;
        }
    }

    /** Reacts to a changed option with a charge glow and, when free, a short clip. */
    private void react(Option option) {
        if (shown < 0 || shownData == null) return;
        long now = SystemClock.uptimeMillis();
        CharacterRenderer.Actor actor = characters.actor(shown);
        // Glow at most once per 450 ms, even while clips are blocked below.
        if (now - lastCharge > 450L) {
            lastCharge = now;
            float[] tint = accentLinear();
            actor.charge(tint[0] * 3.0F + 0.4F, tint[1] * 3.0F + 0.4F, tint[2] * 3.0F + 0.4F, 0.85F, 0.9F);
        }
        // Scale options only glow, as they change too often for clips.
        if (option != null && option.type == Option.Type.SCALE) return;
        if (now < entranceEnd || now < busyUntil) return;

        Cast.Tune tune = tune();
        ArrayList<Clip> list = new ArrayList<Clip>();
        Clip pick = shownData.clipOfRole(5);
        if (pick != null && tune.pick) list.add(pick);
        if (tune.blows && shownData.clips != null) {
            for (Clip clip : shownData.clips) {
                if (clip.role == 6 && list.size() < 4) list.add(clip);
            }
        }
        // Tunes without role 6 clips use the role 3 clip instead.
        if (!tune.blows) {
            Clip body = shownData.clipOfRole(3);
            if (body != null) list.add(body);
        }
        if (list.isEmpty()) return;

        // Cycles through the candidates; after sectionPose sets 0 the next reaction takes index 1.
        lastReaction = (lastReaction + 1) % list.size();
        Clip clip = list.get(lastReaction);
        actor.play(clip, clip.role == 6 ? 0.12F : 0.15F);
        loop(actor, shownData, tune.sectionRole,
                clip.role == 6 ? 0.3F : tune.sectionRole == 10 ? 0.12F : 0.45F, true);
        long length = (long) (clip.seconds() * 1000F);
        busyUntil = now + length + 320L;
        // Role 6 clips get a wide shot, then backShotRun returns 80 ms before the clip ends, never
        // sooner than 300 ms.
        if (clip.role == 6) {
            wideShot(0.28F);
            main.removeCallbacks(backShotRun);
            main.postDelayed(backShotRun, Math.max(300L, length - 80L));
        }
    }

    private void scheduleGesture() {
        main.removeCallbacks(gestureRun);
        if (resumed && !section && !economy) {
            // Next gesture comes 10 to 16 s later.
            main.postDelayed(gestureRun, (long) (Math.random() * 6000.0) + 10000L);
        }
    }

    // ==================================================================
    // staging
    // ==================================================================

    /** Width over height of the stage, matching the current orientation. */
    private float aspect() {
        int width = stage.getWidth();
        int height = stage.getHeight();
        // Before layout the stage reports no size, so the display size stands in.
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        // Width and height are swapped to match the portrait flag, so a not-yet-rotated size still
        // gives the right ratio.
        if (width < height != portrait) {
            int swap = height;
            height = width;
            width = swap;
        }
        return (float) width / Math.max(1, height);
    }

    /**
     * Frames the span bottom..top and the given half width into a
     * normalised screen area, then snaps or moves the camera there.
     */
    private void frame(float targetX, float targetZ, float bottom, float top, float halfWidth,
                       float[] area, float fill, float yaw, float pitch, float fov, float seconds) {
        float aspect = aspect();
        float areaWidth = Math.max(0.1F, area[2] - area[0]);
        float areaHeight = Math.max(0.1F, area[3] - area[1]);
        // slope is the visible height per unit of distance, 2 × tan(fov/2); 34° gives about 0.611.
        float slope = (float) Math.tan(Math.toRadians(fov * 0.5F)) * 2.0F;
        pose.targetX = targetX;
        pose.targetY = (bottom + top) * 0.5F;
        pose.targetZ = targetZ;
        // The larger of the height fit and width fit wins; a 2.0 span in a 0.9 area with fill 0.9
        // at 34° needs about 4.04.
        pose.distance = Math.max((top - bottom) / (areaHeight * slope * fill),
                halfWidth * 2.0F / (slope * aspect * areaWidth * 0.94F));
        pose.yaw = yaw;
        pose.pitch = pitch;
        pose.fov = fov;
        // Shifts the area's centre to the screen centre: landscape menu 0.40..0.97 gives 0.37.
        float shiftX = area[0] + area[2] - 1.0F;
        // Vertical shift is inverted, so 0.05..0.95 gives 0.
        float shiftY = 1.0F - (area[1] + area[3]);
        Camera camera = stage.camera();
        // A running crane is never cut short.
        long crane = craneUntil - SystemClock.uptimeMillis();
        // During the crane a move lasts at least until the crane ends; snaps are still allowed.
        if (crane > 0L && seconds > 0.0F) {
            seconds = Math.max(seconds, crane / 1000.0F);
        }
        // A snap also ends any crane.
        if (seconds <= 0.0F) {
            craneUntil = 0L;
            camera.snapTo(pose);
            camera.snapFraming(shiftX, shiftY);
        } else {
            camera.moveTo(pose, seconds);
            stage.setFraming(shiftX, shiftY);
        }
    }

    private void emptyShot(float seconds) {
        // The empty shot frames the seal around the origin with fixed spans.
        frame(0F, 0F, -1.1F, 1.5F, 1.595F, section ? sectionArea : menuArea, 0.9F,
                portrait ? 6.0F : 11.0F, 15.0F, portrait ? 46.0F : 36.0F, seconds);
    }

    private void shot(float seconds) {
        // Without a game and without a character the empty framing is used.
        if (!gameOk && shown < 0) {
            emptyShot(seconds);
            return;
        }
        if (section) sectionShot(seconds);
        else menuShot(seconds);
    }

    private void menuShot(float seconds) {
        float h = expectedHeight();
        Cast.Tune tune = tune();
        // Spans come from the tune scaled by height, from just under the feet to tune.top.
        frame(0F, 0F, (portrait ? -0.11F : -0.03F) * h, tune.top * h,
                tune.width * h, menuArea, portrait ? 0.94F : 0.9F,
                (portrait ? 6.0F : 11.0F) + tune.yaw,
                portrait ? -1.5F : -2.5F, portrait ? 44.0F : 34.0F, seconds);
    }

    /** Frames the section shot around the head, adjusted by the focused option's preview. */
    private void sectionShot(float seconds) {
        float h = expectedHeight();
        Cast.Tune tune = tune();
        float headY = h * 0.915F;
        float headX, headZ;
        // Without a head position the head is assumed at 0.915 of the height, centred.
        if (shown >= 0 && characters.actor(shown).head(head)) {
            headX = head[0];
            headY = head[1];
            headZ = head[2];
        } else {
            headX = 0F;
            headZ = 0F;
        }
        aimX = headX;
        aimY = headY;
        aimZ = headZ;

        String key = focus == null ? null : focus.previewKey;
        // top keeps the tune's margin above the head, measured from the real head height.
        float top = headY + (tune.top - 0.915F) * h;
        float yaw = tune.yaw + (portrait ? 8.0F : 13.0F);
        float bustFov = portrait ? 38.0F : 30.0F;
        float targetX = headX * 0.85F;
        float targetZ = headZ * 0.85F;
        float halfWidth = 0.3F * h;
        float bottom, fov, pitch, fill;
        // Each preview key picks its own crop; shadows and particles recentre on the origin.
        if ("textures".equals(key)) {
            bottom = top - 0.36F * h;
            fov = bustFov;
            pitch = 0.0F;
            fill = 0.95F;
            halfWidth = h * 0.2F;
        } else if ("shadows".equals(key)) {
            bottom = -0.3F * h;
            halfWidth = tune.width * h;
            fov = portrait ? 42.0F : 34.0F;
            pitch = 15.0F;
            targetX = 0.0F;
            fill = 0.9F;
            targetZ = 0.0F;
        } else if ("particles".equals(key)) {
            bottom = -0.05F * h;
            halfWidth = tune.width * h;
            fov = portrait ? 50.0F : 42.0F;
            pitch = -3.0F;
            targetZ = 0.0F;
            fill = 0.62F;
            targetX = 0.0F;
        } else if ("effects".equals(key)) {
            halfWidth = h * 0.42F;
            fov = portrait ? 44.0F : 36.0F;
            fill = 0.95F;
            pitch = -3.0F;
            bottom = top - 0.78F * h;
        } else {
            // The default bust depth comes from the tune's bust and bustDrop values.
            bottom = top - (tune.bustDrop + 0.5F) * h * tune.bust;
            fov = bustFov;
            pitch = 0.0F;
            fill = 0.95F;
        }
        frame(targetX, targetZ, bottom, top, halfWidth, sectionArea, fill, yaw, pitch, fov, seconds);
    }

    private void wideShot(float seconds) {
        float h = expectedHeight();
        Cast.Tune tune = tune();
        // Wide shot goes from 12 percent of height to a bit above the top, 30 percent wider.
        frame(0F, 0F, 0.12F * h, tune.top * h * 1.04F, tune.width * h * 1.3F,
                sectionArea, 0.92F, (portrait ? 8.0F : 13.0F) + tune.yaw, -1.0F,
                portrait ? 42.0F : 34.0F, seconds);
    }

    private void startTracker() {
        main.removeCallbacks(trackRun);
        // The tracker only runs resumed and in a section.
        if (resumed && section) {
            main.postDelayed(trackRun, 220L);
        }
    }

    /** Shades the screen side with the most room outside the character's area, where the text sits. */
    private void applyShade() {
        float[] area = section ? sectionArea : menuArea;
        float left = Math.max(0.0F, area[0]);
        float right = Math.max(0.0F, 1.0F - area[2]);
        float topRoom = Math.max(0.0F, area[1]);
        float bottomRoom = Math.max(0.0F, 1.0F - area[3]);
        float strength = section ? 0.24F : 0.2F;
        // Landscape menu: left 0.40, right 0.03, top and bottom 0.05, so the shade goes left with
        // reach clamp(0.56).
        if (Math.max(left, right) >= Math.max(topRoom, bottomRoom)) {
            if (left >= right) {
                stage.setTextShade(-1.0F, 0.0F, strength, GlUtil.clamp(left + 0.16F, 0.2F, 0.92F));
            } else {
                stage.setTextShade(1.0F, 0.0F, strength, GlUtil.clamp(right + 0.16F, 0.2F, 0.92F));
            }
        } else if (bottomRoom >= topRoom) {
            // Shading at the bottom gets 0.04 more strength than the other sides.
            stage.setTextShade(0.0F, -1.0F, strength + 0.04F, GlUtil.clamp(bottomRoom + 0.14F, 0.2F, 0.92F));
        } else {
            stage.setTextShade(0.0F, 1.0F, strength, GlUtil.clamp(topRoom + 0.14F, 0.2F, 0.92F));
        }
    }

    private void applyEnvironment(Cast.Entry entry, float seconds) {
        String code = nextCode(entry);
        // Yaw follows the code that will show, not the one on stage.
        float yaw = (portrait ? 6.0F : 11.0F) + (code == null ? 0.0F : Cast.tuneOf(code).yaw);
        Option focused = this.focus;
        // Studio mode only in a section, for the shadows preview, outside the close-up.
        studio = section && focused != null && "shadows".equals(focused.previewKey) && !startActive;
        stage.setEnvironment(Cast.environment(entry, portrait, yaw, studio), seconds);
    }

    private float[] accentLinear() {
        // The mask drops the alpha byte before conversion.
        GlUtil.linear(entry().accent & 0xffffff, accent);
        return accent;
    }

    private void defaultQuality(Quality quality) {
        quality.renderScale = 1.0F;
        quality.dynamicScale = true;
        quality.dynamicMinimum = 0.55F;
        quality.shadows = 2;
        quality.textures = lowRam ? 0 : 1;
        quality.particles = 3;
        quality.effects = 2;
        quality.fpsCap = 60;
        quality.letterbox = false;
        quality.sharpen = false;
        quality.sharpness = 0.45F;
        quality.idleFps = 30;
        quality.idleSeconds = 6.0F;
        // Economy lowers fps, effects, particles, shadows and the dynamic minimum.
        if (economy) {
            quality.fpsCap = 30;
            quality.effects = 1;
            quality.particles = 2;
            quality.shadows = 1;
            quality.dynamicMinimum = 0.5F;
        }
    }

    /** Applies the stage quality, previewing the launcher's own settings inside their sections. */
    private void applyQuality() {
        if (!attached || released) return;
        // Each call starts from defaults, so leaving a preview drops its settings.
        Quality quality = new Quality();
        defaultQuality(quality);
        if (section && core != null && !startActive) {
            String key = focus == null ? null : focus.previewKey;
            try {
                LauncherCore.Quality game = core.quality();
                int[] size = core.nativeSize();
                // Scale is render height over native height, e.g. 720/1080 = 0.667, else the
                // percent, clamped to 0.25..1.
                float scale = GlUtil.clamp(size != null && size.length > 1 && size[1] > 0
                        ? (float) game.renderHeight / size[1] : game.scalePercent / 100.0F, 0.25F, 1.0F);
                if ("graficos".equals(entryId)) {
                    quality.renderScale = scale;
                    quality.dynamicScale = false;
                    // Shadow levels outside 0..3 fall back to 0.
                    quality.shadows = GlUtil.clamp(game.shadows, 0.0F, 3.0F) == game.shadows
                            ? game.shadows : 0;
                    quality.textures = game.textures > 0 ? 1 : -1;
                    quality.particles = Math.max(0, Math.min(3, game.particles));
                    quality.effects = Math.max(0, Math.min(2, game.effects));
                    quality.sharpen = game.fsr;
                    quality.sharpness = 0.6F;
                } else if ("desempenho".equals(entryId)) {
                    // Effective fps is fps times framegen: 30 × 2 = 60 caps at 60, 90 removes the
                    // cap.
                    int fps = game.fps * Math.max(1, game.framegen);
                    int cap = 30;
                    if (fps > 30) {
                        cap = 60;
                        if (fps > 60) cap = 0;
                    }
                    quality.fpsCap = cap;
                    // idleFps 0 is passed for the performance preview.
                    quality.idleFps = 0;
                } else if ("tela".equals(entryId)) {
                    quality.letterbox = !game.wide;
                    if ("upscaling".equals(key)) {
                        quality.renderScale = scale;
                        quality.dynamicScale = false;
                        quality.sharpen = game.fsr;
                        quality.sharpness = 0.6F;
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "director: preview: " + e);
            }
        }
        // An unchanged quality is not sent again.
        if (qualityGiven && same(quality, applied)) return;
        applied.set(quality);
        qualityGiven = true;
        stage.setQuality(quality);
    }

    private static boolean same(Quality a, Quality b) {
        return a.renderScale == b.renderScale && a.shadows == b.shadows
                && a.textures == b.textures && a.particles == b.particles
                && a.effects == b.effects && a.fpsCap == b.fpsCap
                && a.letterbox == b.letterbox && a.sharpen == b.sharpen
                && a.sharpness == b.sharpness && a.dynamicScale == b.dynamicScale
                && a.dynamicMinimum == b.dynamicMinimum && a.idleFps == b.idleFps
                && a.idleSeconds == b.idleSeconds;
    }

    /** Economy mode on low battery or thermal pressure. */
    private void checkPower() {
        String reason = "";
        boolean low = false;
        try {
            // A null receiver returns the sticky battery intent without registering.
            Intent battery = activity.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra("level", -1);
                int scale = battery.getIntExtra("scale", 100);
                // Below 15 percent counts as low: 7 of 50 is 14.
                if (level >= 0 && scale > 0 && level * 100 / scale < 15) {
                    reason = "battery " + level * 100 / scale + "%";
                    low = true;
                }
            }
            PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                int thermal = power.getCurrentThermalStatus();
                // Thermal status 2 or above also counts as low.
                if (thermal >= 2) {
                    reason = reason + " thermal " + thermal;
                    low = true;
                }
            }
        } catch (Throwable e) {
            // keeps what was found so far
        }
        // A non-zero lab setting overrides both checks.
        if (labEconomy != 0) {
            reason = "lab";
            low = labEconomy > 0;
        }
        // Only a change in state updates quality and gestures.
        if (low != economy) {
            economy = low;
            Log.i(TAG, "director: economy " + (low ? "on (" + reason.trim() + ")" : "off"));
            if (attached) {
                applyQuality();
                if (low) main.removeCallbacks(gestureRun);
                else scheduleGesture();
            }
        }
    }

    private void fx(int kind, float... values) {
        // Runs later on the stage, where FxJob reads the values.
        stage.run(new FxJob(kind, values));
    }

    // ==================================================================
    // lab and overrides
    // ==================================================================

    public void setCharacter(String entryId, String code) {
        Cast.Entry entry = Cast.entry(entryId);
        if (entry == null) return;
        if (code != null && code.length() != 0) {
            // Codes are lowercased with the root locale before storing.
            chosen.put(entry.id, code.toLowerCase(Locale.ROOT));
        } else {
            chosen.remove(entry.id);
        }
        // Only the focused entry reloads, 300 ms after its character starts vanishing.
        if (attached && entry.id.equals(this.entryId)) {
            dismiss(VANISH);
            main.removeCallbacks(settleRun);
            main.postDelayed(settleRun, 300L);
        }
    }

    public CharacterRenderer characters() {
        return characters;
    }

    public void labNoGame(boolean labNoGame) {
        this.labNoGame = labNoGame;
        // Re-runs the folder check as if the core had reported.
        coreChanged.run();
    }

    public void labEconomy(int labEconomy) {
        this.labEconomy = labEconomy;
        checkPower();
    }

    public void labRetune() {
        if (shown < 0) return;
        Cast.Tune tune = tune();
        CharacterRenderer.Actor actor = characters.actor(shown);
        actor.place(0.0F, 0.0F, tune.turn);
        actor.setHairBand(tune.hairBand);
        actor.setLookAt(tune.lookAt);
        // Reapplies placement and idle loop without reloading.
        loop(actor, shownData, role(), 0.3F, false);
        shot(0.4F);
    }

    public String labCode() {
        return shownCode;
    }

    public String describe() {
        StringBuilder builder = new StringBuilder();
        builder.append(entryId).append(section ? " [section]" : " [menu]");
        // Reports the shown code and slot, or loading, or empty.
        builder.append(shown >= 0 ? " " + shownCode + " (" + Cast.nameOf(shownCode) + ") slot " + shown
                : requestEntry != null ? " loading" : " empty");
        builder.append(gameOk ? "" : " NO FOLDER").append(economy ? " power saving" : "");
        if (focus != null) {
            builder.append(" focus=").append(focus.id);
        }
        int size;
        synchronized (memory) { size = memory.size(); }
        builder.append(" mem=").append(size);
        return builder.toString();
    }

    public void labForget() {
        synchronized (memory) { memory.clear(); }
        ensureLoader();
        // Clears the loader's cache and rewrites the stamp for the current folder.
        loader.clearCache();
        loader.run(stampJob(new File(loaderDir == null ? "/" : loaderDir), activity.getCacheDir()));
        for (Map.Entry<String, String> forgotten : resolved.entrySet()) {
            Log.i(TAG, "director: forgot " + forgotten.getValue());
        }
    }

    // ==================================================================
    // jobs
    // ==================================================================

    /** Frees a slot after its vanish, unless the slot was reused meanwhile. */
    private final class Free implements Runnable {
        final int place, use;
        Free(int place, int use) { this.place = place; this.use = use; }
        @Override public void run() {
            // Frees only when released is false, the use count still matches and the slot is not
            // shown.
            if (!released && placeUse[place] == use && shown != place) {
                characters.actor(place).set(null);
            }
        }
    }

    /** Hands already parsed data to the slot and arrives. */
    private final class SetJob implements Runnable {
        final int token, place;
        final Cast.Entry entry; final String code; final CharacterData data; final boolean first;

        SetJob(int token, int place, Cast.Entry entry, String code, CharacterData data, boolean first) {
            this.token = token; this.place = place; this.entry = entry;
            this.code = code; this.data = data; this.first = first;
        }

        @Override public void run() {
            // Stale tokens are dropped before the actor is touched.
            if (token != serial || released) return;
            characters.actor(place).set(data);
            main.post(new Arrive(token, place, entry, code, data, false, first));
        }
    }

    private final class LoadJob implements CharacterLoader.Callback {
        boolean cold;
        float sent = -1F;
        final int token, place;
        final Cast.Entry entry;
        final boolean first;

        LoadJob(int token, int place, Cast.Entry entry, boolean first) {
            this.token = token; this.place = place; this.entry = entry; this.first = first;
        }
        @Override public void onProgress(String code, String source, float fraction) {
            if (token != serial) return;
            // Any source other than cache marks the load cold, enabling progress and the larger
            // entrance.
            if (!"cache".equals(source)) cold = true;
            // Only a real build shows progress, in coarse steps.
            if (!cold || (fraction - sent < 0.02F && fraction < 1F)) return;
            sent = fraction;
            main.post(new Progress(token, entry, code, fraction));
        }
        @Override public void onLoaded(final String code, final CharacterData data, String source) {
            // Data is remembered even when stale, so a later visit finds it parsed.
            remember(code, data);
            Log.i(TAG, "director: " + code + " for " + entry.id + ": " + source
                    + (token != serial ? " (kept, the focus moved on)" : ""));
            if (token != serial || released) return;
            characters.actor(place).set(data);
            main.post(new Arrive(token, place, entry, code, data, cold, first));
        }
        @Override public void onFailed(final String code, final String reason) {
            main.post(new Runnable() { @Override public void run() {
                Log.w(TAG, "director: " + code + " is not in the player's game ("
                        + reason + ")");
                // The code is marked missing, so the retry's nextCode moves to the entry's next
                // code.
                missing.add(code);
                // Try the entry's next listed code.
                if (token == serial && !released) request(token, place, entry, first);
            }});
        }
    }

    private static final class FxJob implements StageView.Job {
        final int kind; final float[] a;
        FxJob(int kind, float... a) { this.kind = kind; this.a = a; }
        /**
         * Runs on the stage with its fx object; unknown kinds are ignored.
         */
        @Override public void run(Stage stage) {
            SceneFx f = stage.fx;
            switch (kind) {
                case FX_SEAL_SET: f.setSeal(a[0], a[1], a[2], a[3], a[4]); break;
                case FX_SEAL_PROGRESS: f.setSealProgress(a[0]); break;
                case FX_SEAL_FADE: f.fadeSeal(a[0]); break;
                case FX_SMOKE: f.smoke(a[0], a[1], a[2], a[3], a[4]); break;
                case FX_FLASH: f.flash(a[0], a[1], a[2], a[3], a[4]); break;
                case FX_INK_CUT: f.playInk(a[0], a[1], a[2], a[3], null); break;
                case FX_INK_FROM: f.inkFrom(a[0], a[1], a[2]); break;
                case FX_INK_SET: f.setInk(a[0], a[1]); break;
                case FX_FLASH_IN: f.flashIn(a[0], a[1], a[2], a[3], a[4], a[5], a[6]); break;
                case FX_SEAL_PLAY: f.playSeal(a[0], a[1], a[2], a[3], a[4], a[5]); break;
                case FX_BOLT: stage.strikeLightning(); break;
                default: break;
            }
        }
    }

    private final class Arrive implements Runnable {
        final int token, place; final Cast.Entry entry; final String code; final CharacterData data;
        final boolean cold, first;

        Arrive(int token, int place, Cast.Entry entry, String code, CharacterData data,
               boolean cold, boolean first) {
            this.token = token; this.place = place; this.entry = entry; this.code = code;
            this.data = data; this.cold = cold; this.first = first;
        }
        @Override public void run() {
            if (token != serial || released) return;
            long now = SystemClock.uptimeMillis();
            // The first show bypasses the arrival gate.
            if (!first && now < arriveNotBefore) {
                // Polled in short steps: arriveNotBefore may still change.
                main.postDelayed(this, Math.min(arriveNotBefore - now, 40L));
                return;
            }
            arrive(place, entry, code, data, cold, first);
        }
    }

    private final class Progress implements Runnable {
        final int token;
        final Cast.Entry entry; final String code; final float fraction;

        Progress(int token, Cast.Entry entry, String code, float fraction) {
            this.token = token; this.entry = entry; this.code = code; this.fraction = fraction;
        }
        @Override public void run() {
            if (token != serial || released) return;
            // The first progress step draws the seal, later ones only advance it.
            if (!sealOn) {
                sealOn = true;
                fx(FX_SEAL_SET, 0F, 0F, SEAL_RADIUS, 0.02F, 1F);
            }
            fx(FX_SEAL_PROGRESS, fraction);
            stage.poke();
            SceneDirector.Listener l = listener;
            if (l != null) {
                String name = Cast.nameOf(code);
                // Unnamed codes use the entry's first listed code for the name.
                if (name == null) name = Cast.nameOf(entry.codes[0]);
                l.summoning(entry.id, name, fraction);
            }
        }
    }
}
