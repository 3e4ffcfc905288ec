/*
 * Signals that a WeChat place or wishlist share cannot be built.
 */
package com.sysatra.feature.wishlist

class WishlistWeChatShareUnavailable : Exception("wechat wishlist share unavailable")
