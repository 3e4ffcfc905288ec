package com.sysatra.feature.family;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int family_onboarding_create_failed = 2131821892;

        public static int family_onboarding_join_failed = 2131821893;
    }
}
