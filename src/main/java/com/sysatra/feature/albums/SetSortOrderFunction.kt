/*
 * Adapts setSortOrder into a one-argument function that passes each AlbumSortOrder unchanged to
 * the view model.
 */
package com.sysatra.feature.albums

import kotlin.Unit

internal class SetSortOrderFunction(private val receiver: AlbumDetailViewModel) : (AlbumSortOrder) -> Unit {
  override fun invoke(sortOrder: AlbumSortOrder) { receiver.setSortOrder(sortOrder) }
}
