// Stand-in for the Getui push SDK (com.getui:gtsdk), which is not served: a notification message
// as the SDK hands it to GTIntentService when a notification arrives or is clicked.
package com.igexin.sdk.message;

public class GTNotificationMessage {

    private final String payload;

    public GTNotificationMessage(String payload) {
        this.payload = payload;
    }

    /** The notification's payload, or null when it has none. */
    public String getPayload() {
        return payload;
    }
}
