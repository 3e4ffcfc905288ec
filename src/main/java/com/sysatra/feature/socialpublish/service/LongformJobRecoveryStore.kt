/*
 * Keeps at most one pending longform job in private SharedPreferences, under fixed keys, so the
 * job can be picked up again later. save writes every field in one edit, and the ordered refs are
 * stored as a JSON string array. load rebuilds the record. It returns null when no job id is
 * stored and fills in defaults for fields that are missing or bad. clear wipes the record, and the
 * companion builds a pipe-joined fingerprint from a job's inputs.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@Singleton
class LongformJobRecoveryStore
  @Inject
  constructor(@ApplicationContext context: Context) {
    data class PendingRecord(
      val jobId: String,
      val draftToken: String,
      val fingerprint: String,
      val orderedRefs: List<String>,
      val targetTextLength: Int,
      val targetPreset: String,
      val topic: String,
    )

    private val prefs: SharedPreferences =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json =
      Json {
        ignoreUnknownKeys = true
      }

    // Each save overwrites the previous record. apply() updates the in-memory values at once and
    // writes them to disk in the background.
    fun save(record: PendingRecord) {
      prefs
        .edit()
        .putString(JOB_ID_KEY, record.jobId)
        .putString(DRAFT_TOKEN_KEY, record.draftToken)
        .putString(FINGERPRINT_KEY, record.fingerprint)
        .putString(
          ORDERED_REFS_KEY,
          json.encodeToString(ListSerializer(String.serializer()), record.orderedRefs),
        ).putInt(TARGET_LENGTH_KEY, record.targetTextLength)
        .putString(TARGET_PRESET_KEY, record.targetPreset)
        .putString(TOPIC_KEY, record.topic)
        .apply()
    }

    fun load(): PendingRecord? {
      val jobId = prefs.getString(JOB_ID_KEY, null)?.trim().orEmpty()
      val draftToken = prefs.getString(DRAFT_TOKEN_KEY, null)?.trim().orEmpty()
      // A blank or whitespace-only job id counts as nothing pending, so any other stored fields
      // are ignored.
      if (jobId.isEmpty()) return null
      // A missing key decodes "[]" to an empty list, and malformed JSON also falls back to an
      // empty list instead of throwing.
      val orderedRefs =
        runCatching {
          json.decodeFromString(
            ListSerializer(String.serializer()),
            prefs.getString(ORDERED_REFS_KEY, "[]").orEmpty(),
          )
        }.getOrElse { emptyList() }
      return PendingRecord(
        jobId = jobId,
        draftToken = draftToken,
        fingerprint = prefs.getString(FINGERPRINT_KEY, null).orEmpty(),
        orderedRefs = orderedRefs,
        targetTextLength = prefs.getInt(TARGET_LENGTH_KEY, 0).takeIf { it > 0 } ?: 1500,
        targetPreset = prefs.getString(TARGET_PRESET_KEY, null) ?: "douban",
        topic = prefs.getString(TOPIC_KEY, null).orEmpty(),
      )
    }

    fun clear() {
      // Removes every key in this preferences file, not just the record's keys.
      prefs.edit().clear().apply()
    }

    companion object {
      private const val PREFS_NAME = "sysatra.longform.job.recovery"
      private const val JOB_ID_KEY = "longform.lastJobId"
      private const val DRAFT_TOKEN_KEY = "longform.lastJobDraftToken"
      private const val FINGERPRINT_KEY = "longform.lastJobFingerprint"
      private const val ORDERED_REFS_KEY = "longform.lastJobOrderedRefs"
      private const val TARGET_LENGTH_KEY = "longform.lastJobTargetTextLength"
      private const val TARGET_PRESET_KEY = "longform.lastJobTargetPreset"
      private const val TOPIC_KEY = "longform.lastJobTopic"

      /**
       * Only the first 12 refs are used, so ("t", 1500, "p", ["a","b"]) gives "t|1500|p|a|b".
       * Lists that differ only after the twelfth ref produce the same fingerprint.
       */
      fun fingerprint(
        draftToken: String,
        targetTextLength: Int,
        targetPreset: String,
        orderedRefs: List<String>,
      ): String =
        buildString {
          append(draftToken)
          append("|")
          append(targetTextLength)
          append("|")
          append(targetPreset)
          append("|")
          append(orderedRefs.take(12).joinToString("|"))
        }
    }
  }
