package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 第一人称「我」是否出现在本条回忆录中。
 */
enum class MemoirSelfPresence(
    val wireValue: String,
) {
    /** 包含第一人称自己。 */
    Present("present"),

    /** 不含第一人称,但有其他具名人物。 */
    Absent("absent"),

    /** 两者都没有,无法判断。 */
    Unknown("unknown"),
    ;

    companion object {
        /** metadata 中存放 [wireValue] 的 key。 */
        const val METADATA_KEY = "self_present"

        fun resolve(
            containsSelf: Boolean,
            containsNamedOther: Boolean,
        ): MemoirSelfPresence =
            when {
                // Self takes priority: an entry with both self and named others resolves to
                // Present.
                containsSelf -> Present
                containsNamedOther -> Absent
                else -> Unknown
            }
    }
}
