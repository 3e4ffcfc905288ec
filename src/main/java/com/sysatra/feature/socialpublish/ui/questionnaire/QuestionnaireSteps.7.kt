package com.sysatra.feature.socialpublish.ui.questionnaire

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.domain.FavoriteAuthor
import com.sysatra.feature.socialpublish.domain.PublishContentFocus

// This part of the file holds the option row, the author row and the emoji
// lookup for publish focus categories.
@Composable
internal fun optionRowContent(
    selected: Boolean,
    title: String,
    subtitle: String,
) {
    // This row has no click handling of its own.
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuestionnaireRadioIndicator(selected = selected)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = SysaTraColors.textPrimary, fontSize = 15.sp)
            Text(
                subtitle,
                color = SysaTraColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun AuthorRow(
    author: FavoriteAuthor,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded margin is also part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuestionnaireRadioIndicator(selected = selected)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text the remaining width, so a long style hint stays on one line.
        Column(Modifier.weight(1f)) {
            Text(author.name, color = SysaTraColors.textPrimary, fontSize = 15.sp)
            Text(
                author.styleHint,
                color = SysaTraColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * The when is exhaustive over PublishContentFocus with no else branch, so adding an enum value
 * stops compilation until it gets an emoji here.
 */
private fun focusEmoji(focus: PublishContentFocus): String =
    when (focus) {
        PublishContentFocus.DAILY -> "📷"
        PublishContentFocus.FOOD -> "🍜"
        PublishContentFocus.FITNESS -> "💪"
        PublishContentFocus.TRAVEL_OUTING -> "✈️"
        // Some of these strings span several code points (joined sequences, variation selectors),
        // so never treat the result as a single character.
        PublishContentFocus.FAMILY -> "👨‍👩‍👧"
        PublishContentFocus.WORK_STUDY -> "💼"
        PublishContentFocus.SHOPPING -> "🛍️"
        PublishContentFocus.HOTEL_STAY -> "🏨"
        PublishContentFocus.SCENIC_REVIEW -> "🏔️"
        PublishContentFocus.PET_LIFE -> "🐾"
        PublishContentFocus.HOBBIES -> "🎨"
        PublishContentFocus.SOCIAL_GATHERING -> "🎉"
    }
