package com.lanvinex.radios;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;

    public static int purple_200 = 0x7f0602e2;

    public static int purple_500 = 0x7f0602e3;

    public static int purple_700 = 0x7f0602e4;

    public static int teal_200 = 0x7f0602f1;

    public static int teal_700 = 0x7f0602f2;

    public static int white = 0x7f0602f7;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800e2;

    public static int ic_launcher_foreground = 0x7f0800e3;
  }

  public static final class id {
    private id() {}

    public static int main = 0x7f0a013d;
  }

  public static final class layout {
    private layout() {}

    public static int activity_splash = 0x7f0d001c;

    public static int activity_webview = 0x7f0d001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;

    public static int media_notification_channel_name = 0x7f1100f5;
  }

  public static final class style {
    private style() {}

    public static int Theme_Radios = 0x7f12029a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;
  }
}
