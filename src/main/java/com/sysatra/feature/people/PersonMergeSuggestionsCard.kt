/*
 * Renders a card listing suggested pairs of people to merge, with one row per suggestion showing
 * both display names, a similarity percentage and Merge and Dismiss buttons. The card holds no
 * state of its own. The caller supplies the list and the set of pair ids whose action is pending,
 * and button taps are passed back through the two callbacks.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.MergeSuggestionDto

@Composable
fun PersonMergeSuggestionsCard(
    suggestions: List<MergeSuggestionDto>,
    inFlightIds: Set<String>,
    onMerge: (MergeSuggestionDto) -> Unit,
    onDismiss: (MergeSuggestionDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing at all, not even the title, so the card disappears once the
    // caller's list becomes empty.
    if (suggestions.isEmpty()) return
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.large,
        color = SysaTraColors.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.people_merge_suggestions_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            suggestions.forEach { suggestion ->
                val busy = suggestion.pairId in inFlightIds
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Giving the text column weight(1f) lets it take the leftover width, which
                    // keeps the two buttons at the row's right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${suggestion.personADisplayName} ↔ ${suggestion.personBDisplayName}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The percentage is truncated, not rounded. For example, a similarity of
                        // 0.876 becomes 87.6 and is shown as 87.
                        Text(
                            text = stringResource(
                                R.string.people_similarity,
                                (suggestion.similarity * 100).toInt(),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = SysaTraColors.textTertiary,
                        )
                    }
                    // The row stays in the list after a tap. The caller must add the pairId to
                    // inFlightIds and later drop the suggestion from the list.
                    TextButton(
                        onClick = { onMerge(suggestion) },
                        enabled = !busy,
                        content = {
                            Text(stringResource(R.string.people_merge_action_merge))
                        },
                    )
                    TextButton(
                        onClick = { onDismiss(suggestion) },
                        enabled = !busy,
                        content = {
                            Text(stringResource(R.string.people_merge_action_dismiss))
                        },
                    )
                }
            }
        }
    }
}
