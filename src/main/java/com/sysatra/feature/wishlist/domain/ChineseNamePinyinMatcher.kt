package com.sysatra.feature.wishlist.domain

import android.icu.text.Transliterator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Matches a query against names by their text, their full pinyin, or their pinyin initials
 * (so "xh" and "xihu" both find 西湖). Pinyin is cached per name; [prime] fills the cache ahead.
 */
class ChineseNamePinyinMatcher {
    private class Spelling(val full: String, val initials: String)

    private val cache = ConcurrentHashMap<String, Spelling>()
    private val transliterator by lazy { Transliterator.getInstance("Han-Latin; Latin-ASCII") }

    fun prime(names: List<String>) {
        names.forEach(::spelling)
    }

    fun matches(name: String, query: String): Boolean {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return true
        if (name.lowercase(Locale.ROOT).contains(q)) return true
        val compact = q.replace(" ", "")
        val spelling = spelling(name)
        return spelling.full.contains(compact) || spelling.initials.startsWith(compact)
    }

    fun <T> filter(items: List<T>, query: String, fields: (T) -> List<String>): List<T> =
        items.filter { item -> fields(item).any { it.isNotEmpty() && matches(it, query) } }

    private fun spelling(name: String): Spelling = cache.getOrPut(name) {
        val words = transliterator.transliterate(name).lowercase(Locale.ROOT)
            .split(' ', '-', '\'').filter { it.isNotEmpty() }
        Spelling(full = words.joinToString(""), initials = words.joinToString("") { it.take(1) })
    }

    companion object {
        val shared = ChineseNamePinyinMatcher()
    }
}
