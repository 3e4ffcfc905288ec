/*
 * Exposes the album cloud backup switch as a StateFlow and applies user changes to it. Both public
 * actions go through applyEnabled, which reads the stored value, returns early when nothing
 * changes, saves the new value, and then runs side effects in viewModelScope. Turning backup on
 * runs the steps from AlbumBackupReenableSteps.ordered in the order given. Turning it off freezes
 * pending private additions.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.albums.RollingAlbumEnsureService
import com.sysatra.feature.shared.AlbumSyncScheduler
import com.sysatra.feature.shared.AlbumSyncService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumCloudSyncSettingsViewModel @Inject constructor(
    private val preferenceStore: AlbumCloudSyncPreferenceStore,
    private val albumSyncService: AlbumSyncService,
    private val albumSyncScheduler: AlbumSyncScheduler,
    private val authTokenStore: AuthTokenStore,
    private val rollingAlbumEnsureService: RollingAlbumEnsureService
) : ViewModel() {

    /**
     * Collectors see true until the store emits. Upstream collection stops five seconds after the
     * last subscriber leaves.
     */
    val isEnabled: StateFlow<Boolean> = preferenceStore.isEnabledFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        true
    )

    /** 用户已在确认弹窗中确认关闭。 */
    fun confirmDisable() = applyEnabled(false)

    /** 直接开启，无需确认。 */
    fun enable() = applyEnabled(true)

    private fun applyEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val wasEnabled = preferenceStore.isEnabled()
            // A call that matches the stored value does nothing, so repeated taps never rerun the
            // steps.
            if (wasEnabled == enabled) return@launch

            // The new value is saved before any side effect starts.
            preferenceStore.setEnabled(enabled)

            if (enabled && !wasEnabled) {
                // 家庭 ID 只读取一次，同时用于步骤判断和待创建相册的提交
                val familyId = authTokenStore.getFamily()?.id
                // A null family, a null ID or a blank ID all count as having no family.
                val hasFamily = !familyId.isNullOrBlank()
                AlbumBackupReenableSteps.ordered(
                    useMockApi = false,
                    hasFamilyId = hasFamily
                ).forEach { step ->
                    when (step) {
                        AlbumBackupReenableStep.EnsureRollingShell ->
                            rollingAlbumEnsureService.ensureOnSessionReady()
                        AlbumBackupReenableStep.RequeuePrivateMembers ->
                            albumSyncService.requeuePrivateMembersForSync()
                        // With no family, this would receive an empty string as the ID.
                        AlbumBackupReenableStep.FlushPendingCreates ->
                            albumSyncService.convertLocalOnlyCreatesAndFlush(
                                familyId.orEmpty()
                            )
                        AlbumBackupReenableStep.FlushMembership ->
                            albumSyncScheduler.scheduleFlushAllCoalesced()
                    }
                }
            } else if (!enabled && wasEnabled) {
                // Only the change from on to off reaches this branch.
                albumSyncService.freezePrivatePendingAdds()
            }
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
