package com.sysatra.app.douyin

import android.app.Application

import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.sysatra.core.common.Config

/** Initializes the Douyin Open SDK when Douyin sharing is configured. */
object DouyinOpenSdkHolder {

    fun register(application: Application) {
        // When Douyin sharing is not configured, the SDK is never initialized.
        if (!Config.douyinConfigured) return
        DouYinOpenApiFactory.init(DouYinOpenConfig("YOUR_DOUYIN_CLIENT_KEY"))
    }
}
