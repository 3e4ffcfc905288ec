package com.sysatra.core.datastore;

public final class R {
  private R() {
  }
}
