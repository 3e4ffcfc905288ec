// Stand-in for the Getui push SDK (com.getui:gtsdk), which is not served: PushService is the
// service the SDK runs its push connection in; here it holds no connection and offers no binding.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
