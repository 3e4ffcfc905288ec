/*
 * Keeps at most one pending caption job on disk, as a job id, a platform wire value and an options
 * fingerprint in private shared preferences. The orchestrator saves a record before polling, loads
 * it to decide whether to resume, and clears it when polling ends; a later save overwrites the
 * earlier record. optionsFingerprint turns the platform, generation options and leading photo refs
 * into a SHA-256 hex string, so a stored job can be matched to new inputs.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.content.SharedPreferences

import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialPlatform

import dagger.hilt.android.qualifiers.ApplicationContext

import java.security.MessageDigest

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SocialCaptionJobRecoveryStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * One preferences file private to the app holds the single record under three fixed keys.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * load() sees the record right away.
     */
    fun save(jobId: String, platform: SocialPlatform, optionsFingerprint: String) {
        prefs.edit()
            .putString(JOB_ID_KEY, jobId)
            .putString(PLATFORM_KEY, platform.wireValue)
            .putString(FINGERPRINT_KEY, optionsFingerprint)
            .apply()
    }

    /**
     * Returns null when the id is blank after trimming or the stored platform string no longer
     * maps to a platform; a missing fingerprint comes back as an empty string.
     */
    fun load(): PendingRecord? {
        val jobId = prefs.getString(JOB_ID_KEY, null)?.trim().orEmpty()
        if (jobId.isEmpty()) return null
        val platform = SocialPlatform.fromWire(prefs.getString(PLATFORM_KEY, null).orEmpty()) ?: return null
        return PendingRecord(
            jobId = jobId,
            platform = platform,
            optionsFingerprint = prefs.getString(FINGERPRINT_KEY, null).orEmpty(),
        )
    }

    /**
     * Removes all three keys, so load() returns null until the next save.
     */
    fun clear() {
        prefs.edit()
            .remove(JOB_ID_KEY)
            .remove(PLATFORM_KEY)
            .remove(FINGERPRINT_KEY)
            .apply()
    }

    data class PendingRecord(
        val jobId: String,
        val platform: SocialPlatform,
        val optionsFingerprint: String,
    )

    companion object {
        private const val PREFS_NAME = "sysatra.social.caption.job.recovery"
        private const val JOB_ID_KEY = "social.caption.lastJobId"
        private const val PLATFORM_KEY = "social.caption.lastJobPlatform"
        private const val FINGERPRINT_KEY = "social.caption.lastJobFingerprint"

        // SHA-256 over every option that shapes a caption job, so a saved job can be matched to its inputs.
        fun optionsFingerprint(
            platform: SocialPlatform,
            options: SocialCaptionGenerationOptions,
            orderedRefs: List<String>,
        ): String {
            // An option with no override uses a fixed placeholder word instead of a wire value, so
            // an unset override gives a different key from a set one.
            val archetypeKey = options.archetypeOverride?.wireValue ?: "persona"
            val detailKey = options.detailLevelOverride?.wireValue ?: "persona_detail"
            // Anchor directions are sorted before joining, so their order does not change the
            // fingerprint; no anchor gives an empty part.
            val anchorKey = options.anchoredRefine?.let { anchor ->
                "${anchor.source.wireValue}|${anchor.bodyID}|${anchor.bodyText}|${anchor.directions.map { it.wireValue }.sorted().joinToString("|")}"
            }.orEmpty()
            val refineKey = options.refineDirections.map { it.wireValue }.sorted().joinToString("|")
            // Only the first 12 refs, in order, enter the key: two selections of 13 photos that
            // differ only in the 13th share a fingerprint.
            val seedKey = orderedRefs.take(12).joinToString("|")
            val raw = listOf(
                platform.wireValue,
                if (options.captionEnhancement) "1" else "0",
                options.targetBodyLength.chars.toString(),
                archetypeKey,
                detailKey,
                options.angle.name.lowercase(),
                options.voicePreset.name.lowercase(),
                options.funLevel.wireValue,
                refineKey,
                anchorKey,
                seedKey,
            ).joinToString("|")
            // The parts are joined with | and the text is hashed as UTF-8.
            return sha256Hex(raw.toByteArray(Charsets.UTF_8))
        }

        fun sha256Hex(bytes: ByteArray): String {
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters
            // long.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return digest.joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
