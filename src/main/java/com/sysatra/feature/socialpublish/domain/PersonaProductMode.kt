/*
 * Product emphasis mode with a UI label and hint per entry; only PROTAGONIST and COMMERCIAL show a
 * product picker, and fromRaw parses stored values.
 */
package com.sysatra.feature.socialpublish.domain

enum class PersonaProductMode(val rawValue: String) {
    NONE("none"),
    AMBIENT("ambient"),
    PROTAGONIST("protagonist"),
    COMMERCIAL("commercial");

    val displayName: String
        get() = when (this) {
            NONE -> "不强调产品"
            AMBIENT -> "场景点缀"
            PROTAGONIST -> "产品主角"
            COMMERCIAL -> "经营推广"
        }

    val hint: String
        get() = when (this) {
            NONE -> "文案不注入产品名录"
            AMBIENT -> "产品只作背景，不单独选品"
            PROTAGONIST -> "产品是文案核心，可绑定参考图"
            COMMERCIAL -> "完整产品卡 + 卖点结构化展示"
        }

    val showsProductPicker: Boolean
        get() = this == PROTAGONIST || this == COMMERCIAL

    companion object {
        /**
         * Unlike the length preference, matching ignores case, so "Ambient" gives AMBIENT; null or
         * unknown input gives NONE.
         */
        fun fromRaw(raw: String?): PersonaProductMode = entries
            .firstOrNull { it.rawValue.equals(raw, ignoreCase = true) } ?: NONE
    }
}
