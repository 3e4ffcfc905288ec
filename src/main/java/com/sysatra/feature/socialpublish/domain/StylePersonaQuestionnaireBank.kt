/*
 * Holds fixed data for a style questionnaire: five blind-pick questions, fallback caption examples
 * and the taboo choices. In each question, every slot pairs a style value with sample text, so
 * picking a snippet picks that style without naming it. Opening, sentence, ending and emoji slots
 * take their value from the enum's rawValue, while voice slots take SocialVoicePreset.storageRaw.
 * The questions list sets their order, and fallbackExamples(forArchetype) draws three examples
 * from the example list.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * 盲选题库与兜底样例数据源。
 */
object StylePersonaQuestionnaireBank {

    /**
     * Four slots with styles from OpeningStyle, each giving one opening for the same market-trip
     * story, so only the opening differs.
     */
    val openingQuestion = BlindPickQuestion(
        headline = "同一个故事，你会怎么开头？",
        isCore = true,
        slots = listOf(
            BlindPickSlot(
                styleRaw = OpeningStyle.STRAIGHTFORWARD.rawValue,
                snippets = listOf("今天去了趟菜市场，买了只老母鸡回来炖。"),
            ),
            BlindPickSlot(
                styleRaw = OpeningStyle.EMOTION_FIRST.rawValue,
                snippets = listOf("谁能想到，逛菜市场也能逛出幸福感。"),
            ),
            BlindPickSlot(
                styleRaw = OpeningStyle.QUESTION_FIRST.rawValue,
                snippets = listOf("一只正宗土鸡，你知道怎么挑吗？"),
            ),
            BlindPickSlot(
                styleRaw = OpeningStyle.TIME_PLACE_FIRST.rawValue,
                snippets = listOf("周六清晨六点半，菜市场刚热闹起来。"),
            ),
        ),
    )

    /**
     * The same lazy afternoon written in short, mixed and long sentences, one slot for each
     * SentenceStyle value used here.
     */
    val sentenceStyleQuestion = BlindPickQuestion(
        headline = "同一段内容，你更会写成哪种？",
        isCore = true,
        slots = listOf(
            BlindPickSlot(
                styleRaw = SentenceStyle.SHORT.rawValue,
                snippets = listOf("阳光正好。风不大。人也不多。很舒服的一个下午。"),
            ),
            BlindPickSlot(
                styleRaw = SentenceStyle.MIXED.rawValue,
                snippets = listOf("太阳晒得有点懒，风里有桂花香，不知不觉就坐了一下午。"),
            ),
            BlindPickSlot(
                styleRaw = SentenceStyle.LONG.rawValue,
                snippets = listOf("那天下午太阳晒得人发懒，不知道哪家院子里飘来的桂花香混着风，一晃神就坐到了天黑。"),
            ),
        ),
    )

    /**
     * Slots use storageRaw rather than rawValue, so a chosen slot carries the preset in the form
     * it is stored in.
     */
    val voicePresetQuestion = BlindPickQuestion(
        headline = "哪一句最像你会写的？",
        isCore = true,
        slots = listOf(
            BlindPickSlot(
                styleRaw = SocialVoicePreset.NATURAL.storageRaw,
                snippets = listOf("这家拿铁不错，下次路过还会再来。"),
            ),
            BlindPickSlot(
                styleRaw = SocialVoicePreset.LITERARY_YOUTH.storageRaw,
                snippets = listOf("下午三点的光落在杯子上，坐了很久，什么也没想。"),
            ),
            BlindPickSlot(
                styleRaw = SocialVoicePreset.PLAYFUL.storageRaw,
                snippets = listOf("咖啡好喝到我当场原谅了周一。"),
            ),
            BlindPickSlot(
                styleRaw = SocialVoicePreset.RESTRAINED.storageRaw,
                snippets = listOf("周六下午到店。点了拿铁。口味中上。"),
            ),
        ),
    )

    /**
     * Slots are built with positional arguments (style value, then snippets), and each varies only
     * the ending of the same sentence.
     */
    val endingStyleQuestion = BlindPickQuestion(
        headline = "同一句话，你的句尾更像哪种？",
        isCore = true,
        slots = listOf(
            BlindPickSlot(EndingStyle.PLAIN.rawValue, listOf("今天是真的开心。")),
            BlindPickSlot(EndingStyle.EXCLAIM.rawValue, listOf("今天真的超开心！")),
            BlindPickSlot(EndingStyle.TILDE.rawValue, listOf("今天有点开心～")),
            BlindPickSlot(EndingStyle.MODAL.rawValue, listOf("今天好开心哈哈哈")),
        ),
    )

    /**
     * The same bookshop sentence with no, light and heavy emoji, keyed by EmojiDensity.
     */
    val emojiDensityQuestion = BlindPickQuestion(
        headline = "你对 emoji 的使用习惯是？",
        isCore = true,
        slots = listOf(
            BlindPickSlot(EmojiDensity.NONE.rawValue, listOf("今天去逛了下新开的书店")),
            BlindPickSlot(EmojiDensity.LIGHT.rawValue, listOf("今天去逛了下新开的书店，还蛮舒服的📚")),
            BlindPickSlot(
                EmojiDensity.HEAVY.rawValue,
                listOf("今天去逛了下新开的书店📚 书很全而且还有咖啡区☕ 推荐周末去！"),
            ),
        ),
    )

    /**
     * This must stay below the five questions, because object properties are set up top to bottom
     * and an earlier reference would read a question that is not yet set.
     */
    val questions: List<BlindPickQuestion> = listOf(
        openingQuestion,
        sentenceStyleQuestion,
        voicePresetQuestion,
        endingStyleQuestion,
        emojiDensityQuestion,
    )

    /** 兜底样例：每种题型一条。 */
    val fallbackExamples: List<SocialCaptionStyleExample> = listOf(
        SocialCaptionStyleExample("周末探了家新开的咖啡馆，dirty 配巴斯克，坐窗边看了一下午书☕", SocialCaptionArchetype.NATURAL_POST.wireValue),
        SocialCaptionStyleExample("第一次自己做可颂，揉面揉了半小时🥐 成果还行！", SocialCaptionArchetype.EXPERIENCE_SHARE.wireValue),
        SocialCaptionStyleExample("翻到去年的照片，原来那个夏天已经走了那么远了。", SocialCaptionArchetype.MOOD_ESSAY.wireValue),
        SocialCaptionStyleExample("这家店藏在小巷子里，门脸不起眼但味道真的可以冲🍜", SocialCaptionArchetype.GRASS_NOTE.wireValue),
        SocialCaptionStyleExample("⭐ 口味 4/5 环境 4/5 服务 3/5 — 值得来但别排队", SocialCaptionArchetype.AUTHENTIC_REVIEW.wireValue),
        SocialCaptionStyleExample("📋 去景德镇之前必看的 5 个小贴士：交通、住哪里、买什么…", SocialCaptionArchetype.KNOWLEDGE_TUTORIAL.wireValue),
        SocialCaptionStyleExample("🧾 租房入住必做 checklist，做完一件勾一件，一个都不要漏", SocialCaptionArchetype.GUIDE_LIST.wireValue),
        SocialCaptionStyleExample("🎂生日快乐！新的一岁继续发光✨", SocialCaptionArchetype.BLESSING_CARD.wireValue),
        SocialCaptionStyleExample("📣 本周六下午 2 点，社区跳蚤市场开摊，摊位有限先到先得", SocialCaptionArchetype.NOTICE.wireValue),
        SocialCaptionStyleExample("钱是没挣着，班是一天没落。", SocialCaptionArchetype.ATTITUDE_LINE.wireValue),
        SocialCaptionStyleExample("好会拍！色调好舒服，姐妹这个滤镜是什么呀？", SocialCaptionArchetype.XHS_REPLY_SHORT.wireValue),
    )

    /** 「不喜欢的表达」选项：展示文案与对应禁忌。 */
    val tabooOptions: List<Pair<String, PublishTaboo>> = listOf(
        "营销感/广告腔" to PublishTaboo.NO_MARKETING,
        "堆砌话题标签" to PublishTaboo.NO_HASHTAG_SPAM,
        "浮夸/过度赞美" to PublishTaboo.NO_EXAGGERATION,
    )

    /** 返回最多 3 条与 [forArchetype] 同题型的样例；不足 3 条时用其余样例补齐。 */
    fun fallbackExamples(forArchetype: SocialCaptionArchetype): List<SocialCaptionStyleExample> {
        // Matching keeps list order, so when there are more than three matches, the ones declared
        // first win.
        val matched = fallbackExamples.filter { it.archetype == forArchetype }
        // With three or more matches, the result holds matches only.
        if (matched.size >= 3) return matched.take(3)
        // The filler comes from the other examples in declaration order, so it never repeats an
        // example already matched.
        val rest = fallbackExamples.filter { it.archetype != forArchetype }
        // Matches come before filler. For example, one match gives that match plus the first two
        // other examples. With the eleven examples here, the result always has exactly three
        // entries.
        return matched + rest.take(3 - matched.size)
    }
}
