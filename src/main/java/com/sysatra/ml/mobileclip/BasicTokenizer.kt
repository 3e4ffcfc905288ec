/*
 * Turns raw text into word and punctuation tokens in one fixed pass. Cleaning drops NUL, U+FFFD
 * and control characters, Chinese ideographs get spaces around them, and whitespace splits the
 * text. Each piece is then lowercased, stripped of combining marks and broken at punctuation
 * before a final whitespace split. All helpers are stateless and work on code points, so
 * supplementary-plane characters stay single units.
 */
package com.sysatra.ml.mobileclip

import java.text.Normalizer
import java.util.Locale

/**
 * BERT-style basic tokenizer: cleans text, isolates CJK characters, lowercases,
 * strips accents (NFD) and splits on punctuation.
 */
object BasicTokenizer {

  /**
   * The final join and re-split flattens the per-token punctuation pieces and drops empty strings,
   * e.g. "Hello, World!" becomes [hello, ",", world, "!"].
   */
  fun tokenize(text: String): List<String> {
    var cleaned = cleanText(text)
    cleaned = tokenizeChineseChars(cleaned)
    val origTokens = whitespaceTokenize(cleaned)
    val splitTokens = mutableListOf<String>()
    for (token in origTokens) {
      // Locale.ROOT keeps lowercasing independent of the device locale, so "I" becomes "i" even
      // under a Turkish locale.
      val lowered = token.lowercase(Locale.ROOT)
      val deaccented = stripAccents(lowered)
      splitTokens += splitOnPunctuation(deaccented)
    }
    val joined = splitTokens.joinToString(" ")
    return whitespaceTokenize(joined)
  }

  /** Drops NUL, replacement and control characters; maps whitespace to a plain space. */
  private fun cleanText(text: String): String {
    val out = StringBuilder(text.length)
    text.codePoints().forEach { cp ->
      when {
        // return@forEach skips just this code point, acting like continue.
        cp == 0 || cp == 0xFFFD -> return@forEach
        isControl(cp) -> return@forEach
        // Tab, LF and CR pass the control check because isControl exempts them, so they arrive
        // here and become plain spaces.
        isWhitespace(cp) -> out.append(' ')
        else -> out.appendCodePoint(cp)
      }
    }
    return out.toString()
  }

  private fun tokenizeChineseChars(text: String): String {
    // Doubled capacity is only a size hint, since each ideograph grows by two spaces.
    val out = StringBuilder(text.length * 2)
    text.codePoints().forEach { cp ->
      if (isChineseChar(cp)) {
        out.append(' ')
        out.appendCodePoint(cp)
        out.append(' ')
      } else {
        out.appendCodePoint(cp)
      }
    }
    return out.toString()
  }

  private fun stripAccents(text: String): String {
    // NFD splits an accented letter into base plus combining mark, e.g. é into e and U+0301, and
    // the filter below drops the mark.
    val nfd = Normalizer.normalize(text, Normalizer.Form.NFD)
    val out = StringBuilder(nfd.length)
    nfd.codePoints().forEach { cp ->
      if (Character.getType(cp) == Character.NON_SPACING_MARK.toInt()) return@forEach
      out.appendCodePoint(cp)
    }
    return out.toString()
  }

  private fun splitOnPunctuation(text: String): List<String> {
    val chars = unicodeChars(text)
    val output = mutableListOf<MutableList<String>>()
    // Each punctuation character gets its own group and forces the next other character to open a
    // new group, so "a.b" yields [a, ., b].
    var startNewWord = true
    for (char in chars) {
      if (isPunctuation(char)) {
        output.add(mutableListOf(char))
        startNewWord = true
      } else {
        if (startNewWord) {
          output.add(mutableListOf())
          startNewWord = false
        }
        // last() cannot fail here, because startNewWord starts true and a group is added before
        // the first append.
        output.last().add(char)
      }
    }
    return output.map { it.joinToString("") }
  }

  /**
   * The empty filter is needed because leading whitespace makes split return an empty first
   * element, e.g. " a" gives ["", "a"].
   */
  private fun whitespaceTokenize(text: String): List<String> =
    text.split(Regex("\\s+")).filter { it.isNotEmpty() }

  private fun isWhitespace(cp: Int): Boolean =
    when (cp) {
      9, 10, 13, 32 -> true
      else -> Character.isWhitespace(cp) || Character.isSpaceChar(cp)
    }

  private fun isControl(cp: Int): Boolean {
    // These three have category CONTROL but must survive so cleanText can turn them into spaces.
    if (cp == 9 || cp == 10 || cp == 13) return false
    return when (Character.getType(cp)) {
      Character.CONTROL.toInt(),
      Character.FORMAT.toInt(),
      Character.PRIVATE_USE.toInt(),
      Character.SURROGATE.toInt(),
      Character.UNASSIGNED.toInt(),
      -> true
      else -> false
    }
  }

  private fun isPunctuation(s: String): Boolean {
    // A string wider than one code point is never punctuation.
    val cp = s.codePointAt(0)
    if (s.length != Character.charCount(cp)) return false
    // ASCII punctuation ranges + general categories P*
    if ((cp in 33..47) || (cp in 58..64) || (cp in 91..96) || (cp in 123..126)) return true
    return when (Character.getType(cp)) {
      Character.CONNECTOR_PUNCTUATION.toInt(),
      Character.DASH_PUNCTUATION.toInt(),
      Character.START_PUNCTUATION.toInt(),
      Character.END_PUNCTUATION.toInt(),
      Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
      Character.FINAL_QUOTE_PUNCTUATION.toInt(),
      Character.OTHER_PUNCTUATION.toInt(),
      -> true
      else -> false
    }
  }

  /**
   * Only CJK ideograph blocks count, so Hiragana, Katakana and Hangul are not isolated by spaces.
   */
  private fun isChineseChar(cp: Int): Boolean =
    (cp in 0x4E00..0x9FFF) ||
      (cp in 0x3400..0x4DBF) ||
      (cp in 0x20000..0x2A6DF) ||
      (cp in 0x2A700..0x2B73F) ||
      (cp in 0x2B740..0x2B81F) ||
      (cp in 0x2B820..0x2CEAF) ||
      (cp in 0xF900..0xFAFF) ||
      (cp in 0x2F800..0x2FA1F)
}
