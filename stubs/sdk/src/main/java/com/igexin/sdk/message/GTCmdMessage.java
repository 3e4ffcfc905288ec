// Stand-in for the Getui push SDK (com.getui:gtsdk), which is not served: the result of an SDK
// command as handed to GTIntentService.onReceiveCommandResult. The app reads nothing from it.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
