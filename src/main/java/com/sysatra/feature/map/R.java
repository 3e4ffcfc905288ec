package com.sysatra.feature.map;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int tianditu_attribution = 2131824247;
    }
}
