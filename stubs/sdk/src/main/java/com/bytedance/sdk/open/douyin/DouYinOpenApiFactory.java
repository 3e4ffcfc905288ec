// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-china-external), which is not served:
// DouYinOpenApiFactory hands out an API that answers as a device without the Douyin app.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {

    private DouYinOpenApiFactory() {
    }

    public static boolean init(DouYinOpenConfig openConfig) {
        // Registration needs nothing more than a config: there is no Douyin app to talk to.
        return openConfig != null;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new AbsentAppApi();
    }

    /** The Douyin app is not installed, so nothing can be shared and no callback can be read. */
    private static final class AbsentAppApi implements DouYinOpenApi {

        @Override
        public boolean isAppInstalled() {
            return false;
        }

        @Override
        public boolean isShareSupportFileProvider() {
            return false;
        }

        @Override
        public boolean isAppSupportShareToPublish() {
            return false;
        }

        @Override
        public boolean share(Share.Request request) {
            return false;
        }

        /** No intent carries a Douyin response, so the handler is told the intent is unreadable. */
        @Override
        public boolean handleIntent(Intent intent, IApiEventHandler eventHandler) {
            if (eventHandler != null) {
                eventHandler.onErrorIntent(intent);
            }
            return false;
        }
    }
}
