package com.sysatra.core.design;

public final class R {
    private R() {}
}
