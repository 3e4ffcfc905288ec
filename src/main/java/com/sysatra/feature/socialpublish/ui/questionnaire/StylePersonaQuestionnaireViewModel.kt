/*
 * Runs a step-by-step style persona questionnaire, keeping all screen state in one state flow that
 * every public method changes through copy updates. On creation it first reads the free-sample
 * cooldown from a preferences DataStore and then, when editing an existing persona, fills in the
 * stored answers. Selections and the active custom escape answers feed resolve(), which builds the
 * preview profile. Sample generation and save both reuse that profile. Sample generation calls the
 * caption client and falls back to seed text on failure. Save inserts a new persona or updates the
 * one being edited, and runs the callback only when it succeeds.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.EmojiDensity
import com.sysatra.feature.socialpublish.domain.EndingStyle
import com.sysatra.feature.socialpublish.domain.OpeningStyle
import com.sysatra.feature.socialpublish.domain.PersonaIdentityDraft
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget
import com.sysatra.feature.socialpublish.domain.QuestionnairePersistencePayload
import com.sysatra.feature.socialpublish.domain.QuestionnaireSample
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections
import com.sysatra.feature.socialpublish.domain.QuestionnaireStep
import com.sysatra.feature.socialpublish.domain.ResolvedPersonaProfile
import com.sysatra.feature.socialpublish.domain.SentenceStyle
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.StylePersonaQuestionnaireResolver
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.SocialCaptionError
import com.sysatra.feature.socialpublish.service.StylePersonaSampleRequest
import com.sysatra.feature.socialpublish.service.StylePersonaService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@HiltViewModel
class StylePersonaQuestionnaireViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    savedStateHandle: SavedStateHandle,
    private val stylePersonaService: StylePersonaService,
    private val captionClient: SocialCaptionClient,
    private val tokenStore: AuthTokenStore,
    private val repository: SysaTraRepository
) : ViewModel() {

    /**
     * ignoreUnknownKeys lets a stored payload decode even if it carries keys the payload class
     * does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Holds the epoch millis of the last free sample; if the key is absent, no free sample has
     * been used and the next one is free.
     */
    private val lastFreeKey = longPreferencesKey("last_free_sample_at")

    /** 题卷编辑已有画像时传入，新建为 null。 */
    val editingPersonaId: String? =
        (savedStateHandle.get<String>("personaId")).let { if (it.isNullOrBlank() || it == "new") null else it }
    /** 命名步可能带入的初始名称。 */
    private val identityNameOverride: String? = savedStateHandle.get<String>("identityName")
    /**
     * In this class both identity overrides are read only by prefill, so they take effect only in
     * edit mode.
     */
    private val identityEmojiOverride: String? = savedStateHandle.get<String>("identityEmoji")

    /**
     * isEditingMode is set here, before prefill finishes, so edit mode shows even when the lookup
     * fails.
     */
    private val _state = MutableStateFlow(QuestionnaireUiState(isEditingMode = editingPersonaId != null))
    /**
     * Read-only view for the UI; all writes go through _state.update.
     */
    val state: StateFlow<QuestionnaireUiState> = _state.asStateFlow()

    init {
        // Both steps run one after the other in a single coroutine. Prefill's update leaves
        // sampleCostsCredit alone, so it cannot undo the cooldown result.
        viewModelScope.launch {
            checkCooldown()
            editingPersonaId?.let { prefill(it) }
        }
    }

    private suspend fun checkCooldown() {
        // This reads the store only once, at start. Later writes during generation do not refresh
        // sampleCostsCredit from the store; generation sets it itself.
        val prefs = context.questionnaireDataStore.data.first()
        val last = prefs[lastFreeKey]
        // Example: a free sample taken 3 days ago gives a difference below the 10-day window, so
        // cooling is true and the next sample costs credit; after 11 days cooling is false.
        val cooling = last != null && System.currentTimeMillis() - last < FREE_COOLDOWN_MS
        _state.update { it.copy(sampleCostsCredit = cooling) }
    }

    /** 编辑已有画像:反序列化 questionnaireSelectionsRaw + 预填命名。解析失败时用默认选择。 */
    private suspend fun prefill(personaId: String) {
        // If the persona is not found, the state keeps its defaults, but isEditingMode is still true.
        val persona = stylePersonaService.listPersonas().firstOrNull { it.id == personaId } ?: return
        // A malformed or undecodable raw string yields a null payload, which falls back to default
        // selections and no custom answers.
        val payload = runCatching {
            json.decodeFromString(QuestionnairePersistencePayload.serializer(), persona.questionnaireSelectionsRaw)
        }.getOrNull()
        // Keys that QuestionnaireEscapeTarget.fromRaw does not recognise are dropped. Every
        // restored custom answer is marked active, so it is used by resolve() straight away.
        val custom = (payload?.customAnswers ?: emptyMap()).mapNotNull { (k, v) -> QuestionnaireEscapeTarget.fromRaw(k)?.let { it to v } }.toMap()
        // Edit mode always restarts at the STYLE step, whatever step was last reached.
        _state.update {
            it.copy(
                selections = payload?.selections ?: QuestionnaireSelections(),
                currentStep = QuestionnaireStep.STYLE,
                customAnswers = custom,
                activeCustomTargets = custom.keys,
                displayName = PersonaIdentityDraft.resolvedValue(identityNameOverride, persona.displayName),
                emoji = PersonaIdentityDraft.resolvedValue(identityEmojiOverride, persona.emoji),
                isEditingMode = true
            )
        }
    }

    // —— 答案选择 ——
    fun setOpening(style: OpeningStyle) = updateSelections { it.copy(openingStyle = style) }
    fun setSentence(style: SentenceStyle) = updateSelections { it.copy(sentenceStyle = style) }
    fun setVoice(preset: SocialVoicePreset) = updateSelections { it.copy(voicePreset = preset) }
    fun setEnding(style: EndingStyle) = updateSelections { it.copy(endingStyle = style) }
    fun setEmojiDensity(density: EmojiDensity) = updateSelections { it.copy(emojiDensity = density) }
    /**
     * Flips membership: a taboo already in the list is removed, otherwise it is appended at the
     * end. This keeps the list free of duplicates.
     */
    fun toggleTaboo(taboo: PublishTaboo) = _state.update { s ->
        val list = s.selections.taboos.toMutableList().apply { if (contains(taboo)) remove(taboo) else add(taboo) }
        s.copy(selections = s.selections.copy(taboos = list))
    }
    /**
     * Passing null clears the favourite author.
     */
    fun setFavoriteAuthor(id: String?) = _state.update { it.copy(selections = it.selections.copy(favoriteAuthorRaw = id)) }
    /**
     * take(20) counts UTF-16 code units, not visible characters.
     */
    fun setDisplayName(name: String) = _state.update { it.copy(displayName = name.take(20)) }
    /**
     * Keeps at most two UTF-16 code units; an empty or whitespace-only result becomes the sparkle
     * default.
     */
    fun setEmoji(emoji: String) = _state.update { it.copy(emoji = emoji.take(2).ifBlank { "✨" }) }

    fun goNext() {
        val s = _state.value
        // canGoForward is checked on the snapshot. A null next step means the last step has been
        // reached and nothing changes.
        if (!s.canGoForward) return
        val next = s.currentStep.next ?: return
        _state.update { cur ->
            val moved = cur.copy(currentStep = next)
            // 进入预览步时解析画像
            if (next == QuestionnaireStep.PREVIEW) moved.copy(previewProfile = resolve(), isLightweightPath = cur.selections.isLightweightPath())
            else moved
        }
    }

    fun goBack() {
        val s = _state.value
        if (!s.canGoBack) return
        val prev = s.currentStep.prev ?: return
        _state.update { cur ->
            val moved = cur.copy(currentStep = prev, sampleGenerationError = null)
            if (prev == QuestionnaireStep.PREVIEW) moved.copy(previewProfile = resolve()) else moved
        }
    }

    /** 跳过题卷:带默认数据直接进命名步。 */
    fun skipToNaming() {
        // Discards all answers, custom text and samples. The preview profile is built from default
        // selections with no custom answers, and the lightweight path is forced on.
        val selections = QuestionnaireSelections()
        _state.update {
            it.copy(
                selections = selections,
                currentStep = QuestionnaireStep.NAMING,
                customAnswers = emptyMap(),
                activeCustomTargets = emptySet(),
                samples = emptyList(),
                previewProfile = StylePersonaQuestionnaireResolver.resolve(QuestionnaireSelections()),
                isLightweightPath = true
            )
        }
    }

    // —— 逃生舱 ——
    fun handleEscape(target: QuestionnaireEscapeTarget) = _state.update { it.copy(escapeTarget = target) }
    /**
     * Closes the escape dialog without recording anything.
     */
    fun dismissEscape() = _state.update { it.copy(escapeTarget = null) }

    /** 记录"选了逃生舱"的用户原话 + 让该题切到自定义列（不只是清空弹窗）。
     *  多题各自独立:同一 target 再次提交覆盖旧原话。blank -> no-op。 */
    fun recordCustomAnswer(target: QuestionnaireEscapeTarget, text: String) {
        val clean = text.trim()
        // Blank input is ignored and the dialog stays open. Trimmed text replaces any earlier
        // answer for the same target.
        if (clean.isEmpty()) return
        _state.update {
            it.copy(
                customAnswers = it.customAnswers + (target to clean),
                activeCustomTargets = it.activeCustomTargets + target,
                escapeTarget = null
            )
        }
    }

    /** 主内容区可来回切换:点自定义 -> 置该 target 自定义;点预设 -> 清。有原话才允许真正切换。 */
    fun selectCustom(target: QuestionnaireEscapeTarget) =
        _state.update { if (it.customAnswers[target] != null) it.copy(activeCustomTargets = it.activeCustomTargets + target) else it }

    /**
     * Only deactivates the target; the stored text is kept, so selectCustom can switch back
     * without asking again. selectCustom itself does nothing if no text is stored.
     */
    fun selectPreset(target: QuestionnaireEscapeTarget) =
        _state.update { it.copy(activeCustomTargets = it.activeCustomTargets - target) }

    /**
     * True only when a custom answer exists and its target is active.
     */
    fun isCustomActive(target: QuestionnaireEscapeTarget): Boolean {
        val s = _state.value
        return s.customAnswers[target] != null && target in s.activeCustomTargets
    }

    // —— 样例 ——
    fun rateSample(id: String, rating: Int) = _state.update { s ->
        s.copy(samples = s.samples.map { if (it.id == id) it.copy(rating = rating.coerceIn(1, 5)) else it })
    }

    fun editSample(id: String, text: String) {
        val clean = text.trim()
        // Blank edits are ignored. isEdited makes the sample eligible for saving whatever its
        // rating.
        if (clean.isEmpty()) return
        _state.update { s ->
            s.copy(samples = s.samples.map { if (it.id == id) it.copy(text = clean, isEdited = true) else it })
        }
    }

    /** 生成或重新生成一条样例;失败时退回种子文本并给出提示。 */
    fun generateOrRegenerateSample(isRegenerate: Boolean) {
        val s = _state.value
        // Only one generation runs at a time. A regeneration is refused once the allowance shown
        // by remainingRegenerations is used up.
        if (s.isGeneratingSample) return
        if (isRegenerate && s.remainingRegenerations <= 0) return

        viewModelScope.launch {
            // The snapshot s is taken before launch. Its profile, credits and sampleCostsCredit
            // are used for the whole run, and the profile is written back so save uses the same
            // one.
            val profile = s.previewProfile ?: resolve()
            _state.update { it.copy(isGeneratingSample = true, sampleGenerationError = null, previewProfile = profile) }

            // Restores the session before reading the token; a missing token is sent as an empty
            // string.
            repository.restoreSession()
            val token = tokenStore.getAccessToken().orEmpty()
            val seedText = StylePersonaQuestionnaireResolver.seedText(profile.captionArchetype)
            val request = StylePersonaSampleRequest(seedText = seedText, personaPrompt = profile.personaPrompt)

            // If the request fails, these defaults stand: the sample text is the seed text and the
            // credit count stays at the snapshot value.
            var text = seedText
            var notice: QuestionnaireNotice? = null
            var credits = s.creditsRemaining
            try {
                val resp = captionClient.postSample(request, token)
                text = resp.text
                credits = resp.creditsRemaining
            } catch (e: SocialCaptionError.Http) {
                notice = QuestionnaireNotice.Res(
                    when (e.statusCode) {
                        403 -> R.string.social_questionnaire_sample_err_credits
                        404 -> R.string.social_questionnaire_sample_err_not_deployed
                        else -> R.string.social_questionnaire_sample_err_unavailable
                    }
                )
            } catch (e: SocialCaptionError.Unauthorized) {
                notice = QuestionnaireNotice.Res(R.string.social_questionnaire_sample_err_unauthorized)
            } catch (e: Exception) {
                // Any other failure is reported as a network problem.
                notice = QuestionnaireNotice.Res(R.string.social_questionnaire_sample_err_network)
            }

            // 免费样例不论成败都记录消费时戳
            if (!s.sampleCostsCredit) {
                context.questionnaireDataStore.edit { it[lastFreeKey] = System.currentTimeMillis() }
            }

            // A sample is always appended, even if it is only the seed text. A failed regeneration
            // does not raise regenerateCount. From here on every sample is marked as costing
            // credit.
            _state.update { cur ->
                cur.copy(
                    samples = cur.samples + QuestionnaireSample(text = text),
                    isGeneratingSample = false,
                    regenerateCount = if (isRegenerate && notice == null) cur.regenerateCount + 1 else cur.regenerateCount,
                    sampleGenerationError = notice,
                    creditsRemaining = credits,
                    sampleCostsCredit = true // 用过(成败)免费名额 → 后续都是付费样例
                )
            }
        }
    }

    /** 确认付费后调用:标记本次为付费样例并继续生成。 */
    fun confirmPaidAndGenerate(isRegenerate: Boolean) {
        // Setting the flag before the call means the generation snapshot sees a paid sample, so no
        // free-sample timestamp is written.
        _state.update { it.copy(sampleCostsCredit = true) }
        generateOrRegenerateSample(isRegenerate)
    }

    /** 命名确认 → 持久化(editingPersonaId 非空走编辑更新，新建走 insert) → 成功回调。 */
    fun save(onDone: () -> Unit) {
        val s = _state.value
        // Blocks double submission while a save is running, and saving from a state that cannot
        // move forward.
        if (!s.canGoForward || s.isSaving) return
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, saveError = null) }
            val profile = s.previewProfile ?: resolve()
            // Every stored custom answer is saved under its rawValue key, including ones currently
            // switched back to a preset.
            val customMap = s.customAnswers.entries.associate { (k, v) -> k.rawValue to v }
            // 仅编辑过或高分(>=4 星)样例落库
            val positiveSamples = s.samples.filter { it.isEdited || (it.rating ?: 0) >= 4 }.map { it.text }
            runCatching {
                // A null editingPersonaId creates a new persona; otherwise the persona with that
                // id is updated.
                if (editingPersonaId == null) {
                    stylePersonaService.addPersonaFromQuestionnaire(
                        resolved = profile, name = s.displayName, emoji = s.emoji,
                        selections = s.selections, customAnswers = customMap, likedSampleTexts = positiveSamples
                    )
                } else {
                    stylePersonaService.applyQuestionnaireToPersona(
                        personaId = editingPersonaId, resolved = profile, name = s.displayName,
                        emoji = s.emoji, selections = s.selections, customAnswers = customMap,
                        likedSampleTexts = positiveSamples
                    )
                }
            }.onFailure {
                // On failure the saving flag is reset and an error is shown. Returning here means
                // onDone is never called.
                _state.update { it.copy(isSaving = false, saveError = QuestionnaireNotice.Res(R.string.social_questionnaire_save_failed)) }
                return@launch
            }
            _state.update { it.copy(isSaving = false) }
            // Called only after a successful save, from the view-model coroutine.
            onDone()
        }
    }

    /**
     * Shared by the single-answer setters. It replaces the selections inside one atomic state
     * update.
     */
    fun updateSelections(transform: (QuestionnaireSelections) -> QuestionnaireSelections) =
        _state.update { it.copy(selections = transform(it.selections)) }

    /**
     * Only custom answers whose target is currently active reach the resolver; inactive answers
     * stay stored but are ignored.
     */
    private fun resolve(): ResolvedPersonaProfile =
        _state.value.let { s ->
            StylePersonaQuestionnaireResolver.resolve(s.selections, s.customAnswers.filterKeys { it in s.activeCustomTargets })
        }

    private companion object {
        /**
         * 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms.
         */
        const val FREE_COOLDOWN_MS = 10L * 24 * 60 * 60 * 1000 // 10 天
    }
}

/**
 * The property delegate gives one DataStore for this file name per process. Both the cooldown
 * check and sample generation use it.
 */
internal val Context.questionnaireDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_persona_questionnaire")
