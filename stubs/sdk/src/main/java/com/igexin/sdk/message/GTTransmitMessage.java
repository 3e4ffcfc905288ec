// Stand-in for the Getui push SDK (com.getui:gtsdk), which is not served: a pass-through message
// as the SDK hands it to GTIntentService.onReceiveMessageData.
package com.igexin.sdk.message;

public class GTTransmitMessage {

    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    /** The pass-through payload, or null when the message has none. */
    public byte[] getPayload() {
        return payload;
    }
}
