/*
 * Supplies the text for the social-publish questionnaire and persona-template screens by mapping
 * each UI need to a string resource ID under R.string, so screens fetch copy from one stateless
 * object instead of naming resources themselves. Most functions return a bare ID that the caller
 * resolves later, for example with stringResource in Compose or Resources.getString, so the locale
 * lookup happens where the text is shown. A few take Resources plus one value and return finished
 * text, because their strings are format patterns that need that value filled in. The when-based
 * functions turn domain values such as steps, taboos, lengths, voices and archetypes into labels
 * or example text.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.PersonaLengthPreference
import com.sysatra.feature.socialpublish.domain.PublishAudience
import com.sysatra.feature.socialpublish.domain.PublishTaboo
import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget
import com.sysatra.feature.socialpublish.domain.QuestionnaireStep
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCategory

/** 问卷相关文案资源。 */
object QuestionnaireCopy {

    /**
     * Gives the title for each questionnaire step; the when has no else branch, so adding a
     * QuestionnaireStep constant stops this from compiling until it gets a title here, which keeps
     * every step titled.
     */
    fun stepTitleRes(step: QuestionnaireStep): Int =
        when (step) {
            QuestionnaireStep.POSITION -> R.string.social_questionnaire_step_position
            QuestionnaireStep.STYLE -> R.string.social_questionnaire_step_style
            QuestionnaireStep.VOICE_A -> R.string.social_questionnaire_step_voice_a
            QuestionnaireStep.VOICE_B -> R.string.social_questionnaire_step_voice_b
            QuestionnaireStep.AUTHOR -> R.string.social_questionnaire_step_author
            QuestionnaireStep.PREVIEW -> R.string.social_questionnaire_step_preview
            QuestionnaireStep.NAMING -> R.string.social_questionnaire_step_naming
        }

    /**
     * The ten question titles are numbered only; none takes a step argument, so the caller decides
     * which title belongs to which step.
     */
    @StringRes
    fun q1TitleRes(): Int = R.string.social_questionnaire_q1_title

    @StringRes
    fun q2TitleRes(): Int = R.string.social_questionnaire_q2_title

    @StringRes
    fun q3TitleRes(): Int = R.string.social_questionnaire_q3_title

    @StringRes
    fun q4TitleRes(): Int = R.string.social_questionnaire_q4_title

    @StringRes
    fun q5TitleRes(): Int = R.string.social_questionnaire_q5_title

    @StringRes
    fun q6TitleRes(): Int = R.string.social_questionnaire_q6_title

    @StringRes
    fun q7TitleRes(): Int = R.string.social_questionnaire_q7_title

    @StringRes
    fun q8TitleRes(): Int = R.string.social_questionnaire_q8_title

    @StringRes
    fun q9TitleRes(): Int = R.string.social_questionnaire_q9_title

    @StringRes
    fun q10TitleRes(): Int = R.string.social_questionnaire_q10_title

    @StringRes
    fun reassuranceRes(): Int = R.string.social_questionnaire_reassurance

    @StringRes
    fun skipHintRes(): Int = R.string.social_questionnaire_skip_hint

    @StringRes
    fun prevRes(): Int = R.string.social_questionnaire_prev

    @StringRes
    fun nextRes(): Int = R.string.social_questionnaire_next

    @StringRes
    fun continueRes(): Int = R.string.social_questionnaire_continue

    @StringRes
    fun seeEffectRes(): Int = R.string.social_questionnaire_see_effect

    @StringRes
    fun createAndActivateRes(): Int = R.string.social_questionnaire_create_activate

    @StringRes
    fun applyRes(): Int = R.string.social_questionnaire_apply

    @StringRes
    fun cancelRes(): Int = R.string.social_questionnaire_cancel

    /**
     * Escape-dialog strings are plain IDs except the body, which escapeBody formats itself because
     * its pattern takes a label.
     */
    @StringRes
    fun escapeTitleRes(): Int = R.string.social_questionnaire_escape_title

    /**
     * Resources.getString(id, label) fills the pattern through String.format with the current
     * locale and returns final text; an unknown ID throws Resources.NotFoundException.
     */
    fun escapeBody(res: Resources, label: String): String =
        res.getString(R.string.social_questionnaire_escape_body, label)

    @StringRes
    fun escapeConfirmRes(): Int = R.string.social_questionnaire_escape_confirm

    @StringRes
    fun escapeNotLikeRes(): Int = R.string.social_questionnaire_escape_notlike

    @StringRes
    fun escapeCustomRes(): Int = R.string.social_questionnaire_escape_custom

    @StringRes
    fun escapeCustomTitleRes(): Int = R.string.social_questionnaire_escape_custom_title

    @StringRes
    fun escapeCustomPlaceholderRes(): Int = R.string.social_questionnaire_escape_custom_placeholder

    @StringRes
    fun escapeCustomConfirmRes(): Int = R.string.social_questionnaire_escape_custom_confirm

    @StringRes
    fun escapeCustomLabelRes(): Int = R.string.social_questionnaire_escape_custom_label

    @StringRes
    fun escapeEditRes(): Int = R.string.social_questionnaire_escape_edit

    @StringRes
    fun previewPositionRes(): Int = R.string.social_questionnaire_preview_position

    @StringRes
    fun previewAvoidedRes(): Int = R.string.social_questionnaire_preview_avoided

    /**
     * Uses the same formatting path as escapeBody: the name is put into the author-lean pattern
     * and the finished string is returned, so callers show it directly instead of passing it to
     * stringResource.
     */
    fun previewAuthorLean(res: Resources, name: String): String =
        res.getString(R.string.social_questionnaire_preview_author_lean, name)

    @StringRes
    fun previewAdjustRes(): Int = R.string.social_questionnaire_preview_adjust_hint

    @StringRes
    fun lightweightTitleRes(): Int = R.string.social_questionnaire_preview_lightweight_title

    @StringRes
    fun lightweightBodyRes(): Int = R.string.social_questionnaire_preview_lightweight_body

    @StringRes
    fun namingTitleRes(): Int = R.string.social_questionnaire_naming_title

    @StringRes
    fun namingPlaceholderRes(): Int = R.string.social_questionnaire_naming_placeholder

    @StringRes
    fun namingEmojiPlaceholderRes(): Int = R.string.social_questionnaire_naming_emoji_placeholder

    /**
     * Sample-caption copy has free and paid variants for both the rule text and the generate
     * button, so the caller chooses the matching pair.
     */
    @StringRes
    fun sampleEditRes(): Int = R.string.social_questionnaire_sample_edit

    @StringRes
    fun sampleEditedRes(): Int = R.string.social_questionnaire_sample_edited

    @StringRes
    fun sampleGeneratingRes(): Int = R.string.social_questionnaire_sample_generating

    /**
     * Formats the remaining-regeneration count into its pattern; the Int passes through unchanged,
     * so a call with 3 yields the pattern filled with 3, and zero or a negative value is shown as
     * given, with no clamping here.
     */
    fun sampleRegenRemaining(res: Resources, remaining: Int): String =
        res.getString(R.string.social_questionnaire_sample_regen_remaining, remaining)

    @StringRes
    fun sampleExhaustedRes(): Int = R.string.social_questionnaire_sample_exhausted

    @StringRes
    fun sampleFreeRuleRes(): Int = R.string.social_questionnaire_sample_free_rule

    @StringRes
    fun samplePaidRuleRes(): Int = R.string.social_questionnaire_sample_paid_rule

    @StringRes
    fun sampleGenerateFreeRes(): Int = R.string.social_questionnaire_sample_generate_free

    @StringRes
    fun sampleGeneratePaidRes(): Int = R.string.social_questionnaire_sample_generate_paid

    @StringRes
    fun sampleRegenRes(): Int = R.string.social_questionnaire_sample_regen_button

    @StringRes
    fun sampleCostAlertTitleRes(): Int = R.string.social_questionnaire_sample_cost_alert_title

    /**
     * Formats the balance into the cost-alert message the same way; only the message takes an
     * argument, while its title comes from sampleCostAlertTitleRes as a bare ID.
     */
    fun sampleCostAlert(res: Resources, balance: Int): String =
        res.getString(R.string.social_questionnaire_sample_cost_alert_message, balance)

    @StringRes
    fun sampleRatingHintRes(): Int = R.string.social_questionnaire_sample_rating_hint

    @StringRes
    fun sampleEditTitleRes(): Int = R.string.social_questionnaire_sample_edit_title

    @StringRes
    fun authorTitleRes(): Int = R.string.social_questionnaire_author_title

    @StringRes
    fun authorDescRes(): Int = R.string.social_questionnaire_author_desc

    @StringRes
    fun authorSkipRes(): Int = R.string.social_questionnaire_author_skip

    /**
     * Save, saving and save-failed are separate IDs, so a button changes its text by switching ID,
     * with no formatting.
     */
    @StringRes
    fun saveRes(): Int = R.string.social_questionnaire_save

    @StringRes
    fun savingRes(): Int = R.string.social_questionnaire_saving

    @StringRes
    fun saveFailedRes(): Int = R.string.social_questionnaire_save_failed

    @StringRes
    fun costConfirmRes(): Int = R.string.social_questionnaire_cost_confirm

    @StringRes
    fun redoRes(): Int = R.string.social_questionnaire_redo

    @StringRes
    fun shopCardSectionRes(): Int = R.string.social_questionnaire_shop_card_section

    @StringRes
    fun shopCardNameRes(): Int = R.string.social_questionnaire_shop_card_name

    @StringRes
    fun shopCardAtmosphereRes(): Int = R.string.social_questionnaire_shop_card_atmosphere

    @StringRes
    fun shopCardHighlightsRes(): Int = R.string.social_questionnaire_shop_card_highlights

    @StringRes
    fun shopCardCtaRes(): Int = R.string.social_questionnaire_shop_card_cta

    @StringRes
    fun shopCardAddProductRes(): Int = R.string.social_questionnaire_shop_card_add_product

    @StringRes
    fun shopCardAddRes(): Int = R.string.social_questionnaire_shop_card_add

    /** 问卷中使用的禁忌项（不含 NO_FULL_NAMES） */
    fun questionnaireTaboos(): List<PublishTaboo> = listOf(
        PublishTaboo.NO_MARKETING,
        PublishTaboo.NO_HASHTAG_SPAM,
        PublishTaboo.NO_EXAGGERATION,
    )

    /**
     * The persona-template picker and confirm strings use the social_persona_template prefix
     * instead of social_questionnaire, but they live in this object, so the template flow and the
     * questionnaire take copy from one place.
     */
    @StringRes
    fun templatePickerTitleRes(): Int = R.string.social_persona_template_picker_title

    @StringRes
    fun templateCustomRes(): Int = R.string.social_persona_template_custom

    @StringRes
    fun templateCustomIdentityTitleRes(): Int = R.string.social_persona_template_customIdentity_title

    @StringRes
    fun templateCustomIdentitySubtitleRes(): Int = R.string.social_persona_template_customIdentity_subtitle

    @StringRes
    fun templateUseRes(): Int = R.string.social_persona_template_card_use

    @StringRes
    fun templatePreviewRes(): Int = R.string.social_persona_template_preview_button

    @StringRes
    fun templatePreviewTitleRes(): Int = R.string.social_persona_template_preview_title

    @StringRes
    fun templateConfirmAutoSettingsRes(): Int = R.string.social_persona_template_confirm_autoSettings

    @StringRes
    fun templateConfirmFocusRes(): Int = R.string.social_persona_template_confirm_focus

    @StringRes
    fun templateConfirmArchetypeRes(): Int = R.string.social_persona_template_confirm_archetype

    @StringRes
    fun templateConfirmDetailRes(): Int = R.string.social_persona_template_confirm_detail

    /**
     * Expand and collapse are separate IDs, so a toggle swaps the whole label instead of
     * formatting a state into one string.
     */
    @StringRes
    fun templateConfirmExpandRes(): Int = R.string.social_persona_template_confirm_expand

    @StringRes
    fun templateConfirmCollapseRes(): Int = R.string.social_persona_template_confirm_collapse

    @StringRes
    fun templateConfirmBundledExampleRes(): Int = R.string.social_persona_template_confirm_bundled_example

    @StringRes
    fun templateConfirmBriefRes(): Int = R.string.social_persona_template_confirm_brief_section

    @StringRes
    fun templateConfirmCreateAndActivateRes(): Int = R.string.social_persona_template_confirm_createAndActivate

    @StringRes
    fun templateConfirmCreateAndEditRes(): Int = R.string.social_persona_template_confirm_createAndEdit

    /**
     * Formats the template name into the confirm title with Resources.getString and returns final
     * text, like the other functions that take Resources.
     */
    fun templateConfirmTitle(res: Resources, name: String): String =
        res.getString(R.string.social_persona_template_confirm_title, name)

    /**
     * Exhaustive over StylePersonaTemplateCategory with no else, so a new category must get a
     * label here before the module compiles.
     */
    @StringRes
    fun templateCategoryRes(category: StylePersonaTemplateCategory): Int =
        when (category) {
            StylePersonaTemplateCategory.PERSONAL -> R.string.social_persona_template_category_personal
            StylePersonaTemplateCategory.DISCOVERY -> R.string.social_persona_template_category_discovery
            StylePersonaTemplateCategory.BUSINESS -> R.string.social_persona_template_category_business
        }

    /**
     * Covers every PublishTaboo, including NO_FULL_NAMES, which questionnaireTaboos does not
     * return, so that taboo still has a label wherever it appears.
     */
    @StringRes
    fun tabooLabelRes(taboo: PublishTaboo): Int =
        when (taboo) {
            PublishTaboo.NO_MARKETING -> R.string.social_questionnaire_taboo_marketing
            PublishTaboo.NO_HASHTAG_SPAM -> R.string.social_questionnaire_taboo_hashtag
            PublishTaboo.NO_EXAGGERATION -> R.string.social_questionnaire_taboo_exaggeration
            PublishTaboo.NO_FULL_NAMES -> R.string.social_questionnaire_taboo_full_names
        }

    /**
     * Length preference has two parallel mappings, a label here and a hint in lengthHintRes; both
     * switch on the same three values, so a new preference must be added to both.
     */
    @StringRes
    fun lengthLabelRes(pref: PersonaLengthPreference): Int =
        when (pref) {
            PersonaLengthPreference.SHORT -> R.string.social_questionnaire_length_short
            PersonaLengthPreference.STANDARD -> R.string.social_questionnaire_length_standard
            PersonaLengthPreference.LONG -> R.string.social_questionnaire_length_long
        }

    @StringRes
    fun lengthHintRes(pref: PersonaLengthPreference): Int =
        when (pref) {
            PersonaLengthPreference.SHORT -> R.string.social_questionnaire_length_hint_short
            PersonaLengthPreference.STANDARD -> R.string.social_questionnaire_length_hint_standard
            PersonaLengthPreference.LONG -> R.string.social_questionnaire_length_hint_long
        }

    /**
     * Maps a voice preset to a label only; unlike audiences and archetypes, no example text is
     * mapped for voices here.
     */
    @StringRes
    fun voiceLabelRes(preset: SocialVoicePreset): Int =
        when (preset) {
            SocialVoicePreset.NATURAL -> R.string.social_questionnaire_voice_natural
            SocialVoicePreset.LIKE_ME -> R.string.social_questionnaire_voice_like_me
            SocialVoicePreset.LITERARY_YOUTH -> R.string.social_questionnaire_voice_literary_youth
            SocialVoicePreset.PLAYFUL -> R.string.social_questionnaire_voice_playful
            SocialVoicePreset.RESTRAINED -> R.string.social_questionnaire_voice_restrained
            SocialVoicePreset.POET -> R.string.social_questionnaire_voice_poet
        }

    /**
     * Returns a default label ID per escape target; escapeBody takes a String label, so a caller
     * that wants to pass this label there resolves the ID first.
     */
    @StringRes
    fun escapeDefaultLabelRes(target: QuestionnaireEscapeTarget): Int =
        when (target) {
            QuestionnaireEscapeTarget.OPENING -> R.string.social_questionnaire_escape_default_opening
            QuestionnaireEscapeTarget.SENTENCE -> R.string.social_questionnaire_escape_default_sentence
            QuestionnaireEscapeTarget.VOICE -> R.string.social_questionnaire_escape_default_voice
            QuestionnaireEscapeTarget.ENDING -> R.string.social_questionnaire_escape_default_ending
            QuestionnaireEscapeTarget.EMOJI -> R.string.social_questionnaire_escape_default_emoji
        }

    /**
     * Returns example-text IDs, not names, per audience; a new PublishAudience constant needs an
     * example string here before the when compiles.
     */
    @StringRes
    fun audienceExampleRes(audience: PublishAudience): Int =
        when (audience) {
            PublishAudience.SELF_JOURNAL -> R.string.social_questionnaire_audience_example_self
            PublishAudience.FRIENDS -> R.string.social_questionnaire_audience_example_friends
            PublishAudience.PUBLIC_SHARE -> R.string.social_questionnaire_audience_example_public
        }

    /**
     * Each of the eleven archetypes maps to its own example string, so this when must grow with
     * SocialCaptionArchetype.
     */
    @StringRes
    fun archetypeExampleRes(archetype: SocialCaptionArchetype): Int =
        when (archetype) {
            SocialCaptionArchetype.NATURAL_POST -> R.string.social_questionnaire_archetype_example_natural
            SocialCaptionArchetype.EXPERIENCE_SHARE -> R.string.social_questionnaire_archetype_example_experience
            SocialCaptionArchetype.MOOD_ESSAY -> R.string.social_questionnaire_archetype_example_mood
            SocialCaptionArchetype.GRASS_NOTE -> R.string.social_questionnaire_archetype_example_grass
            SocialCaptionArchetype.AUTHENTIC_REVIEW -> R.string.social_questionnaire_archetype_example_review
            SocialCaptionArchetype.KNOWLEDGE_TUTORIAL -> R.string.social_questionnaire_archetype_example_tutorial
            SocialCaptionArchetype.GUIDE_LIST -> R.string.social_questionnaire_archetype_example_guide
            SocialCaptionArchetype.BLESSING_CARD -> R.string.social_questionnaire_archetype_example_blessing
            SocialCaptionArchetype.NOTICE -> R.string.social_questionnaire_archetype_example_notice
            SocialCaptionArchetype.ATTITUDE_LINE -> R.string.social_questionnaire_archetype_example_attitude
            SocialCaptionArchetype.XHS_REPLY_SHORT -> R.string.social_questionnaire_archetype_example_xhs_reply_short
        }
}
