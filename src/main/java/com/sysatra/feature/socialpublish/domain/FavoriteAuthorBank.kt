/*
 * Holds a fixed, ordered catalog of author style profiles, each with an id, a display name and a
 * short style description, and looks them up by id. A map keyed by id is built from the list once,
 * so lookups never scan the list.
 */
package com.sysatra.feature.socialpublish.domain

object FavoriteAuthorBank {
    val authors: List<FavoriteAuthor> = listOf(
        FavoriteAuthor("wang_zengqi", "汪曾祺", "从容不迫，像在和你聊天。关注日常食物与物件的质感，用最朴素的话写出最有味的东西。不煽情。"),
        FavoriteAuthor("wang_xiaobo", "王小波", "幽默里带一点荒诞和清醒，用说反话的方式讲真诚的事。不堆砌形容词，不刻意深情。"),
        FavoriteAuthor("zhang_ailing", "张爱玲", "冷静又敏锐的旁观者，擅长捕捉微妙的情绪和细节。用精准的比喻写出普通人说不出的感受。"),
        FavoriteAuthor("lu_xun", "鲁迅", "话少但准，一句话就能戳中要害。不绕弯子，不说废话。"),
        FavoriteAuthor("murakami", "村上春树", "带一点疏离感的日常记录者。音乐、食物、天气自然地融进叙述，不刻意说孤独但孤独感就在那里。"),
        FavoriteAuthor("sanmao", "三毛", "用最简单的话说最真的感受，真诚到像在读一封手写信。不端着，不装腔。"),
        FavoriteAuthor("hemingway", "海明威", "极简。用短句，用动作和细节代替心理描写。克制但不冷。"),
        FavoriteAuthor("calvino", "卡尔维诺", "观察世界的角度出人意料，轻盈的想象力。把平凡的事物看出不平凡的趣味。"),
        FavoriteAuthor("li_juan", "李娟", "天然质朴的野外感。在辽阔的土地上写出细腻的日常，粗砺中有温柔。"),
        FavoriteAuthor("liu_yu", "刘瑜", "机智俏皮，把复杂的事讲得有趣又清楚。有观点但不凶。"),
        FavoriteAuthor("yu_hua", "余华", "冷静叙述，不替读者感动。让事实自己说话，不动声色的讲述反而更有力。"),
        FavoriteAuthor("koroda", "是枝裕和", "日常中的温情，细节里藏情感。不煽情，但让人心里一软。"),
        FavoriteAuthor("a_cheng", "阿城", "简洁到骨子里，不动声色的幽默。每个字都有用，没有虚词。"),
        FavoriteAuthor("mu_xin", "木心", "文雅精致的短句，像格言一样美。一句话能嚼很久。"),
        FavoriteAuthor("eb_white", "E.B.怀特", "温暖而节制的语调，像老朋友在炉火边说话。朴素中见功力。")
    )

    /**
     * associateBy keeps the last author when ids repeat.
     */
    private val authorsById = authors.associateBy { it.id }

    /**
     * Returns null for unknown ids. Matching is exact and case-sensitive, so "Hemingway" misses.
     */
    fun resolved(id: String): FavoriteAuthor? = authorsById[id]
}
