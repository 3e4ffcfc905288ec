/*
 * Holds three fixed composable lambdas for the memoir timeline axis row: a label for collapsing
 * extra items, a close icon and a city edit label. Each is built once with the object and reused
 * on every recomposition. Their text comes from string resources.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R

/** Composable lambda singletons. */
internal object ComposableSingletonsMemoryTimelineAxisRowKt {

    /**
     * The padding sits on the Text itself, so the label carries its own 10dp by 5dp inset.
     */
    val collapseMoreText: @Composable () -> Unit = { Text(text = stringResource(R.string.memoir_timeline_collapse_more), modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = SysaTraColors.textSecondary, fontSize = 12.sp) }


    /**
     * The icon gets a localized contentDescription, so accessibility services can announce it.
     * Padding comes before size, so the glyph is 12dp inside a 5dp margin, 22dp across in all.
     */
    val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Close, contentDescription = stringResource(R.string.memoir_common_close), modifier = Modifier.padding(5.dp).size(12.dp), tint = SysaTraColors.textTertiary) }


    val cityEditText: @Composable () -> Unit = { Text(text = stringResource(R.string.memoir_timeline_city_edit)) }
}
