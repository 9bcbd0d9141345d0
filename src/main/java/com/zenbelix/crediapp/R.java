package com.zenbelix.crediapp;

/**
 * Class for accessing all resources in the module.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black=0x7f050021;
    public static int green_dark=0x7f05005e;
    public static int green_primary=0x7f05005f;
    public static int ic_launcher_background=0x7f050062;
    public static int purple_200=0x7f0502f8;
    public static int purple_500=0x7f0502f9;
    public static int purple_700=0x7f0502fa;
    public static int teal_200=0x7f050307;
    public static int teal_700=0x7f050308;
    public static int white=0x7f05030d;

    private color() {}
  }

  public static final class drawable {
    public static int baseline_account_balance_wallet_24=0x7f07007a;
    public static int baseline_attach_money_24=0x7f07007b;
    public static int crediapp_logo=0x7f070086;
    public static int ic_clientes=0x7f070095;
    public static int ic_launcher_background=0x7f070098;
    public static int ic_launcher_foreground=0x7f070099;
    public static int loading_money_gif=0x7f0700a3;
    public static int sanarpp_logo=0x7f0700ec;
    public static int sharp_area_chart_24=0x7f0700ed;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_foreground=0x7f0d0001;
    public static int ic_launcher_hdpi=0x7f0d0002;
    public static int ic_launcher_round=0x7f0d0003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_CrediApp=0x7f10022b;
    public static int Theme_CrediApp_Splash=0x7f10022c;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f120000;
    public static int data_extraction_rules=0x7f120001;

    private xml() {}
  }
}
