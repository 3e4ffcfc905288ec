package com.sysatra.feature.albums

import kotlin.Unit

/**
 * Arity 1 and the descriptor naming AlbumSortOrder must stay in step with setSortOrder's
 * parameter.
 */
internal class SetSortOrderFunction(receiver: AlbumDetailViewModel) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, AlbumDetailViewModel::class.java, "setSortOrder", "setSortOrder(Lcom/sysatra/feature/albums/AlbumSortOrder;)V", 0), kotlin.jvm.functions.Function1<AlbumSortOrder, Unit> {
  override fun invoke(sortOrder: AlbumSortOrder) { (receiver as AlbumDetailViewModel).setSortOrder(sortOrder) }
}
