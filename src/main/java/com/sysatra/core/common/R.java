package com.sysatra.core.common;

public final class R {
    private R() {
    }
}
