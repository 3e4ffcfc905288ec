/*
 * Gesture phases of the rail, from hidden, through press feedback, to year preview and the month
 * panel.
 */
package com.sysatra.feature.timeline

enum class TimeScrubberPhase {
    /** 轨道隐藏。 */
    Hidden,

    /** 只显示轨道，尚未进入交互。 */
    Track,

    /** 按下后的早期反馈，长按尚未确认。 */
    Pressing,

    /** 刻度实时跟随触点预览年份。 */
    Preview,

    /** 月份面板展开，跟踪手指下的月份。 */
    Months;

    val showsTrack: Boolean get() = this != Hidden
    val isEngaged: Boolean get() = this == Preview || this == Months
    val isPresenting: Boolean get() = isEngaged || this == Pressing
}
