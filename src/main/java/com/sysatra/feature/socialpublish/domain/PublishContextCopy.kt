/*
 * Maps each publish-setting enum (focus, audience, taboo, layout style, archetype and detail
 * level) to display text in two parallel forms. One form is fixed Simplified Chinese strings
 * returned directly; the other is Android string resource ids that callers resolve through the
 * platform's resources. Every mapping is an exhaustive when without an else branch. Adding an
 * entry to any of these enums therefore stops compilation until the text function and its Res
 * counterpart both handle it.
 */
package com.sysatra.feature.socialpublish.domain

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

object PublishContextCopy {
    /**
     * The returned text does not depend on the device locale. It is separate from the resource
     * chosen by focusRes, so editing one leaves the other unchanged.
     */
    fun focus(focus: PublishContentFocus): String = when (focus) {
        PublishContentFocus.DAILY -> "日常记录"
        PublishContentFocus.FOOD -> "美食探店"
        PublishContentFocus.FITNESS -> "运动训练"
        PublishContentFocus.TRAVEL_OUTING -> "旅行出游"
        PublishContentFocus.FAMILY -> "家庭亲子"
        PublishContentFocus.WORK_STUDY -> "工作学习"
        PublishContentFocus.SHOPPING -> "购物消费"
        PublishContentFocus.HOTEL_STAY -> "酒店住宿"
        PublishContentFocus.SCENIC_REVIEW -> "景点评价"
        PublishContentFocus.PET_LIFE -> "宠物生活"
        PublishContentFocus.HOBBIES -> "兴趣爱好"
        PublishContentFocus.SOCIAL_GATHERING -> "活动聚会"
    }

    /**
     * These labels are fixed. Renaming a SerialName on PublishAudience leaves them unchanged,
     * because the mapping goes by enum constant.
     */
    fun audience(audience: PublishAudience): String = when (audience) {
        PublishAudience.SELF_JOURNAL -> "给自己看"
        PublishAudience.FRIENDS -> "熟人朋友"
        PublishAudience.PUBLIC_SHARE -> "公开分享"
    }

    /**
     * These are short "不要…" (do not) labels. tabooConstraint phrases the same four entries as
     * longer "避免…" (avoid) instructions. If the meaning of a taboo changes, both functions need
     * the same change to stay consistent.
     */
    fun taboo(taboo: PublishTaboo): String = when (taboo) {
        PublishTaboo.NO_MARKETING -> "不要营销腔"
        PublishTaboo.NO_HASHTAG_SPAM -> "不要堆话题标签"
        PublishTaboo.NO_EXAGGERATION -> "不要夸张"
        PublishTaboo.NO_FULL_NAMES -> "不要出现全名"
    }

    /**
     * Each sentence states the rule as something to avoid. For example, NO_FULL_NAMES becomes a
     * rule against people's real names appearing in the caption text.
     */
    fun tabooConstraint(taboo: PublishTaboo): String = when (taboo) {
        PublishTaboo.NO_MARKETING -> "避免营销、带货、促销话术"
        PublishTaboo.NO_HASHTAG_SPAM -> "避免堆砌话题标签"
        PublishTaboo.NO_EXAGGERATION -> "避免夸张煽情与过度修饰"
        PublishTaboo.NO_FULL_NAMES -> "避免在文案中出现人物真名"
    }

    /**
     * EMOJI_LIST keeps the Latin word "emoji" inside otherwise Chinese text, separated by a space.
     */
    fun layoutStyle(style: SocialCaptionLayoutStyle): String = when (style) {
        SocialCaptionLayoutStyle.NATURAL -> "自然段落"
        SocialCaptionLayoutStyle.EMOJI_LIST -> "emoji 清单体"
        SocialCaptionLayoutStyle.DECORATED -> "装饰体"
    }

    /**
     * There is one label per archetype entry. The NOTICE label covers both notices and promotions,
     * joined with a slash.
     */
    fun archetype(archetype: SocialCaptionArchetype): String = when (archetype) {
        SocialCaptionArchetype.NATURAL_POST -> "自然随拍"
        SocialCaptionArchetype.GRASS_NOTE -> "种草安利"
        SocialCaptionArchetype.BLESSING_CARD -> "祝福贺卡"
        SocialCaptionArchetype.NOTICE -> "通知/促销"
        SocialCaptionArchetype.KNOWLEDGE_TUTORIAL -> "干货教程"
        SocialCaptionArchetype.MOOD_ESSAY -> "心情感悟"
        SocialCaptionArchetype.AUTHENTIC_REVIEW -> "真实评价"
        SocialCaptionArchetype.EXPERIENCE_SHARE -> "体验分享"
        SocialCaptionArchetype.GUIDE_LIST -> "攻略清单"
        SocialCaptionArchetype.ATTITUDE_LINE -> "态度短句"
        SocialCaptionArchetype.XHS_REPLY_SHORT -> "小红书短评"
    }

    /**
     * The labels run from least to most visual detail. ABSTRACT means not describing the scene,
     * LIGHT means touching on it briefly, and DOCUMENTARY means describing it realistically.
     */
    fun detailLevel(level: SocialCaptionDetailLevel): String = when (level) {
        SocialCaptionDetailLevel.ABSTRACT -> "不写画面"
        SocialCaptionDetailLevel.LIGHT -> "点到为止"
        SocialCaptionDetailLevel.DOCUMENTARY -> "写实描述"
    }

    @StringRes
    fun focusRes(focus: PublishContentFocus): Int = when (focus) {
        PublishContentFocus.DAILY -> R.string.social_publish_context_focus_daily
        PublishContentFocus.FOOD -> R.string.social_publish_context_focus_food
        PublishContentFocus.FITNESS -> R.string.social_publish_context_focus_fitness
        PublishContentFocus.TRAVEL_OUTING -> R.string.social_publish_context_focus_travel_outing
        PublishContentFocus.FAMILY -> R.string.social_publish_context_focus_family
        PublishContentFocus.WORK_STUDY -> R.string.social_publish_context_focus_work_study
        PublishContentFocus.SHOPPING -> R.string.social_publish_context_focus_shopping
        PublishContentFocus.HOTEL_STAY -> R.string.social_publish_context_focus_hotel_stay
        PublishContentFocus.SCENIC_REVIEW -> R.string.social_publish_context_focus_scenic_review
        PublishContentFocus.PET_LIFE -> R.string.social_publish_context_focus_pet_life
        PublishContentFocus.HOBBIES -> R.string.social_publish_context_focus_hobbies
        PublishContentFocus.SOCIAL_GATHERING -> R.string.social_publish_context_focus_social_gathering
    }

    /**
     * The resource names shorten two enum names (self, public). A search by the full enum name
     * will not find these keys.
     */
    @StringRes
    fun audienceRes(audience: PublishAudience): Int = when (audience) {
        PublishAudience.SELF_JOURNAL -> R.string.social_publish_context_audience_self
        PublishAudience.FRIENDS -> R.string.social_publish_context_audience_friends
        PublishAudience.PUBLIC_SHARE -> R.string.social_publish_context_audience_public
    }

    /**
     * NO_HASHTAG_SPAM maps to a key ending in no_hashtag. The key does not spell out the whole
     * enum name.
     */
    @StringRes
    fun tabooRes(taboo: PublishTaboo): Int = when (taboo) {
        PublishTaboo.NO_MARKETING -> R.string.social_publish_context_taboo_no_marketing
        PublishTaboo.NO_HASHTAG_SPAM -> R.string.social_publish_context_taboo_no_hashtag
        PublishTaboo.NO_EXAGGERATION -> R.string.social_publish_context_taboo_no_exaggeration
        PublishTaboo.NO_FULL_NAMES -> R.string.social_publish_context_taboo_no_full_names
    }

    /**
     * Resource keys match the lowercase enum names one to one.
     */
    @StringRes
    fun layoutStyleRes(style: SocialCaptionLayoutStyle): Int = when (style) {
        SocialCaptionLayoutStyle.NATURAL -> R.string.social_publish_context_layout_natural
        SocialCaptionLayoutStyle.EMOJI_LIST -> R.string.social_publish_context_layout_emoji_list
        SocialCaptionLayoutStyle.DECORATED -> R.string.social_publish_context_layout_decorated
    }

    /**
     * Several keys abbreviate their entries (natural, grass, blessing, tutorial, mood). Look keys
     * up here rather than deriving them from the enum name.
     */
    @StringRes
    fun archetypeRes(archetype: SocialCaptionArchetype): Int = when (archetype) {
        SocialCaptionArchetype.NATURAL_POST -> R.string.social_publish_context_archetype_natural
        SocialCaptionArchetype.GRASS_NOTE -> R.string.social_publish_context_archetype_grass
        SocialCaptionArchetype.BLESSING_CARD -> R.string.social_publish_context_archetype_blessing
        SocialCaptionArchetype.NOTICE -> R.string.social_publish_context_archetype_notice
        SocialCaptionArchetype.KNOWLEDGE_TUTORIAL -> R.string.social_publish_context_archetype_tutorial
        SocialCaptionArchetype.MOOD_ESSAY -> R.string.social_publish_context_archetype_mood
        SocialCaptionArchetype.AUTHENTIC_REVIEW -> R.string.social_publish_context_archetype_authentic_review
        SocialCaptionArchetype.EXPERIENCE_SHARE -> R.string.social_publish_context_archetype_experience_share
        SocialCaptionArchetype.GUIDE_LIST -> R.string.social_publish_context_archetype_guide_list
        SocialCaptionArchetype.ATTITUDE_LINE -> R.string.social_publish_context_archetype_attitude_line
        SocialCaptionArchetype.XHS_REPLY_SHORT -> R.string.social_publish_context_archetype_xhs_reply_short
    }

    /**
     * Resource keys match the lowercase enum names one to one, unlike the shortened audience and
     * archetype keys.
     */
    @StringRes
    fun detailLevelRes(level: SocialCaptionDetailLevel): Int = when (level) {
        SocialCaptionDetailLevel.ABSTRACT -> R.string.social_publish_context_detail_abstract
        SocialCaptionDetailLevel.LIGHT -> R.string.social_publish_context_detail_light
        SocialCaptionDetailLevel.DOCUMENTARY -> R.string.social_publish_context_detail_documentary
    }
}
