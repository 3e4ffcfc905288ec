package com.sysatra.feature.mosaic.domain

/**
 * 扩量确认弹窗的语义类型。
 * 这是一个语义类型而非展示模型，本枚举本身不绑 UI 文案。
 */
enum class MosaicExpandConfirmKind {
    /** 自由选片触发：选片池低于最小片数。 */
    SELECTION_BELOW_MINIMUM,

    /** 相册菜单触发：相册解析出的选片池低于最小片数。 */
    ALBUM_BELOW_MINIMUM,
}
