/*
 * Builds the item-content lambda that the filmstrip's lazy list calls for each index, shared by
 * scene and duplicate clusters. For the photo at that index it works out whether it is the one
 * being viewed and whether it is the cluster's representative. It wraps each callback in
 * `remember`, keyed on the callback and the photo, so the same lambda instance is reused while
 * neither changes. Set-as-cover and remove are offered only for Scene clusters. The last flag
 * passed to ClusterFilmstripThumbnail is true only for scene members other than the
 * representative, so with a null representativeId every scene member gets it.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 聚类底栏中单个缩略图项的内容（场景/重复共用）。
 *
 * @param items           聚类底栏展示的成员列表
 * @param currentPhotoId  当前大图查看的照片 id（用于标记选中）
 * @param cluster         聚类运行时数据（含类型、成员、代表 id）
 * @param onSelectPhoto   缩略图被点击时的回调
 * @param clusterActions  场景模式下可用的操作回调（设为封面、从场景中移除）
 */
internal fun photoViewerClusterFilmstripItemContent(
    items: List<TimelinePhoto>,
    currentPhotoId: Long,
    cluster: PhotoViewerClusterMode.ActiveCluster,
    onSelectPhoto: (TimelinePhoto) -> Unit,
    clusterActions: PhotoViewerClusterFilmstripActions,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val photo = items[index]
    val selected = photo.id == currentPhotoId
    val isRepresentative = cluster.representativeId != null && photo.id == cluster.representativeId
    val onSelect = remember(onSelectPhoto, photo) {
        { onSelectPhoto(photo) }
    }
    val onSetCover = if (cluster.kind == PhotoViewerClusterMode.FilmstripKind.Scene) {
        // A null onSetAsCover leaves onSetCover null, so the thumbnail gets no cover action even
        // in a Scene cluster.
        clusterActions.onSetAsCover?.let { onSetAsCover ->
            remember(onSetAsCover, photo) { { onSetAsCover(photo.id) } }
        }
    } else {
        // Duplicate clusters never expose set-cover, whatever clusterActions holds.
        null
    }
    val onRemove = if (cluster.kind == PhotoViewerClusterMode.FilmstripKind.Scene) {
        // Same pattern as set-cover: a null onRemoveFromScene yields no remove action.
        clusterActions.onRemoveFromScene?.let { onRemoveFromScene ->
            remember(onRemoveFromScene, photo) { { onRemoveFromScene(photo.id) } }
        }
    } else {
        // Duplicate clusters never expose remove-from-scene.
        null
    }
    ClusterFilmstripThumbnail(
        photo,
        selected,
        isRepresentative,
        onSelect,
        onSetCover,
        onRemove,
        cluster.kind == PhotoViewerClusterMode.FilmstripKind.Scene &&
            (cluster.representativeId == null || photo.id != cluster.representativeId),
    )
}
