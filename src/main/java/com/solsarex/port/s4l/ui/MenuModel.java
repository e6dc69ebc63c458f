package com.solsarex.port.s4l.ui;

import com.solsarex.port.GpuDrivers;
import com.solsarex.port.s4l.core.LauncherCore;
import com.solsarex.port.s4l.core.Option;
import com.solsarex.port.s4l.core.Prompts;
import com.solsarex.port.s4l.core.Section;

import java.util.ArrayList;
import java.util.List;

/** The top‑level menu for the touch UI, derived from the launcher core: a PLAY entry,
 *  the core's sections, an optional DRIVER page and the System page last. */
final class MenuModel {

    /** A top‑level category: the PLAY action, the DRIVER page, or one from the core. */
    static final class Entry {
        String id;
        String title;
        /** Single Japanese glyph that evokes the category. */
        String kanji;
        /** null for PLAY and DRIVER; otherwise a core section. */
        Section section;
        final List<Option> options = new ArrayList<>();
    }

    final List<Entry> entries = new ArrayList<>();
    /** Extra options appended to the System group. */
    final List<Option> systemExtras = new ArrayList<>();

    /**
     * Starts at -1; the entries.isEmpty check in build also forces the first build.
     */
    private int structure = -1;

    Entry entry(String id) {
        // Returns the first match, or null when no entry has the id.
        for (Entry e : entries) if (e.id.equals(id)) return e;
        return null;
    }

    /** Pick the watermark kanji by the section id; unknown ids get a generic glyph. */
    private static String kanji(String id) {
        if ("online".equals(id)) return "\u5bfe";      // 対 Multiplayer
        if ("graficos".equals(id)) return "\u7d75";    // 絵 Graphics (picture)
        if ("desempenho".equals(id)) return "\u901f";  // 速 Performance (speed)
        if ("tela".equals(id)) return "\u5e55";        // 幕 Display (screen)
        if ("controles".equals(id)) return "\u64cd";   // 操 Controls (operate)
        if ("mods".equals(id)) return "\u6539";        // 改 Mods
        if ("save".equals(id)) return "\u9332";        // 録 Save
        return "\u5f71";                               // 影 fallback
    }

    /** Rebuild from `core`. Returns true if the entries were rebuilt. When `force` is
     *  false this is a no-op unless the core's structure version changed or the
     *  DRIVER page's row count no longer matches the installed drivers. */
    boolean build(LauncherCore core, Prompts prompts, boolean force) {
        if (!force && structure == core.structureVersion() && !entries.isEmpty()) {
            Entry driver = entry("driver");
            // Without a DRIVER page there is nothing to compare, so an unchanged structure means
            // no rebuild. A count mismatch means drivers were imported or removed since the last
            // build.
            if (driver == null || driverRows(core) == driver.options.size()) return false;
        }
        // Recorded before rebuilding so the next unforced call can skip work.
        structure = core.structureVersion();
        entries.clear();

        // PLAY — launches the game.
        Entry play = new Entry();
        play.id = "jogar";
        play.title = "PLAY";
        play.kanji = "戦"; // 戦 battle
        entries.add(play);

        // The core's standard sections, in the core's order. A section that surfaces
        // nothing is skipped; the System section is held back and added last.
        Entry system = null;
        for (Section s : core.sections()) {
            Entry e = new Entry();
            e.id = s.id;
            e.title = s.title;
            e.section = s;
            e.kanji = kanji(s.id);
            for (Option o : s.options) {
                // The DRIVER page owns the GPU-driver options when drivers are supported.
                if ("sistema".equals(s.id) && o.id.startsWith("gpu_driver")
                        && core.driversSupported()) continue;
                e.options.add(o);
            }
            // System receives the extras and is held back until after DRIVER, so it always lands
            // last. It is added only if it ends up non-empty.
            if ("sistema".equals(s.id)) { e.options.addAll(systemExtras); system = e; continue; }
            if (!e.options.isEmpty()) entries.add(e);
        }

        // The DRIVER page: the System section's GPU-driver options, then the driver rows.
        if (core.driversSupported()) {
            Entry drv = new Entry();
            drv.id = "driver";
            drv.title = "DRIVER";
            drv.kanji = "\u529b"; // 力 power
            Section drvSec = core.section("sistema");
            if (drvSec != null) for (Option o : drvSec.options) {
                if (o.id.startsWith("gpu_driver")) drv.options.add(o);
            }
            addDriverRows(drv, core, prompts);
            entries.add(drv);
        }

        if (system != null && !system.options.isEmpty()) entries.add(system);
        return true;
    }

    /** Expected number of rows on the DRIVER page for the currently installed drivers. */
    private static int driverRows(LauncherCore core) {
        int n = core.installedDrivers().size();
        // Counts the system row, one row per installed driver, the import action and, only when a
        // driver is installed, the remove action. Two drivers give 2 + 3 + 1 = 6; none gives 3.
        return n + 3 + (n > 0 ? 1 : 0);
    }

    /** Ends the text with a period if it has no terminal punctuation and capitalizes it. */
    private static String sentence(String value) {
        // Needs a non-empty value or charAt throws; the caller passes only trimmed, non-empty
        // descriptions. For example, "fast build" becomes "Fast build.".
        char last = value.charAt(value.length() - 1);
        if (last != '.' && last != '!' && last != '?') value = value + ".";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /** Adds the system driver row, one row per installed driver, and the import and
     *  (when any driver is installed) remove actions. */
    private static void addDriverRows(Entry drv, final LauncherCore core, final Prompts prompts) {
        Option none = new DriverRow(core, "", "System driver",
                "The driver included with your phone. The safest choice.");
        drv.options.add(none);
        List<GpuDrivers.Driver> inst = core.installedDrivers();
        for (GpuDrivers.Driver d : inst) {
            String line = d.description != null && !d.description.trim().isEmpty()
                    ? sentence(d.description.trim()) : d.label() + ".";
            String fallback = d.experimental()
                    ? " For testing: if the game fails to open, switch back to the system driver."
                    : " If the game crashes or graphics break, switch back to the system driver.";
            drv.options.add(new DriverRow(core, d.folder, d.label(), line + fallback));
        }
        drv.options.add(new Act("driver_import", "Import driver (.zip)", "Import",
                "An AdrenoTools driver ZIP (Turnip or another driver).",
                new Runnable() { public void run() { core.pickDriverZip(); } }));
        if (!inst.isEmpty())
            drv.options.add(new Act("driver_remove", "Remove a driver", "Remove",
                    "Delete an imported driver. If it is currently selected, the system driver will be used.",
                    new Runnable() { public void run() {
                        // The list is read again when the action runs, so the labels match what is
                        // installed now rather than at build time.
                        final List<GpuDrivers.Driver> now = core.installedDrivers();
                        String[] labels = new String[now.size()];
                        for (int i = 0; i < labels.length; i++) labels[i] = now.get(i).label();
                        prompts.choose("Remove driver", labels, new Prompts.Choice() {
                            public void picked(int index) {
                                // An index outside the list is ignored, so an out-of-range or
                                // negative pick removes nothing.
                                if (index >= 0 && index < now.size()) core.removeDriver(now.get(index).folder);
                            }
                        });
                    } }));
    }

    private static final class DriverRow extends Option {
        private final LauncherCore core;
        private final String folder;
        private final String about;

        DriverRow(LauncherCore core, String folder, String label, String about) {
            this.core = core;
            this.folder = folder;
            this.about = about;
            // The system row's empty folder gives the id "driver:".
            this.id = "driver:" + folder;
            this.title = label;
            this.type = Type.TOGGLE;
        }

        public int value() {
            GpuDrivers.Driver selected = core.selectedDriver();
            // A null selection maps to the system row's folder, so exactly that row reads as
            // selected.
            String chosen = selected == null ? "" : selected.folder;
            return chosen.equals(folder) ? 1 : 0;
        }

        /** Turning on selects this driver; turning off an unselected row does nothing,
         *  and turning off the selected row keeps it selected. */
        public void set(int on) {
            // Turning the selected row off reselects it, so the rows act like radio buttons and
            // one driver always stays chosen.
            if (on == 0 && value() == 0) return;
            core.selectDriver(folder);
        }

        public String detail() { return about; }

        public String valueText() { return value() != 0 ? "In use" : "Use"; }
    }

    /** A one-shot action row — `run()` does the work and nothing is persisted. */
    private static final class Act extends Option {
        private final Runnable work;
        private final String about;
        Act(String id, String title, String buttonLabel, String about, Runnable work) {
            this.id = id;
            this.title = title;
            this.type = Type.ACTION;
            this.actionLabel = buttonLabel;
            this.about = about;
            this.work = work;
        }
        public String detail() { return about; }
        public void run() { work.run(); }
        /**
         * Actions hold no state, so set ignores its argument and value is always 0.
         */
        public void set(int v) {} public int value() { return 0; }
    }
}
