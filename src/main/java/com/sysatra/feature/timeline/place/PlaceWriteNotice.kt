package com.sysatra.feature.timeline.place

/** 位置写回反馈提示类型:失败 / 已撤销 / 已恢复。 */
enum class PlaceWriteNotice { Failed, Undone, Restored }
