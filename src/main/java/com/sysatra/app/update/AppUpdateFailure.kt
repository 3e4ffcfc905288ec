package com.sysatra.app.update

/** 下载或安装失败的原因。 */
enum class AppUpdateFailure {
    /** 网络 / 远端不可达等一般性下载失败。 */
    Network,

    /** 下载完成但 sha256 与清单不符。 */
    HashMismatch,

    /** APK 包名与当前 App 不一致:已删除文件,不交给安装器。 */
    PackageMismatch,

    /** 安装未完成。 */
    Install,
}
