package com.sysatra.core.database

import androidx.room.TypeConverter

/**
 * Type converters registered on [SysaTraDatabase]. Entities store the scene topology op state as
 * its raw text, so it is the one non-primitive type these convert.
 */
class Converters {
    @TypeConverter
    fun sceneTopologyOpStateToRaw(state: SceneTopologyOpState): String = state.raw

    @TypeConverter
    fun sceneTopologyOpStateFromRaw(raw: String): SceneTopologyOpState = SceneTopologyOpState.fromRaw(raw)
}
