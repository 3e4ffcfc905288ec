/*
 * Builds and holds the profile screen's state in one MutableStateFlow. Several writers feed it:
 * collectors started in init for message, album sync, inbox count and network changes, plus a
 * one-shot refresh that reads the family, database counts, preferences and billing entitlements.
 * The library scan subtitle is derived in refreshScanSubtitle from place coverage, scan progress
 * and analysis preferences. It runs whenever those sources change and again at the end of refresh,
 * so it can read the freshly stored indexed photo count. The setters and saveNickname persist or
 * send a value first, then reflect it in the state.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityCopy
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilityStage
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.shared.InboxPendingCountStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileViewModel
    @Inject
    constructor(
        private val tokenStore: AuthTokenStore,
        private val repository: SysaTraRepository,
        private val database: SysaTraDatabase,
        private val profilePreferences: ProfilePreferencesStore,
        private val messageStore: InAppMessageStore,
        private val scanProgressStore: LibraryScanProgressStore,
        private val placeCoverageStore: PlaceCoverageStore,
        private val analysisPreferences: LibraryAnalysisPreferences,
        private val entitlementCache: BillingEntitlementCache,
        private val albumCloudSyncPreferenceStore: AlbumCloudSyncPreferenceStore,
        private val inboxPendingCountStore: InboxPendingCountStore,
        private val networkMonitor: NetworkMonitor,
    ) : ViewModel() {
        // Every write goes through update, which applies the change atomically, so the concurrent
        // collectors and refresh do not overwrite each other's fields.
        internal val _uiState = MutableStateFlow(ProfileUiState())
        val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

        // All jobs run in viewModelScope and stop when the ViewModel is cleared. The collectors
        // are started before the first refresh is launched.
        init {
            viewModelScope.launch {
                // combine waits until each of the three sources has emitted once, then recomputes
                // the capability snapshot whenever any one of them changes.
                combine(
                    placeCoverageStore.snapshot,
                    scanProgressStore.progress,
                    analysisPreferences.snapshot,
                ) { coverage, scan, analysisPrefs ->
                    LibraryCapabilitySnapshots.resolve(coverage, scan, analysisPrefs)
                }.collect { capability -> refreshScanSubtitle(scanProgressStore.progress.value, capability) }
            }
            viewModelScope.launch {
                // The unread count is the number of messages with isRead false, for example 5
                // messages with 2 read gives 3. refresh also overwrites this field with
                // messageStore.unreadCount().
                messageStore.messagesFlow.collect { items ->
                    _uiState.update { it.copy(notificationUnreadCount = items.count { m -> !m.isRead }) }
                }
            }
            viewModelScope.launch {
                albumCloudSyncPreferenceStore.isEnabledFlow.collect { enabled ->
                    _uiState.update { it.copy(albumCloudSyncEnabled = enabled) }
                }
            }
            viewModelScope.launch {
                inboxPendingCountStore.originalPendingCount.collect { count ->
                    _uiState.update { it.copy(pendingOriginalRequestCount = count) }
                }
            }
            viewModelScope.launch {
                inboxPendingCountStore.familyPendingJoinCount.collect { count ->
                    _uiState.update { it.copy(familyPendingJoinCount = count) }
                }
            }
            viewModelScope.launch {
                // This online flag is what saveNickname checks before making a network call.
                networkMonitor.isOnline.collect { online ->
                    _uiState.update { it.copy(isOnline = online) }
                }
            }
            refresh()
        }

        // Loads everything in one coroutine. If any step throws something other than cancellation,
        // the remaining steps and the state update are skipped, and the previous state is kept
        // without any notice.
        fun refresh() {
            viewModelScope.launch {
                try {
                    // The locally stored family is preferred. Only when it is null is the server
                    // asked, and a fetched family is saved back to tokenStore. If both are null,
                    // the family stays null.
                    val family =
                        tokenStore.getFamily() ?: repository.fetchMyFamily()?.let { dto ->
                            FamilySummary(
                                dto.id,
                                dto.name,
                                dto.inviteCode,
                                dto.memberCount,
                            ).also { tokenStore.saveFamily(it) }
                        }
                    val indexedPhotoCount = database.localAssetDao().countIndexed()
                    val printQueueCount = database.printQueueDao().count()
                    val hiddenPhotoCount = database.localAssetDao().countHidden()
                    val hiddenClusterCount = database.personClusterDao().getHidden().size
                    val visiblePersons = database.personClusterDao().getVisible()
                    // Counts only visible clusters whose display name passes
                    // PersonDisplayName.isNamed. Hidden clusters are counted separately above.
                    val named = visiblePersons.count { PersonDisplayName.isNamed(it.displayName) }
                    val requireBiometric = profilePreferences.isRequireBiometricForHidden()
                    val alwaysHideScreenshots = profilePreferences.isAlwaysHideScreenshots()
                    val originalAutoSave = profilePreferences.isOriginalAutoSaveEnabled()
                    // Cluster ids linked to the server for this family. With no family this is
                    // empty, so sharedFaceCount becomes 0.
                    val linkedIds =
                        family?.id?.let { fid ->
                            database.clusterServerLinkDao().getAllForFamily(fid).map { it.clusterId }.toSet()
                        } ?: emptySet()
                    // A subset of the named count. For example, 4 named people of whom 2 have a
                    // clusterId in linkedIds gives 2.
                    val shared = visiblePersons.count { PersonDisplayName.isNamed(it.displayName) && it.clusterId in linkedIds }
                    val unread = messageStore.unreadCount()
                    // A failed entitlement refresh is swallowed, so the reads below use whatever
                    // values entitlementCache already holds.
                    runCatching {
                        entitlementCache.refresh(false, true, true)
                    }
                    // A non-positive cap falls back to 6: 0 gives 6, while 10 stays 10.
                    val memberCap =
                        entitlementCache.maxFamilyMembers.takeIf { it > 0 } ?: 6
                    val membershipSubtitle =
                        ProfileCopy.membershipSubtitleKind(
                            isCloudFrozen = entitlementCache.isCloudFrozen,
                            tier = entitlementCache.tier,
                            canCreateShareAlbum = entitlementCache.canCreateShareAlbum,
                            sharedAlbumSlotsRemaining = entitlementCache.sharedAlbumSlotsRemaining,
                            maxOwnedSharedAlbums = entitlementCache.maxOwnedSharedAlbums,
                            tierDisplayName = entitlementCache.tierDisplayName,
                        )
                    // The tier counts as known whenever entitlementCache.tier is not null.
                    val creditRecharge =
                        ProfileCopy.creditRechargeKind(
                            tierKnown = entitlementCache.tier != null,
                            spendableTotal = entitlementCache.creditSpendableTotal,
                        )
                    // All loaded values are written in a single update. isOnline is read
                    // synchronously here rather than waiting for the collector.
                    _uiState.update {
                        it.copy(
                            displayName = tokenStore.getDisplayName().orEmpty(),
                            family = family,
                            membershipSubtitleKind = membershipSubtitle,
                            creditRechargeKind = creditRecharge,
                            shareAlbumRequiresUpgrade = entitlementCache.shareAlbumRequiresUpgrade,
                            indexedPhotoCount = indexedPhotoCount,
                            printQueueCount = printQueueCount,
                            hiddenPhotoCount = hiddenPhotoCount,
                            hiddenPeopleCount = hiddenClusterCount,
                            recognisedFaceCount = named,
                            sharedFaceCount = shared,
                            requireBiometricForHidden = requireBiometric,
                            maxFamilyMembers = memberCap,
                            alwaysHideScreenshots = alwaysHideScreenshots,
                            originalAutoSaveEnabled = originalAutoSave,
                            notificationUnreadCount = unread,
                            isOnline = networkMonitor.currentIsOnline(),
                        )
                    }
                    // Recomputed after the update above because the idle branch of
                    // refreshScanSubtitle reads indexedPhotoCount from the state that was just
                    // written.
                    refreshScanSubtitle(
                        scanProgressStore.progress.value,
                        LibraryCapabilitySnapshots.resolve(
                            placeCoverageStore.snapshot.value,
                            scanProgressStore.progress.value,
                            analysisPreferences.snapshot.value,
                        ),
                    )
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the coroutine stop normally instead of the
                    // generic catch below swallowing it.
                    throw e
                } catch (_: Exception) {
                }
            }
        }

        // Picks one of NotStarted, CompletedIndexed, Scanning or Paused and stores it as
        // libraryScanSubtitle. It reads placeCoverageStore and _uiState directly as well as its
        // arguments.
        internal fun refreshScanSubtitle(
            scan: LibraryScanProgress,
            capability: LibraryCapabilityProgressSnapshot,
        ) {
            // When no primary capability is present, the stage title defaults to AnalyzingPhotos
            // and the counts come from the scan progress.
            val primary = capability.primary
            val stageTitleRes =
                LibraryCapabilityCopy.stageTitleRes(primary?.stage ?: LibraryCapabilityStage.AnalyzingPhotos)
            val processed = primary?.processed ?: scan.safeProcessed
            val total = primary?.total ?: scan.totalCount
            // Idle means no banner and a scan that is neither running nor paused. Otherwise the
            // subtitle is Scanning unless either the capability or the scan reports paused.
            val cases: LibraryScanSubtitle =
                if (!capability.showBanner && !scan.isRunning && !scan.isPaused) {
                    // Idle: show the indexed count until place coverage is ready for a finished scan
                    if (!placeCoverageStore.snapshot.value.contentReady &&
                        (scan.totalCount <= 0 || scan.processedCount < scan.totalCount)
                    ) {
                        // Example: contentReady false, totalCount 100 and processedCount 40 lands
                        // here. An indexed count of 250 gives CompletedIndexed(250), and a count
                        // of 0 gives NotStarted.
                        val indexedPhotoCount = _uiState.value.indexedPhotoCount
                        if (indexedPhotoCount <= 0) {
                            LibraryScanSubtitle.NotStarted
                        } else {
                            LibraryScanSubtitle.CompletedIndexed(indexedPhotoCount)
                        }
                    } else {
                        // Reached when coverage content is ready or the scan has finished.
                        // Example: contentReady false with processed 100 of 100 shows the coverage
                        // report's current count, or 100 when the report has no content.
                        LibraryScanSubtitle.CompletedIndexed(
                            placeCoverageStore.snapshot.value.report.content?.current ?: scan.totalCount,
                        )
                    }
                } else if (!capability.isPaused && !scan.isPaused) {
                    // A negative total is clamped to 0 so the subtitle never shows a negative
                    // denominator.
                    LibraryScanSubtitle.Scanning(stageTitleRes, processed, total.coerceAtLeast(0), scan.etaText)
                } else {
                    LibraryScanSubtitle.Paused(stageTitleRes, processed, total.coerceAtLeast(0), scan.etaText)
                }
            _uiState.update { it.copy(libraryScanSubtitle = cases) }
        }

        // The state is changed only after the preference store call returns, so the UI reflects
        // the stored value.
        fun setRequireBiometricForHidden(enabled: Boolean) {
            viewModelScope.launch {
                profilePreferences.setRequireBiometricForHidden(enabled)
                _uiState.update { it.copy(requireBiometricForHidden = enabled) }
            }
        }

        // Same order as above: store first, then state.
        fun setAlwaysHideScreenshots(enabled: Boolean) {
            viewModelScope.launch {
                profilePreferences.setAlwaysHideScreenshots(enabled)
                _uiState.update { it.copy(alwaysHideScreenshots = enabled) }
            }
        }

        // Same order as above: store first, then state.
        fun setOriginalAutoSaveEnabled(enabled: Boolean) {
            viewModelScope.launch {
                profilePreferences.setOriginalAutoSaveEnabled(enabled)
                _uiState.update { it.copy(originalAutoSaveEnabled = enabled) }
            }
        }

        // Updates the state synchronously, with no coroutine and no persistence.
        fun setAppVersionLabel(label: String) {
            _uiState.update { it.copy(appVersionLabel = label) }
        }

        // The checks run in this order: length, unchanged, offline. Only input that passes all
        // three reaches the repository.
        fun saveNickname(raw: String) {
            val trimmed = raw.trim()
            // Length is checked on the trimmed text, so surrounding spaces neither count toward
            // the limit nor get saved.
            if (!UserDisplayNamePolicy.isValidLength(trimmed)) {
                _uiState.update { it.copy(nicknameSaveNotice = NicknameSaveNotice.InvalidLength) }
                return
            }
            // A trimmed name equal to the current one returns with no notice and no request. For
            // example, " Ana " when "Ana" is already shown does nothing.
            if (trimmed == _uiState.value.displayName) return
            // Uses the last known isOnline from the state, set by the collector or by refresh.
            if (!_uiState.value.isOnline) {
                _uiState.update { it.copy(nicknameSaveNotice = NicknameSaveNotice.Offline) }
                return
            }
            viewModelScope.launch {
                // Any earlier notice is cleared and the saving flag raised before the request
                // starts.
                _uiState.update { it.copy(isSavingNickname = true, nicknameSaveNotice = null) }
                runCatching { repository.updateDisplayName(trimmed) }
                    .onSuccess {
                        // On success only the in-memory displayName changes. The next refresh
                        // reads the name again from tokenStore.
                        _uiState.update {
                            it.copy(
                                displayName = trimmed,
                                nicknameSaveNotice = null,
                                isSavingNickname = false,
                            )
                        }
                    }
                    .onFailure {
                        // On failure the typed name is not applied, and displayName keeps its
                        // previous value.
                        _uiState.update {
                            it.copy(
                                isSavingNickname = false,
                                nicknameSaveNotice = NicknameSaveNotice.SaveFailed,
                            )
                        }
                    }
            }
        }

        // Clears any notice, whether InvalidLength, Offline or SaveFailed.
        fun clearNicknameError() {
            _uiState.update { it.copy(nicknameSaveNotice = null) }
        }
    }
