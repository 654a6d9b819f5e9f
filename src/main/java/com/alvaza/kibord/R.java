package com.alvaza.kibord;

/** Resource IDs. */
public final class R {
  public static final class color {
    public static final int bg = 0x7f010000;
    public static final int ink = 0x7f010003;
    public static final int brand = 0x7f010001;
    public static final int line = 0x7f010004;
    public static final int muted = 0x7f010005;
    public static final int ic_launcher_background = 0x7f010002;
  }
  public static final class drawable {
    public static final int ic_launcher_fg = 0x7f020000;
  }
  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
    public static final int ic_launcher_round = 0x7f030002;
    public static final int ic_launcher_foreground = 0x7f030001;
  }
  public static final class string {
    public static final int app_name = 0x7f040000;
    public static final int ime_name = 0x7f040003;
    public static final int subtype_en = 0x7f04000a;
    public static final int subtype_ar = 0x7f040009;
    public static final int step1 = 0x7f040006;
    public static final int step2 = 0x7f040007;
    public static final int step3 = 0x7f040008;
    public static final int enable = 0x7f040002;
    public static final int choose = 0x7f040001;
    public static final int setup_title = 0x7f040005;
    public static final int setup_sub = 0x7f040004;
  }
  public static final class style {
    public static final int AppTheme = 0x7f050000;
  }
  public static final class xml {
    public static final int method = 0x7f060000;
  }
}
