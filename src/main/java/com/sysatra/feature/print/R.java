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

    public static final class drawable {
        private drawable() {
        }

        public static int ic_history_24 = 0x7f02007c;
        public static int ic_shopping_cart_24 = 0x7f02007d;
    }
}
