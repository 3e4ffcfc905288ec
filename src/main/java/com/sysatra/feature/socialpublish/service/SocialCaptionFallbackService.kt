/*
 * Builds fixed-template captions, titles and hashtags for a social post from a topic, a target
 * platform, a voice preset and image digests. Every public entry first calls resolveSubject, which
 * picks one subject string from the topic or, failing that, the first digest; that subject is then
 * spliced into templates chosen by platform and voice. XIAOHONGSHU bodies are padded to a minimum
 * publishable length, and titles are cut to a per-platform limit or blanked for platforms that get
 * no title. The object holds no state, so its methods can be called in any order.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CaptionVariant
import com.sysatra.feature.socialpublish.domain.ImageTextDigest
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationSpec
import com.sysatra.feature.socialpublish.domain.SocialCaptionVariantKind
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.SubjectClass

object SocialCaptionFallbackService {
    /**
     * Returns exactly three variants in the fixed order HEARTFELT, PLAYFUL, MINIMAL. Each variant
     * takes its wire value and label from the kind and its text from the matching FallbackBodies
     * field.
     */
    fun makeFallbackVariants(
        platform: SocialPlatform,
        topic: String,
        options: SocialCaptionGenerationOptions = SocialCaptionGenerationOptions(),
        digests: List<ImageTextDigest> = emptyList(),
    ): List<CaptionVariant> {
        // The subject is resolved once and reused by every body, so all three variants name the
        // same thing.
        val subject = resolveSubject(topic, digests)
        val bodies = fallbackBodies(platform, options.voicePreset, subject, digests)
        return listOf(
            CaptionVariant(
                SocialCaptionVariantKind.HEARTFELT.wireValue,
                SocialCaptionVariantKind.HEARTFELT.displayLabel,
                bodies.heartfelt,
            ),
            CaptionVariant(
                SocialCaptionVariantKind.PLAYFUL.wireValue,
                SocialCaptionVariantKind.PLAYFUL.displayLabel,
                bodies.playful,
            ),
            CaptionVariant(
                SocialCaptionVariantKind.MINIMAL.wireValue,
                SocialCaptionVariantKind.MINIMAL.displayLabel,
                bodies.minimal,
            ),
        )
    }

    /**
     * Derives the subject the same way as makeFallbackVariants, so hashtags stay consistent with
     * the captions built for the same topic and digests.
     */
    fun fallbackHashtags(
        platform: SocialPlatform,
        topic: String,
        digests: List<ImageTextDigest> = emptyList(),
    ): List<String> = defaultFallbackHashtags(platform, digests, resolveSubject(topic, digests))

    /**
     * Tries each source in order and stops at the first usable one: the trimmed topic, then the
     * first digest's trimmed location, then a fixed moment label if that digest counts any people,
     * then a label mapped from its subject affinity, and finally a fixed default. Only the first
     * digest is consulted.
     */
    fun resolveSubject(topic: String, digests: List<ImageTextDigest>): String {
        topic.trim().takeIf { it.isNotEmpty() }?.let { return it }
        val first = digests.firstOrNull() ?: return "今天的好天气"
        // For example, with a blank topic and a first digest whose location is "  西湖 ", the result
        // is "西湖", and the person count is never checked.
        first.location?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (first.personCount > 0) return "记录这一刻"
        return subjectLabelFromDigest(first) ?: "今天的好天气"
    }

    /**
     * Returns null for a blank affinity or the OTHER class, so the caller falls back to its
     * default. FOOD, SCENERY, PET and PEOPLE map to fixed labels. Any other non-empty affinity is
     * returned unchanged and becomes the subject.
     */
    private fun subjectLabelFromDigest(digest: ImageTextDigest): String? {
        val affinity = digest.subjectAffinity.trim()
        if (affinity.isEmpty()) return null
        return when (affinity) {
            SubjectClass.FOOD.displayCN -> "今日探店"
            SubjectClass.SCENERY.displayCN -> "路上的风景"
            SubjectClass.PET.displayCN -> "毛孩子日常"
            SubjectClass.PEOPLE.displayCN -> "记录这一刻"
            SubjectClass.OTHER.displayCN -> null
            else -> affinity
        }
    }

    /**
     * The linked set drops duplicate tags while keeping insertion order, which also sets priority:
     * location tags come first, then one category tag, then the subject tag. Only the first
     * FALLBACK_HASHTAG_MAX_COUNT survive.
     */
    fun defaultFallbackHashtags(
        platform: SocialPlatform,
        digests: List<ImageTextDigest>,
        subject: String,
    ): List<String> {
        val tags = linkedSetOf<String>()
        digests.firstOrNull()?.location?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { city ->
                val cityTag = city.removeSuffix("市").removeSuffix("省")
                if (cityTag.isNotBlank()) {
                    // With a time context such as "周末", the tags so far are "#成都周末日常" and "#成都日常".
                    // The category tag then fills the third slot, so the subject tag is cut by
                    // take(3).
                    digests.firstOrNull()?.timeContext?.let { timeCtx -> tags.add("#$cityTag${timeCtx}日常") }
                    tags.add("#${cityTag}日常")
                }
            }
        when {
            // Exactly one category tag is added. A positive person count wins over any subject
            // affinity, and a missing digest counts as zero people.
            digests.firstOrNull()?.personCount ?: 0 > 0 -> tags.add("#生活随拍")
            digests.firstOrNull()?.subjectAffinity == SubjectClass.FOOD.displayCN -> tags.add("#美食记录")
            digests.firstOrNull()?.subjectAffinity == SubjectClass.SCENERY.displayCN -> tags.add("#风景记录")
            digests.firstOrNull()?.subjectAffinity == SubjectClass.PET.displayCN -> tags.add("#宠物日常")
            else -> tags.add("#日常记录")
        }
        // The default subject and any subject mentioning good weather get no tag of their own.
        if (subject.isNotBlank() && subject != "今天的好天气" && !subject.contains("好天气")) {
            // The subject is cut to FALLBACK_HASHTAG_SUBJECT_MAX_CHARS UTF-16 chars before the '#'
            // is added, so a 12-char subject yields an 8-char tag body.
            tags.add("#${subject.take(FALLBACK_HASHTAG_SUBJECT_MAX_CHARS)}")
        }
        return tags.take(FALLBACK_HASHTAG_MAX_COUNT)
    }

    fun synthesizedFallbackTitle(
        platform: SocialPlatform,
        topic: String,
        variantKind: SocialCaptionVariantKind,
        options: SocialCaptionGenerationOptions = SocialCaptionGenerationOptions(),
        digests: List<ImageTextDigest> = emptyList(),
    ): String {
        val subject = resolveSubject(topic, digests)
        // Only XIAOHONGSHU and DOUYIN produce a title. The remaining platforms get an empty
        // string, which clampFallbackTitle also enforces.
        val title = when (platform) {
            // The XIAOHONGSHU title ignores the subject and depends only on the variant and voice.
            SocialPlatform.XIAOHONGSHU -> xhsFallbackTitle(variantKind, options.voicePreset)
            SocialPlatform.DOUYIN -> douyinFallbackTitle(variantKind, subject)
            SocialPlatform.WECHAT_MOMENTS, SocialPlatform.DIANPING, SocialPlatform.INSTAGRAM -> ""
        }
        return clampFallbackTitle(title, platform)
    }

    /**
     * Gives one title per variant kind in enum order, or an empty list when the platform does not
     * use a publish title field.
     */
    fun defaultFallbackTitles(
        platform: SocialPlatform,
        topic: String,
        options: SocialCaptionGenerationOptions = SocialCaptionGenerationOptions(),
        digests: List<ImageTextDigest> = emptyList(),
    ): List<String> =
        if (!platform.usesPublishTitleField) {
            emptyList()
        } else {
            SocialCaptionVariantKind.entries.map { kind ->
                synthesizedFallbackTitle(platform, topic, kind, options, digests)
            }
        }

    /**
     * WECHAT_MOMENTS and DIANPING share the same short body templates. Only the XIAOHONGSHU and
     * moments templates use the digests, through contextualOpening.
     */
    private fun fallbackBodies(
        platform: SocialPlatform,
        voice: SocialVoicePreset,
        subject: String,
        digests: List<ImageTextDigest>,
    ): FallbackBodies =
        when (platform) {
            SocialPlatform.XIAOHONGSHU -> xhsFallbackBodies(voice, subject, digests)
            SocialPlatform.DOUYIN -> douyinFallbackBodies(voice, subject)
            SocialPlatform.WECHAT_MOMENTS, SocialPlatform.DIANPING -> momentsFallbackBodies(voice, subject, digests)
            SocialPlatform.INSTAGRAM -> instagramFallbackBodies(subject)
        }

    private fun instagramFallbackBodies(subject: String): FallbackBodies {
        // A blank subject falls back to "today" so the English sentences stay grammatical.
        val label = subject.ifBlank { "today" }
        return FallbackBodies(
            heartfelt = "A quiet look at $label — still warm from the moment.",
            playful = "Caught $label before the day moved on. Saving it here.",
            minimal = "From $label. Simple frame, no hard sell.",
        )
    }

    /**
     * Each body starts with its title line and a blank line, matching xhsFallbackTitle for the
     * same voice and variant. Only the NATURAL, PLAYFUL and RESTRAINED group inserts the
     * contextual opening. After the voice is chosen, every body is passed through
     * ensureXHSMinLength.
     */
    internal fun xhsFallbackBodies(
        voice: SocialVoicePreset,
        subject: String,
        digests: List<ImageTextDigest> = emptyList(),
    ): FallbackBodies {
        val opening = contextualOpening(digests)
        return when (voice) {
            SocialVoicePreset.NATURAL, SocialVoicePreset.PLAYFUL, SocialVoicePreset.RESTRAINED ->
                FallbackBodies(
                    heartfelt = "普通周末的小记\n\n${opening}关于${subject}的小记录。没有特别安排，就是把当下留住。阳光落在画面上，风不大，人也不多。普通的一天，但翻相册时会觉得幸好有这张。适合慢下来发一条，给以后的自己看。",
                    playful = "本来没打算发\n\n${opening}精心摆拍半天，最后选了这张${subject}。过程比结果好笑，但这张最对味。不是大片，胜在真实。如果你也在找一条不用用力过猛的笔记文案，这种节奏刚刚好。",
                    minimal = "刚好够用\n\n${opening}${subject}，一行标题不够，就把感受多写几句。画面普通，但那天的光线记得很清楚。留给自己，也留给以后翻相册的人。",
                )
            SocialVoicePreset.LITERARY_YOUTH ->
                FallbackBodies(
                    heartfelt = "把光留在一页笔记里\n\n把${subject}收进镜头里，像留住一段轻轻晃过的下午。风从画外经过，时间慢半拍。没什么大事发生，但值得用一段文字给这天收个尾。",
                    playful = "意外对味的一张\n\n本来只想随便拍一张${subject}，结果这张最对味。摆拍半天不如这一瞬间。生活有时候就是这样，越随意越像真的。",
                    minimal = "留白也够用\n\n${subject}，不必写满。几个画面、一点情绪、一束好看的光，拼起来就是一篇能发的小红书笔记。短标题，长一点的真实感受。",
                )
            SocialVoicePreset.POET ->
                FallbackBodies(
                    heartfelt = "光落在字句上\n\n光落在${subject}上，像一句没说出口的话。画面安静，情绪刚好。把这一页留给以后翻出来看，不必解释太多，感受会在。",
                    playful = "拍了很多只留这一张\n\n认真拍了很久，最后留下这张${subject}。过程有点好笑，结果倒很诚实。不是完美构图，是那种会记得的日子。",
                    minimal = "一行标题不够\n\n${subject}，一行不够，就把余韵多写几句。像随手记下的句子，读第二遍仍能回到那个下午。",
                )
            SocialVoicePreset.LIKE_ME ->
                FallbackBodies(
                    heartfelt = "小确幸存档\n\n关于${subject}的小确幸，阳光和心情都刚刚好。没有特别计划，只是把普通日子里的好瞬间留下来。发出来不为谁看，给以后的自己留个记号。",
                    playful = "选图比拍照难\n\n精心摆拍半天，最后选了这张——${subject}。过程比成片更好笑，但这就是真实日常。发一条不装腔的笔记，反而更耐看。",
                    minimal = "值得记一笔\n\n${subject}，值得记下来。画面不复杂，情绪很清楚。把标题写短，把正文写满一点，刚好是一篇能直接发的小红书笔记。",
                )
        }.let { bodies ->
            bodies.copy(
                heartfelt = ensureXHSMinLength(bodies.heartfelt),
                playful = ensureXHSMinLength(bodies.playful),
                minimal = ensureXHSMinLength(bodies.minimal),
            )
        }
    }

    /**
     * Each title goes through composeTitledFallback with DOUYIN, so it is capped at 30 chars. A
     * long subject can therefore be cut off inside titles such as "${subject}小记".
     */
    private fun douyinFallbackBodies(voice: SocialVoicePreset, subject: String): FallbackBodies =
        when (voice) {
            SocialVoicePreset.NATURAL, SocialVoicePreset.PLAYFUL, SocialVoicePreset.RESTRAINED ->
                FallbackBodies(
                    heartfelt = composeTitledFallback("${subject}小记", "关于${subject}的记录。没有特别安排，就是把当下留住。", SocialPlatform.DOUYIN),
                    playful = composeTitledFallback("本来没打算发", "但这张${subject}值得记一下。过程比结果更好笑，胜在真实。", SocialPlatform.DOUYIN),
                    minimal = composeTitledFallback("${subject}，刚好", "一行标题，几句感受。普通日常，但翻相册时仍会觉得幸好有这一张。", SocialPlatform.DOUYIN),
                )
            SocialVoicePreset.LITERARY_YOUTH ->
                FallbackBodies(
                    heartfelt = composeTitledFallback("把光留住", "把${subject}收进镜头里，像留住一段轻轻晃过的下午。", SocialPlatform.DOUYIN),
                    playful = composeTitledFallback("意外对味", "本来只想随便拍一张${subject}，结果这张最对味。", SocialPlatform.DOUYIN),
                    minimal = composeTitledFallback("${subject}留白", "不必写满。几个画面、一点情绪，拼起来就够发一条。", SocialPlatform.DOUYIN),
                )
            SocialVoicePreset.POET ->
                FallbackBodies(
                    heartfelt = composeTitledFallback("光落在字句上", "光落在${subject}上，像一句没说出口的话。画面安静，情绪刚好。", SocialPlatform.DOUYIN),
                    playful = composeTitledFallback("拍了很多", "认真拍了很久，最后留下这张${subject}。不是完美构图，是那种会记得的日子。", SocialPlatform.DOUYIN),
                    minimal = composeTitledFallback("一行不够", "${subject}，一行不够，就把余韵多写几句。", SocialPlatform.DOUYIN),
                )
            SocialVoicePreset.LIKE_ME ->
                FallbackBodies(
                    heartfelt = composeTitledFallback("小确幸一张", "关于${subject}的小确幸，阳光和心情都刚刚好。", SocialPlatform.DOUYIN),
                    playful = composeTitledFallback("选图比拍照难", "精心摆拍半天，最后选了这张——${subject}。", SocialPlatform.DOUYIN),
                    minimal = composeTitledFallback("值得记一笔", "${subject}，值得记下来。画面不复杂，情绪很清楚。", SocialPlatform.DOUYIN),
                )
        }

    /**
     * These bodies carry no title line and are not padded. The contextual opening is prefixed in
     * every voice.
     */
    private fun momentsFallbackBodies(
        voice: SocialVoicePreset,
        subject: String,
        digests: List<ImageTextDigest>,
    ): FallbackBodies {
        val opening = contextualOpening(digests)
        return when (voice) {
            SocialVoicePreset.NATURAL, SocialVoicePreset.PLAYFUL, SocialVoicePreset.RESTRAINED ->
                FallbackBodies(
                    heartfelt = "${opening}关于${subject}的小记录。没有特别安排，就是把当下留住。",
                    playful = "${opening}本来没打算发，但这张${subject}值得记一下。",
                    minimal = "${opening}${subject}，刚好。",
                )
            SocialVoicePreset.LITERARY_YOUTH ->
                FallbackBodies(
                    heartfelt = "${opening}把${subject}收进镜头里,像留住一段轻轻晃过的下午。",
                    playful = "${opening}本来只想随便拍一张${subject},结果这张最对味。",
                    minimal = "${opening}${subject},刚好够用。",
                )
            SocialVoicePreset.POET ->
                FallbackBodies(
                    heartfelt = "${opening}光落在${subject}上,像一句没说出口的话。",
                    playful = "${opening}认真拍了很久,最后留下这张${subject}。",
                    minimal = "${opening}${subject},一行就够。",
                )
            SocialVoicePreset.LIKE_ME ->
                FallbackBodies(
                    heartfelt = "${opening}关于${subject}的小确幸,阳光和心情都刚刚好。",
                    playful = "${opening}精心摆拍半天,最后选了这张——${subject}。",
                    minimal = "${opening}${subject},值得记下来。",
                )
        }
    }

    /**
     * Builds a short lead-in from the first digest's trimmed time context and location, ending in
     * a full-width comma. For example, time "傍晚" and location "西湖" give "傍晚的西湖，", and location
     * alone gives "在西湖，". With no digest, or both fields blank, it returns "".
     */
    private fun contextualOpening(digests: List<ImageTextDigest>): String {
        val first = digests.firstOrNull() ?: return ""
        val location = first.location?.trim()?.takeIf { it.isNotEmpty() }
        val timeCtx = first.timeContext?.trim()?.takeIf { it.isNotEmpty() }
        val parts = when {
            location != null && timeCtx != null -> "${timeCtx}的${location}，"
            location != null -> "在${location}，"
            timeCtx != null -> "${timeCtx}，"
            else -> return ""
        }
        return if (parts.endsWith("。")) parts else parts
    }

    /**
     * PLAYFUL and RESTRAINED use the NATURAL titles, as they share its bodies. The
     * listed titles repeat the first line of the matching Xiaohongshu body.
     */
    private fun xhsFallbackTitle(variantKind: SocialCaptionVariantKind, voice: SocialVoicePreset): String =
        when (variantKind to (if (voice == SocialVoicePreset.PLAYFUL || voice == SocialVoicePreset.RESTRAINED) SocialVoicePreset.NATURAL else voice)) {
            // The pair is matched by value equality, so each branch covers one variant and
            // effective-voice combination.
            SocialCaptionVariantKind.HEARTFELT to SocialVoicePreset.NATURAL -> "普通周末的小记"
            SocialCaptionVariantKind.PLAYFUL to SocialVoicePreset.NATURAL -> "本来没打算发"
            SocialCaptionVariantKind.MINIMAL to SocialVoicePreset.NATURAL -> "刚好够用"
            SocialCaptionVariantKind.HEARTFELT to SocialVoicePreset.LITERARY_YOUTH -> "把光留在一页笔记里"
            SocialCaptionVariantKind.PLAYFUL to SocialVoicePreset.LITERARY_YOUTH -> "意外对味的一张"
            SocialCaptionVariantKind.MINIMAL to SocialVoicePreset.LITERARY_YOUTH -> "留白也够用"
            SocialCaptionVariantKind.HEARTFELT to SocialVoicePreset.POET -> "光落在字句上"
            SocialCaptionVariantKind.PLAYFUL to SocialVoicePreset.POET -> "拍了很多只留这一张"
            SocialCaptionVariantKind.MINIMAL to SocialVoicePreset.POET -> "一行标题不够"
            SocialCaptionVariantKind.HEARTFELT to SocialVoicePreset.LIKE_ME -> "小确幸存档"
            SocialCaptionVariantKind.PLAYFUL to SocialVoicePreset.LIKE_ME -> "选图比拍照难"
            SocialCaptionVariantKind.MINIMAL to SocialVoicePreset.LIKE_ME -> "值得记一笔"
            else -> "普通周末的小记"
        }

    /**
     * Only the HEARTFELT and MINIMAL titles embed the subject. The result is clamped later by the
     * caller.
     */
    private fun douyinFallbackTitle(variantKind: SocialCaptionVariantKind, subject: String): String =
        when (variantKind) {
            SocialCaptionVariantKind.HEARTFELT -> "${subject}小记"
            SocialCaptionVariantKind.PLAYFUL -> "本来没打算发"
            SocialCaptionVariantKind.MINIMAL -> "${subject}，刚好"
        }

    /**
     * When the clamped title is empty, as on platforms without titles, the body is returned alone
     * with no leading blank lines.
     */
    private fun composeTitledFallback(title: String, body: String, platform: SocialPlatform): String {
        val safeTitle = clampFallbackTitle(title, platform)
        return if (safeTitle.isEmpty()) body else "$safeTitle\n\n$body"
    }

    /**
     * Titles are trimmed and then cut to 20 chars for XIAOHONGSHU or 30 for DOUYIN, counted in
     * UTF-16 chars. Any other platform returns "" before the length check.
     */
    private fun clampFallbackTitle(title: String, platform: SocialPlatform): String {
        val trimmed = title.trim()
        val maxLength = when (platform) {
            SocialPlatform.XIAOHONGSHU -> 20
            SocialPlatform.DOUYIN -> 30
            SocialPlatform.WECHAT_MOMENTS, SocialPlatform.DIANPING, SocialPlatform.INSTAGRAM -> return ""
        }
        if (trimmed.length <= maxLength) return trimmed
        return trimmed.take(maxLength)
    }

    /**
     * Holds one body text per variant kind. xhsFallbackBodies rebuilds it with copy to replace
     * each field with its padded version.
     */
    data class FallbackBodies(
        val heartfelt: String,
        val playful: String,
        val minimal: String,
    )

    /**
     * Appends the fixed suffix whole, as many times as needed, until
     * SocialCaptionGenerationSpec.publishableCharacterCount for XIAOHONGSHU reaches at least 100.
     * A body already at 100 or more is returned unchanged.
     */
    fun ensureXHSMinLength(body: String): String {
        var result = body
        while (SocialCaptionGenerationSpec.publishableCharacterCount(SocialPlatform.XIAOHONGSHU, result) < 100) {
            result += XHS_MIN_LENGTH_SUFFIX
        }
        return result
    }

    /**
     * The suffix is always appended whole, so a padded body can overshoot 100 by up to one suffix
     * length.
     */
    private const val XHS_MIN_LENGTH_SUFFIX = "普通的一天，但翻相册时仍会觉得幸好有把这一页留下来。"

    /**
     * Caps the hashtag list at three. Tags added later in defaultFallbackHashtags are the first to
     * be dropped.
     */
    private const val FALLBACK_HASHTAG_MAX_COUNT = 3

    /**
     * Limits the subject-derived hashtag to its first eight UTF-16 chars.
     */
    private const val FALLBACK_HASHTAG_SUBJECT_MAX_CHARS = 8

    private const val DEFAULT_SUBJECT = "今天的好天气"

    private const val SUBJECT_PEOPLE_MOMENT = "记录这一刻"
}
