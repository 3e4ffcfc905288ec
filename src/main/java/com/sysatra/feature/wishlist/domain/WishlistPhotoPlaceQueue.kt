/*
 * Keeps a fixed snapshot of places and a cursor into it. Every move returns a copy, so callers
 * replace their queue value instead of mutating it. bindUnbound builds the starting queue from a
 * tapped place. advanced can push the cursor past the end, and current then becomes null.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

/**
 * 「顺看每个地点」队列：一份地点列表快照加当前游标。
 */
data class WishlistPhotoPlaceQueue(
    val places: List<WishlistPlaceDto>,
    val index: Int
) {
    /** 当前在看的地点（下标越界返回 null） */
    val current: WishlistPlaceDto? get() = places.getOrNull(index)

    /** 从 1 起的位置 */
    val position: Int get() = index + 1

    val count: Int get() = places.size

    /** 游标前移一格（不做越界处理，越界后 current 为 null） */
    fun advanced(): WishlistPhotoPlaceQueue = copy(index = index + 1)

    /** 游标回退一格；已在队首返回 null */
    fun retreated(): WishlistPhotoPlaceQueue? = if (index > 0) copy(index = index - 1) else null

    /** 游标移到指定地点；不在队列中返回 null */
    fun moved(placeId: String): WishlistPhotoPlaceQueue? =
        places.indexOfFirst { it.id == placeId }.takeIf { it >= 0 }?.let { copy(index = it) }

    companion object {
        /**
         * 由点中的地点构建队列。集合类条目不入队。
         *
         * 点中项在列表中时，队列就是该列表、起点为点中项；否则以点中项所在链（必要时把点中项
         * 放在链首）开头，后接列表中不在链里的地点，起点为 0。
         */
        fun bindUnbound(
            listOrder: List<WishlistPlaceDto>,
            tapped: WishlistPlaceDto,
            tappedChain: List<WishlistPlaceDto> = emptyList()
        ): WishlistPhotoPlaceQueue {
            val live = listOrder.filter { it.kind != "collection" }
            val index = live.indexOfFirst { it.id == tapped.id }
            if (index >= 0) return WishlistPhotoPlaceQueue(live, index) // 点中项在列表内：从它开始
            // This branch runs when the tapped place is not in the list. The tapped place leads
            // its chain unless it is a collection or already in the chain. Example: list [A,B],
            // tapped X, chain [Y,A] gives bundle [X,Y,A], then the leftover B, so the queue is
            // [X,Y,A,B] starting at 0.
            val bundle = tappedChain.filter { it.kind != "collection" }
                .let { chain -> if (tapped.kind != "collection" && chain.none { it.id == tapped.id }) listOf(tapped) + chain else chain }
            val bundleIds = bundle.map { it.id }.toSet()
            return WishlistPhotoPlaceQueue(bundle + live.filter { it.id !in bundleIds }, 0)
        }

        fun single(place: WishlistPlaceDto) = WishlistPhotoPlaceQueue(listOf(place), 0)
    }
}
