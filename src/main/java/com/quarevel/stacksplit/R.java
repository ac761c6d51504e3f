package com.quarevel.stacksplit;

public final class R {

  private R() {}

  public static final class array {
    public static int font_certs = 0x7f030007;
    public static int font_certs_dev = 0x7f030008;
    public static int font_certs_prod = 0x7f030009;

    private array() {}
  }

  public static final class drawable {
    public static int ic_cat_bike = 0x7f080081;
    public static int ic_cat_coffee = 0x7f080082;
    public static int ic_cat_drinks = 0x7f080083;
    public static int ic_cat_food = 0x7f080084;
    public static int ic_cat_fuel = 0x7f080085;
    public static int ic_cat_fun = 0x7f080086;
    public static int ic_cat_gift = 0x7f080087;
    public static int ic_cat_groceries = 0x7f080088;
    public static int ic_cat_health = 0x7f080089;
    public static int ic_cat_home = 0x7f08008a;
    public static int ic_cat_moto = 0x7f08008b;
    public static int ic_cat_other = 0x7f08008c;
    public static int ic_cat_payback = 0x7f08008d;
    public static int ic_cat_pizza = 0x7f08008e;
    public static int ic_cat_shopping = 0x7f08008f;
    public static int ic_cat_transport = 0x7f080090;
    public static int ic_cat_travel = 0x7f080091;
    public static int ic_group_beach = 0x7f080092;
    public static int ic_group_car = 0x7f080093;
    public static int ic_group_people = 0x7f080094;
    public static int ic_language = 0x7f080095;
    public static int ic_launcher_background = 0x7f080096;
    public static int ic_launcher_foreground = 0x7f080097;
    public static int ic_launcher_monochrome = 0x7f080098;
    public static int ic_mic = 0x7f080099;
    public static int ic_notification = 0x7f08009a;
    public static int ill_moto_lean = 0x7f08009b;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e0020;

    private string() {}
  }

  public static final class style {
    public static int Theme_StackSplit = 0x7f0f010f;

    private style() {}
  }
}
