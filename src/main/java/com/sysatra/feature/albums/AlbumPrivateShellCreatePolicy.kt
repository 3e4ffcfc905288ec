/*
 * Creates a new album shell on the server only when online and the backend allows it.
 */
package com.sysatra.feature.albums

/**
 * 新建相册壳在线决策：仅当后端允许 private shell 且设备在线时才在服务端建壳。
 */
internal object AlbumPrivateShellCreatePolicy {

    fun shouldCreateOnServer(isOnline: Boolean, cloudAllowsPrivateShellOnServer: Boolean): Boolean =
        isOnline && cloudAllowsPrivateShellOnServer
}
