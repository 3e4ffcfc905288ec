package com.sysatra.feature.albums

/** 传输胶囊的布局常量。 */
internal object TransferAmbientCapsuleLayout {
    /** 胶囊表面的透明度。 */
    const val SurfaceAlpha = 0.92f

    /** 计时器的刷新间隔（毫秒）。 */
    const val TickerIntervalMs = 500L
}
