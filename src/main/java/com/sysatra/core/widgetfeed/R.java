package com.sysatra.core.widgetfeed;

public final class R {
    private R() {}
}
