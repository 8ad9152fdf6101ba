package com.jalnomex.madaqian;

public final class R {
  private R() {}

  public static final class color {
    public static int cream = 0x7f020004;
    public static int icon_background = 0x7f020005;

    private color() {}
  }

  public static final class drawable {
    public static int app_icon = 0x7f040000;
    public static int app_icon_foreground = 0x7f040001;
    public static int app_icon_monochrome = 0x7f040002;
    public static int brand_wordmark = 0x7f040003;
    public static int stamp_illustration = 0x7f040017;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;

    private string() {}
  }

  public static final class style {
    public static int Theme_MaDaQian = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;

    private xml() {}
  }
}
