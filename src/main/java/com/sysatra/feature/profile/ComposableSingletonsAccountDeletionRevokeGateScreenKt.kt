package com.sysatra.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors

// Shared composable lambdas for the account deletion revoke gate buttons.
object `ComposableSingletons$AccountDeletionRevokeGateScreenKt` {

    // Label of the undo button.
    internal val undoButtonText: @Composable () -> Unit = {
        Text(stringResource(R.string.account_deletion_revoke_undo))
    }

    // Label of the outlined continue button, drawn in the error color.
    internal val continueButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.account_deletion_revoke_continue),
            color = SysaTraColors.error
        )
    }
}
