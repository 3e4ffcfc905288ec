/*
 * Supplies the text for the publish-context editor. Most members return string resource ids for
 * section headers, footers, placeholders, buttons and accessibility labels. The functions that
 * take Resources resolve a formatted string, filling in counts or a template name. A few Chinese
 * const strings sit beside the resource getters, and nothing in this object ties a constant to its
 * resource, so editing one leaves the other unchanged. The object holds no state, so its members
 * can be called in any order.
 */
package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources
import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

object PublishContextEditorCopy {
  /**
   * Const vals are inlined into callers, so changing ACTIVE_TITLE or DEFAULT_PERSONA_TITLE needs
   * those callers recompiled. These constants also cannot vary by locale the way the strings
   * behind activeTitleRes and defaultPersonaTitleRes can.
   */
  const val ACTIVE_TITLE = "当前发布偏好"
  const val DEFAULT_PERSONA_TITLE = "默认发布"

  /**
   * The ids returned here are resolved only later, when a caller passes them to getString, so the
   * text follows the configuration in effect at that moment.
   */
  @StringRes fun activeTitleRes(): Int = R.string.social_publish_context_active_title
  @StringRes fun defaultPersonaTitleRes(): Int = R.string.social_publish_context_default_persona_title
  @StringRes fun introRes(): Int = R.string.social_publish_context_editor_intro
  @StringRes fun focusSectionRes(): Int = R.string.social_publish_context_focus_section
  @StringRes fun audienceSectionRes(): Int = R.string.social_publish_context_audience_section
  @StringRes fun tabooSectionRes(): Int = R.string.social_publish_context_taboo_section
  @StringRes fun briefSectionRes(): Int = R.string.social_publish_context_brief_section
  @StringRes fun briefPlaceholderRes(): Int = R.string.social_publish_context_brief_placeholder

  /**
   * Inline placeholder text for the brief field. briefPlaceholderRes above is its resource
   * counterpart and is resolved separately.
   */
  const val BRIEF_PLACEHOLDER =
    "你的身份和内容方向，如：独立面包店主理人，分享店铺日常"

  /**
   * Footer guidance for the brief field, kept as a constant beside briefFooterRes below.
   */
  const val BRIEF_FOOTER =
    "建议简述：你是谁、发什么内容、经营理念。勿填手机号/地址等个人信息。"

  @StringRes fun briefFooterRes(): Int = R.string.social_publish_context_brief_footer
  @StringRes fun archetypeSectionRes(): Int = R.string.social_publish_context_archetype_section
  @StringRes fun archetypeFooterRes(): Int = R.string.social_publish_context_archetype_footer
  @StringRes fun detailSectionRes(): Int = R.string.social_publish_context_detail_section
  @StringRes fun detailFooterRes(): Int = R.string.social_publish_context_detail_footer
  @StringRes fun layoutSectionRes(): Int = R.string.social_publish_context_layout_section
  @StringRes fun layoutFooterRes(): Int = R.string.social_publish_context_layout_footer
  @StringRes fun examplesSectionRes(): Int = R.string.social_publish_context_examples_section
  /**
   * The examples, products and product-photo groups each pair an add action with a separate
   * accessibility label for removing an item.
   */
  @StringRes fun examplesPlaceholderRes(): Int = R.string.social_publish_context_examples_placeholder
  @StringRes fun examplesAddRes(): Int = R.string.social_publish_context_examples_add
  @StringRes fun examplesRemoveA11yRes(): Int = R.string.social_publish_context_examples_remove_a11y
  @StringRes fun productsSectionRes(): Int = R.string.social_publish_context_products_section
  @StringRes fun productsNamePlaceholderRes(): Int = R.string.social_publish_context_products_name_placeholder
  @StringRes fun productsDescPlaceholderRes(): Int = R.string.social_publish_context_products_desc_placeholder
  @StringRes fun productsAddRes(): Int = R.string.social_publish_context_products_add
  @StringRes fun productsRemoveA11yRes(): Int = R.string.social_publish_context_products_remove_a11y
  @StringRes fun productModeSectionRes(): Int = R.string.social_publish_context_product_mode_section
  @StringRes fun productModeFooterRes(): Int = R.string.social_publish_context_product_mode_footer
  @StringRes fun productPhotosAddRes(): Int = R.string.social_publish_context_product_photos_add
  @StringRes fun productPhotosEmptyRes(): Int = R.string.social_publish_context_product_photos_empty
  @StringRes fun productPhotoPickerTitleRes(): Int =
    R.string.social_publish_context_product_photo_picker_title
  @StringRes fun productPhotoPickerEmptyRes(): Int =
    R.string.social_publish_context_product_photo_picker_empty
  @StringRes fun productPhotoPickerEmptyBodyRes(): Int =
    R.string.social_publish_context_product_photo_picker_empty_body
  @StringRes fun productPhotoPickerConfirmRes(): Int =
    R.string.social_publish_context_product_photo_picker_confirm
  @StringRes fun productPhotoRemoveA11yRes(): Int =
    R.string.social_publish_context_product_photo_remove_a11y
  @StringRes fun productPhotoPickerCancelRes(): Int =
    R.string.social_publish_context_product_photo_picker_cancel
  @StringRes fun shopCardSectionRes(): Int = R.string.social_publish_context_shop_card_section
  @StringRes fun shopCardNameRes(): Int = R.string.social_publish_context_shop_card_name
  @StringRes fun shopCardAtmosphereRes(): Int = R.string.social_publish_context_shop_card_atmosphere
  @StringRes fun shopCardHighlightsRes(): Int = R.string.social_publish_context_shop_card_highlights
  @StringRes fun shopCardCtaRes(): Int = R.string.social_publish_context_shop_card_cta
  @StringRes fun shopCardAddRes(): Int = R.string.social_publish_context_shop_card_add
  @StringRes fun shopCardAddProductRes(): Int = R.string.social_publish_context_shop_card_add_product
  @StringRes fun shopCardFooterRes(): Int = R.string.social_publish_context_shop_card_footer
  @StringRes fun questionnaireRedoRes(): Int = R.string.social_publish_context_questionnaire_redo
  @StringRes fun questionnaireEntryRes(): Int = R.string.social_publish_context_questionnaire_entry
  @StringRes fun questionnaireFooterRes(): Int = R.string.social_publish_context_questionnaire_footer
  @StringRes fun restoreTemplateDefaultsRes(): Int =
    R.string.social_publish_context_restore_template_defaults
  @StringRes fun examplesIntroRes(): Int = R.string.social_publish_context_examples_intro
  @StringRes fun examplesSuggestionsTitleRes(): Int =
    R.string.social_publish_context_examples_suggestions_title
  @StringRes fun examplesAdoptRes(): Int = R.string.social_publish_context_examples_adopt
  @StringRes fun namesSectionRes(): Int = R.string.social_publish_context_names_section
  @StringRes fun namesToggleRes(): Int = R.string.social_publish_context_names_toggle
  @StringRes fun namesFooterRes(): Int = R.string.social_publish_context_names_footer
  /**
   * The clear flow uses a title, a body and a confirm label, with cancelRes as the way to back
   * out.
   */
  @StringRes fun clearActionRes(): Int = R.string.social_publish_context_clear_action
  @StringRes fun clearConfirmTitleRes(): Int = R.string.social_publish_context_clear_confirm_title
  @StringRes fun clearConfirmBodyRes(): Int = R.string.social_publish_context_clear_confirm_body
  @StringRes fun clearConfirmRes(): Int = R.string.social_publish_context_clear_confirm
  @StringRes fun cancelRes(): Int = R.string.social_publish_context_cancel
  @StringRes fun backRes(): Int = R.string.social_publish_context_back

  /**
   * Resources.getString(id, args) formats the resource with the given arguments. maxExamples must
   * therefore suit the placeholder in the string, such as %d for an Int; a mismatched placeholder
   * throws at runtime.
   */
  fun examplesFooter(res: Resources, maxExamples: Int): String =
    res.getString(R.string.social_publish_context_examples_footer, maxExamples)

  fun productsFooter(res: Resources, maxProducts: Int): String =
    res.getString(R.string.social_publish_context_products_footer, maxProducts)

  /**
   * The arguments go in the order current, then max. For example, productPhotosQuota(res, 2, 9)
   * makes 2 the first format argument and 9 the second. Swapping them swaps the rendered numbers
   * unless the string uses explicit positional placeholders.
   */
  fun productPhotosQuota(res: Resources, current: Int, max: Int): String =
    res.getString(
      R.string.social_publish_context_product_photos_quota,
      current,
      max,
    )

  /**
   * count is the only argument. The wording does not follow plural rules, because getString is
   * used rather than getQuantityString.
   */
  fun productPhotoPickerConfirmCount(res: Resources, count: Int): String =
    res.getString(R.string.social_publish_context_product_photo_picker_confirm_count, count)

  /**
   * name is inserted as given, with no trimming or length limit applied here.
   */
  fun basedOnTemplate(res: Resources, name: String): String =
    res.getString(R.string.social_publish_context_based_on_template, name)
}
