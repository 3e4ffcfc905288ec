package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.model.AlbumContributionDto
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** Preferences store for contribution message state. */
private val Context.contributionMessageDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_contribution_messages",
)

/**
 * Turns other members' recent contributions to a shared album into an in-app "photos added"
 * message. Each contribution is told once per signed-in user; the fingerprints already told are
 * kept per album.
 */
@Singleton
class SharedContributionMessageSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val messageStore: InAppMessageStore,
) {
    suspend fun syncFromContributions(
        albumId: String,
        albumTitle: String,
        contributions: List<AlbumContributionDto>,
        currentUserId: String?,
    ) {
        if (albumId.isBlank() || currentUserId.isNullOrBlank()) return
        val key = stringSetPreferencesKey("told_${currentUserId}_$albumId")
        val told = context.contributionMessageDataStore.data.first()[key].orEmpty()
        val fresh = contributions
            .filter { it.contributorId != currentUserId && it.fingerprintId.isNotBlank() }
            .map { it.fingerprintId }
            .filter { it !in told }
            .distinct()
        if (fresh.isEmpty()) return
        // Contributions carry no name, so the contributor is named as the push path names an
        // unnamed one.
        messageStore.appendSharedAlbumContribution(albumId, albumTitle, CONTRIBUTOR_FALLBACK_NAME, fresh.size)
        context.contributionMessageDataStore.edit { it[key] = told + fresh }
    }

    private companion object {
        const val CONTRIBUTOR_FALLBACK_NAME = "好友"
    }
}
