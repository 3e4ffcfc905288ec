/*
 * Keeps the latest entitlement, billing config and credit balance in volatile fields, which
 * refresh fills from the repository and the derived getters read. refresh takes a mutex and asks
 * BillingEntitlementRefreshPolicy whether the entitlement and config are still fresh. It writes
 * results only on success, so a failed fetch keeps the earlier values. apply can also be called
 * directly with a DTO, and reset returns every field to its empty default.
 */
package com.sysatra.feature.common

import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.CloudStorageState
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.core.network.SysaTraRepository

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache for [EntitlementResponseDto], [BillingConfigResponseDto] and the credit balance.
 *
 * Call [reset] to clear all cached values.
 *
 * Resilience: if a quota API call fails, fields are left unchanged.
 */
@Singleton
class BillingEntitlementCache @Inject constructor(
    private val repository: SysaTraRepository,
) {
    /**
     * Serializes refresh calls so overlapping fetches can't interleave their writes; reset, apply
     * and the getters don't take it.
     */
    private val mutex = Mutex()

    /**
     * Null until apply runs; together with a null canCreateShareAlbum, it stops the policy from
     * ever skipping.
     */
    @Volatile private var lastRefreshEpochMs: Long? = null
    /**
     * Null until an entitlement is applied; refresh passes whether it is non-null to the policy as
     * its has-data flag.
     */
    @Volatile var canCreateShareAlbum: Boolean? = null
        private set
    @Volatile var ownedSharedAlbumsCount: Int = 0
        private set
    /** Server-reported cap. */
    @Volatile var maxOwnedSharedAlbums: Int = 0
        private set
    @Volatile var maxFriendsAlbumInvites: Int = 0
        private set
    @Volatile var maxFamilyMembers: Int = 0
        private set
    @Volatile var maxCustomGroupsOwned: Int = 0
        private set
    @Volatile var maxCustomGroupMembers: Int = 0
        private set
    @Volatile var tier: String? = null
        private set
    @Volatile var cloudState: String? = null
        private set
    @Volatile var cloudIsFamilySponsor: Boolean = false
        private set
    @Volatile var familyStorageProviderName: String? = null
        private set
    @Volatile var captionCreditsLeft: Int = 0
        private set
    @Volatile var restore2KLeft: Int = 0
        private set
    @Volatile var restore4KLeft: Int = 0
        private set
    @Volatile var subscriptionStatus: String? = null
        private set
    @Volatile var subscriptionPeriodEnd: String? = null
        private set
    @Volatile var creditBalanceTotal: Int = 0
        private set
    @Volatile var billingConfig: BillingConfigResponseDto? = null
        private set
    /**
     * Separate timestamp so the config keeps its own TTL, independent of the entitlement's.
     */
    @Volatile private var configLastRefreshEpochMs: Long? = null

    /**
     * Also clears both timestamps, so the next refresh fetches the entitlement and config whatever
     * the TTL.
     */
    fun reset() {
        canCreateShareAlbum = null
        ownedSharedAlbumsCount = 0
        maxOwnedSharedAlbums = 0
        maxFriendsAlbumInvites = 0
        maxFamilyMembers = 0
        maxCustomGroupsOwned = 0
        maxCustomGroupMembers = 0
        tier = null
        cloudState = null
        cloudIsFamilySponsor = false
        familyStorageProviderName = null
        captionCreditsLeft = 0
        restore2KLeft = 0
        restore4KLeft = 0
        subscriptionStatus = null
        subscriptionPeriodEnd = null
        creditBalanceTotal = 0
        lastRefreshEpochMs = null
        billingConfig = null
        configLastRefreshEpochMs = null
    }

    /**
     * Copies the entitlement and stamps its time; it leaves creditBalanceTotal and billingConfig
     * unchanged.
     */
    fun apply(entitlement: EntitlementResponseDto, nowEpochMs: Long = System.currentTimeMillis()) {
        canCreateShareAlbum = entitlement.canCreateShareAlbum
        ownedSharedAlbumsCount = entitlement.ownedSharedAlbumsCount
        maxOwnedSharedAlbums = entitlement.maxOwnedSharedAlbums
        maxFriendsAlbumInvites = entitlement.maxFriendsAlbumInvites
        maxFamilyMembers = entitlement.maxFamilyMembers
        maxCustomGroupsOwned = entitlement.maxCustomGroupsOwned
        maxCustomGroupMembers = entitlement.maxCustomGroupMembers
        tier = entitlement.tier
        cloudState = entitlement.cloudState
        // A null flag in the DTO becomes false; only an explicit true sets it.
        cloudIsFamilySponsor = entitlement.cloudIsFamilySponsor == true
        familyStorageProviderName = entitlement.cloudFamilyStorageProviderName
        captionCreditsLeft = entitlement.captionCreditsLeft
        // Adds the plan allowance and purchased packs, e.g. 3 + 10 gives 13.
        restore2KLeft = entitlement.restore2KLeft + entitlement.restore2KPackLeft
        restore4KLeft = entitlement.restore4KLeft + entitlement.restore4KPackLeft
        subscriptionStatus = entitlement.subscriptionStatus
        subscriptionPeriodEnd = entitlement.subscriptionPeriodEnd
        lastRefreshEpochMs = nowEpochMs
    }

    /**
     * Pull fresh quota, and optionally billing config and credit balance, from the backend.
     * Skips the quota call within the TTL unless forced.
     * On failure, leaves cached values untouched.
     */
    suspend fun refresh(
        force: Boolean = false,
        alsoRefreshConfig: Boolean = false,
        alsoRefreshCredit: Boolean = false,
        nowEpochMs: Long = System.currentTimeMillis(),
    ) {
        mutex.withLock {
            // Fetches when forced, when no entitlement has been applied, or when at least TTL_MS
            // has passed since the last apply.
            if (!BillingEntitlementRefreshPolicy.shouldSkipRefresh(force, lastRefreshEpochMs, nowEpochMs, canCreateShareAlbum != null)) {
                // runCatching absorbs the failure and only onSuccess writes, so a failed fetch
                // leaves every field and the timestamp as they were.
                runCatching { repository.fetchEntitlement() }
                    .onSuccess { apply(it, nowEpochMs) }
            }
            if (alsoRefreshConfig) {
                // Runs under the same lock with the same force flag and clock, but is checked
                // against the config's own timestamp.
                refreshConfigLocked(force, nowEpochMs)
            }
            if (alsoRefreshCredit) {
                // No TTL applies to the credit balance: it is fetched on every call that asks for
                // it, forced or not.
                runCatching { repository.fetchCreditBalance() }
                    .onSuccess { creditBalanceTotal = it.balanceTotal }
            }
        }
    }

    private suspend fun refreshConfigLocked(force: Boolean, nowEpochMs: Long) {
        // The presence of billingConfig stands in for the policy's has-data flag, so a missing
        // config is always fetched.
        if (BillingEntitlementRefreshPolicy.shouldSkipRefresh(force, configLastRefreshEpochMs, nowEpochMs, billingConfig != null)) return
        runCatching { repository.fetchBillingConfig() }
            .onSuccess {
                billingConfig = it
                // Stamped only on success, so after a failure the next call retries.
                configLastRefreshEpochMs = nowEpochMs
            }
    }

    /**
     * e.g. a cap of 5 with 2 owned gives 3; 7 owned clamps to 0; a cap of 0 or below gives 0.
     */
    val sharedAlbumSlotsRemaining: Int
        get() {
            if (maxOwnedSharedAlbums <= 0) return 0
            return (maxOwnedSharedAlbums - ownedSharedAlbumsCount).coerceAtLeast(0)
        }

    /**
     * True only when the server explicitly said false; null (not yet known) doesn't prompt an
     * upgrade.
     */
    val shareAlbumRequiresUpgrade: Boolean
        get() = canCreateShareAlbum == false

    fun sharedAlbumQuotaHintOrNull(): String? {
        // No hint when creation is refused or unknown, or when there is no positive cap.
        if (canCreateShareAlbum != true || maxOwnedSharedAlbums <= 0) return null
        return MembershipCatalog.sharedAlbumQuotaHint(
            remaining = sharedAlbumSlotsRemaining,
            total = maxOwnedSharedAlbums,
            tierDisplayName = tierDisplayName,
        )
    }

    val isCloudFrozen: Boolean
        get() = CloudStorageState.fromWire(cloudState)?.showsFrozenBanner() == true

    /**
     * e.g. a balance of 40 plus 5 caption credits gives 45.
     */
    val creditSpendableTotal: Int get() = creditBalanceTotal + captionCreditsLeft

    val tierDisplayName: String
        get() = MembershipCatalog.tierDisplayName(tier ?: "free")

    fun shareUploadCloudQuotaAudience(isContributorAlbum: Boolean): String =
        CloudQuotaAudienceResolve.shareUploadAudience(
            isContributorAlbum = isContributorAlbum,
            cloudIsFamilySponsor = cloudIsFamilySponsor,
            familyStorageProviderName = familyStorageProviderName,
        )
}
