/*
 * Checks QuestionnaireUiState's derived flags by building a state at one step and using copy to
 * change a single field, so each assertion isolates that field's effect on canGoBack,
 * canGoForward, progress and the regeneration counters.
 */
package com.sysatra.feature.socialpublish

import com.sysatra.feature.socialpublish.domain.QuestionnaireStep
import com.sysatra.feature.socialpublish.ui.questionnaire.QuestionnaireUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The persona questionnaire's step rules: where going back stops, when naming may finish. */
class QuestionnaireWizardRulesTest {
    @Test
    fun editingAPersonaCannotGoBackPastTheStyleStep() {
        val editing = QuestionnaireUiState(currentStep = QuestionnaireStep.STYLE, isEditingMode = true)
        assertFalse(editing.canGoBack)
        // A new persona may go back from the same step to the position step.
        assertTrue(editing.copy(isEditingMode = false).canGoBack)
        // The position step is the floor for a new persona too: nothing comes before it.
        assertFalse(QuestionnaireUiState(currentStep = QuestionnaireStep.POSITION).canGoBack)
    }

    @Test
    fun namingNeedsANameThatIsNotBlank() {
        val naming = QuestionnaireUiState(currentStep = QuestionnaireStep.NAMING, displayName = "  ")
        assertFalse(naming.canGoForward)
        assertTrue(naming.copy(displayName = "海边日常").canGoForward)
        assertEquals(1f, naming.progress)
    }

    @Test
    fun twoRegenerationsExhaustTheSamples() {
        val state = QuestionnaireUiState(regenerateCount = 1)
        assertFalse(state.isSampleExhausted)
        // With one regeneration used, one remains, so the second one exhausts the samples.
        assertEquals(1, state.remainingRegenerations)
        assertTrue(state.copy(regenerateCount = 2).isSampleExhausted)
    }
}
