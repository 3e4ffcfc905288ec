/*
 * Maps a quote type string to a chip style made of a label string resource, an outlined Material
 * icon and an accent color. from() lowercases the input and then matches both canonical names and
 * short aliases, so "Poem" and "poetry" give the same style. Any unknown or empty type falls back
 * to the generic label, the same MenuBook icon that poetry uses, and the theme's primary color
 * instead of a fixed accent.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.QueueMusic
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.sysatra.core.design.theme.SysaTraColors

/** Quote type chip icon & accent colors. */
internal data class QuoteMatchTypeStyle(
    val labelRes: Int,
    val icon: ImageVector,
    val color: Color,
) {
  companion object {
    /**
     * Kotlin's lowercase() is locale-invariant, so "MOVIE" becomes "movie" on any device and maps
     * to the movie style. A new quote type needs its own branch here, or it quietly gets the
     * generic style.
     */
    fun from(type: String): QuoteMatchTypeStyle =
        when (type.lowercase()) {
          "poetry", "poem" ->
              QuoteMatchTypeStyle(
                  labelRes = SocialCaptionPickerCopy.quoteTypePoetryRes(),
                  icon = Icons.Outlined.MenuBook,
                  color = Color(0xFFFF9800),
              )
          "movie_line", "movie" ->
              QuoteMatchTypeStyle(
                  labelRes = SocialCaptionPickerCopy.quoteTypeMovieRes(),
                  icon = Icons.Outlined.Movie,
                  color = Color(0xFF9C27B0),
              )
          "lyric" ->
              QuoteMatchTypeStyle(
                  labelRes = SocialCaptionPickerCopy.quoteTypeLyricRes(),
                  icon = Icons.Outlined.QueueMusic,
                  color = Color(0xFFE91E63),
              )
          "short_phrase", "phrase" ->
              QuoteMatchTypeStyle(
                  labelRes = SocialCaptionPickerCopy.quoteTypePhraseRes(),
                  icon = Icons.Outlined.ChatBubble,
                  color = Color(0xFF3F51B5),
              )
          "book_sentence", "book" ->
              QuoteMatchTypeStyle(
                  labelRes = SocialCaptionPickerCopy.quoteTypeBookRes(),
                  icon = Icons.Outlined.AutoStories,
                  color = Color(0xFF009688),
              )
          else ->
              QuoteMatchTypeStyle(
                  labelRes = SocialCaptionPickerCopy.quoteTypeGenericRes(),
                  icon = Icons.Outlined.MenuBook,
                  color = SysaTraColors.primary,
              )
        }
  }
}
