/*
 * Decides whether the "set place" action appears for selected search photos, picks a GPS anchor
 * for the picker, and maps bind results to a feedback case with toast text. matchIntent turns the
 * nearby and location-entry flags into a MatchIntent, which shouldShowSetPlaceAction checks along
 * with the selection count. bindFeedback reduces bound and skipped counts to a BindFeedback, whose
 * text comes from fixed strings or from string resources. The object holds no state.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R

/**
 * 搜索选中照片「设地点」的领域规则。
 */
object SearchSelectionPlacePolicy {

    /** 「设地点」入口文案。 */
    const val SET_PLACE_LABEL: String = "设地点"

    /** Picker 页标题。 */
    const val PICKER_TITLE: String = "为选中照片选地点"

    fun setPlaceLabelRes(): Int = R.string.timeline_search_setPlace

    fun setPlaceLockedLabelRes(): Int = R.string.timeline_search_setPlace_locked

    fun setPlaceUndoneRes(): Int = R.string.timeline_search_setPlace_undone

    fun pickerTitleRes(): Int = R.string.timeline_search_setPlace_picker_title

    /**
     * 纯函数：判定「设地点」应否出现。
     *
     * - [selectedCount] <= 0 → 不出（无选择无动作）。
     * - Place / Nearby → 出。
     * - Combo → 仅 [isLocationEntry] 为 true 时出。
     * - Other → 不出。
     */
    fun shouldShowSetPlaceAction(
        matchIntent: MatchIntent,
        selectedCount: Int = 1,
        isLocationEntry: Boolean = false,
    ): Boolean {
        // A zero or negative count hides the action before the intent is looked at, so Place with
        // count 0 gives false.
        if (selectedCount <= 0) return false
        return when (matchIntent) {
            MatchIntent.Place, MatchIntent.Nearby -> true
            MatchIntent.Combo -> isLocationEntry
            MatchIntent.Other -> false
        }
    }

    /**
     * Nearby wins over location entry, so (true, true) gives Nearby; this mapping never yields
     * Combo.
     */
    fun matchIntent(nearbyActive: Boolean, isLocationEntry: Boolean): MatchIntent = when {
        nearbyActive -> MatchIntent.Nearby
        isLocationEntry -> MatchIntent.Place
        else -> MatchIntent.Other
    }

    /**
     * Picker 锚点：首条经纬度齐全的样本；没有则返回 null。
     */
    fun pickerAnchor(samples: List<GpsSample>): PickerAnchor? {
        // Skips samples missing either coordinate: for [(1, 30.0, null), (2, 30.0, 120.0)] the
        // anchor is (30.0, 120.0); an empty list gives null.
        val firstGps = samples.firstOrNull { it.latitude != null && it.longitude != null }
            ?: return null
        // The non-null assertions hold because the filter above checked both coordinates.
        return PickerAnchor(latitude = firstGps.latitude!!, longitude = firstGps.longitude!!)
    }

    /**
     * 写入结果的分流及其提示文案。
     */
    sealed class BindFeedback {
        data class Bound(val count: Int, val placeName: String) : BindFeedback()
        data object AlreadyBound : BindFeedback()
        data object AtCapacity : BindFeedback()
        data object Failed : BindFeedback()

        /**
         * Builds the text from fixed strings, so no Resources object is needed.
         */
        fun toastMessage(): String = when (this) {
            is Bound -> "已为 " + count + " 张添加「" + placeName + "」"
            AlreadyBound -> "选中照片已标记该地点"
            AtCapacity -> "选中照片地点已满，无法再添加"
            Failed -> "设地点失败，请重试"
        }

        fun toastMessageRes(): Int = when (this) {
            is Bound -> R.string.timeline_search_setPlace_bound_toast
            AlreadyBound -> R.string.timeline_search_setPlace_alreadyBound_toast
            AtCapacity -> R.string.timeline_search_setPlace_atCapacity_toast
            Failed -> R.string.timeline_search_setPlace_failed_toast
        }

        /**
         * Only Bound passes format arguments (count, then place name) to its resource; the other
         * cases take none.
         */
        fun toastMessage(res: Resources): String = when (this) {
            is Bound -> res.getString(toastMessageRes(), count, placeName)
            else -> res.getString(toastMessageRes())
        }
    }

    /**
     * 有绑定 → Bound；否则依次看满位、已绑定；都没有 → Failed。
     */
    fun bindFeedback(
        boundCount: Int,
        skippedAlreadyBoundCount: Int,
        skippedAtCapacityCount: Int,
        placeDisplayName: String,
    ): BindFeedback = when {
        // Any bound photo wins even when others were skipped, and capacity is checked before
        // already-bound: counts (0, 1, 2) give AtCapacity, and all zeros give Failed.
        boundCount > 0 -> BindFeedback.Bound(boundCount, placeDisplayName)
        skippedAtCapacityCount > 0 -> BindFeedback.AtCapacity
        skippedAlreadyBoundCount > 0 -> BindFeedback.AlreadyBound
        else -> BindFeedback.Failed
    }

    data class GpsSample(val mediaId: Long, val latitude: Double?, val longitude: Double?)

    data class PickerAnchor(val latitude: Double, val longitude: Double)

    enum class MatchIntent {
        /** 地点类检索，出动作。 */
        Place,
        /** 附近检索，出动作。 */
        Nearby,
        /** 复合意图，仅地点条目时出动作。 */
        Combo,
        /** 兜底，不出动作。 */
        Other,
    }
}
