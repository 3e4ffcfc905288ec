/*
 * Turns a user's questionnaire answers into a ResolvedPersonaProfile used to steer caption
 * writing. resolve is the entry point: it copies the selections, takes layout and detail defaults
 * from the chosen archetype, builds negative constraints, and picks either a fixed lightweight
 * prompt or a synthesized one. The synthesized prompt is a run of Chinese sentences built by the
 * private label mappers, with sentences skipped whenever a label is empty. mergedConstraints
 * separately combines three constraint sources into one deduplicated list capped at six. The
 * object holds no mutable state, so every function can be called independently and in any order.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 风格问卷型人设解析器：把"问卷选择 + 文案原型"合成为 [ResolvedPersonaProfile]。
 *
 * 纯函数，无 I/O。负责四件事：
 * 1. 把枚举选择映射成可注入 prompt 的短语（[synthesizePersonaPrompt]）。
 * 2. 把避雷标签映射成否定约束（[synthesizeNegativeConstraints]）。
 * 3. 把原型默认值填进 [ResolvedPersonaProfile]（排版/详略）。
 * 4. 多源约束合并、去重、截断（[mergedConstraints]）。
 */
object StylePersonaQuestionnaireResolver {

    /**
     * Cap used by mergedConstraints; every taboo line is kept, and the other sources only fill the
     * slots left after them.
     */
    private const val MAX_MERGED_CONSTRAINTS = 6

    // 通用的去 AI 味约束
    val baselineAntiAIConstraints: List<String> = listOf(
        "避免「总而言之」「综上所述」「值得一提的是」等套版连接词",
    )

    // ---- Resolve ----

    fun resolve(
        selections: QuestionnaireSelections,
        customAnswers: Map<QuestionnaireEscapeTarget, String> = emptyMap(),
    ): ResolvedPersonaProfile {
        // The archetype drives both the layout/detail defaults and the sentence-length filtering
        // in synthesizeNegativeConstraints.
        val archetype = selections.captionArchetype

        // 解析偶像风格 hint
        val favoriteAuthor = selections.favoriteAuthorRaw?.let { FavoriteAuthorBank.resolved(it) }

        // layoutStyle and detailLevel are not taken from the selections; they always come from the
        // archetype's defaults.
        return ResolvedPersonaProfile(
            contentFocus = selections.contentFocus,
            audience = selections.audience,
            captionArchetype = archetype,
            layoutStyle = archetype.defaultLayoutStyle,
            detailLevel = archetype.defaultDetailLevel,
            preferredLength = selections.preferredLength,
            voicePreset = selections.voicePreset,
            questionnaireNegativeConstraints = synthesizeNegativeConstraints(selections, archetype),
            personaPrompt = if (selections.isLightweightPath()) {
                "自然地分享日常生活，用真实语感写作，避免教科书式文风。"
            } else {
                // The lightweight path replaces the whole synthesized prompt with one fixed
                // sentence, so customAnswers and favoriteAuthor only matter off that path;
                // negative constraints are built on both paths.
                synthesizePersonaPrompt(selections, customAnswers, favoriteAuthor)
            },
        )
    }

    // ---- 否定约束合成 ----

    fun synthesizeNegativeConstraints(
        selections: QuestionnaireSelections,
        archetype: SocialCaptionArchetype,
    ): List<String> {
        // Output order is taboo lines in selection order, then the emoji line, then the
        // sentence-length line.
        val lines = mutableListOf<String>()
        // 避雷标签 → 否定约束
        for (taboo in selections.taboos) {
            when (taboo) {
                PublishTaboo.NO_MARKETING -> lines.add("避免营销话术（如「必入」「绝绝子」「手慢无」）")
                PublishTaboo.NO_EXAGGERATION -> lines.add("避免夸张用词（如「封神」「天花板」「yyds」）")
                PublishTaboo.NO_HASHTAG_SPAM -> lines.add("话题标签不超过 3 个")
                // This taboo adds no line here.
                PublishTaboo.NO_FULL_NAMES -> {}
            }
        }
        // emoji 密度 → 否定约束
        when (selections.emojiDensity) {
            EmojiDensity.NONE -> lines.add("不使用 emoji 表情符号")
            // LIGHT adds nothing, because the prompt already asks for only an occasional emoji.
            EmojiDensity.LIGHT -> {}
            EmojiDensity.HEAVY -> lines.add("避免逐段堆砌 emoji")
        }
        // 句长风格 → 否定约束，但过滤掉与原型内在抵消的约束
        when (selections.sentenceStyle) {
            SentenceStyle.SHORT -> {
                // Skipped when the archetype is already terse. For example, SHORT with
                // ATTITUDE_LINE adds nothing, while SHORT with MOOD_ESSAY adds the line.
                if (!isInherentlyShortArchetype(archetype)) {
                    lines.add("避免冗长的复句与多重修饰")
                }
            }
            SentenceStyle.LONG -> {
                // Skipped for long archetypes and also for short ones. For example, LONG with
                // GUIDE_LIST or MOOD_ESSAY adds nothing, while LONG with NATURAL_POST adds the
                // line.
                if (!isInherentlyLongArchetype(archetype) && !isInherentlyShortArchetype(archetype)) {
                    lines.add("避免把细节拆成破碎短句")
                }
            }
            SentenceStyle.MIXED -> {}
        }
        // May be empty, for example with no taboos, LIGHT emoji and MIXED sentences.
        return lines
    }

    // ---- 人设 prompt 合成 ----

    fun synthesizePersonaPrompt(
        selections: QuestionnaireSelections,
        customAnswers: Map<QuestionnaireEscapeTarget, String> = emptyMap(),
        favoriteAuthor: FavoriteAuthor? = null,
    ): String {
        // The parts are joined with no separator, so each piece must carry its own closing
        // punctuation.
        val parts = mutableListOf<String>()

        // 身份视角
        val focusToken = contentFocusPromptLabel(selections.contentFocus)
        val audienceToken = audiencePromptLabel(selections.audience)
        // The identity and archetype sentences are always present. For example, DAILY with FRIENDS
        // gives "你是一个记录日常生活的和朋友们分享生活的博主。".
        parts.add("你是一个${focusToken}的${audienceToken}博主。")

        // 偏好写作方式
        val archetypeToken = archetypePromptLabel(selections.captionArchetype)
        parts.add("喜欢用${archetypeToken}的写法。")

        // 篇幅偏好
        val lengthToken = lengthPromptLabel(selections.preferredLength)
        // STANDARD maps to an empty label, so no length sentence is added.
        if (lengthToken.isNotEmpty()) parts.add("篇幅偏向${lengthToken}。")

        // 开头风格
        val openingToken = openingPromptLabel(selections.openingStyle)
        if (openingToken.isNotEmpty()) parts.add("开头习惯${openingToken}。")

        // 句长
        val sentenceToken = sentencePromptLabel(selections.sentenceStyle)
        if (sentenceToken.isNotEmpty()) parts.add("句子${sentenceToken}。")

        // 语气
        val voiceToken = voicePromptLabel(selections.voicePreset)
        if (voiceToken.isNotEmpty()) parts.add("语气${voiceToken}。")

        // 结尾风格
        val endingToken = endingPromptLabel(selections.endingStyle)
        if (endingToken.isNotEmpty()) parts.add("结尾${endingToken}。")

        // emoji 密度
        val emojiToken = emojiPromptLabel(selections.emojiDensity)
        // The emoji label is already a full sentence with its own period, so it is added without a
        // wrapper.
        if (emojiToken.isNotEmpty()) parts.add(emojiToken)

        // 偶像风格 hint（作为辅助语感，和其他风格约束共存，不替换）
        if (favoriteAuthor != null) {
            // Added after all the style sentences so that "以上" in the hint refers to them and lets
            // them win on conflict.
            parts.add(
                "在行文气质上，你有一点像${favoriteAuthor.name}的感觉——" +
                    favoriteAuthor.styleHint +
                    "这是语感上很轻的参考（2-3 分的程度），不要刻意模仿，不要刻意使用这位作者的典型词汇或句式。" +
                    "如果和以上其他风格约束有冲突，以上方约束为准。"
            )
        }

        // 自定义逃生口答案（按 key 排序，用；分隔）
        if (customAnswers.isNotEmpty()) {
            // Sorting by rawValue makes the output independent of map iteration order; only the
            // values appear. For example, two answers A and B give "自定义风格偏好：A；B。".
            val customPart = customAnswers.entries
                .sortedBy { it.key.rawValue }
                .joinToString("；") { it.value }
            parts.add("自定义风格偏好：$customPart。")
        }

        return parts.joinToString("")
    }

    // ---- 合并与去重 ----

    fun mergedConstraints(
        tabooLines: List<String>,
        questionnaireLines: List<String>,
        learnedLines: List<String>,
    ): List<String> {
        // Lines are deduplicated on their trimmed text, and the first occurrence wins, so an
        // earlier source keeps a line shared with a later one.
        val seen = mutableSetOf<String>()
        val merged = mutableListOf<String>()

        // 合并顺序：避雷 → 问卷 → 学习
        for (line in tabooLines + questionnaireLines + learnedLines) {
            val trimmed = line.trim()
            // Blank or whitespace-only lines are dropped.
            if (trimmed.isEmpty() || trimmed in seen) continue
            seen.add(trimmed)
            merged.add(trimmed)
        }

        // 截断到 6 条：优先保留避雷 + 问卷
        if (merged.size > MAX_MERGED_CONSTRAINTS) {
            // These sets classify each merged line by its source. A line found in several lists
            // counts as taboo first, then questionnaire.
            val tabooSet = tabooLines.map { it.trim() }.toSet()
            val questionnaireSet = questionnaireLines.map { it.trim() }.toSet()
            val learnedSet = learnedLines.map { it.trim() }.toSet()

            // Example: 2 taboo, 3 questionnaire and 4 learned distinct lines give 9 merged lines;
            // the result is 2 taboo, then 3 questionnaire, then 1 learned, for 6 in total.
            val priority = mutableListOf<String>()
            // 保留所有 taboo 约束
            priority.addAll(merged.filter { it in tabooSet })
            // 补充问卷约束
            val remaining = merged.filter { it !in tabooSet }
            val questionnaireFirst = remaining.filter { it in questionnaireSet }
            val learnedLater = remaining.filter { it in learnedSet && it !in questionnaireSet }
            val other = remaining.filter { it !in questionnaireSet && it !in learnedSet }
            val orderedRest = questionnaireFirst + learnedLater + other
            val slotsLeft = MAX_MERGED_CONSTRAINTS - priority.size
            // With no slots left, only the taboo lines are returned, in merge order.
            if (slotsLeft > 0) {
                priority.addAll(orderedRest.take(slotsLeft))
            }
            return priority
        }

        // At six lines or fewer, the deduplicated list is returned in merge order.
        return merged
    }

    // ---- 原型种子文案 ----

    fun seedText(forArchetype: SocialCaptionArchetype): String = when (forArchetype) {
        // Sample caption for each archetype. Some archetypes share a text: GRASS_NOTE with
        // GUIDE_LIST, and NATURAL_POST with XHS_REPLY_SHORT. The when is exhaustive, so a new enum
        // value needs a branch here.
        SocialCaptionArchetype.NATURAL_POST -> "今天出门溜达了一圈，随手拍了几张照片分享下，天气不错心情也挺好。"
        SocialCaptionArchetype.GRASS_NOTE -> "最近发现了一个宝藏，真的太好用了，赶紧分享给大家。"
        SocialCaptionArchetype.BLESSING_CARD -> "节日就要到了，想给大家送上一份温暖的祝福，感谢一路有你们的陪伴。"
        SocialCaptionArchetype.NOTICE -> "重要提醒：最近有活动正在进行中，时间有限大家记得抓紧，错过了只能等下次。"
        SocialCaptionArchetype.KNOWLEDGE_TUTORIAL -> "分享一个一直用的小技巧，操作很简单也很管用，新手也能轻松上手。"
        SocialCaptionArchetype.MOOD_ESSAY -> "今天天气真不错，出门走了一圈心情也跟着好起来，随手拍了几张照片。"
        SocialCaptionArchetype.AUTHENTIC_REVIEW -> "用了一个月才来分享，先说结论：真的值这个价，优缺点都摆在下面供参考。"
        SocialCaptionArchetype.EXPERIENCE_SHARE -> "前阵子试了一个新方法，效果出乎意料的好，踩过几个坑整理出来给大家。"
        SocialCaptionArchetype.GUIDE_LIST -> "最近发现了一个宝藏，真的太好用了，赶紧分享给大家。"
        SocialCaptionArchetype.ATTITUDE_LINE -> "今日份快乐已到账。"
        SocialCaptionArchetype.XHS_REPLY_SHORT -> "今天出门溜达了一圈，随手拍了几张照片分享下，天气不错心情也挺好。"
    }

    // ---- 内部辅助：短语映射 ----

    private fun contentFocusPromptLabel(focus: PublishContentFocus): String = when (focus) {
        // These phrases fill the slot before "的" in the identity sentence.
        PublishContentFocus.DAILY -> "记录日常生活"
        PublishContentFocus.FOOD -> "分享美食探店"
        PublishContentFocus.FITNESS -> "分享健身打卡"
        PublishContentFocus.TRAVEL_OUTING -> "分享出游旅行"
        PublishContentFocus.FAMILY -> "记录家庭时光"
        PublishContentFocus.WORK_STUDY -> "记录工作学习"
        PublishContentFocus.SHOPPING -> "分享购物好物"
        PublishContentFocus.HOTEL_STAY -> "分享酒店体验"
        PublishContentFocus.SCENIC_REVIEW -> "分享景点游玩"
        PublishContentFocus.PET_LIFE -> "分享宠物日常"
        PublishContentFocus.HOBBIES -> "分享兴趣生活"
        PublishContentFocus.SOCIAL_GATHERING -> "记录聚会社交"
    }

    /**
     * Each label already ends in "的" and is placed directly before "博主".
     */
    private fun audiencePromptLabel(audience: PublishAudience): String = when (audience) {
        PublishAudience.SELF_JOURNAL -> "写给自己看的"
        PublishAudience.FRIENDS -> "和朋友们分享生活的"
        PublishAudience.PUBLIC_SHARE -> "面向公开分享的"
    }

    private fun archetypePromptLabel(archetype: SocialCaptionArchetype): String = when (archetype) {
        SocialCaptionArchetype.NATURAL_POST -> "自然随拍"
        SocialCaptionArchetype.GRASS_NOTE -> "种草安利"
        SocialCaptionArchetype.BLESSING_CARD -> "祝福贺卡"
        SocialCaptionArchetype.NOTICE -> "通知促销"
        SocialCaptionArchetype.KNOWLEDGE_TUTORIAL -> "干货教程"
        SocialCaptionArchetype.MOOD_ESSAY -> "心情感悟"
        SocialCaptionArchetype.AUTHENTIC_REVIEW -> "真实测评"
        SocialCaptionArchetype.EXPERIENCE_SHARE -> "经验分享"
        SocialCaptionArchetype.GUIDE_LIST -> "清单种草"
        SocialCaptionArchetype.ATTITUDE_LINE -> "态度短句"
        SocialCaptionArchetype.XHS_REPLY_SHORT -> "小红书短评"
    }

    private fun lengthPromptLabel(length: PersonaLengthPreference): String = when (length) {
        PersonaLengthPreference.SHORT -> "短文案"
        // An empty label makes synthesizePersonaPrompt skip the length sentence.
        PersonaLengthPreference.STANDARD -> ""
        PersonaLengthPreference.LONG -> "长文案"
    }

    private fun openingPromptLabel(opening: OpeningStyle): String = when (opening) {
        OpeningStyle.STRAIGHTFORWARD -> "开门见山"
        OpeningStyle.EMOTION_FIRST -> "先写感受再叙事"
        OpeningStyle.QUESTION_FIRST -> "先抛问题再展开"
        OpeningStyle.TIME_PLACE_FIRST -> "先交代时间地点"
    }

    private fun sentencePromptLabel(sentence: SentenceStyle): String = when (sentence) {
        SentenceStyle.SHORT -> "短促利落"
        // MIXED yields no sentence clause here and no negative constraint either.
        SentenceStyle.MIXED -> ""
        SentenceStyle.LONG -> "细腻绵长"
    }

    private fun voicePromptLabel(voice: SocialVoicePreset): String = when (voice) {
        SocialVoicePreset.NATURAL -> "自然平实，像朋友一样说话"
        SocialVoicePreset.LITERARY_YOUTH -> "有一点文艺质感"
        SocialVoicePreset.PLAYFUL -> "活泼有趣，轻松俏皮"
        SocialVoicePreset.RESTRAINED -> "冷静克制，不多废话"
        SocialVoicePreset.LIKE_ME -> "保持本色，像你自己的风格"
        SocialVoicePreset.POET -> "带一点诗意"
    }

    private fun endingPromptLabel(ending: EndingStyle): String = when (ending) {
        EndingStyle.PLAIN -> "用句号收束"
        EndingStyle.EXCLAIM -> "爱用感叹号"
        EndingStyle.TILDE -> "常用波浪线~"
        EndingStyle.MODAL -> "用语气词（啦、吧、呀）收尾"
    }

    private fun emojiPromptLabel(density: EmojiDensity): String = when (density) {
        // Each label ends with a period because it is added to the prompt as a standalone
        // sentence.
        EmojiDensity.NONE -> "不使用 emoji。"
        EmojiDensity.LIGHT -> "偶尔用一两个 emoji。"
        EmojiDensity.HEAVY -> "爱用 emoji 表达情绪。"
    }

    // ---- 内部辅助：原型内在属性判定 ----

    private fun isInherentlyShortArchetype(archetype: SocialCaptionArchetype): Boolean = when (archetype) {
        // Used by both the SHORT and LONG branches of synthesizeNegativeConstraints.
        SocialCaptionArchetype.ATTITUDE_LINE,
        SocialCaptionArchetype.XHS_REPLY_SHORT,
        SocialCaptionArchetype.NOTICE,
        SocialCaptionArchetype.KNOWLEDGE_TUTORIAL,
        SocialCaptionArchetype.GUIDE_LIST -> true
        else -> false
    }

    private fun isInherentlyLongArchetype(archetype: SocialCaptionArchetype): Boolean = when (archetype) {
        // Only MOOD_ESSAY counts as inherently long.
        SocialCaptionArchetype.MOOD_ESSAY -> true
        else -> false
    }
}
