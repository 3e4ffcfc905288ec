/*
 * Holds fixed, parameterless composable lambdas that a publish-context editor screen plugs into
 * its slots: a back icon, intro text, an add-products button body, a clear action with its
 * confirmation dialog texts, and a questionnaire entry row. Each lambda resolves its label through
 * stringResource using resource ids from PublishContextEditorCopy, takes colors from
 * SysaTraColors, and takes text styles from PublishContextEditorUiSpec. No state is shared between
 * them. Each lambda's receiver type decides where it fits: LazyItemScope for list items, RowScope
 * for row-shaped slots, and none for plain slots.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.PublishContextEditorCopy

/**
 * Because the lambdas are vals on an object, each is built once and the same instance is reused on
 * every recomposition.
 */
internal object ComposableSingletonsPublishContextEditorScreen {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(PublishContextEditorCopy.backRes()),
        )
    }

    /**
     * The LazyItemScope receiver means this lambda can only be supplied where a lazy list item
     * scope is in effect, such as an item block of a LazyColumn.
     */
    val introText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(PublishContextEditorCopy.introRes()),
            modifier = Modifier.padding(top = 0.dp, bottom = 2.dp),
            color = SysaTraColors.textTertiary,
            style = PublishContextEditorUiSpec.bodyTextStyle,
        )
    }

    /**
     * The icon has a null contentDescription because the Text beside it already gives
     * accessibility services the label. The RowScope receiver matches slots such as a Material3
     * button's content.
     */
    val addProductsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.AddCircleOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SysaTraColors.primary,
        )
        Text(
            text = stringResource(PublishContextEditorCopy.productsAddRes()),
            modifier = Modifier.padding(start = 6.dp),
            color = SysaTraColors.primary,
            style = PublishContextEditorUiSpec.bodyTextStyle,
        )
    }

    /**
     * With fillMaxWidth, TextAlign.Center centres the label across the whole available width. The
     * error color is applied through the style copy instead of the color parameter.
     */
    val clearActionText: @Composable () -> Unit = {
        Text(
            text = stringResource(PublishContextEditorCopy.clearActionRes()),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
            textAlign = TextAlign.Center,
            style = PublishContextEditorUiSpec.bodyTextStyle.copy(color = SysaTraColors.error),
        )
    }

    val clearConfirmTitleText: @Composable () -> Unit = {
        Text(text = stringResource(PublishContextEditorCopy.clearConfirmTitleRes()))
    }

    val clearConfirmBodyText: @Composable () -> Unit = {
        Text(text = stringResource(PublishContextEditorCopy.clearConfirmBodyRes()))
    }

    /**
     * The error color marks the confirm label as a destructive action, matching clearActionText.
     */
    val clearConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(PublishContextEditorCopy.clearConfirmRes()),
            color = SysaTraColors.error,
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(PublishContextEditorCopy.cancelRes()))
    }

    val questionnaireEntryRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Brush,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = SysaTraColors.primary,
            )
            // weight(1f) gives the text all width left after the two 18dp icons, which pushes the
            // chevron to the row's far end. weight resolves only because Row's content runs in
            // RowScope.
            Text(
                text = stringResource(PublishContextEditorCopy.questionnaireEntryRes()),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = SysaTraColors.primary,
                style = PublishContextEditorUiSpec.titleTextStyle,
            )
            // This trailing chevron uses the tertiary text color, so it reads as an affordance
            // rather than primary content.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = SysaTraColors.textTertiary,
            )
        }
    }
}
