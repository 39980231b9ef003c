package com.baidu.carlife.xiaomi;

/** Aapt-generated resource ID holder for the application. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_animation = 0x7f030000;

    public static int ic_arrow_back = 0x7f030001;

    public static int ic_aspect_ratio = 0x7f030002;

    public static int ic_audio_file = 0x7f030003;

    public static int ic_bluetooth_drive = 0x7f030004;

    public static int ic_bluetooth_searching = 0x7f030005;

    public static int ic_car_gear = 0x7f03000c;

    public static int ic_cast = 0x7f03000d;

    public static int ic_check_circle = 0x7f03000e;

    public static int ic_code_xml = 0x7f03000f;

    public static int ic_connect = 0x7f030010;

    public static int ic_edit_audio = 0x7f030011;

    public static int ic_error = 0x7f030012;

    public static int ic_extension = 0x7f030013;

    public static int ic_fit_page_height = 0x7f030014;

    public static int ic_fit_page_width = 0x7f030015;

    public static int ic_gavel = 0x7f030016;

    public static int ic_gitee = 0x7f030017;

    public static int ic_github = 0x7f030018;

    public static int ic_help = 0x7f030019;

    public static int ic_home_work = 0x7f03001a;

    public static int ic_info = 0x7f03001b;

    public static int ic_launcher_background = 0x7f03001c;

    public static int ic_launcher_foreground = 0x7f03001d;

    public static int ic_link = 0x7f03001e;

    public static int ic_link_off = 0x7f03001f;

    public static int ic_mic = 0x7f030020;

    public static int ic_mist = 0x7f030021;

    public static int ic_mobile_cast = 0x7f030022;

    public static int ic_monitoring = 0x7f030023;

    public static int ic_more_horiz = 0x7f030024;

    public static int ic_music_note = 0x7f030025;

    public static int ic_navigation = 0x7f030026;

    public static int ic_person = 0x7f030027;

    public static int ic_reset_settings = 0x7f030028;

    public static int ic_settings = 0x7f030029;

    public static int ic_settings_bluetooth = 0x7f03002a;

    public static int ic_unknown_document = 0x7f03002b;

    public static int ic_update = 0x7f03002c;

    public static int ic_warning = 0x7f03002d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;
  }

  public static final class style {
    private style() {}

    public static int Theme_CarNat = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;
  }
}
