/*
 * Tests HelpBarReader, which finds button symbols on the game's help bar by matching a frame
 * against icons cut from the button atlas, and the touch zones it gives ShinobiControlsView.
 * writeAtlas builds a small xfbin file holding an uncompressed 32-bit DDS in which each ICONS
 * rectangle is painted with its button's two-colour pattern. GameButtonArt.load reads that file,
 * make builds the reader, and drawPrompt paints scaled icons with white labels into a WIDE by TALL
 * frame. read, still and zones then turn the frame into hits and touch zones that drive presses.
 * The second test covers the null cases of load and make, and an empty bar.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpBarReaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Icon areas of the common button atlas (left, top, right, bottom), as the game lays them out. */
    private static final int[][] ICONS = {
            {176, 144, 262, 214}, {656, 72, 742, 142}, {440, 144, 526, 214}, {920, 72, 1006, 142},
            {264, 216, 350, 286}, {0, 216, 86, 286}, {616, 144, 702, 214}, {88, 216, 174, 286},
            {98, 72, 194, 142}, {0, 72, 96, 142}};
    /**
     * An opaque dark background that fills the whole frame before any prompt is drawn.
     */
    private static final int BAR = 0xFF101418;

    /** Icon of button b: two colours split at a height of its own, so each one is told apart. */
    private static int iconPixel(int button, float x, float y) {
        // The split positions move with the button. For button 1 the top colour holds above y =
        // 0.30 and the side split is at x = 0.5, and hue = 60 gives a top-left pixel of
        // 0xFF3CC3FA.
        boolean top = y < .25f + button * .05f;
        boolean side = x < .3f + (button % 3) * .2f;
        int hue = 40 + button * 20;
        return top ? 0xFF000000 | hue << 16 | (255 - hue) << 8 | (side ? 250 : 30)
                : 0xFF000000 | (side ? 230 : 60) << 16 | hue << 8 | (255 - hue);
    }

    /** A loose xfbin holding one binary chunk: 4 bytes, then an uncompressed 32-bit DDS. */
    private static void writeAtlas(File game) throws Exception {
        int width = 1024, height = 512;
        // A 128-byte header ("DDS " plus 124 bytes) and then 1024 × 512 × 4 = 2,097,152 pixel
        // bytes, in little-endian order as DDS uses.
        ByteBuffer dds = ByteBuffer.allocate(128 + width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        dds.put("DDS ".getBytes(StandardCharsets.ISO_8859_1));
        // These offsets follow the DDS header: height, width, pixel format flags, bits per pixel,
        // and then the red, green, blue and alpha masks.
        dds.putInt(12, height).putInt(16, width).putInt(80, 0x41).putInt(88, 32)
                .putInt(92, 0xFF0000).putInt(96, 0xFF00).putInt(100, 0xFF).putInt(104, 0xFF000000);
        for (int button = 0; button < ICONS.length; button++) {
            int[] area = ICONS[button];
            for (int y = area[1]; y < area[3]; y++) {
                for (int x = area[0]; x < area[2]; x++) {
                    // Pixels are stored in rows after the header; for example (176, 144) goes at
                    // 128 + (144 × 1024 + 176) × 4 = 590,656.
                    dds.putInt(128 + (y * width + x) * 4, iconPixel(button,
                            (x - area[0]) / (float) (area[2] - area[0]),
                            (y - area[1]) / (float) (area[3] - area[1])));
                }
            }
        }
        byte[] types = "nuccChunkBinary\0".getBytes(StandardCharsets.ISO_8859_1);
        // types is 16 bytes with its terminating zero, so tables = 0x44 + 16 = 84 and the chunk
        // starts at chunkAt = 100.
        int tables = 0x44 + types.length;
        int chunkAt = tables + 12 + 4;
        // Unlike the DDS, the xfbin fields are big-endian.
        ByteBuffer file = ByteBuffer.allocate(chunkAt + 12 + 4 + dds.capacity()).order(ByteOrder.BIG_ENDIAN);
        file.put("NUCC".getBytes(StandardCharsets.ISO_8859_1));
        file.putInt(0x10, chunkAt - 0x1C).putInt(0x1C, 1).putInt(0x20, types.length)
                .putInt(0x34, 1).putInt(0x3C, 1);
        file.position(0x44);
        file.put(types);
        file.putInt(tables, 0).putInt(tables + 4, 0).putInt(tables + 8, 0).putInt(tables + 12, 0);
        // The chunk size counts the 4 leading bytes plus the whole DDS.
        file.putInt(chunkAt, 4 + dds.capacity()).putInt(chunkAt + 4, 0);
        // The DDS goes after the 12-byte chunk header and the 4 leading bytes, which are left as
        // zero.
        file.position(chunkAt + 16);
        file.put(dds.array());
        File atlas = new File(game, "data/ui/flash/other/xcmn/win64/xcmn_btn_plat_i4.xfbin");
        // mkdirs must create the folders, so each test has to call this on a new game folder.
        assertTrue(atlas.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(atlas)) {
            out.write(file.array());
        }
    }

    /** Draws a button's icon at the bar's scale at (left, top), then a white label after it. */
    private static void drawPrompt(int[] frame, int button, int left, int top, int label) {
        int[] area = ICONS[button];
        // Both sides are scaled and rounded; an 86-pixel-wide icon becomes round(25.23) = 25
        // pixels, the 25 used in the zone check below.
        int width = Math.round((area[2] - area[0]) * 0.29333332f);
        int height = Math.round((area[3] - area[1]) * 0.29333332f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel samples the pattern at its centre, (x + .5) / width, so the scaled
                // icon keeps the same split positions as the atlas icon.
                frame[(top + y) * HelpBarReader.WIDE + left + x] =
                        iconPixel(button, (x + .5f) / width, (y + .5f) / height);
            }
        }
        // Label rows 24 to 35 are fixed whatever top is; the label starts 8 pixels after the icon
        // and is label pixels wide.
        for (int y = 24; y < 36; y++) {
            for (int x = left + width + 8; x < left + width + 8 + label; x++) {
                frame[y * HelpBarReader.WIDE + x] = 0xFFF0F0F0;
            }
        }
    }

    @Test
    public void readsTheButtonsOnTheBarAndTheControlsOfferThem() throws Exception {
        File game = folder.newFolder("game");
        writeAtlas(game);
        // make returns null when the art is incomplete, so a non-null reader shows that every icon
        // was found in the atlas.
        HelpBarReader reader = HelpBarReader.make(GameButtonArt.load(game));
        assertNotNull(reader);

        int[] frame = new int[HelpBarReader.WIDE * HelpBarReader.TALL];
        java.util.Arrays.fill(frame, BAR);
        drawPrompt(frame, GameButtonArt.A, 640, 20, 90);
        drawPrompt(frame, GameButtonArt.B, 900, 20, 60);
        // Hits come back in left-to-right order, and x is the left edge where the icon was drawn.
        List<HelpBarReader.Hit> hits = reader.read(frame);
        assertEquals(2, hits.size());
        assertEquals(GameButtonArt.A, hits.get(0).button);
        assertEquals(640, hits.get(0).x);
        assertEquals(GameButtonArt.B, hits.get(1).button);
        // still is given the very frame that produced the hits, so it must report the bar as
        // unchanged.
        assertTrue(reader.still(frame, hits));

        HelpBarReader.Zones zones = HelpBarReader.zones(hits, frame);
        // A's zone runs from just before its symbol to the end of its label.
        assertEquals(635 / 1280f, zones.left[0], 1e-6f);
        // The right edge is 640 + 25 (icon) + 8 (gap) + 90 (label) + 6 = 769, stored as a fraction
        // of the 1280-wide bar, about 0.6008.
        assertEquals((640 + 25 + 8 + 90 + 6) / 1280f, zones.right[0], 1e-6f);

        // state[0] and state[1] record the jump and attack values from the latest onState call.
        int[] state = new int[2];
        ShinobiControlsView controls = new ShinobiControlsView(RuntimeEnvironment.getApplication(),
                new TouchControlsView.Listener() {
                    @Override public void onState(int jump, int attack, int skill, int crouch,
                            int up, int left, int right) {
                        state[0] = jump;
                        state[1] = attack;
                    }
                    @Override public void onStretch(boolean active) {}
                });
        controls.layout(0, 0, 1600, 720);
        controls.setMode(ShinobiControlsView.MODE_MENU);
        controls.setHelpZones(zones);
        // The 16:9 picture is 1280 wide from x = 160, so the bar's x maps one to one plus 160.
        long now = SystemClock.uptimeMillis();
        // Bar x 700 falls inside A's zone (635 to 769), so jump becomes 1 while attack stays 0.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160 + 700, 690, 0);
        controls.onTouchEvent(down);
        assertArrayEquals(new int[] {1, 0}, state);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160 + 700, 690, 0);
        controls.onTouchEvent(up);
        // Bar x 930 falls inside B's zone, which starts 5 pixels before 900; after A's release
        // this sets attack alone.
        MotionEvent next = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160 + 930, 690, 0);
        controls.onTouchEvent(next);
        assertArrayEquals(new int[] {0, 1}, state);
        // The next look that still sees B keeps it held; once the bar is gone it is let go.
        controls.setHelpZones(HelpBarReader.zones(reader.read(frame), frame));
        // idleMainLooper runs posted work, so any release the controls schedule has taken effect
        // before the state is checked.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[] {0, 1}, state);
        controls.setHelpZones(null);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[2], state);
    }

    @Test
    public void noReaderWithoutTheArtOrWithAMissingIcon() throws Exception {
        assertNull(GameButtonArt.load(folder.newFolder("empty")));
        File game = folder.newFolder("game");
        writeAtlas(game);
        GameButtonArt art = GameButtonArt.load(game);
        // The icon array can be changed from outside, and one missing icon is enough for make to
        // return null.
        art.icon[GameButtonArt.BACK] = null;
        assertNull(HelpBarReader.make(art));
        // A bar with no symbol on it reads as nothing.
        HelpBarReader reader = HelpBarReader.make(GameButtonArt.load(game));
        int[] frame = new int[HelpBarReader.WIDE * HelpBarReader.TALL];
        java.util.Arrays.fill(frame, BAR);
        // An empty toArray shows that a bar without symbols yields no hits.
        assertArrayEquals(new Object[0], reader.read(frame).toArray());
    }
}
