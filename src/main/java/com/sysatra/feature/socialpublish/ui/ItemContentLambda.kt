/*
 * Shows one suggestion card per lazy-list row. Adopting a suggestion passes onUpdate a transform
 * that appends it to the profile's style examples.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.SocialCaptionStyleExample
import com.sysatra.feature.socialpublish.domain.StyleExampleSuggestionPool

internal class ItemContentLambda(
    private val items: List<Any?>,
    private val profile: PublishContextProfile,
    private val onUpdate: (kotlin.Function1<PublishContextProfile, PublishContextProfile>) -> Unit,
) : @Composable (LazyItemScope, kotlin.Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: kotlin.Int) {
        // Every index must hold a suggestion, since any other element throws ClassCastException
        // here.
        val suggestion = items[index] as StyleExampleSuggestionPool.Suggestion
        // The enabled flag reads the captured profile, so the transform re-checks the limit of
        // three against the latest profile.
        StyleSuggestionCard(
            suggestion = suggestion,
            enabled = profile.styleExamples.size < 3,
            onAdopt = {
                onUpdate { current ->
                    if (current.styleExamples.size >= 3) return@onUpdate current
                    // Builds an example from the suggestion's text and archetype wire value; for
                    // example, two examples become three, and later adopts return current
                    // unchanged.
                    current.copy(
                        styleExamples = current.styleExamples + SocialCaptionStyleExample(
                            text = suggestion.text,
                            archetypeRaw = suggestion.archetype.wireValue,
                        ),
                    )
                }
            },
        )
    }
}
