package com.sysatra.core.network;

public final class R {
    private R() {}
}
