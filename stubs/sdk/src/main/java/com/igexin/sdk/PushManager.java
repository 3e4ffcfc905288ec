// Stand-in for the Getui push SDK (com.getui:gtsdk), which is not served: PushManager answers as a
// push client that has not registered yet, so the app's own code runs on past it.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** There is no push service process to prepare. */
    public void preInit(Context context) {
    }

    /** There is no push service to start, so no client id will ever be delivered. */
    public void initialize(Context context) {
    }

    /** No client id has been assigned. */
    public String getClientid(Context context) {
        return null;
    }

    /** With no push service there is nobody to send the feedback to. */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return false;
    }
}
