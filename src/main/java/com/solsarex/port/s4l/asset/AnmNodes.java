package com.solsarex.port.s4l.asset;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The joint set an ANM animates, with a visibility value per joint.
 *
 * Read from the clump list (which clump and which joints) and the
 * visibility curves of that clump's joints.
 */
public final class AnmNodes {
  public String name;
  /** Joint name -> visibility (nonzero shows). */
  public final Map<String, Float> joints = new HashMap<>();
  public String clump;
  public int frames;

  public static AnmNodes find(Xfbin x, String anmName) throws IOException {
    for (Xfbin.Chunk c : x.all("nuccChunkAnm")) {
      if (c.name.equalsIgnoreCase(anmName)) return read(c, null);
    }
    return null;
  }

  public static AnmNodes read(Xfbin.Chunk chunk, String pick)
      throws IOException {
    ByteBuffer b = chunk.view();
    Xfbin.Page page = chunk.page;
    try {
      AnmNodes out = new AnmNodes();
      out.name = chunk.name;
      // Pick the clump whose name matches pick, or the first named one
      // when pick is null.
      int length = b.getInt();
      int fs = b.getInt();
      // Same extent as Anm.lastFrame: length 3000 with fs 100 gives 30.
      out.frames = fs > 0 ? length / fs : length;

      int stop = b.getShort() & 0xFFFF; // entry count
      b.getShort();                     // loop flag
      int clumps = b.getShort() & 0xFFFF;
      int others = b.getShort() & 0xFFFF;
      int mcount = b.getInt();          // rows of four shorts
      List<String[]> jArrays = new ArrayList<>();
      List<String> clumpNames = new ArrayList<>();
      int match = -1;
      for (int i = 0; i < clumps; i++) {
        Xfbin.Ref clump = ref(page, b.getInt());
        int jc = b.getShort() & 0xFFFF;
        // The extra refs after the joints are skipped, 4 bytes each.
        int extra = b.getShort() & 0xFFFF;
        String[] names = new String[jc];
        for (int j = 0; j < jc; j++) {
          Xfbin.Ref r = ref(page, b.getInt());
          // Only coord refs keep a name. Other slots stay null and never enter joints.
          names[j] = r != null && r.type.equals("nuccChunkCoord") ? r.name : null;
        }
        ((Buffer) b).position(b.position() + extra * 4);
        jArrays.add(names);
        clumpNames.add(clump == null ? null : clump.name);
        // The first clump that matches wins. With pick null, that is the first clump whose ref is
        // non-null.
        if (match < 0 && clump != null
            && (pick == null || pick.equalsIgnoreCase(clump.name))) {
          out.clump = clump.name;
          match = i;
        }
      }
      // Fallback: match by the name after the first four characters,
      // only to clumps with more than one joint.
      for (int i = 0; match < 0 && pick != null && i < clumpNames.size(); i++) {
        String cn = clumpNames.get(i);
        if (cn != null && cn.length() > 4 && pick.length() > 4
            && cn.substring(4).equalsIgnoreCase(pick.substring(4))) {
          if (jArrays.get(i).length > 1) {
            out.clump = cn;
            match = i;
          }
        }
      }
      // Returns with joints empty and clump null.
      if (match < 0) return out;                 // no anim for this clump
      // Every named joint starts visible. Visibility curves below may overwrite it.
      for (String n : jArrays.get(match)) if (n != null) out.joints.put(n, 1f);

      ((Buffer) b).position(b.position() + others * 4 + mcount * 8);
      for (int e = 0; e < stop; e++) {
        int clump = b.getShort();
        int joint = b.getShort() & 0xFFFF;
        int kind = b.getShort() & 0xFFFF;
        int count = b.getShort() & 0xFFFF;
        // Curve headers are 8 bytes each and all come before the key data, so data starts after
        // count headers.
        int base = b.position();
        ((Buffer) b).position(base + count * 8);
        for (int c = 0; c < count; c++) {
          int comp = b.getShort(base + c * 8) & 0xFFFF;
          int fmt = b.getShort(base + c * 8 + 2) & 0xFFFF;
          int keys = b.getShort(base + c * 8 + 4) & 0xFFFF;
          int stride = keyBytes(fmt);
          if (stride < 0) {
            throw new IOException("anm '" + chunk.name + "': curve format "
                + Integer.toHexString(fmt));
          }
          int data = b.position();
          // Only joint-kind visibility curves of the matched clump set values. A negative clump
          // never equals match.
          if (kind == 1 && comp == 3 && keys > 0
              && clump == match && joint < jArrays.get(match).length) {
            String n = jArrays.get(match)[joint];
            // Visibility curve: take the first key's value.
            float vis;
            // Only the first key is read.
            if (fmt == 15 || fmt == 29) vis = b.getShort(data); // i16
            else if (fmt == 12) vis = b.getFloat(data + 4); // [t|v]
            else vis = b.getFloat(data); // f32
            if (n != null) out.joints.put(n, vis);
          }
          // Uses the stored key count, including trailing negative-time keys, so the next curve
          // starts where Anm also expects it.
          int keyPos = data + (keys * stride);
          ((Buffer) b).position((keyPos + 3) & ~3);
        }
      }
      return out;
    } catch (RuntimeException e) {
      throw new IOException("anm '" + chunk.name + "': " + e, e);
    }
  }

  private static Xfbin.Ref ref(Xfbin.Page page, int id) {
    return page.extraRef(id);
  }

  /** True when the animation gives the joint a nonzero visibility.
   *  Joints it never mentions count as hidden. */
  public boolean shows(String joint) {
    Float v = joints.get(joint);
    // Otherwise use a joint of the same length whose name ends the
    // same after the first four characters.
    if (v == null && joint != null && joint.length() > 4) {
      String base = joint.substring(4);
      for (Map.Entry<String, Float> e : joints.entrySet()) {
        if (e.getKey().length() == joint.length()
            && e.getKey().endsWith(base)) { v = e.getValue(); break; }
      }
    }
    return v != null && v != 0f;
  }

  public static int keyBytes(int format) {
    switch (format) {
      case 10: return 20;
      case 12: case 13: case 17: case 27: return 8;
      case 6: case 23: return 16;
      case 5: case 8: case 14: case 21: case 25: case 26:
        return 12;
      case 20: return 3;
      case 16: return 6;
      case 24: case 22: case 11: return 4;
      case 15: case 29: return 2;
      default: return -1;
    }
  }
}
