/*
 * Raised when a WeChat mini program share cannot be made, with a fixed message.
 */
package com.sysatra.feature.albums

class WeChatMiniProgramShareUnavailable : Exception("wechat mini program share unavailable")
