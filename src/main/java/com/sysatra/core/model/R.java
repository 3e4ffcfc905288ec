package com.sysatra.core.model;

public final class R {
    private R() {}
}
