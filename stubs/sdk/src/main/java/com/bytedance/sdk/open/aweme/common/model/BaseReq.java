// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-china-external), which is not served:
// the base of requests passed between the app and Douyin.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
}
