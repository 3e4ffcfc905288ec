/*
 * Resolves membership tiers, quotas, recharge and restore-pack SKUs, and turns them into display
 * text for tier cards, compare tables, upgrade pitches and quota hints. Tier data comes from the
 * optional BillingConfigResponseDto when it has an entry, and otherwise from hard-coded
 * placeholder values. quota() is the one path to a TierQuotaConfigDto, and nearly every text
 * builder calls it, so each one gets the same config-or-placeholder choice and the same backfilled
 * wishlist caps. The object holds no mutable state, so calls can come in any order.
 */
package com.sysatra.feature.common

import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.TierQuotaConfigDto
import java.util.Locale

/** 会员档位目录（优先读取 BillingConfigResponse，缺省时使用本地占位） */
object MembershipCatalog {
    /**
     * Every upgrade helper uses its index order for comparisons, so a new tier must be inserted at
     * its rank.
     */
    val TIER_ORDER = listOf("free", "plus", "family", "premium")  // 档位顺序（低 → 高）

    val PAID_TIERS = listOf("plus", "family", "premium")

    /**
     * Only "free" maps to "plus". Every other input, including "premium", "family" and unknown
     * ids, maps to "family".
     */
    fun recommendedTierId(forCurrent: String): String = when (forCurrent.lowercase()) {
        "free" -> "plus"
        "plus" -> "family"
        else -> "family"
    }

    /** 当前档位的下一档；未知档位取首个付费档，已是最高档返回 null */
    fun upgradeTargetTierId(forCurrent: String): String? {
        // The lookup ignores case, so "Plus" finds index 1 and returns "family", and "premium"
        // (index 3) returns getOrNull(4), which is null.
        val current = forCurrent.lowercase()
        val idx = TIER_ORDER.indexOf(current)
        // An unknown id, including an empty one, returns the first paid tier, "plus".
        if (idx < 0) return PAID_TIERS.firstOrNull()
        return TIER_ORDER.getOrNull(idx + 1)
    }

    /** 高于当前档的可选升级档位 */
    fun selectableUpgradeTierIds(forCurrent: String): List<String> {
        val current = forCurrent.lowercase()
        val idx = TIER_ORDER.indexOf(current)
        if (idx < 0) return PAID_TIERS
        // "free" gives [plus, family, premium], "premium" gives an empty list, and an unknown id
        // gets every paid tier.
        return TIER_ORDER.drop(idx + 1)
    }

    fun isUpgradePurchase(fromTier: String, toTier: String): Boolean {
        // Both ids are matched without regard to case, so mixed-case ids from callers still rank
        // correctly.
        val fromIdx = TIER_ORDER.indexOf(fromTier.lowercase())
        val toIdx = TIER_ORDER.indexOf(toTier.lowercase())
        // Unknown ids and a same-tier purchase are never upgrades.
        if (fromIdx < 0 || toIdx < 0 || fromIdx == toIdx) return false
        // Negative indexes already returned, so this only catches "free" as the source. Buying
        // from free counts as a first purchase, so free→plus is false.
        if (fromIdx <= 0) return false  // 从免费版购买不算升级
        // plus→premium gives 3 > 1, which is true. family→plus goes down and is false.
        return toIdx > fromIdx
    }

    /**
     * This is true only for the top tier. Unknown ids still get "plus" as a target, so they return
     * false.
     */
    fun shouldExpandCompareByDefault(forCurrent: String): Boolean =
        upgradeTargetTierId(forCurrent) == null

    /**
     * The carousel starts on the next tier up. At the top tier it stays on the user's own tier.
     */
    fun preferredCarouselTierId(forCurrent: String): String =
        upgradeTargetTierId(forCurrent) ?: forCurrent.lowercase().ifBlank { "free" }

    /** 对比表展示的档位（当前 + 下一档） */
    fun compactCompareTierIds(forCurrent: String): List<String> {
        // A blank id is treated as "free", so the table shows [free, plus].
        val current = forCurrent.lowercase().ifBlank { "free" }
        // At the top tier there is nothing to compare against, so the table has the single column
        // [premium].
        val target = upgradeTargetTierId(current) ?: return listOf(current)
        return listOf(current, target)
    }

    /**
     * Used only when the config has no entry for an id in RECHARGE_SKU_ORDER. Amounts are in fen,
     * and base and bonus are points before any tier discount.
     */
    private val rechargeSkuFallback = mapOf(
        "recharge_40" to RechargeSkuFallback(amountFen = 600, base = 40, bonus = 0),
        "recharge_120" to RechargeSkuFallback(amountFen = 1500, base = 100, bonus = 20),
        "recharge_300" to RechargeSkuFallback(amountFen = 3000, base = 200, bonus = 100),
    )
    /**
     * This sets the display order. rechargeBestValueSkuId relies on the last id here being the
     * best value.
     */
    val RECHARGE_SKU_ORDER = listOf("recharge_40", "recharge_120", "recharge_300")

    /** 会员充值折扣：按（基础点 + 赠送点）×（1 − 折扣率）额外计入赠送点 */
    fun rechargeCreditsWithTierDiscount(base: Int, bonus: Int, discountBps: Int): Pair<Int, Int> {
        // Negative inputs are clamped to 0 so the credited points can't go below zero.
        val b = base.coerceAtLeast(0)
        val g = bonus.coerceAtLeast(0)
        // 10_000 bps (full price), 0 and negative values all fall outside this range and leave the
        // points unchanged.
        if (discountBps in 1..9999) {
            val subtotal = b + g
            // With base 100, bonus 20 and 8000 bps, the subtotal is 120 and extra is 120 × 2000 /
            // 10000 = 24, so the result is (100, 44). Integer division rounds down.
            val extra = subtotal * (10_000 - discountBps) / 10_000
            // The discount is given as extra bonus points, not a lower price. base stays fixed, so
            // only the bonus part grows.
            return b to (g + extra)
        }
        return b to g
    }

    fun sortedRechargeSkus(
        config: BillingConfigResponseDto?,
        discountBps: Int = FULL_PRICE_DISCOUNT_BPS,
    ): List<RechargeSkuItem> =
        RECHARGE_SKU_ORDER.mapNotNull { id ->
            val sku = config?.rechargeSkus?.get(id)
            // These vals are assigned once in each when branch, so config and fallback values
            // reach the same item-building code below.
            val amountFen: Int
            val base: Int
            val bonus: Int
            when {
                // A config entry replaces the whole fallback triple. Fields are not merged one by
                // one.
                sku != null -> {
                    amountFen = sku.amountFen
                    base = sku.base
                    bonus = sku.bonus
                }
                else -> {
                    // An id with neither a config entry nor a fallback is dropped from the list.
                    // All three shown ids have fallbacks.
                    val fb = rechargeSkuFallback[id] ?: return@mapNotNull null
                    amountFen = fb.amountFen
                    base = fb.base
                    bonus = fb.bonus
                }
            }
            // Example: recharge_120 from the fallback with 9000 bps. The subtotal is 120 and extra
            // is 12, so the bonus becomes 32, totalPoints is 132 and catalogTotalPoints stays 120.
            val (tierBase, tierBonus) = rechargeCreditsWithTierDiscount(base, bonus, discountBps)
            RechargeSkuItem(
                id = id,
                amountFen = amountFen,
                catalogTotalPoints = base + bonus,
                totalPoints = tierBase + tierBonus,
                bonusPoints = tierBonus,
            )
        }

    /**
     * This picks the last SKU in the list, so the list must already be in RECHARGE_SKU_ORDER. An
     * empty list gives null.
     */
    fun rechargeBestValueSkuId(skus: List<RechargeSkuItem>): String? =
        skus.lastOrNull()?.id

    /**
     * Means no discount. rechargeCreditsWithTierDiscount ignores this value, and the comparison
     * cell prints it as full price.
     */
    const val FULL_PRICE_DISCOUNT_BPS = 10_000

    /** 对比表「点数充值」列：原价 vs N 折 */
    fun creditDiscountCompareCell(bps: Int, locale: Locale = Locale.getDefault()): String {
        // Only the language part of the locale is checked, so any zh-* locale gets the Chinese
        // wording.
        val zh = locale.language.startsWith("zh")
        return when {
            // Any value of 10_000 or more counts as full price.
            bps >= 10_000 -> if (zh) "原价" else "Full price"
            // For example, 8000 / 100 / 10 gives "8 折" and 9000 gives "9 折". Integer division
            // drops any fraction of a tenth.
            zh -> "${bps / 100 / 10} 折"
            else -> {
                // English shows the extra credits instead: 8000 bps gives (10000 − 8000) / 100 =
                // "+20% credits", which matches the 20% extra that rechargeCreditsWithTierDiscount
                // adds.
                val pct = (10_000 - bps) / 100
                "+$pct% credits"
            }
        }
    }

    /** 用户可见档位名 */
    fun tierDisplayName(tier: String): String = when (tier.lowercase()) {
        "plus" -> "个人版"
        "family" -> "家庭版"
        "premium" -> "旗舰版"
        else -> "免费版"
    }

    /**
     * Like tierDisplayName, any unrecognised id falls through to the free-tier text.
     */
    fun tierSubtitle(tier: String): String = when (tier.lowercase()) {
        "plus" -> "适合个人整理与适度共享"
        "family" -> "适合与家人共建多本共享相册"
        "premium" -> "适合重度创作与大容量协作"
        else -> "本地整理全功能，可创建 1 本共享相册"
    }

    fun compareHeaderText(tierId: String, currentTier: String, upgradeTarget: String?): String {
        val name = tierDisplayName(tierId)
        // These two checks are case-sensitive, unlike most helpers here, so callers must pass ids
        // in the same case.
        val current = tierId == currentTier
        val isUpgrade = tierId == upgradeTarget
        return when {
            // The recommendation label only applies when the target is not also the current tier.
            // Otherwise the current label wins.
            isUpgrade && !current -> "推荐 · $name"
            current -> "当前 · $name"
            else -> name
        }
    }

    /**
     * cellsByTier is keyed by tier id, so the table reads each column's cell by the same ids it
     * was built with.
     */
    data class CompareRow(
        val id: String,
        val label: String,
        val cellsByTier: Map<String, String>,
    )

    /**
     * Turns basis points into a 折 figure for benefit lines: 8000 / 1000 = 8.
     */
    const val DISCOUNT_ZHE_DIVISOR = 1_000
    const val PERCENT_OFF_DIVISOR = 100

    /**
     * Used for the rolling-album text for every tier. It is not looked up per tier in any quota.
     */
    const val FREE_ROLLING_ALBUM_SHARE_CAPACITY = 15

    const val COMPARE_ROW_SHARED_ALBUM = "sharedAlbum"
    const val COMPARE_ROW_ROLLING_ALBUM_SHARE = "rollingAlbumShare"

    /**
     * The rolling-album row has the same text in every column. Only the regular shared-album row
     * depends on each tier's quota.
     */
    fun sharedAlbumCompareRows(
        config: BillingConfigResponseDto?,
        tierIds: List<String> = listOf("free", "plus"),
    ): List<CompareRow> = listOf(
        CompareRow(
            id = COMPARE_ROW_ROLLING_ALBUM_SHARE,
            label = "滚动相册共享",
            cellsByTier = tierIds.associateWith { "可共享（最多 $FREE_ROLLING_ALBUM_SHARE_CAPACITY 张）" },
        ),
        CompareRow(
            id = COMPARE_ROW_SHARED_ALBUM,
            label = "普通共享相册",
            cellsByTier = tierIds.associateWith { tierId ->
                sharedAlbumCreateCompareCell(tierId, quota(tierId, config))
            },
        ),
    )

    fun sharedAlbumCreateCompareCell(tier: String, quota: TierQuotaConfigDto): String {
        // A tier that may create shared albums but has a cap of 0 or less still shows as not
        // included.
        if (!quota.canCreateShareAlbum || quota.maxOwnedSharedAlbums <= 0) return COMPARE_NOT_INCLUDED
        return "${quota.maxOwnedSharedAlbums} 本"
    }

    /**
     * The caller supplies remaining and total. Nothing here checks that remaining ≤ total.
     */
    fun sharedAlbumQuotaHint(remaining: Int, total: Int, tierDisplayName: String): String =
        "$tierDisplayName · 还可创建 $remaining / $total 本普通共享相册（滚动相册不计入）"

    fun freeSharedAlbumQuotaHint(remaining: Int, total: Int): String =
        sharedAlbumQuotaHint(remaining, total, tierDisplayName("free"))

    fun quotaExhaustedHint(): String =
        "普通共享相册已达免费版上限（滚动相册仍可共享），升级后可创建更多。"

    /**
     * 1500 fen gives "¥15" and 1550 gives "¥15.5". String.format uses the default locale, so the
     * decimal separator depends on the device locale.
     */
    fun formatYuan(amountFen: Int): String =
        if (amountFen % 100 == 0) "¥${amountFen / 100}" else "¥${"%.1f".format(amountFen / 100.0)}"

    /**
     * Uses 1024-based units. For example, 1536 bytes gives "2 KB" because %.0f rounds 1.5 half-up.
     */
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${"%.0f".format(bytes / 1024.0)} KB"
        // The Long literal keeps the 1 GiB bound from overflowing Int in this comparison.
        bytes < 1024L * 1024 * 1024 -> "${"%.1f".format(bytes / (1024.0 * 1024))} MB"
        else -> "${"%.1f".format(bytes / (1024.0 * 1024 * 1024))} GB"
    }

    data class RechargeSkuItem(
        val id: String,
        val amountFen: Int,
        /** 目录点数（折扣前） */
        val catalogTotalPoints: Int,
        /** 按会员折扣后实际到帐（含赠送） */
        val totalPoints: Int,
        val bonusPoints: Int,
    ) {
        /**
         * True only when a tier discount added points on top of the catalog base plus bonus.
         */
        val hasTierDiscount: Boolean get() = totalPoints > catalogTotalPoints
    }

    /**
     * Private to this object, so the fallback table can only be read through sortedRechargeSkus.
     */
    private data class RechargeSkuFallback(val amountFen: Int, val base: Int, val bonus: Int)

    data class RestorePackSkuItem(
        val id: String,
        val amountFen: Int,
        val count2K: Int,
        val count4K: Int,
    )

    /**
     * Only the tier is lowercased. period must already be "monthly" or "yearly" in lowercase, or
     * the result is "—".
     */
    fun placeholderPriceLabel(tier: String, period: String): String = when ("${tier.lowercase()}_$period") {
        "plus_monthly" -> "¥18/月"
        "plus_yearly" -> "¥168/年"
        "family_monthly" -> "¥38/月"
        "family_yearly" -> "¥368/年"
        "premium_monthly" -> "¥78/月"
        "premium_yearly" -> "¥698/年"
        else -> "—"
    }

    /** 年付相对月付折扣（百分比）；配置中有月付但缺年付时返回 null */
    fun yearlySavingsPercent(
        tier: String,
        config: BillingConfigResponseDto?,
    ): Int? {
        // The SKU keys use the tier id exactly as passed, with no lowercasing.
        val month = config?.subscriptionSkus?.get("${tier}_monthly")?.amountFen
        if (month != null) {
            // If monthly exists but yearly is missing, the result is null, and the hard-coded
            // table below is not used.
            val year = config?.subscriptionSkus?.get("${tier}_yearly")?.amountFen ?: return null
            if (month <= 0) return null
            // Example: 1800 fen monthly and 16800 yearly. ideal is 21600, and (21600 − 16800) ×
            // 100 / 21600 gives 22 after rounding down.
            val ideal = month * 12
            // No savings is reported when yearly costs as much as twelve months or more.
            if (year >= ideal) return null
            return ((ideal - year) * 100 / ideal)
        }
        // These are what the same formula gives for the placeholder prices, for example family
        // 36800 against 45600 gives 19. They are used when the config is null or has no monthly
        // price.
        return when (tier) {
            "plus" -> 22
            "premium" -> 25
            "family" -> 19
            else -> null
        }
    }

    /**
     * Any unrecognised id gets the free-tier quota. Fields not named in a branch take the defaults
     * declared by TierQuotaConfigDto.
     */
    fun placeholderQuota(tier: String): TierQuotaConfigDto = when (tier.lowercase()) {
        "plus" -> TierQuotaConfigDto(
            canCreateShareAlbum = true,
            maxOwnedSharedAlbums = 10,
            maxFamilyMembers = 4,
            maxFriendsAlbumInvites = 4,
            maxParticipatedAlbums = 5,
            captionCreditsPerMonth = 10,
            maxTotalAlbums = 10,
            maxPrivateWishlists = 30,
            maxPlacesPerWishlist = 200,
            maxPublicWishlists = 30,
            maxFollowedWishlists = 60,
            cloudQuotaGb = 50,
            restore2KPerMonth = 1,
            maxCustomGroupsOwned = 40,
            maxCustomGroupMembers = 8,
        )

        "premium" -> TierQuotaConfigDto(
            canCreateShareAlbum = true,
            maxOwnedSharedAlbums = 100,
            maxFamilyMembers = 10,
            maxFriendsAlbumInvites = 10,
            maxParticipatedAlbums = 20,
            captionCreditsPerMonth = 100,
            maxTotalAlbums = 100,
            maxPrivateWishlists = 200,
            maxPlacesPerWishlist = 2000,
            maxPublicWishlists = 200,
            maxFollowedWishlists = 1000,
            cloudQuotaGb = 1024,
            restore2KPerMonth = 3,
            canRestore4K = true,
            creditDiscountBps = 8000,
            maxCustomGroupsOwned = 120,
            maxCustomGroupMembers = 30,
        )

        "family" -> TierQuotaConfigDto(
            canCreateShareAlbum = true,
            maxOwnedSharedAlbums = 20,
            maxFamilyMembers = 6,
            maxFriendsAlbumInvites = 6,
            maxParticipatedAlbums = 10,
            captionCreditsPerMonth = 20,
            maxTotalAlbums = 20,
            maxPrivateWishlists = 60,
            maxPlacesPerWishlist = 500,
            maxPublicWishlists = 60,
            maxFollowedWishlists = 200,
            cloudQuotaGb = 200,
            restore2KPerMonth = 2,
            creditDiscountBps = 9000,
            maxCustomGroupsOwned = 80,
            maxCustomGroupMembers = 15,
        )

        else -> TierQuotaConfigDto(
            canCreateShareAlbum = true,
            maxOwnedSharedAlbums = 1,
            maxFriendsAlbumInvites = 3,
            maxParticipatedAlbums = 1,
            captionCreditsPerMonth = 5,
            maxTotalAlbums = 3,
            maxPrivateWishlists = 5,
            maxPlacesPerWishlist = 30,
            maxPublicWishlists = 5,
            maxFollowedWishlists = 10,
            cloudQuotaGb = 1,
            maxCustomGroupsOwned = 10,
            maxCustomGroupMembers = 5,
        )
    }

    /**
     * The config lookup uses forTier exactly, while the placeholder lookup lowercases it. So
     * "Plus" misses the config entry but still gets the plus placeholder.
     */
    fun quota(forTier: String, config: BillingConfigResponseDto?): TierQuotaConfigDto {
        val fromConfig = config?.tiers?.get(forTier)
        val fallback = placeholderQuota(forTier)
        val resolved = fromConfig ?: fallback
        // Only the four wishlist caps are backfilled. Any other config field is used as given,
        // even when it is zero.
        return resolved.fillingMissingWishlistQuota(fallback)
    }

    /**
     * Example: a config entry for plus with maxPrivateWishlists = 0 becomes 30, from the
     * placeholder.
     */
    private fun TierQuotaConfigDto.fillingMissingWishlistQuota(fallback: TierQuotaConfigDto) =
        copy(
            maxPrivateWishlists = maxPrivateWishlists.positiveWishlistCap(fallback.maxPrivateWishlists),
            maxPlacesPerWishlist = maxPlacesPerWishlist.positiveWishlistCap(fallback.maxPlacesPerWishlist),
            maxPublicWishlists = maxPublicWishlists.positiveWishlistCap(fallback.maxPublicWishlists),
            maxFollowedWishlists = maxFollowedWishlists.positiveWishlistCap(fallback.maxFollowedWishlists),
        )

    /**
     * Zero and negative caps count as missing and are replaced.
     */
    private fun Int.positiveWishlistCap(fallback: Int): Int = if (this > 0) this else fallback

    fun cardBenefitLines(
        tier: String,
        config: BillingConfigResponseDto?,
        limit: Int? = null,
        locale: Locale = Locale.getDefault(),
    ): List<String> {
        // Lines are built in a fixed order and cut to limit at the end, so the earlier lines take
        // priority.
        val q = quota(tier, config)
        val lines = mutableListOf<String>()
        // These checks are exact lowercase comparisons. "Free" would not get the free-only lines.
        if (tier == "free") {
            lines.add("本地整理、人脸聚类、时光轴全功能")
            lines.add("滚动相册可共享（最多 $FREE_ROLLING_ALBUM_SHARE_CAPACITY 张）")
        }
        if (q.cloudQuotaGb > 0) {
            // Any value of 1024 GB or more is labelled "1TB".
            val cloudLabel = if (q.cloudQuotaGb >= 1024) "1TB" else "${q.cloudQuotaGb}GB"
            lines.add("${cloudLabel}云空间（本账号）")
        }
        if (q.captionCreditsPerMonth > 0) {
            lines.add("每月 ${q.captionCreditsPerMonth} 点（本账号 · AI 文案）")
        }
        if (q.maxOwnedSharedAlbums > 0) {
            lines.add("共享相册：可创建 ${q.maxOwnedSharedAlbums} 本")
        }
        if (q.maxPrivateWishlists > 0) {
            lines.add(wishlistBenefitPrivate(q.maxPrivateWishlists, locale))
        }
        if (q.maxPlacesPerWishlist > 0) {
            lines.add(wishlistBenefitPlaceLimit(q.maxPlacesPerWishlist, locale))
        }
        if (q.maxPublicWishlists > 0) {
            lines.add(wishlistBenefitPublic(q.maxPublicWishlists, locale))
        }
        if (q.maxFollowedWishlists > 0) {
            lines.add(wishlistBenefitFollowed(q.maxFollowedWishlists, locale))
        }
        if (q.maxFamilyMembers > 0) {
            lines.add("家庭成员共建：最多 ${q.maxFamilyMembers} 人")
        }
        if (q.maxCustomGroupsOwned > 0 && q.maxCustomGroupMembers > 0) {
            lines.add("自定义分组：${q.maxCustomGroupsOwned} 组 × ${q.maxCustomGroupMembers} 人")
        }
        if (q.restore2KPerMonth > 0) {
            lines.add("每月 ${q.restore2KPerMonth} 张老照片标准修复")
        } else if (tier == "free") {
            lines.add("标准修复：不含月度额度（可购次数包）")
        }
        // The friends-invite line is shown only for premium, even though other tiers also have a
        // positive value.
        if (tier == "premium" && q.maxFriendsAlbumInvites > 0) {
            lines.add("好友相册邀请：最多 ${q.maxFriendsAlbumInvites} 人")
        }
        // For example, family at 9000 bps gives "充值点数享 9 折". At 10_000 or above, no line is added.
        if (q.creditDiscountBps < 10_000) {
            val zhe = q.creditDiscountBps / DISCOUNT_ZHE_DIVISOR
            lines.add("充值点数享 $zhe 折")
        }
        return if (limit != null) lines.take(limit) else lines
    }

    /** 升级后新增权益的短表述（仅列出比当前档更高的项） */
    fun upgradePitchParts(fromTier: String, toTier: String, config: BillingConfigResponseDto?): List<String> {
        // Comparing a tier with itself gives no parts. Both quotas are then resolved in the usual
        // config-or-placeholder way.
        if (fromTier.equals(toTier, ignoreCase = true)) return emptyList()
        val from = quota(fromTier, config)
        val to = quota(toTier, config)
        val parts = mutableListOf<String>()
        // Each part shows the target's value, and only for fields that went up. Example with
        // placeholders, plus→family: 200GB, 20 credits, 20 albums, 80 groups · 15, family 6 and 2
        // restores, which makes six parts.
        if (to.cloudQuotaGb > from.cloudQuotaGb) {
            val gb = if (to.cloudQuotaGb >= 1024) "1TB" else "${to.cloudQuotaGb}GB"
            parts.add("$gb 云空间")
        }
        if (to.captionCreditsPerMonth > from.captionCreditsPerMonth) {
            parts.add("每月 ${to.captionCreditsPerMonth} 点")
        }
        if (to.maxOwnedSharedAlbums > from.maxOwnedSharedAlbums) {
            parts.add("${to.maxOwnedSharedAlbums} 本共享相册")
        }
        // Either the group count or the group size increasing is enough, and both target values
        // are shown.
        if (to.maxCustomGroupsOwned > from.maxCustomGroupsOwned ||
            to.maxCustomGroupMembers > from.maxCustomGroupMembers
        ) {
            parts.add("${to.maxCustomGroupsOwned} 个群组 · 每群组 ${to.maxCustomGroupMembers} 人")
        }
        // A family size of one or less is never pitched, even when it goes up.
        if (to.maxFamilyMembers > from.maxFamilyMembers && to.maxFamilyMembers > 1) {
            parts.add("家庭 ${to.maxFamilyMembers} 人")
        }
        if (to.restore2KPerMonth > from.restore2KPerMonth) {
            parts.add("每月 ${to.restore2KPerMonth} 张标准修复")
        }
        return parts
    }

    /** 精简卡片权益：升级差异优先，否则取目标档权益，最多 4 行，再合并心愿单摘要 */
    fun slimCardBenefitLines(
        fromTier: String,
        toTier: String,
        config: BillingConfigResponseDto?,
        locale: Locale = Locale.getDefault(),
    ): List<String> {
        // Resolved once here only to pass into appendingWishlistSummary. The other helpers resolve
        // their own quotas.
        val to = quota(toTier, config)
        val pitches = upgradePitchParts(fromTier, toTier, config)
        // Pitches never include wishlist lines, so the summary is usually appended after the cut.
        // The result can therefore be one line longer than SLIM_CARD_BENEFIT_MAX_LINES.
        return if (pitches.isNotEmpty()) {
            pitches.take(SLIM_CARD_BENEFIT_MAX_LINES)
        } else {
            cardBenefitLines(toTier, config, limit = SLIM_CARD_BENEFIT_MAX_LINES, locale = locale)
        }.appendingWishlistSummary(to, locale)
    }

    /**
     * Unlike the slim variant, this always starts from the full benefit lines for a single tier.
     */
    fun cappedBenefitLines(
        tier: String,
        config: BillingConfigResponseDto?,
        limit: Int?,
        locale: Locale = Locale.getDefault(),
    ): List<String> =
        cardBenefitLines(tier, config, limit, locale).appendingWishlistSummary(quota(tier, config), locale)

    private fun wishlistSummaryLine(quota: TierQuotaConfigDto, locale: Locale): String? {
        // Any cap of zero or less removes the summary. quota() backfills these caps, so a quota
        // from there gets a summary when its placeholder caps are positive.
        if (quota.maxPrivateWishlists <= 0 ||
            quota.maxPlacesPerWishlist <= 0 ||
            quota.maxPublicWishlists <= 0 ||
            quota.maxFollowedWishlists <= 0
        ) {
            return null
        }
        return wishlistBenefitSummary(
            quota.maxPrivateWishlists,
            quota.maxPlacesPerWishlist,
            quota.maxPublicWishlists,
            quota.maxFollowedWishlists,
            locale,
        )
    }

    /** 心愿单明细未完整展示时，以一行摘要替换已展示的明细 */
    private fun List<String>.appendingWishlistSummary(quota: TierQuotaConfigDto, locale: Locale): List<String> {
        // If no summary can be built, the lines are returned unchanged.
        val summary = wishlistSummaryLine(quota, locale) ?: return this
        // A summary line that is already present is not added again.
        if (summary in this) return this
        val breakdown = wishlistBreakdownLines(quota, locale)
        // If all four detailed lines are already shown, nothing is missing, so the detailed lines
        // stay.
        if (breakdown.all { it in this }) return this
        // Example: a free card cut to 4 lines contains no wishlist lines. Nothing is removed and
        // the summary is added as a fifth line.
        return filterNot { it in breakdown } + summary
    }

    /**
     * These must use the same helpers as cardBenefitLines. Otherwise the membership checks above
     * never match.
     */
    private fun wishlistBreakdownLines(quota: TierQuotaConfigDto, locale: Locale): List<String> = listOf(
        wishlistBenefitPrivate(quota.maxPrivateWishlists, locale),
        wishlistBenefitPlaceLimit(quota.maxPlacesPerWishlist, locale),
        wishlistBenefitPublic(quota.maxPublicWishlists, locale),
        wishlistBenefitFollowed(quota.maxFollowedWishlists, locale),
    )

    /**
     * Checks only the language prefix, the same check creditDiscountCompareCell makes.
     */
    private fun zh(locale: Locale): Boolean = locale.language.startsWith("zh")

    private fun wishlistBenefitPrivate(count: Int, locale: Locale): String =
        if (zh(locale)) "心愿单：私有清单最多 $count 条" else "Wishlists: up to $count private lists"

    private fun wishlistBenefitPlaceLimit(count: Int, locale: Locale): String =
        if (zh(locale)) "每条清单最多 $count 个地点" else "Up to $count places per list"

    private fun wishlistBenefitPublic(count: Int, locale: Locale): String =
        if (zh(locale)) "公开清单最多 $count 条" else "Up to $count public lists"

    private fun wishlistBenefitFollowed(count: Int, locale: Locale): String =
        if (zh(locale)) "关注的清单最多 $count 条" else "Follow up to $count lists"

    private fun wishlistBenefitSummary(
        privateLists: Int,
        places: Int,
        publicLists: Int,
        follows: Int,
        locale: Locale,
    ): String =
        if (zh(locale)) {
            "心愿单：私有 $privateLists 条，每条 $places 个地点，公开 $publicLists 条，关注 $follows 条"
        } else {
            "Wishlists: $privateLists private, $places places each, $publicLists public, $follows followed"
        }

    /**
     * Restore packs have no local fallback, so a missing or empty config map gives an empty list.
     */
    fun sortedRestorePackSkus(config: BillingConfigResponseDto?): List<RestorePackSkuItem> {
        val raw = config?.restorePackSkus ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        // Output follows RESTORE_PACK_SKU_ORDER. Config ids not in that list are ignored.
        return RESTORE_PACK_SKU_ORDER.mapNotNull { id ->
            raw[id]?.let { sku ->
                RestorePackSkuItem(id, sku.amountFen, sku.count2K, sku.count4K)
            }
        }
    }

    /**
     * A pack with any 4K count is titled as 4K, and its 2K count is not shown.
     */
    fun restorePackTitle(pack: RestorePackSkuItem): String = when {
        pack.count4K > 0 -> "${pack.count4K} 张高清（4K）修复"
        else -> "${pack.count2K} 张标清（2K）修复"
    }

    /**
     * Display order of restore packs. Only ids listed here can appear.
     */
    val RESTORE_PACK_SKU_ORDER = listOf("restore_2k_1", "restore_2k_5", "restore_4k_1", "restore_4k_3")

    /**
     * Caps both the pitch list and the fallback benefit list in slimCardBenefitLines.
     */
    const val SLIM_CARD_BENEFIT_MAX_LINES = 4

    /**
     * For the places meter, used is 0 and isPlaceCap is true. It shows only a limit, not usage.
     */
    data class WishlistUsageMeter(
        val id: String,
        val used: Int,
        val max: Int,
        val isPlaceCap: Boolean,
        /** 0.0..1.0 表示剩余配额比例；null 表示按上限展示条 */
        val progress: Double?,
    )

    fun wishlistUsageMeters(
        ownedPrivate: Int,
        maxPrivate: Int,
        ownedPublic: Int,
        maxPublic: Int,
        followed: Int,
        maxFollowed: Int,
        maxPlaces: Int,
    ): List<WishlistUsageMeter> {
        /**
         * Example: 3 used of 5 gives 0.4, and 6 of 5 gives 0.0. A negative used count is capped at
         * 1.0.
         */
        fun remainingProgress(used: Int, max: Int): Double {
            if (max <= 0) return 0.0
            val remaining = max - used
            if (remaining <= 0) return 0.0
            return minOf(1.0, remaining.toDouble() / max.toDouble())
        }
        val list = mutableListOf<WishlistUsageMeter>()
        /**
         * A meter appears only when its cap is positive. The order is private, public, followed,
         * then places.
         */
        if (maxPrivate > 0) {
            list.add(WishlistUsageMeter("private", ownedPrivate, maxPrivate, false, remainingProgress(ownedPrivate, maxPrivate)))
        }
        if (maxPublic > 0) {
            list.add(WishlistUsageMeter("public", ownedPublic, maxPublic, false, remainingProgress(ownedPublic, maxPublic)))
        }
        if (maxFollowed > 0) {
            list.add(WishlistUsageMeter("followed", followed, maxFollowed, false, remainingProgress(followed, maxFollowed)))
        }
        if (maxPlaces > 0) {
            // Places are capped per list, so there is no overall usage to show, and progress is
            // null.
            list.add(WishlistUsageMeter("places", 0, maxPlaces, true, null))
        }
        return list
    }

    /**
     * Shared with sharedAlbumCreateCompareCell and every compare row that marks a missing benefit.
     */
    const val COMPARE_NOT_INCLUDED = "—"

    /**
     * Builds the full table with one column per tier, in TIER_ORDER.
     */
    fun fullCompareRows(config: BillingConfigResponseDto?): List<CompareRow> =
        compareRowsForTiers(config, TIER_ORDER)

    /** 权益对比表行（按档位列；tierIds 可为双列对比的 2 档） */
    fun compareRowsForTiers(
        config: BillingConfigResponseDto?,
        tierIds: List<String>,
        locale: Locale = Locale.getDefault(),
    ): List<CompareRow> = buildList {
        // Each cell calls quota() again, so every column applies the same config-or-placeholder
        // rule. Row labels stay in Chinese whatever the locale.
        add(CompareRow("cloud", "云空间", tierIds.associateWith { id ->
            val gb = quota(id, config).cloudQuotaGb
            when {
                gb <= 0 -> COMPARE_NOT_INCLUDED
                gb >= 1024 -> "1TB"
                else -> "${gb}GB"
            }
        }))
        add(CompareRow("caption", "AI 文案", tierIds.associateWith { id ->
            val c = quota(id, config).captionCreditsPerMonth
            if (c > 0) "$c 点/月" else COMPARE_NOT_INCLUDED
        }))
        // Only this row and the wishlist rows use the locale for their cell text.
        add(CompareRow("creditRecharge", "点数充值", tierIds.associateWith { id ->
            creditDiscountCompareCell(quota(id, config).creditDiscountBps, locale)
        }))
        add(CompareRow("restore2k", "标准修复", tierIds.associateWith { id ->
            val v = quota(id, config).restore2KPerMonth
            if (v > 0) "$v 张/月" else COMPARE_NOT_INCLUDED
        }))
        // The same text appears for every tier, and id is not used.
        add(CompareRow(COMPARE_ROW_ROLLING_ALBUM_SHARE, "滚动相册", tierIds.associateWith { id ->
            "可共享（${FREE_ROLLING_ALBUM_SHARE_CAPACITY} 张，不计入配额）"
        }))
        add(CompareRow(COMPARE_ROW_SHARED_ALBUM, "创建共享相册", tierIds.associateWith { id ->
            sharedAlbumCreateCompareCell(id, quota(id, config))
        }))
        // These three rows print the raw value, so a zero shows as "0 人" rather than "—".
        add(CompareRow("familyMembers", "家庭人数", tierIds.associateWith { id ->
            "${quota(id, config).maxFamilyMembers} 人"
        }))
        add(CompareRow("customGroupsOwned", "自定义群组", tierIds.associateWith { id ->
            "${quota(id, config).maxCustomGroupsOwned} 个群组"
        }))
        add(CompareRow("customGroupMembers", "每群组最多人数", tierIds.associateWith { id ->
            "${quota(id, config).maxCustomGroupMembers} 人"
        }))
        add(CompareRow("friendsInvite", "好友相册邀请", tierIds.associateWith { id ->
            val v = quota(id, config).maxFriendsAlbumInvites
            if (v > 0) "$v 人" else COMPARE_NOT_INCLUDED
        }))
        // Wishlist rows always come last and may be left out entirely.
        addAll(wishlistCompareRows(config, tierIds, locale))
    }

    private fun wishlistCompareRows(
        config: BillingConfigResponseDto?,
        tierIds: List<String>,
        locale: Locale,
    ): List<CompareRow> {
        // Used only to decide whether a row is shown. The cells below resolve each quota again.
        val quotas = tierIds.map { quota(it, config) }
        val rows = mutableListOf<CompareRow>()
        val zh = locale.language.startsWith("zh")
        fun rowIfPurchasable(
            id: String,
            label: String,
            value: (TierQuotaConfigDto) -> Int,
        ) {
            // A row is left out only when no column has a positive value. Otherwise every cell
            // shows its raw number, zero included.
            if (quotas.none { value(it) > 0 }) return
            rows.add(
                CompareRow(
                    id = id,
                    label = label,
                    cellsByTier = tierIds.associateWith { tier ->
                        value(quota(tier, config)).toString()
                    },
                ),
            )
        }
        rowIfPurchasable(
            "wishlistCount",
            if (zh) "私有心愿单" else "Private wishlists",
        ) { it.maxPrivateWishlists }
        rowIfPurchasable(
            "wishlistPlaceLimit",
            if (zh) "每条清单地点" else "Places per list",
        ) { it.maxPlacesPerWishlist }
        rowIfPurchasable(
            "publicWishlistCount",
            if (zh) "公开心愿单" else "Public wishlists",
        ) { it.maxPublicWishlists }
        rowIfPurchasable(
            "followedWishlists",
            if (zh) "关注的清单" else "Followed lists",
        ) { it.maxFollowedWishlists }
        return rows
    }

    /**
     * Returns entitlement when it is positive, and otherwise tier. This is the same rule as
     * positiveWishlistCap.
     */
    fun wishlistCap(entitlement: Int, tier: Int): Int = if (entitlement > 0) entitlement else tier
}
