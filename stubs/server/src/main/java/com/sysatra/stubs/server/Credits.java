package com.sysatra.stubs.server;

import com.sysatra.stubs.server.StubServer.ApiError;
import java.time.YearMonth;
import java.util.Map;

/**
 * The free monthly allowance of AI credits and restorations each user has. Nothing can be bought
 * here, so the paid balance stays 0 and a spent allowance answers 402.
 */
final class Credits {
    static final int MONTHLY_CREDITS = 100;
    static final int MONTHLY_RESTORES = 3;

    private Credits() {}

    /** Starts a new month's allowance when the month has changed since the last use. */
    private static void renew(Map<String, Object> user) {
        String month = YearMonth.now().toString();
        if (!month.equals(user.get("_allowance_month"))) {
            user.put("_allowance_month", month);
            user.remove("_credits");
            user.remove("_restores");
        }
    }

    static int left(Map<String, Object> user) {
        renew(user);
        Object v = user.get("_credits");
        return v instanceof Number ? ((Number) v).intValue() : MONTHLY_CREDITS;
    }

    /** Takes [n] credits and returns what is left; 402 when the allowance does not cover it. */
    static int charge(Map<String, Object> user, int n) {
        int left = left(user);
        if (n > left) throw new ApiError(402, Routes.obj("error", "INSUFFICIENT_CREDITS", "message", "insufficient credits"));
        user.put("_credits", left - Math.max(0, n));
        return left - Math.max(0, n);
    }

    static int restoresLeft(Map<String, Object> user) {
        renew(user);
        Object v = user.get("_restores");
        return v instanceof Number ? ((Number) v).intValue() : MONTHLY_RESTORES;
    }

    static void chargeRestore(Map<String, Object> user) {
        int left = restoresLeft(user);
        if (left <= 0) throw new ApiError(402, "修复券不足");
        user.put("_restores", left - 1);
    }
}
