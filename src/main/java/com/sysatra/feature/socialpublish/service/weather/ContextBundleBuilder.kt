/*
 * Turns local asset records into the environment context attached to batch captions. Records are
 * copied into snapshots, ordered by the caller's refs and reduced to a session anchor. A weather
 * snapshot is fetched and formatted into an inferred environment only when an anchor exists and
 * the caller wants weather. buildBatchCaptionEnvironment runs these steps in order.
 */
package com.sysatra.feature.socialpublish.service.weather

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.CaptionContextConfidence
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ContextBundleBuilder
    @Inject
    constructor(
        private val weatherSnapshotService: WeatherSnapshotService,
    ) {
        // A dateTakenMillis of zero or less becomes null, so the anchor builder sees no capture
        // time instead of the epoch; mediaId becomes the string ref that buildSync matches on.
        fun recordSnapshots(records: List<LocalAssetEntity>): List<ContextBundleRecordSnapshot> =
            records.map { record ->
                ContextBundleRecordSnapshot(
                    assetRef = record.mediaId.toString(),
                    latitude = record.latitude,
                    longitude = record.longitude,
                    takenAtMillis = record.dateTakenMillis.takeIf { it > 0L },
                )
            }

        fun buildSync(
            orderedRefs: List<String>,
            records: List<ContextBundleRecordSnapshot>,
            reviewType: String,
        ): ContextBundleSyncResult {
            // If records share a ref, the last one wins; refs with no record are dropped, so refs
            // [a, x, b] with records a and b yield [a, b] in that order.
            val recordsByRef = records.associateBy { it.assetRef }
            val orderedRecords =
                orderedRefs
                    .mapNotNull { ref ->
                        recordsByRef[ref]
                    }
            val candidates =
                orderedRecords.map { record ->
                    SessionEnvironmentCandidate(
                        latitude = record.latitude,
                        longitude = record.longitude,
                        takenAtMillis = record.takenAtMillis,
                    )
                }
            // A null anchor from the builder is the only thing that turns includesWeatherInPrompt
            // off.
            val anchor = SessionEnvironmentAnchorBuilder.build(candidates)
            return ContextBundleSyncResult(
                reviewType = reviewType,
                includesWeatherInPrompt = anchor != null,
                anchor = anchor,
            )
        }

        fun makeEnvironment(
            snapshot: WeatherSnapshotValue?,
            languageCode: String,
        ): CaptionEnvironmentContext? {
            if (snapshot == null) return null
            // If the formatter cannot phrase this code and temperature in the language, there is
            // no environment rather than an empty summary; the snapshot id stays on the result.
            val summary = WeatherSummaryFormatter.format(snapshot.weatherCode, snapshot.temperatureC, languageCode) ?: return null
            return CaptionEnvironmentContext(summary, CaptionContextConfidence.INFERRED, snapshot.id)
        }

        suspend fun fetchEnvironment(
            anchor: SessionEnvironmentAnchor?,
            languageCode: String,
        ): CaptionEnvironmentContext? {
            if (anchor == null) return null
            val snapshot = weatherSnapshotService.snapshot(anchor)
            return makeEnvironment(snapshot, languageCode)
        }

        suspend fun buildBatchCaptionEnvironment(
            orderedRefs: List<String>,
            records: List<ContextBundleRecordSnapshot>,
            reviewType: String,
            useWeatherInCopy: Boolean,
            languageCode: String,
        ): BatchCaptionEnvironment {
            val syncResult = buildSync(orderedRefs, records, reviewType)
            // When the caller opts out or there is no anchor, the weather service is never called.
            val environment =
                if (!useWeatherInCopy || !syncResult.includesWeatherInPrompt) {
                    null
                } else {
                    fetchEnvironment(syncResult.anchor, languageCode)
                }
            return BatchCaptionEnvironment(
                reviewType = syncResult.reviewType,
                environment = environment,
                captureSummary = if (syncResult.includesCaptureInPrompt) syncResult.captureSummary else null,
                captureConfidence = if (syncResult.includesCaptureInPrompt) syncResult.captureConfidence else null,
            )
        }
    }
