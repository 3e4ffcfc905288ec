/*
 * Builds the ongoing progress notifications for library indexing work, either wrapped in
 * WorkManager ForegroundInfo (create) or posted directly (notifyContent). Both paths first ensure
 * the notification channel exists. They then go through buildNotification, which picks the text
 * and progress values and hands them to the compat builder. Pause and resume buttons are attached
 * only for the content kind. Each kind has its own notification id, so a content scan and a place
 * metadata pass can show side by side, and cancelAll clears both. The object keeps no mutable
 * state: every notification is rebuilt from the arguments of the call.
 */
package com.sysatra.app.indexing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import com.sysatra.app.MainActivity
import com.sysatra.app.R
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore
import java.text.NumberFormat

/**
 * All counts, the paused flag and the kind come in as parameters, and nothing from an earlier
 * notification is remembered between calls.
 */
object LibraryIndexForeground {
    /**
     * These strings are set as the action of the broadcast intents built in actionPendingIntent,
     * so a receiver that tells pause from resume has to compare against these exact values.
     */
    const val ACTION_PAUSE = "com.sysatra.app.action.LIBRARY_SCAN_PAUSE"
    const val ACTION_RESUME = "com.sysatra.app.action.LIBRARY_SCAN_RESUME"

    /**
     * A channel with this id is deleted whenever ensureChannel runs, so only CHANNEL_ID remains in
     * use.
     */
    private const val LEGACY_CHANNEL_ID = "library_index"
    private const val CHANNEL_ID = "library_organizing"
    /**
     * The content and place ids must stay distinct, or posting one kind would replace the other;
     * NOTIFICATION_ID is only an alias of the content id.
     */
    const val CONTENT_NOTIFICATION_ID = 42001
    const val PLACE_NOTIFICATION_ID = 42002
    const val NOTIFICATION_ID = CONTENT_NOTIFICATION_ID
    /**
     * Each PendingIntent gets its own request code so the open, pause and resume intents do not
     * overwrite one another under FLAG_UPDATE_CURRENT.
     */
    private const val REQUEST_OPEN = 42010
    private const val REQUEST_PAUSE = 42011
    private const val REQUEST_RESUME = 42012

    fun bannerCounts(
        coverage: PlaceCoverageStore,
        scan: LibraryScanProgressStore,
        prefs: LibraryAnalysisPreferences,
    ): Pair<Int, Int> {
        // Reads the current value of each store once at call time, so the result is a snapshot and
        // a caller must call again to see later progress.
        val row = LibraryCapabilitySnapshots.resolve(
            coverage.snapshot.value,
            scan.progress.value,
            prefs.snapshot.value,
        ).primary
        // When no primary row resolves, both arguments are null and the conversion to a pair is
        // left to LibraryIndexForegroundProgress.
        return LibraryIndexForegroundProgress.bannerCounts(
            row?.processed,
            row?.total,
        )
    }

    fun create(
        context: Context,
        processed: Int,
        total: Int,
        kind: LibraryIndexForegroundKind = LibraryIndexForegroundKind.Content,
        paused: Boolean = false,
    ): ForegroundInfo {
        // The builder below refers to CHANNEL_ID, so the channel has to exist before the
        // notification is posted.
        ensureChannel(context)
        val notification = buildNotification(
            context = context,
            processed = processed,
            total = total,
            kind = kind,
            paused = paused,
        )
        val notificationId = notificationId(kind)
        // From Android 10 the ForegroundInfo carries a foreground service type, and data sync is
        // the one passed here; older versions use the two-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    private fun notificationId(kind: LibraryIndexForegroundKind): Int =
        when (kind) {
            LibraryIndexForegroundKind.Content -> CONTENT_NOTIFICATION_ID
            LibraryIndexForegroundKind.PlaceMetadata -> PLACE_NOTIFICATION_ID
        }

    /**
     * Posts under the same content id that create uses, so it replaces the foreground notification
     * already on screen instead of adding a second one.
     */
    fun notifyContent(
        context: Context,
        processed: Int,
        total: Int,
        paused: Boolean,
    ) {
        ensureChannel(context)
        val notification = buildNotification(
            context = context,
            processed = processed,
            total = total,
            kind = LibraryIndexForegroundKind.Content,
            paused = paused,
        )
        NotificationManagerCompat.from(context).notify(CONTENT_NOTIFICATION_ID, notification)
    }

    fun cancelAll(context: Context) {
        NotificationManagerCompat.from(context).apply {
            cancel(CONTENT_NOTIFICATION_ID)
            cancel(PLACE_NOTIFICATION_ID)
        }
    }

    /**
     * Leaves the place metadata notification in place.
     */
    fun cancelContent(context: Context) {
        NotificationManagerCompat.from(context).cancel(CONTENT_NOTIFICATION_ID)
    }

    private fun buildNotification(
        context: Context,
        processed: Int,
        total: Int,
        kind: LibraryIndexForegroundKind,
        paused: Boolean,
    ): Notification {
        val title = context.getString(kind.titleRes())
        val text = contentText(
            context = context,
            kind = kind,
            processed = processed,
            total = total,
            paused = paused,
        )
        // A max of zero or less from progressBar means no known total, and the bar is then shown
        // as indeterminate.
        val (progress, max) = LibraryIndexForegroundProgress.progressBar(processed, total)
        val indeterminate = max <= 0
        val openIntent = contentPendingIntent(context)
        // Pause and resume actions apply only to the content scan, never to the place metadata
        // pass.
        val useOrganizeCapsule = kind == LibraryIndexForegroundKind.Content
        // The platform progress style and promoted extras of API 36 are not in the API 35 this
        // app builds against, so every notification comes from the compat builder.
        return buildCompatNotification(
            context = context,
            title = title,
            text = text,
            max = max,
            progress = progress,
            indeterminate = indeterminate,
            openIntent = openIntent,
            paused = paused,
            useOrganizeCapsule = useOrganizeCapsule,
        )
    }

    private fun buildCompatNotification(
        context: Context,
        title: String,
        text: String,
        max: Int,
        progress: Int,
        indeterminate: Boolean,
        openIntent: PendingIntent,
        paused: Boolean,
        useOrganizeCapsule: Boolean,
    ): Notification {
        // The builder marks the notification ongoing, so the user cannot swipe it away.
        // setOnlyAlertOnce means a repeated progress update does not alert the user again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openIntent)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(max.coerceAtLeast(1), progress, indeterminate)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .apply {
                if (useOrganizeCapsule) {
                    // The list has whatever actions capsuleActions returns for the paused state,
                    // added in that order.
                    capsuleActions(context, paused).forEach { action ->
                        addAction(action.icon, action.title, action.intent)
                    }
                }
            }
            .build()
    }

    private data class CapsuleAction(
        val icon: Int,
        val title: String,
        val intent: PendingIntent,
    )

    private fun capsuleActions(context: Context, paused: Boolean): List<CapsuleAction> {
        /**
         * LibraryIndexForegroundProgress decides which actions apply, and this method only
         * attaches an icon, a localized title and a broadcast intent to each one.
         */
        return LibraryIndexForegroundProgress.capsuleActions(paused).map { action ->
            when (action) {
                LibraryIndexCapsuleAction.Pause ->
                    CapsuleAction(
                        android.R.drawable.ic_media_pause,
                        context.getString(R.string.library_index_notification_action_pause),
                        actionPendingIntent(context, ACTION_PAUSE, REQUEST_PAUSE),
                    )
                LibraryIndexCapsuleAction.Resume ->
                    CapsuleAction(
                        android.R.drawable.ic_media_play,
                        context.getString(R.string.library_index_notification_action_resume),
                        actionPendingIntent(context, ACTION_RESUME, REQUEST_RESUME),
                    )
            }
        }
    }

    /**
     * The explicit component means only LibraryIndexNotificationActionReceiver gets the broadcast,
     * and FLAG_IMMUTABLE keeps other apps from changing the intent when they send it.
     */
    private fun actionPendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, LibraryIndexNotificationActionReceiver::class.java).apply {
            this.action = action
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    @StringRes
    private fun LibraryIndexForegroundKind.titleRes(): Int =
        when (this) {
            LibraryIndexForegroundKind.Content -> R.string.library_index_notification_title
            LibraryIndexForegroundKind.PlaceMetadata -> R.string.library_index_notification_place_title
        }

    private fun contentText(
        context: Context,
        kind: LibraryIndexForegroundKind,
        processed: Int,
        total: Int,
        paused: Boolean,
    ): String {
        // The paused text applies only to a content scan with a known total, and processed is
        // capped at total: processed 1205 with total 1200 formats both counts as 1,200 in an
        // English locale.
        if (paused && kind == LibraryIndexForegroundKind.Content && total > 0) {
            return context.getString(
                R.string.library_index_notification_paused,
                formatCount(processed.coerceAtMost(total)),
                formatCount(total),
            )
        }
        // A place metadata pass without a known total gets fixed organizing text and never reaches
        // the phase logic.
        if (kind == LibraryIndexForegroundKind.PlaceMetadata && total <= 0) {
            return context.getString(R.string.library_index_notification_place_organizing)
        }
        // Every other case takes its text from the phase, including a paused content scan whose
        // total is zero or less.
        return when (val phase = LibraryIndexForegroundProgress.phase(processed, total)) {
            LibraryIndexForegroundPhase.Organizing ->
                context.getString(R.string.library_index_notification_organizing)
            is LibraryIndexForegroundPhase.Preparing ->
                context.getString(
                    R.string.library_index_notification_preparing,
                    formatCount(phase.total),
                )
            is LibraryIndexForegroundPhase.Scanning ->
                context.getString(
                    R.string.library_index_notification_scanned,
                    formatCount(phase.processed),
                    formatCount(phase.total),
                )
            LibraryIndexForegroundPhase.Finishing ->
                context.getString(R.string.library_index_notification_finishing)
        }
    }

    /**
     * Formats with the default locale's grouping, so 12345 becomes "12,345" in an English locale.
     */
    private fun formatCount(value: Int): String =
        NumberFormat.getIntegerInstance().format(value.toLong())

    private fun contentPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity to the front rather than stacking a new
            // copy, and NEW_TASK lets the intent start from outside an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_library_scan_settings", true)
        }
        return PendingIntent.getActivity(
            context,
            REQUEST_OPEN,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ensureChannel(context: Context) {
        // Without a NotificationManager the method returns quietly, and the notification is still
        // built against CHANNEL_ID.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(LEGACY_CHANNEL_ID) != null) {
            // A failed deletion is swallowed so that setting up the new channel still runs.
            runCatching { nm.deleteNotificationChannel(LEGACY_CHANNEL_ID) }
        }
        val existing = nm.getNotificationChannel(CHANNEL_ID)
        // An existing channel at default importance or higher is kept as it is. A lower one falls
        // through to createNotificationChannel with the same id.
        if (existing != null && existing.importance >= NotificationManager.IMPORTANCE_DEFAULT) {
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.library_index_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            // The channel is silent: no badge, no sound and no vibration, so frequent progress
            // updates stay quiet.
            description = context.getString(R.string.library_index_channel_description)
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)
    }
}
