package com.sysatra.feature.print;

public final class R {
  private R() {
  }

  public static final class string {
    public static int print_error_load_failed = 2131823202;
    public static int print_error_load_orders_failed = 2131823203;

    private string() {
    }
  }
}
