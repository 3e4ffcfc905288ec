// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-china-external), which is not served:
// the share request the app sends and the response Douyin returns.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Share {

    private Share() {
    }

    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        public boolean newShare;
        public String callerLocalEntry;
        public boolean shareToPublish;
        public String feature;
        public ShareParam shareParam;
    }

    public static class Response extends BaseResp {
        /** Response type of a share. */
        private static final int TYPE_SHARE_RESPONSE = 4;

        public int subErrorCode;

        @Override
        public int getType() {
            return TYPE_SHARE_RESPONSE;
        }
    }
}
