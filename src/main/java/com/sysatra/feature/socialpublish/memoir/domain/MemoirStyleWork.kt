/*
 * Lists the reference works for borrow-style in the same shape as MemoirStyleAuthor: None carries
 * a null wire id, shown in raw form as "none", and both parsers return None for unmatched input.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.R

/** Representative work for borrow-style (参考作品). */
enum class MemoirStyleWork(val wireId: String?) {
    None(null),
    WomenSan("women_san"),
    RenjianCaomu("renjian_caomu"),
    Huozhe("huozhe"),
    WoyuDitan("woyu_ditan"),
    Sahara("sahara"),
    NorwegianWood("norwegian_wood"),
    HundredYears("hundred_years"),
    OldManSea("old_man_sea"),
    ;

    /**
     * Raw ids are never null: HundredYears gives "hundred_years" and None gives "none".
     */
    val rawId: String
        get() = wireId ?: "none"

    val displayNameRes: Int
        get() = when (this) {
            None -> R.string.memoir_style_work_none
            WomenSan -> R.string.memoir_style_work_women_san
            RenjianCaomu -> R.string.memoir_style_work_renjian_caomu
            Huozhe -> R.string.memoir_style_work_huozhe
            WoyuDitan -> R.string.memoir_style_work_woyu_ditan
            Sahara -> R.string.memoir_style_work_sahara
            NorwegianWood -> R.string.memoir_style_work_norwegian_wood
            HundredYears -> R.string.memoir_style_work_hundred_years
            OldManSea -> R.string.memoir_style_work_old_man_sea
        }

    companion object {
        fun fromWireId(id: String?): MemoirStyleWork =
            entries.firstOrNull { it.wireId == id } ?: None

        /**
         * Blank input and "none" go straight to None; anything else, such as "sahara" giving
         * Sahara, goes through fromWireId.
         */
        fun fromRawId(id: String?): MemoirStyleWork =
            if (id.isNullOrBlank() || id == "none") None else fromWireId(id)
    }
}
