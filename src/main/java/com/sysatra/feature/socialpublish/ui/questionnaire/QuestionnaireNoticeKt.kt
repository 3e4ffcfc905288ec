/*
 * Resolves a QuestionnaireNotice to display text during composition, using the current
 * configuration's resources.
 */
@file:JvmName("QuestionnaireNoticeKt")

package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun questionnaireNoticeText(notice: QuestionnaireNotice): String =
    when (notice) {
        is QuestionnaireNotice.Res ->
            if (notice.args.isEmpty()) {
                stringResource(notice.id)
            } else {
                // Spreads args as vararg format arguments; an empty list uses the plain overload
                // instead.
                stringResource(notice.id, *notice.args.toTypedArray())
            }
    }
