/*
 * Resolves a LongformNotice to localized text inside composition. A Wrapped notice resolves its
 * inner notice first, recursively, and passes that text as the only format argument of its own
 * resource.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.sysatra.feature.socialpublish.domain.LongformNotice

/** 在 Composable 范围内把 [LongformNotice] 解析成当前语言的文本。 */
@Composable
fun longformNoticeText(notice: LongformNotice): String =
    when (notice) {
        is LongformNotice.Res ->
            if (notice.args.isEmpty()) {
                // With no args, the plain overload returns the resource text unformatted.
                stringResource(id = notice.id)
            } else {
                // Args are spread as varargs into the resource's format string.
                stringResource(id = notice.id, *notice.args.toTypedArray())
            }

        is LongformNotice.Wrapped ->
            stringResource(id = notice.id, longformNoticeText(notice.inner))
    }
