package com.solsarex.port;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Lite data package leaves out the story videos (data/disc/movie2.cpk and movie3.cpk). Before
 * each launch, a missing video archive is replaced by an empty one, so the game finds every
 * archive it opens. The empty archive is 2 KB: a later Full download, whose size differs,
 * replaces it.
 */
public final class VideosLite {
    private VideosLite() { }

    private static final String[] MOVIES = {"movie2.cpk", "movie3.cpk"};

    public static void ensure(Context context, String gameDirectory) {
        if (gameDirectory == null || !new File(gameDirectory, "data").isDirectory()) return;
        File disc = new File(gameDirectory, "data/disc");
        for (String movie : MOVIES) {
            File file = new File(disc, movie);
            if (file.exists()) continue;
            if (!disc.isDirectory() && !disc.mkdirs()) return;
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(emptyCpk());
            } catch (IOException e) {
                Log.w("naruto", "videos: " + file + ": " + e);
            }
        }
    }

    /** "CPK " header whose @UTF table has no columns: an archive with no table of contents. */
    private static byte[] emptyCpk() {
        byte[] pool = "CpkHeader\0".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int tableSize = 24 + pool.length;   // body after "@UTF" + size, counted from byte 8
        ByteBuffer b = ByteBuffer.allocate(0x800);
        b.order(ByteOrder.LITTLE_ENDIAN).put("CPK ".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .putInt(0xff).putInt(tableSize + 8).putInt(0);
        b.order(ByteOrder.BIG_ENDIAN).put("@UTF".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .putInt(tableSize)
                .putInt(24)         // rows, counted from byte 8 of the table
                .putInt(24)         // string pool
                .putInt(24 + pool.length)   // data
                .putInt(0)          // table name: "CpkHeader"
                .putShort((short) 0)   // columns
                .putShort((short) 0)   // row length
                .putInt(1)          // rows
                .put(pool);
        return b.array();
    }
}
