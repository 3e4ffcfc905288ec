/*
 * Holds one immutable snapshot of everything the profile screen shows, and its defaults describe
 * the screen before any data has arrived.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.FamilySummary

/**
 * Being a data class, the state is changed by copy() with only the altered fields. A null family
 * or nicknameSaveNotice means none is present. Cloud sync, screenshot hiding and the online flag
 * start true, and the member cap starts at 6.
 */
data class ProfileUiState(
    val displayName: String = "",
    val family: FamilySummary? = null,
    val membershipSubtitleKind: MembershipSubtitleKind = MembershipSubtitleKind.Fallback,
    val creditRechargeKind: CreditRechargeKind = CreditRechargeKind.Fallback,
    val shareAlbumRequiresUpgrade: Boolean = false,
    val indexedPhotoCount: Int = 0,
    val libraryScanSubtitle: LibraryScanSubtitle = LibraryScanSubtitle.NotStarted,
    val albumCloudSyncEnabled: Boolean = true,
    val printQueueCount: Int = 0,
    val hiddenPhotoCount: Int = 0,
    val hiddenPeopleCount: Int = 0,
    val recognisedFaceCount: Int = 0,
    val sharedFaceCount: Int = 0,
    val requireBiometricForHidden: Boolean = false,
    val alwaysHideScreenshots: Boolean = true,
    val originalAutoSaveEnabled: Boolean = false,
    val notificationUnreadCount: Int = 0,
    /** 待处理的「查看原图」请求。 */
    val pendingOriginalRequestCount: Int = 0,
    val familyPendingJoinCount: Int = 0,
    val maxFamilyMembers: Int = 6,
    val isOnline: Boolean = true,
    val appVersionLabel: String = "",
    val nicknameSaveNotice: NicknameSaveNotice? = null,
    val isSavingNickname: Boolean = false,
)
