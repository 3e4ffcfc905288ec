/*
 * Maps each author-style option to a nullable wire id, a display string resource and a raw id, and
 * parses either id back, falling back to Plain when nothing matches.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.R

enum class MemoirStyleAuthor(val wireId: String?) {
    Plain(null),
    YangJiang("yangjiang"),
    WangZengqi("wangzengqi"),
    YuHua("yuhua"),
    ShiTiesheng("shitiesheng"),
    SanMao("sanmao"),
    Murakami("murakami"),
    Marquez("marquez"),
    Hemingway("hemingway"),
    ;

    val displayNameRes: Int
        get() = when (this) {
            Plain -> R.string.memoir_style_author_plain
            YangJiang -> R.string.memoir_style_author_yangjiang
            WangZengqi -> R.string.memoir_style_author_wangzengqi
            YuHua -> R.string.memoir_style_author_yuhua
            ShiTiesheng -> R.string.memoir_style_author_shitiesheng
            SanMao -> R.string.memoir_style_author_sanmao
            Murakami -> R.string.memoir_style_author_murakami
            Marquez -> R.string.memoir_style_author_marquez
            Hemingway -> R.string.memoir_style_author_hemingway
        }

    /**
     * Plain has no wireId, so the raw form substitutes "plain"; fromRawId reverses this.
     */
    val rawId: String
        get() = wireId ?: "plain"

    companion object {
        /**
         * Matches by equality, so a null id selects Plain directly, and an id with different case
         * such as "YuHua" also falls back to Plain.
         */
        fun fromWireId(id: String?): MemoirStyleAuthor =
            entries.firstOrNull { it.wireId == id } ?: Plain

        fun fromRawId(id: String?): MemoirStyleAuthor =
            if (id.isNullOrBlank() || id == "plain") Plain else fromWireId(id)
    }
}
