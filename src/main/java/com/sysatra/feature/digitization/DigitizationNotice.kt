/*
 * Turns digitization notices, restore statuses and restore errors into localized strings inside
 * Compose. Each case maps to one string resource, and tool titles are resolved first and passed in
 * as format arguments.
 */
package com.sysatra.feature.digitization

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

sealed class DigitizationNotice {
    /**
     * Holds a string resource id and optional format arguments, used in list order.
     */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : DigitizationNotice()
}

@Composable
fun digitizationNoticeText(notice: DigitizationNotice): String = when (notice) {
    is DigitizationNotice.Res -> if (notice.args.isEmpty()) {
        stringResource(notice.id)
    } else {
        stringResource(notice.id, *notice.args.toTypedArray())
    }
}

@Composable
fun restoreStatusText(status: RestoreStatus): String = when (status) {
    is RestoreStatus.Creating -> stringResource(
        R.string.digit_workbench_creating_task,
        stringResource(status.tool.titleRes()),
    )

    is RestoreStatus.Queued -> stringResource(R.string.digit_workbench_status_queued)
    is RestoreStatus.Processing -> stringResource(
        R.string.digit_workbench_status_processing,
        status.step.orEmpty(),
    )

    RestoreStatus.Downloading -> stringResource(R.string.digit_workbench_status_downloading)
    is RestoreStatus.Done -> stringResource(
        R.string.digit_workbench_tool_done,
        stringResource(status.tool.titleRes()),
    )

    RestoreStatus.Cancelled -> stringResource(R.string.digit_workbench_task_cancelled)
}

@Composable
fun restoreErrorText(error: RestoreError): String = when (error) {
    RestoreError.CreditsInsufficient -> stringResource(R.string.digit_workbench_err_credits)
    RestoreError.MissingFinal -> stringResource(R.string.digit_workbench_err_completed_no_result)
    RestoreError.DecodeFailed -> stringResource(R.string.digit_workbench_err_download_failed)
    RestoreError.ServerFailed -> stringResource(R.string.digit_workbench_err_server_failed)
    RestoreError.SaveFailed -> stringResource(R.string.digit_workbench_save_failed)
    RestoreError.Generic -> stringResource(R.string.digit_workbench_generic_failed)
}
