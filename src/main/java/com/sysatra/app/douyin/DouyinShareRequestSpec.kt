package com.sysatra.app.douyin

/** Douyin share entry parameters. */
internal object DouyinShareRequestSpec {
    /** Share feature genre for note posts. */
    const val FEATURE_NOTE_GENRE = "note"
}
