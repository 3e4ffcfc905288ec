// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-china-external), which is not served:
// a kind of media a share carries.
package com.bytedance.sdk.open.aweme.base;

public interface IMediaObject {
}
