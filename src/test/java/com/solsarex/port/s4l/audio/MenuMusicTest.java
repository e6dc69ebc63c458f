/*
 * Plays a generated theme through MenuMusic and checks what reaches AudioTrack. A shadow counts
 * the written and the non-zero 16-bit samples. One test writes an AFS2 archive into a temporary
 * game folder, waits for sound after resume and for output to stop after pause; the other checks
 * that a folder without the archive leads to a log line and no output.
 */
package com.solsarex.port.s4l.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuMusicTest.PcmTrack.class)
public class MenuMusicTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Counts the 16-bit PCM that reaches an AudioTrack (the stock shadow drops short writes). */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow, not the test; atomic because the samples
         * come from a thread other than the test's, which only sleeps while they grow. Both are
         * reset before each test.
         */
        static final AtomicLong written = new AtomicLong();
        static final AtomicLong audible = new AtomicLong();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++) {
                if (data[i] != 0) {
                    audible.incrementAndGet();
                }
            }
            written.addAndGet(size);
            // Reports every sample as written, so the player never sees a short write.
            return size;
        }
    }

    @Before
    public void clear() {
        PcmTrack.written.set(0);
        PcmTrack.audible.set(0);
    }

    @Test
    public void playsTheThemeWhileTheMenuIsInFrontAndStopsWhenItLeaves() throws Exception {
        // 2091 blocks less an encoder delay of 896 is the theme's length, 2,140,288 samples.
        byte[] theme = HcaStreams.stream(HcaStreams.header(1, 2091, 896, 0, 8, 0, 0, false),
                HcaStreams.block(new int[][] {{0, 0, 0, 0, 0, 63, 0, 0}}, -1, 700, 0), 2091);
        File sound = new File(temp.getRoot(), "data/sound/PC");
        assertTrue(sound.mkdirs());
        // The archive goes to data/sound/PC/BGM.awb under the folder later passed to
        // setGameFolder.
        try (FileOutputStream out = new FileOutputStream(new File(sound, "BGM.awb"))) {
            out.write(HcaStreams.awb(theme));
        }

        MenuMusic music = new MenuMusic(RuntimeEnvironment.getApplication());
        try {
            // Enabled and pointed at the folder before resume starts playback.
            music.setEnabled(true);
            music.setGameFolder(temp.getRoot());
            music.resume();
            long deadline = System.currentTimeMillis() + 20_000;
            // Polls for up to 20 seconds until 1000 non-zero samples have arrived.
            while (PcmTrack.audible.get() < 1000 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertTrue("theme heard", PcmTrack.audible.get() >= 1000);

            music.pause();
            // Starts at -1 so the loop runs at least once; it ends when the count stays the same
            // over one 400 ms sleep, or after 10 seconds.
            long before = -1;
            deadline = System.currentTimeMillis() + 10_000;
            while (PcmTrack.written.get() != before && System.currentTimeMillis() < deadline) {
                before = PcmTrack.written.get();
                Thread.sleep(400);
            }
            assertEquals("output stopped after the fade", before, PcmTrack.written.get());
        } finally {
            // Released in finally so the player doesn't outlive a failed assertion.
            music.release();
        }
    }

    @Test
    public void withoutTheArchiveStaysSilent() throws Exception {
        MenuMusic music = new MenuMusic(RuntimeEnvironment.getApplication());
        music.setEnabled(true);
        music.setGameFolder(temp.getRoot());
        music.resume();
        long deadline = System.currentTimeMillis() + 10_000;
        // The missing archive is logged under tag "s4l" with its path in lowercase; this polls for
        // that line for up to 10 seconds.
        while (!logged("has no data/sound/pc/bgm.awb") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Released before the checks, so they cover everything logged up to release.
        music.release();
        assertTrue(logged("has no data/sound/pc/bgm.awb"));
        // No "stopped" line and no samples written: without the archive, playback never began.
        assertFalse(logged("stopped"));
        assertEquals(0, PcmTrack.written.get());
    }

    /**
     * True when any message logged under "s4l" contains part.
     */
    private static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("s4l")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
