/*
 * Holds the questionnaire wizard's whole state as one immutable value, and computes navigation and
 * sample-budget values from it on each read. Progress, back and forward permissions come from the
 * current step, editing mode and the typed name. The regeneration budget of two is counted down
 * from regenerateCount. The favorite author is resolved through FavoriteAuthorBank every time it
 * is read.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.FavoriteAuthor
import com.sysatra.feature.socialpublish.domain.FavoriteAuthorBank
import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget
import com.sysatra.feature.socialpublish.domain.QuestionnaireSample
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections
import com.sysatra.feature.socialpublish.domain.QuestionnaireStep
import com.sysatra.feature.socialpublish.domain.ResolvedPersonaProfile

/**
 * 整个问卷向导的不可变快照。[customAnswers] / [activeCustomTargets] 是自填面板的
 * 状态 —— 键为被转义的选择维度（[QuestionnaireEscapeTarget]）。
 */
data class QuestionnaireUiState(
    val selections: QuestionnaireSelections = QuestionnaireSelections(),
    val currentStep: QuestionnaireStep = QuestionnaireStep.POSITION,
    val customAnswers: Map<QuestionnaireEscapeTarget, String> = emptyMap(),
    val activeCustomTargets: Set<QuestionnaireEscapeTarget> = emptySet(),
    val escapeTarget: QuestionnaireEscapeTarget? = null,
    val samples: List<QuestionnaireSample> = emptyList(),
    val isGeneratingSample: Boolean = false,
    val regenerateCount: Int = 0,
    /** 当为 `true` 时，生成样本会花费额度。 */
    val sampleCostsCredit: Boolean = false,
    val sampleGenerationError: QuestionnaireNotice? = null,
    val creditsRemaining: Int = 0,
    val hasConfirmedPaidSession: Boolean = false,
    val previewProfile: ResolvedPersonaProfile? = null,
    /** 当用户走精简分支时为 `true`。 */
    val isLightweightPath: Boolean = false,
    val displayName: String = "",
    /** 命名步选择的 emoji，默认为 ✨。 */
    val emoji: String = "\u2728",
    /**
     * 当向导处于"编辑名字"模式时为 `true`；此时无法从 STYLE 步后退。
     */
    val isEditingMode: Boolean = false,
    val isSaving: Boolean = false,
    val saveError: QuestionnaireNotice? = null,
) {
    /**
     * Runs from 0 at the first step to 1 at the last, by dividing the step index by the number of
     * steps minus one; for example, index 2 of five steps gives 2 / 4 = 0.5.
     */
    val progress: Float
        get() {
            // The floor of 1 keeps a single-step enum from dividing by zero.
            val total = (QuestionnaireStep.entries.size - 1).coerceAtLeast(1)
            return currentStep.index.toFloat() / total
        }

    /**
     * In editing mode STYLE is the first reachable step, so going back is blocked there instead of
     * at POSITION.
     */
    val canGoBack: Boolean
        get() = if (isEditingMode) currentStep != QuestionnaireStep.STYLE else currentStep != QuestionnaireStep.POSITION

    val canGoForward: Boolean
        get() = when (currentStep) {
            // The name is trimmed, so a name made only of spaces does not unlock the next step.
            QuestionnaireStep.NAMING -> displayName.trim().isNotEmpty()
            else -> true
        }

    /**
     * Not clamped: a count of 1 leaves 1, and a count above 2 gives a negative number, while
     * isSampleExhausted covers every count of 2 or more.
     */
    val remainingRegenerations: Int
        get() = 2 - regenerateCount

    /** 当 2 次再生次数都已用完时为 `true`。 */
    val isSampleExhausted: Boolean
        get() = regenerateCount >= 2

    /**
     * 由 bank 根据 [QuestionnaireSelections.favoriteAuthorRaw] 解析出的作者。
     * 当未选择作者时为 `null`。
     */
    val favoriteAuthor: FavoriteAuthor?
        get() = selections.favoriteAuthorRaw?.let { FavoriteAuthorBank.resolved(it) }
}
