package com.solsarex.port;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Finds the controller button symbols on the game's help bar, and where their labels lie.
final class HelpBarReader {
  private static final int EARLY_TIMES = 3;
  private static final int EARLY_PIXELS = 24;
  /**
   * Frames are row-major with a stride of WIDE, and template offsets are built on the same stride,
   * so a frame narrower than WIDE would misplace every sample.
   */
  static final int WIDE = 1280;
  static final int TALL = 65;
  static final float TOP = 0.885f;
  static final float BOTTOM = 0.975f;
  private static final int Y_FROM = 17;
  private static final int Y_TO = 23;
  private static final float SCALE = 0.29333332f;
  // Margin left of a symbol at which its zone starts.
  private static final int BEFORE = 5;
  private static final float GREY_RMS = 60f;
  private static final float FACE_RMS = 40f;
  private static final float GREY_SHAPE = 0.62f;
  private static final float FACE_SHAPE = 0.68f;
  private static final float RIVAL_RMS = 6f;
  private static final int GAP = 6;
  private static final int LABEL_WIDE = 340;
  private static final int TEXT_FROM = 18;
  /**
   * (int) (0.68 × 65) = 44, so the text rows are 18 to 43.
   */
  private static final int TEXT_TO = (int) (0.68 * TALL);
  private static final int TEXT_LIGHT = 120;
  private static final int WORDS_BEGIN = 24;
  private static final int WORDS_END = 15;
  private final Template[] templates;

  private HelpBarReader(Template[] templates) {
    this.templates = templates;
  }

  static HelpBarReader make(GameButtonArt art)
  {
    if (art == null)
      return null;
    List<Template> made = new ArrayList<>();
    // All ten symbols must be usable; one missing or failed image gives no reader at all.
    for (int button = 0; button < 10; button++)
    {
      if (art.icon[button] == null)
        return null;
      Template template = template(button, art.icon[button]);
      if (template == null)
        return null;
      made.add(template);
    }
    return new HelpBarReader(made.toArray(new Template[0]));
  }

  private static Template template(int button, Bitmap bitmap)
  {
    int originWidth = bitmap.getWidth();
    int originHeight = bitmap.getHeight();
    int[] src = new int[originWidth * originHeight];
    bitmap.getPixels(src, 0, originWidth, 0, 0, originWidth, originHeight);
    // For example, a 100-pixel-wide image becomes round(29.33) = 29 columns, so each cell covers
    // 100 / 29 ≈ 3.45 source columns.
    int width = Math.round(originWidth * SCALE);
    int height = Math.round(originHeight * SCALE);
    // Symbols are tried at rows up to Y_TO, so one taller than TALL - Y_TO would read past the
    // bar's last row.
    if (width < 8 || height < 8 || Y_TO + height > TALL)
      return null;
    float ratioX = originWidth / (float) width;
    float ratioY = originHeight / (float) height;
    int[] offset = new int[width * height];
    int[] red = new int[width * height];
    int[] green = new int[width * height];
    int[] blue = new int[width * height];
    int count = 0;
    for (int y = 0; y < height; y++)
    {
      float ylo = y * ratioY;
      float yhi = Math.min(originHeight, (y + 1) * ratioY);
      for (int x = 0; x < width; x++)
      {
        float xlo = x * ratioX;
        float xhi = Math.min(originWidth, (x + 1) * ratioX);
        // Area-weighted average, counting partly covered source pixels at the cell borders.
        float area = 0;
        float weight = 0;
        float bg = 0;
        float br = 0;
        float bb = 0;
        for (int oy = (int) ylo; oy < yhi; oy++)
        {
          float dy = Math.min(oy + 1, yhi) - Math.max(oy, ylo);
          for (int ox = (int) xlo; ox < xhi; ox++)
          {
            float dx = Math.min(ox + 1, xhi) - Math.max(ox, xlo);
            float share = dx * dy;
            int argb = src[oy * originWidth + ox];
            area += share;
            float alpha = share * ((argb >>> 24) / 255f);
            weight += alpha;
            br += alpha * ((argb >> 16) & 0xFF);
            bg += alpha * ((argb >> 8) & 0xFF);
            bb += alpha * (argb & 0xFF);
          }
        }
        // Only nearly opaque cells become samples, and this also keeps weight above zero for the
        // divisions below.
        if (area <= 0 || weight / area <= 0.78431374f)
          continue;
        // The offset uses the frame's stride, so adding a frame origin addresses the sample
        // directly.
        offset[count] = y * WIDE + x;
        red[count] = Math.round(br / weight);
        green[count] = Math.round(bg / weight);
        blue[count] = Math.round(bb / weight);
        count++;
      }
    }
    if (count < 60)
      return null; // Too few opaque samples for a usable template.
    Template template = new Template();
    template.button = button;
    template.width = width;
    template.height = height;
    template.count = count;
    template.offsets = new int[count];
    template.reds = new int[count];
    template.greens = new int[count];
    template.blues = new int[count];
    // Store the samples in a scattered but fixed order, so that an early cutoff
    // already looks at points spread over the whole symbol.
    int step = Math.max(1, (int) (count * 0.618f));
    while (gcd(step, count) != 1)
      step++;
    int index = 0;
    for (int i = 0; i < count; i++)
    {
      template.offsets[i] = offset[index];
      template.reds[i] = red[index];
      template.greens[i] = green[index];
      template.blues[i] = blue[index];
      index = (index + step) % count;
    }
    // The face buttons (A, B, X, Y) get stricter colour and shape limits than the others.
    boolean face = button == 0 || button == 1
        || button == 2 || button == 3;
    template.limit = face ? FACE_RMS : GREY_RMS;
    template.shape = face ? FACE_SHAPE : GREY_SHAPE;
    // Cutoff after the first EARLY_PIXELS samples: EARLY_TIMES the per-sample limit.
    template.early = (long) (template.limit * template.limit
        * EARLY_TIMES * EARLY_PIXELS * 3f);
    return template;
  }

  private static int gcd(int a, int b)
  {
    while (b != 0)
    {
      int t = a % b;
      a = b;
      b = t;
    }
    return a;
  }

  // Sum of squared RGB differences between the template and the frame at origin. Returns as soon
  // as it passes cutoff, and Long.MAX_VALUE when the first samples already differ too much.
  private static long difference(Template template, int[] frame, int origin, long cutoff)
  {
    int[] offsets = template.offsets;
    int[] red = template.reds;
    int[] green = template.greens;
    int[] blue = template.blues;
    int count = template.count;
    long summ = 0;
    for (int i = 0; i < count; i++)
    {
      int argb = frame[origin + offsets[i]];
      int r = ((argb >> 16) & 0xFF) - red[i];
      int g = ((argb >> 8) & 0xFF) - green[i];
      int b = (argb & 0xFF) - blue[i];
      // Each term is at most 3 × 255² = 195075, which fits an int; the running sum is a long.
      summ += r * r + g * g + b * b;
      // Past cutoff the result is only a partial sum, but it is still above cutoff, so callers' <=
      // checks reject it.
      if (summ > cutoff)
        return summ;
      // This relies on count being at least 24, which the 60-sample minimum ensures.
      if (i == EARLY_PIXELS - 1 && summ > template.early)
        return Long.MAX_VALUE;
    }
    return summ;
  }

  // Whether every given hit still matches within one pixel of where it was found.
  boolean still(int[] frame, List<Hit> hits)
  {
    for (Hit hit : hits)
    {
      Template found = null;
      for (Template template : templates)
        if (template.button == hit.button)
          found = template;
      if (found == null)
        return false;
      // This allows a mean squared difference of limit² per channel, the same bound rms is later
      // checked against.
      long allow = (long) (found.limit * found.limit * found.count * 3f);
      boolean steady = false;
      for (int y = Math.max(Y_FROM, hit.y - 1); y <= Math.min(Y_TO, hit.y + 1) && !steady; y++)
        for (int x = Math.max(0, hit.x - 1); x <= Math.min(WIDE - found.width, hit.x + 1) && !steady; x++)
          steady = difference(found, frame, y * WIDE + x, allow) <= allow;
      if (!steady)
        return false;
    }
    return true;
  }

  // Correlation of the template's and the frame's colours about their means;
  // 1 is a perfect match, 0 when either side has no variation.
  private static float shape(Template template, int[] frame, int origin)
  {
    int count = template.count;
    double[] mean = new double[3];
    double[] frameMean = new double[3];
    for (int i = 0; i < count; i++)
    {
      int argb = frame[origin + template.offsets[i]];
      mean[0] += template.reds[i];
      mean[1] += template.greens[i];
      mean[2] += template.blues[i];
      frameMean[0] += (argb >> 16) & 0xFF;
      frameMean[1] += (argb >> 8) & 0xFF;
      frameMean[2] += argb & 0xFF;
    }
    for (int c = 0; c < 3; c++)
    {
      mean[c] /= count;
      frameMean[c] /= count;
    }
    double dot = 0;
    double useX = 0;
    double useY = 0;
    for (int i = 0; i < count; i++)
    {
      int argb = frame[origin + template.offsets[i]];
      double lr = template.reds[i] - mean[0];
      double lg = template.greens[i] - mean[1];
      double lb = template.blues[i] - mean[2];
      double hr = ((argb >> 16) & 0xFF) - frameMean[0];
      double hg = ((argb >> 8) & 0xFF) - frameMean[1];
      double hb = (argb & 0xFF) - frameMean[2];
      dot += lr * hr + lg * hg + lb * hb;
      useY += hr * hr + hg * hg + hb * hb;
      useX += lr * lr + lg * lg + lb * lb;
    }
    double len = Math.sqrt(useX * useY);
    if (len < 1e-6)
      return 0f;
    return (float) (dot / len);
  }

  List<Hit> read(int[] frame)
  {
    List<Hit> hits = new ArrayList<>();
    // A missing or short frame yields no hits rather than an out-of-range read.
    if (frame == null || frame.length < WIDE * TALL)
      return hits;
    for (Template template : templates)
    {
      long allow = (long) (template.limit * template.limit * template.count * 3f);
      // There are WIDE + 1 - width starting columns, so a symbol never runs past the right edge.
      int span = WIDE + 1 - template.width;
      long[] best = new long[span];
      int[] bestY = new int[span];
      for (int x = 0; x < span; x++)
      {
        long bestX = Long.MAX_VALUE;
        for (int y = Y_FROM; y <= Y_TO; y++)
        {
          // Once a row has matched, later rows stop as soon as they do worse. An early-rejected
          // row returns Long.MAX_VALUE and never replaces bestX.
          long find = difference(template, frame, y * WIDE + x,
              Math.min(allow, bestX));
          if (find < bestX)
          {
            bestX = find;
            bestY[x] = y;
          }
        }
        best[x] = bestX;
      }
      // Take up to three best matches, blanking a symbol's width around each one taken.
      for (int take = 0; take < 3; take++)
      {
        int x = -1;
        // Starting at allow admits only positions within the limit, and <= lets ties go to the
        // rightmost column.
        long bestX = allow;
        for (int i = 0; i < span; i++)
          if (best[i] <= bestX)
          {
            bestX = best[i];
            x = i;
          }
        if (x < 0)
          break;
        Hit hit = new Hit();
        hit.button = template.button;
        hit.x = x;
        hit.y = bestY[x];
        hit.w = template.width;
        hit.h = template.height;
        // For example, a sum of 1080000 over 100 samples gives sqrt(3600) = 60.
        hit.rms = (float) Math.sqrt(bestX / (template.count * 3.0));
        hit.shape = shape(template, frame, hit.y * WIDE + hit.x);
        if (hit.shape >= template.shape)
          hits.add(hit);
        // This runs even when the shape test failed, so a rejected match still hides its
        // neighbours.
        for (int i = Math.max(0, x - template.width); i < Math.min(span, x + template.width); i++)
          best[i] = Long.MAX_VALUE;
      }
    }
    // Of overlapping hits, keep the one with the lowest rms.
    Collections.sort(hits, (a, b) -> Float.compare(a.rms, b.rms));
    List<Hit> keep = new ArrayList<>();
    outer:
    for (Hit hit : hits)
    {
      for (Hit kept : keep)
        if (Math.abs(kept.x - hit.x) < (kept.w + hit.w) / 2)
          continue outer;
      // Drop hits that another button's template matches nearly as well.
      if (rivalled(hit, frame))
        continue;
      keep.add(hit);
    }
    // zones() depends on this left-to-right order, because each label ends before the next hit.
    Collections.sort(keep, (a, b) -> Integer.compare(a.x, b.x));
    return keep;
  }

  private boolean rivalled(Hit hit, int[] frame)
  {
    float limit = hit.rms + RIVAL_RMS;
    for (Template template : templates)
    {
      if (template.button == hit.button)
        continue;
      long allow = (long) (limit * limit * template.count * 3f);
      for (int y = Math.max(Y_FROM, hit.y - 2); y <= Math.min(Y_TO, hit.y + 2); y++)
        for (int x = Math.max(0, hit.x - 3); x <= Math.min(WIDE - template.width, hit.x + 3); x++)
          if (difference(template, frame, y * WIDE + x, allow) <= allow)
            return true;
    }
    return false;
  }

  // Whether column x holds at least two light pixels in the text rows.
  private static boolean light(int[] frame, int x)
  {
    int dark = 0;
    for (int y = TEXT_FROM; y < TEXT_TO; y++)
    {
      int argb = frame[y * WIDE + x];
      // Integer grey with weights 3:6:1 for red, green and blue.
      int gray = (((argb >> 16) & 0xFF) * 3 + ((argb >> 8) & 0xFF) * 6 + (argb & 0xFF)) / 10;
      if (gray > TEXT_LIGHT)
        dark++;
      if (dark >= 2)
        return true;
    }
    return false;
  }

  // Horizontal zones of the found buttons and their labels, relative to the screen width.
  static final class Zones
  {
    int[] buttons;
    float[] left;
    float[] right;
  }

  // Finds each hit's label by scanning the columns to its right for light text.
  static Zones zones(List<Hit> hits, int[] frame)
  {
    Zones zones = new Zones();
    int count = hits.size();
    zones.buttons = new int[count];
    zones.left = new float[count];
    zones.right = new float[count];
    for (int i = 0; i < count; i++)
    {
      Hit hit = hits.get(i);
      int start = hit.x + hit.w;
      int end = Math.min(WIDE, start + LABEL_WIDE);
      if (i + 1 < count)
        end = Math.min(end, hits.get(i + 1).x - GAP);
      int right = start;
      int quiet = 0;
      boolean text = false;
      for (int x = start; x < end; x++)
      {
        if (light(frame, x))
        {
          quiet = 0;
          text = true;
          right = x + 1;
        }
        else if (++quiet >= (text ? WORDS_END : WORDS_BEGIN))
          break;
      }
      zones.buttons[i] = hit.button;
      // 1280 equals WIDE, so x = 640 gives 0.5.
      zones.left[i] = Math.max(0, hit.x - BEFORE) / 1280f;
      // Six columns of padding, but never past end. With no text found, the zone ends at most six
      // columns past the symbol.
      zones.right[i] = Math.min(end, right + 6) / 1280f;
    }
    return zones;
  }

  // Debug text of found symbols, each as name@x,y (rms, shape).
  static String describe(List<Hit> hits)
  {
    // The index is the button number used in make().
    final String[] NAME = {"A", "B", "X", "Y", "LB", "RB", "LT", "RT", "START", "BACK"};
    StringBuilder builder = new StringBuilder();
    for (Hit hit : hits)
    {
      if (builder.length() > 0)
        builder.append(' ');
      builder.append(NAME[hit.button]).append('@').append(hit.x).append(',').append(hit.y).append(String.format(Locale.US, " (%.0f, %.2f)", hit.rms, hit.shape));
    }
    // Returns "nada" when there are no hits.
    return builder.length() > 0 ? builder.toString() : "nada";
  }

  // A button symbol scaled to the bar, as sample offsets and colours.
  private static final class Template
  {
    int button;
    int width;
    int height;
    int count;
    int[] offsets;
    int[] reds;
    int[] greens;
    int[] blues;
    float limit;
    float shape;
    long early;
  }

  // A found symbol: its top-left corner on the bar, its size and its match scores.
  static final class Hit
  {
    int button;
    int x;
    int y;
    int w;
    int h;
    float rms;
    float shape;
  }
}
