/*
 * Two-way English/Arabic glossary held in static memory: load reads two gzipped, tab-separated
 * asset lists into parallel sorted head/gloss arrays, and find binary-searches one pair of arrays.
 * Arabic keys fall back to a folded form that drops diacritics and tatweel and merges alef, yeh
 * and teh marbuta variants. English keys are tried lower-cased first, then as typed. line builds
 * on word, glossing a whole phrase when it is known and otherwise word by word. Lookups see only
 * what load has filled in, so load must run before word or line can return anything.
 */
package com.alvaza.kibord;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * Offline two-way glossary (English {@literal <->} Arabic). Two sorted,
 * tab-separated, gzipped word lists ship in the APK assets
 * (dict-ar-en.txt.gz, dict-en-ar.txt.gz) and are binary-searched.
 *
 * Arabic is matched tashkeel-insensitively and alef-folded so "الْكِتَابِ"
 * finds "الكتاب". {@link #word} returns null when the term is unknown.
 */
public final class Dictionary {

  /**
   * Parallel arrays where heads[i] is a key and vals[i] its gloss, always the same length. All are
   * null until load runs. Binary search needs heads already sorted in String.compareTo order; read
   * keeps file order and never sorts.
   */
  private static String[] headsArEn, valsArEn;
  private static String[] headsEnAr, valsEnAr;

  private Dictionary() {}

  /** True once {@link #load} has run (lists may still be empty if assets failed). */
  public static synchronized boolean ready() {
    // headsEnAr is the last field load assigns, so true means both pairs have been set.
    return headsEnAr != null;
  }

  /**
   * Load both gloss lists from the APK assets. Idempotent; backs each map
   * with a flat sorted String[] for binary-search lookup.
   */
  public static synchronized void load(Context ctx) {
    // read never returns null, so after the first call this returns at once even if an asset
    // failed, and a failed asset is not read again.
    if (headsEnAr != null) return;
    String[][] ae = read(ctx, "dict-ar-en.txt.gz");
    headsArEn = ae[0]; valsArEn = ae[1];
    String[][] ea = read(ctx, "dict-en-ar.txt.gz");
    headsEnAr = ea[0]; valsEnAr = ea[1];
  }

  private static String[][] read(Context ctx, String asset) {
    // Starts with room for 1024 pairs and doubles both arrays together when full: 1024, 2048,
    // 4096, and so on.
    String[] h = new String[1 << 10], v = new String[h.length];
    int n = 0;
    InputStream gz = null;
    try {
      gz = new GZIPInputStream(ctx.getAssets().open(asset), 64 * 1024);
      BufferedReader r = new BufferedReader(new InputStreamReader(gz, "UTF-8"), 64 * 1024);
      String line;
      while ((line = r.readLine()) != null) {
        int t = line.indexOf('\t');
        // Splits on the first tab only, so any later tabs stay in the gloss. Skips lines with no
        // tab, an empty head (tab at 0) or an empty gloss (tab last): "a\tb" gives t=1 and 2 < 3,
        // so it is kept.
        if (t <= 0 || t + 1 >= line.length()) continue;
        if (n == h.length) {
          int c = n * 2;
          h = Arrays.copyOf(h, c);
          v = Arrays.copyOf(v, c);
        }
        h[n] = line.substring(0, t);
        v[n] = line.substring(t + 1);
        n++;
      }
    } catch (Throwable ignore) {
      // missing/corrupt asset -> empty or partial list
    } finally {
      try {
        // Closing the gzip stream also closes the asset stream it wraps.
        if (gz != null) gz.close();
      } catch (Throwable ignore) {}
    }
    // Trims both arrays to the n pairs read. They are empty when nothing was read, and partial
    // when reading stopped on an exception.
    return new String[][] {Arrays.copyOf(h, n), Arrays.copyOf(v, n)};
  }

  /** Strip tashkeel and tatweel (Arabic). */
  private static String stripTashkeel(String s) {
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // U+064B to U+0652 are the harakat from fathatan to sukun, and U+0640 is tatweel.
      if ((c >= 0x064B && c <= 0x0652) || c == 0x0640) continue; // fathatan..sukun, tatweel
      b.append(c);
    }
    return b.toString();
  }

  /** Normalized, canonical Arabic key: no tashkeel, lifted alef forms -> bare alef. */
  private static String normAr(String s) {
    // Diacritics are stripped before the trim and the letter folds, so a vowelled, hamza-marked
    // spelling and its bare-alef spelling reduce to the same key.
    return stripTashkeel(s)
        .trim()
        .replace('\u0623', '\u0627') // أ
        .replace('\u0625', '\u0627') // إ
        .replace('\u0622', '\u0627') // آ
        .replace('\u0649', '\u064A') // ى -> ي
        .replace('\u0629', '\u0647'); // ة -> ه
  }

  private static String find(String[] heads, String[] vals, String key) {
    // Before load the heads are null, so every lookup returns null.
    if (heads == null || heads.length == 0 || key.length() == 0) return null;
    int i = Arrays.binarySearch(heads, key);
    if (i >= 0) return vals[i];
    // retry Arabic-normalized form
    String k = normAr(key);
    // Skips a second search when folding changes nothing, as for English keys that were already
    // trimmed.
    if (!k.equals(key)) {
      i = Arrays.binarySearch(heads, k);
      if (i >= 0) return vals[i];
    }
    return null;
  }

  /** Whole-term lookup. null when unknown. */
  public static String word(String term, boolean arabic) {
    String t = term.trim();
    if (t.length() == 0) return null;
    String gloss = null;
    if (arabic) gloss = find(headsArEn, valsArEn, t);
    else gloss = find(headsEnAr, valsEnAr, t.toLowerCase());
    if (gloss == null && arabic) gloss = find(headsArEn, valsArEn, normAr(t));
    if (gloss == null && !arabic) gloss = find(headsEnAr, valsEnAr, t);
    return gloss;
  }

  /**
   * Dictionary gloss for a small selection: the whole phrase when known,
   * otherwise word-by-word. Returns null only when nothing matched at all.
   * Unknown words pass through unchanged so the output stays readable.
   */
  public static String line(String text, boolean arabic) {
    String t = text.trim();
    // An empty or blank selection gives "" rather than null, so callers can tell "nothing to
    // gloss" apart from "nothing matched".
    if (t.length() == 0) return "";
    String whole = word(t, arabic);
    if (whole != null) return whole;
    // Splits on runs of whitespace and rejoins with single spaces. With only "cat" known, "big
    // cat" gives "big " plus the gloss of cat; with neither known it gives null.
    String[] parts = t.split("\\s+");
    StringBuilder out = new StringBuilder();
    boolean hit = false;
    for (int i = 0; i < parts.length; i++) {
      String p = parts[i];
      String g = word(p, arabic);
      if (g != null) hit = true;
      if (i > 0) out.append(' ');
      out.append(g == null ? p : g);
    }
    return hit ? out.toString() : null;
  }
}
