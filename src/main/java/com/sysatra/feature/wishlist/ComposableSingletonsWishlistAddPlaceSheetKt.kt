/*
 * Supplies the fixed pieces of the wishlist add-place sheet as composable lambda values: section
 * labels, loading indicators, empty-state texts, a title and OK labels. Values with a
 * LazyItemScope receiver fit lazy-list item slots, those with a RowScope receiver fit row-based
 * slots such as button bodies, and the two plain ones take no receiver. Each reads only string
 * resources and theme colors, and stringResource resolves text at composition, so it follows the
 * current resource configuration.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors

// Composable lambdas that capture nothing, held once so that every
// recomposition of the add-place sheet reuses the same instances.
@Suppress("ktlint:standard:filename")
internal object ComposableSingletonsWishlistAddPlaceSheetKt {
    // 로딩 indicator.
    internal val initialProgress: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            // Draws the same CenterProgress as nearbyProgress and nationalRoadProgress, but as its
            // own value, so changing one leaves the others as they are.
            CenterProgress()
        }

    // "도시" 섹션 라벨.
    internal val kindCitySectionLabel: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            SectionLabel(stringResource(R.string.wishlist_add_kind_city))
        }

    // 도시 신고 버튼 텍스트.
    internal val cityReportText: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun RowScope.() {
            // The RowScope receiver means this goes in a row-based slot such as a button's
            // content, not in the lazy list.
            Text(stringResource(R.string.wishlist_add_city_report))
        }

    // "주변" 섹션 라벨.
    internal val nearbySectionLabel: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            SectionLabel(stringResource(R.string.wishlist_add_nearby))
        }

    // 주변 리스트 로딩 indicator.
    internal val nearbyProgress: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            CenterProgress()
        }

    // 주변 장소를 쓸 수 없을 때의 안내 문구.
    internal val nearbyUnavailableText: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            // Smaller and dimmer than noResultText: tertiary color at 12 sp with 16 dp horizontal
            // and 8 dp vertical padding, against secondary color, default size and 16 dp on every
            // side.
            Text(
                stringResource(R.string.wishlist_add_nearby_unavailable),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = SysaTraColors.textTertiary,
                fontSize = 12.sp,
            )
        }

    // "국도" 섹션 라벨.
    internal val nationalRoadSectionLabel: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            SectionLabel(stringResource(R.string.wishlist_add_national_road))
        }

    // 국도 리스트 로딩 indicator.
    internal val nationalRoadProgress: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            CenterProgress()
        }

    // 결과 없음 안내 문구.
    internal val noResultText: @Composable LazyItemScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun LazyItemScope.() {
            // No font size is given, so the size comes from the ambient text style.
            Text(
                stringResource(R.string.wishlist_add_no_result),
                modifier = Modifier.padding(16.dp),
                color = SysaTraColors.textSecondary,
            )
        }

    /**
     * With no receiver this fits slots typed as plain () -> Unit, such as a title;
     * addPlaceTitleAlt shows the same text as a separate value.
     */
    internal val addPlaceTitle = @Composable { Text(stringResource(R.string.wishlist_add_place)) }
    /**
     * okTextA, okTextB and okTextC all show the wishlist_ok string; each is its own value, so
     * editing one changes only the slot that uses it.
     */
    internal val okTextA: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun RowScope.() {
            Text(stringResource(R.string.wishlist_ok))
        }
    internal val okTextB: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun RowScope.() {
            Text(stringResource(R.string.wishlist_ok))
        }
    internal val addPlaceTitleAlt = @Composable { Text(stringResource(R.string.wishlist_add_place)) }
    internal val okTextC: @Composable RowScope.() -> Unit =
        @Suppress("ktlint:standard:trailing-comma-on-call-site")
        @Composable
        fun RowScope.() {
            Text(stringResource(R.string.wishlist_ok))
        }
}
