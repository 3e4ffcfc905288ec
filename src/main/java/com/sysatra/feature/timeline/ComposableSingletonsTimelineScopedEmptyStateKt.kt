package com.sysatra.feature.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Label content of the "view all" outlined button in the scoped empty state.
internal val viewAllButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.timeline_scoped_view_all),
    )
}
