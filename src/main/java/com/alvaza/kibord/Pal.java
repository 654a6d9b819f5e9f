/*
 * Holds the keyboard's named colour themes as rows of nine strings, one row per theme. The
 * accessors take a row index, pick one column and, for colour columns, turn the "#RRGGBB" text
 * into an Android colour int. Column 6 is never read by these accessors, and column 8 is the dark
 * flag, compared as text. Each call parses again, since nothing here is cached.
 */
package com.alvaza.kibord;

import android.graphics.Color;

/**
 * Keyboard colour palettes: [name, bg, key, keyInk, sp, spInk, k, accent, dark].
 * sp = specials/space, spInk = specials ink, dark = "1"/"0".
 */
public final class Pal {
  // [name, bg, key, keyInk, sp, spInk, k (not read here), accent, dark]
  public static final String[][] PAL = {
    {"هيبة رمسيس","#0B0A08","#D4AF37","#FFFFFF","#1C1508","#F3D98B","#0D0D0D","#D4AF37","1"},
    {"سحر حتشبسوت","#0F2135","#2E6C86","#F5E6AD","#1D4E5F","#EAFBF8","#14304A","#40E0D0","1"},
    {"نيون عربي","#070A12","#0E1524","#EAF6FF","#121A2A","#00F0FF","#0A0E17","#B026FF","1"},
    {"فسيفساء الأندلس","#FDFBF7","#2E5A44","#FBF7EE","#C86D51","#FFF8F2","#F1EADD","#2E5A44","0"},
    {"غبار المجرات الوردية","#FBE9F1","#FFFFFF","#C71585","#F3C3D6","#8E0F5C","#F6D3E2","#C71585","0"},
    {"اللؤلؤ والمخمل","#F7EDF0","#FBF6F7","#3A3A3C","#C08D98","#FFF7F8","#D8A7B1","#B0737F","0"},
    {"مغامرة الديناصورات","#EAF9EF","#FFF7CF","#23402B","#FFD166","#4A3212","#8ED9A8","#2FA36B","0"},
    {"عالم الحلوى","#FFFBE0","#FFD3E2","#4B3621","#89CFF0","#1F3A4A","#FFE9A8","#FF7BAC","0"},
    {"فاتح","#f4f6fb","#fbfcfd","#141e34","#c9d2e3","#152137","#e0e5f0","#1e56c8","0"},
    {"غامق","#0f131a","#242c3d","#f6f7f9","#202632","#dadee7","#161c27","#4f84ee","1"},
    {"ليلي أزرق","#0f121a","#242b3d","#f6f7f9","#202532","#dadee7","#161b27","#694fee","1"},
    {"بيج ناعم","#fbf7f4","#fdfcfb","#342314","#e3d5c9","#372515","#f0e7e0","#c85c1e","0"},
    {"دلع وردي","#fff5fa","#fffafd","#43132c","#e8bcd4","#43132c","#f4d2e3","#d63d86","0"},
    {"نيون أزرق","#0f151a","#24333d","#f6f8f9","#202a32","#dae2e7","#162027","#4f76ee","1"},
    {"جيمنج بنفسجي","#140f1a","#30243d","#f7f6f9","#282032","#e0dae7","#1e1627","#c64fee","1"},
    {"أخضر كهربا","#0f1a14","#243d2e","#f6f9f7","#203227","#dae7df","#16271d","#4feec6","1"},
    {"برتقالي طاقة","#1a140f","#3d3024","#f9f7f6","#322820","#e7e0da","#271e16","#ee6e4f","1"},
    {"أحمر سرعة","#1a0f10","#3d2426","#f9f6f6","#322021","#e7dadb","#271617","#ee644f","1"},
    {"أصفر نيون","#1a180f","#3d3a24","#f9f9f6","#322f20","#e7e5da","#272516","#eec34f","1"},
    {"تركواز بحر","#f4fafb","#fbfdfd","#143334","#c9e2e3","#153637","#e0f0f0","#1e9ac8","0"},
    {"رمادي فولاذ","#0f141a","#242f3d","#f6f7f9","#202832","#dae0e7","#161d27","#4f94ee","1"},
    {"كحلي فضاء","#0f111a","#24293d","#f6f6f9","#202332","#dadce7","#161927","#694fee","1"},
    {"ملعب أخضر","#f5fbf4","#fcfdfb","#183414","#cde3c9","#1a3715","#e2f0e0","#62c81e","0"},
    {"أسيد ليمون","#171a0f","#353d24","#f8f9f6","#2c3220","#e3e7da","#222716","#e8ee4f","1"},
    {"سماوي صافي","#f4f9fb","#fbfdfd","#142a34","#c9dbe3","#152d37","#e0ebf0","#1e67c8","0"},
    {"بنفسجي غامق","#170f1a","#35243d","#f8f6f9","#2c2032","#e3dae7","#221627","#ee4fee","1"},
    {"نحاسي","#1a140f","#3d2f24","#f9f7f6","#322820","#e7e0da","#271d16","#eea94f","1"},
    {"أزرق مدرسي","#f4f6fb","#fbfcfd","#141f34","#c9d3e3","#152237","#e0e6f0","#1e34c8","0"},
    {"أخضر زيتي","#141a0f","#303d24","#f7f9f6","#283220","#e0e7da","#1e2716","#beee4f","1"},
    {"فيروزي هادي","#f4fbfa","#fbfdfd","#14342f","#c9e3e0","#153733","#e0f0ee","#1eb7c8","0"},
    {"أرجواني ليل","#1a0f1a","#3d243d","#f9f6f9","#322032","#e7dae7","#271627","#ee4fb9","1"},
    {"بني قهوة","#fbf7f4","#fdfcfb","#342214","#e3d4c9","#372415","#f0e7e0","#c87e1e","0"},
    {"رمادي دخاني","#0f131a","#242c3d","#f6f7f9","#202632","#dadee7","#161c27","#4f84ee","1"},
    {"أزرق جينز","#f4f7fb","#fbfcfd","#142334","#c9d5e3","#152537","#e0e7f0","#1e45c8","0"},
    {"برتقالي غروب","#fbf6f4","#fdfcfb","#341d14","#e3d1c9","#371f15","#f0e5e0","#c81e56","0"},
    {"أخضر نعناعي","#f4fbf8","#fbfdfd","#143428","#c9e3da","#15372b","#e0f0ea","#1ec8b1","0"},
    {"فولاذي أزرق","#0f151a","#24313d","#f6f7f9","#202932","#dae1e7","#161f27","#4f64ee","1"},
    {"أسود مطفي","#0f0f1a","#24243d","#f6f6f9","#202032","#dadae7","#161627","#844fee","1"},
    {"بينك بيبي","#fbf4f7","#fdfbfc","#341421","#e3c9d4","#371523","#f0e0e7","#c81e3a","0"},
    {"لافندر","#f7f4fb","#fcfbfd","#211434","#d4c9e3","#231537","#e7e0f0","#8f1ec8","0"},
    {"فراولة","#fbf4f5","#fdfbfc","#34141a","#e3c9ce","#37151c","#f0e0e3","#c82c1e","0"},
    {"مشمش ناعم","#fbf6f4","#fdfcfb","#341f14","#e3d3c9","#372215","#f0e6e0","#c87e1e","0"},
    {"فانيليا","#fbf8f4","#fdfdfb","#342914","#e3dbc9","#372c15","#f0ebe0","#c8731e","0"},
    {"لؤلؤ أبيض","#f4f7fb","#fbfcfd","#142434","#c9d6e3","#152637","#e0e8f0","#1e8fc8","0"},
    {"ورد ملكي","#fbf4f8","#fdfbfd","#341429","#e3c9db","#37152c","#f0e0eb","#c81e56","0"},
    {"ميرميد","#f4fbf9","#fbfdfd","#14342d","#c9e3de","#153731","#e0f0ed","#1eabc8","0"},
    {"يونيكورن","#f9f4fb","#fdfbfd","#2c1434","#ddc9e3","#2f1537","#ece0f0","#c81e8f","0"},
    {"كراميل","#fbf8f4","#fdfdfb","#342514","#e3d7c9","#372715","#f0e9e0","#c8561e","0"},
    {"فوشيا","#fbf4f9","#fdfbfd","#34142c","#e3c9dd","#37152f","#f0e0ec","#c81e73","0"},
    {"بيبي بلو","#f4f9fb","#fbfdfd","#142a34","#c9dbe3","#152d37","#e0ebf0","#1e73c8","0"},
    {"نعناع وردي","#f4fbf7","#fbfdfc","#143424","#c9e3d6","#153726","#e0f0e8","#c81e56","0"},
    {"شوكولاتة","#fbf6f4","#fdfcfb","#341f14","#e3d3c9","#372215","#f0e6e0","#c8731e","0"},
    {"كرز","#fbf4f5","#fdfbfc","#341419","#e3c9cd","#37151b","#f0e0e3","#c81e56","0"},
    {"سماوي حلم","#f4f8fb","#fbfdfd","#142634","#c9d8e3","#152937","#e0e9f0","#1e56c8","0"},
    {"خزامى","#f8f4fb","#fdfbfd","#261434","#d8c9e3","#291537","#e9e0f0","#481ec8","0"},
    {"خوخ","#fbf6f4","#fdfcfb","#341b14","#e3cfc9","#371d15","#f0e4e0","#c8731e","0"},
    {"أخضر فستقي","#f6fbf4","#fcfdfb","#1e3414","#d2e3c9","#213715","#e5f0e0","#1ec81e","0"},
    {"رمادي وردي","#fbf4f7","#fdfbfc","#341424","#e3c9d6","#371526","#f0e0e8","#c81e73","0"},
    {"تركواز بيبي","#f4fbfb","#fbfdfd","#143434","#c9e3e3","#153737","#e0f0f0","#1ec8a6","0"},
    {"عسلي","#fbf9f4","#fdfdfb","#342a14","#e3dbc9","#372d15","#f0ebe0","#c87e1e","0"},
    {"أرجواني فاتح","#faf4fb","#fdfbfd","#2f1434","#e0c9e3","#331537","#eee0f0","#c81eab","0"},
    {"مينت","#f4fbf8","#fbfdfd","#143429","#c9e3db","#15372c","#e0f0eb","#1ec873","0"},
    {"بيج دافئ","#fbf7f4","#fdfcfb","#342414","#e3d6c9","#372615","#f0e8e0","#c8621e","0"}
  };
  /**
   * Only the static accessors are meant to be used, so instances cannot be created.
   */
  private Pal() {}
  /**
   * Valid indices run from 0 to count() - 1; any other index makes the accessors throw
   * ArrayIndexOutOfBoundsException.
   */
  public static int count() { return PAL.length; }
  /**
   * Returns the display name exactly as stored; it is not parsed.
   */
  public static String name(int i) { return PAL[i][0]; }
  /**
   * Color.parseColor accepts "#RRGGBB" in upper or lower case hex, both of which the rows use, and
   * returns an int with alpha 0xFF. A malformed entry throws IllegalArgumentException on each
   * call.
   */
  public static int bg(int i)     { return Color.parseColor(PAL[i][1]); }
  /**
   * Key face colour; keyInk on the next line is the label colour drawn on that face.
   */
  public static int key(int i)    { return Color.parseColor(PAL[i][2]); }
  public static int keyInk(int i) { return Color.parseColor(PAL[i][3]); }
  /**
   * Fill for the special keys and the space bar, with spInk as their label colour.
   */
  public static int sp(int i)     { return Color.parseColor(PAL[i][4]); }
  public static int spInk(int i)  { return Color.parseColor(PAL[i][5]); }
  /**
   * Reads column 7 and skips column 6, which nothing here exposes.
   */
  public static int accent(int i) { return Color.parseColor(PAL[i][7]); }
  /**
   * Only the exact text "1" counts as dark; "0" or any other value gives false, and calling equals
   * on the literal means a null entry also gives false rather than throwing.
   */
  public static boolean dark(int i) { return "1".equals(PAL[i][8]); }
}
