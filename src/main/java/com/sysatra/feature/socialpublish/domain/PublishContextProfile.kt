/*
 * Holds a user's publishing persona settings, every field defaulted, and turns them into two kinds
 * of text: prompt lines for caption generation and short fragments for a one-line settings
 * subtitle. Both builders read the same fields through PublishContextCopy labels. The companion
 * functions clean raw style examples and products by trimming, truncating and capping counts.
 * splitFewShots runs sanitizedStyleExamples first, and promptLines appends promptProducts output
 * for the stored products without sanitizing them.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

// 发布人格设置 · 结构化配置
@Serializable
data class PublishContextProfile(
    val contentFocus: PublishContentFocus = PublishContentFocus.DAILY,
    val audience: PublishAudience = PublishAudience.FRIENDS,
    val taboos: List<PublishTaboo> = emptyList(),
    val brief: String = "",
    val disclosesPeopleNames: Boolean = false,
    /** 风格示例(Few-shot),与 captionArchetype 配合使用 */
    val styleExamples: List<SocialCaptionStyleExample> = emptyList(),
    /** 排版风格 */
    val layoutStyle: SocialCaptionLayoutStyle = SocialCaptionLayoutStyle.NATURAL,
    /** 帖子类型 */
    val captionArchetype: SocialCaptionArchetype = SocialCaptionArchetype.NATURAL_POST,
    /** 文案详细度 */
    val detailLevel: SocialCaptionDetailLevel = SocialCaptionDetailLevel.LIGHT,
    /** 商品列表 */
    val products: List<ProductItem> = emptyList(),
    /** 自由描述的人设文本 */
    val personaPrompt: String = "",
    /** 产品植入策略,默认 "none" */
    val productMode: String = "none",
    /** 问卷得出的负面约束(原始字符串) */
    val questionnaireNegativeConstraints: List<String> = emptyList(),
    /** 口吻预设 */
    val voicePreset: SocialVoicePreset = SocialVoicePreset.NATURAL,
    /** 长度偏好 */
    val preferredLength: PersonaLengthPreference = PersonaLengthPreference.STANDARD,
    /** 商品链接卡片 */
    val shopCards: List<ShopCard> = emptyList(),
) {
    fun trimmedBrief(): String = brief.trim()

    fun promptLines(): List<String> = buildList {
        add("内容定位：${PublishContextCopy.focus(contentFocus)}")
        add("主要读者：${PublishContextCopy.audience(audience)}")
        // Labels that come back empty are dropped, so when every taboo maps to an empty label no
        // taboo line is added at all.
        val tabooLabels = taboos.map { PublishContextCopy.taboo(it) }.filter { it.isNotEmpty() }
        if (tabooLabels.isNotEmpty()) add("写作禁忌：${tabooLabels.joinToString("、")}")
        // The brief is trimmed before the check, so a whitespace-only brief adds no background
        // line.
        val trimmed = trimmedBrief()
        if (trimmed.isNotEmpty()) add("账号背景：$trimmed")
        // 附加商品名录行
        addAll(promptProducts(products))
    }

    // 禁忌对应的硬约束文案
    fun negativeConstraints(): List<String> = taboos.mapNotNull { PublishContextCopy.tabooConstraint(it) }

    fun displaySubtitleLines(): List<String> = buildList {
        add("用途：${PublishContextCopy.focus(contentFocus)}")
        add("读者：${PublishContextCopy.audience(audience)}")
        // These counts use the stored lists as they are, not the sanitized ones, so six saved
        // products show as "6 个主打产品".
        if (taboos.isNotEmpty()) add("${taboos.size} 项禁忌")
        if (trimmedBrief().isNotEmpty()) add("已填补充说明")
        if (styleExamples.isNotEmpty()) add("${styleExamples.size} 条示例")
        if (products.isNotEmpty()) add("${products.size} 个主打产品")
        // 只在偏离默认时显示
        if (captionArchetype != SocialCaptionArchetype.NATURAL_POST) {
            add(PublishContextCopy.archetype(captionArchetype))
        }
        if (layoutStyle != SocialCaptionLayoutStyle.NATURAL) {
            add(PublishContextCopy.layoutStyle(layoutStyle))
        }
    }

    /** 单行副标题,由 displaySubtitleLines 拼接。*/
    fun displaySubtitle(): String = displaySubtitleLines().joinToString(" · ")

    companion object {
        // Equal to a profile built with every constructor default.
        val Default = PublishContextProfile()

        /** 示例清洗:trim 后为空丢弃 / 单条 ≤150 字 / 最多 3 条 */
        fun sanitizedStyleExamples(examples: List<SocialCaptionStyleExample>): List<SocialCaptionStyleExample> =
            examples.mapNotNull { ex ->
                val text = ex.text.trim()
                // Blank examples are removed before take(3), so they do not use up the three
                // slots: [" ", "a", "b", "c", "d"] keeps a, b and c.
                if (text.isEmpty()) null
                else SocialCaptionStyleExample(text.take(150), ex.archetype.wireValue)
            }.take(3)

        /**
         * 按 archetype 分流:命中的示例作为 primary,其余作为 fallback,合计不超过 3 条。
         * 返回 (primary, fallback)。
         */
        fun splitFewShots(
            examples: List<SocialCaptionStyleExample>,
            archetype: SocialCaptionArchetype,
        ): Pair<List<String>, List<String>> {
            val clean = sanitizedStyleExamples(examples)
            // Matching examples fill the slots first and others only fill what remains. With two
            // matches and one other, the result is 2 primary and 1 fallback. With three matches,
            // fallback takes 0 and is empty.
            val primary = clean.filter { it.archetype == archetype }.map { it.text }.take(3)
            val fallback = clean.filter { it.archetype != archetype }.map { it.text }.take(3 - primary.size)
            return primary to fallback
        }

        /**
         * 商品清洗:name ≤30 字 / description ≤60 字(null/空 → null) / photos ≤9 / 最多 5 条,空名丢弃。
         */
        fun sanitizedProducts(items: List<ProductItem>): List<ProductItem> =
            items.mapNotNull { p ->
                val name = p.name.trim()
                // A product whose name is blank after trimming is dropped before take(5). A
                // description that is whitespace only becomes null rather than an empty string.
                if (name.isEmpty()) null
                else p.copy(
                    name = name.take(30),
                    description = p.description?.trim()?.take(60)?.takeIf { it.isNotEmpty() },
                    photos = p.photos.take(9),
                )
            }.take(5)

        /**
         * 把商品转成 prompt 行,格式「- 名字: 描述」(描述为空则只列名字)。
         */
        fun promptProducts(items: List<ProductItem>): List<String> {
            // With no products, the header line is also left out, so the prompt gets no empty
            // catalogue.
            if (items.isEmpty()) return emptyList()
            return buildList {
                add("商品名录(必须使用以下真实产品名,不得编造):")
                items.forEach { p ->
                    val desc = p.description?.trim()
                    // The description is trimmed again here because promptLines passes the stored
                    // products. A blank description lists the name alone, and the name is used
                    // untrimmed.
                    if (!desc.isNullOrEmpty()) add("- ${p.name}: $desc") else add("- ${p.name}")
                }
            }
        }
    }
}
