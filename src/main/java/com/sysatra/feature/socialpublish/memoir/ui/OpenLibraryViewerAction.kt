/*
 * Builds the viewer media list for a timeline row's photos and opens it at a chosen reference. On
 * each call it launches a coroutine in the supplied scope and waits for thumbnail data for every
 * reference in the row. It then turns each resolved thumbnail into a viewer photo, merging flags
 * and durations from the row's own media. If a library viewer composable is present, it stores a
 * session in the shared mutable state; otherwise it falls back to the view model's lightbox with
 * plain URIs.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sysatra.feature.socialpublish.memoir.domain.MemoirMediaKind
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenLibraryViewerAction(
    private val row: MemoryTimelineAxisRow,
    private val scope: CoroutineScope,
    private val viewModel: MemoryTimelineViewModel,
    private val libraryViewer: (@Composable (MemoirLibraryViewerContent) -> Unit)?,
    private val librarySession: MutableState<MemoirOpenLibraryViewer?>,
) : (String) -> Unit {
            override fun invoke(startRef: String) {
                // The row's references are captured before launching, so the coroutine keeps using
                // this list and its order.
                val refs = row.photoRefs
                scope.launch {
                    val thumbs = viewModel.thumbsFor(refs)
                    val photos = buildList {
                        // References with no thumbnail entry are skipped, so photos can be shorter
                        // than refs and positions can differ.
                        refs.forEach { ref ->
                            val t = thumbs[ref] ?: return@forEach
                            val media = row.media(ref)
                            val sourceVideo = media?.isVideo == true
                            // A row media flagged as video is treated as video outright; otherwise
                            // the thumbnail's content kind, duration and live flag decide.
                            val isVideo = sourceVideo ||
                                MemoirMediaKind.isVideo(t.contentKindRaw, t.durationMs, t.isLivePhoto)
                            val isLive = MemoirMediaKind.isLivePhoto(
                                media?.isLivePhoto == true || t.isLivePhoto,
                                isVideo,
                            )
                            // A positive thumbnail duration wins; otherwise the row media's
                            // seconds are scaled to milliseconds, so 3 seconds becomes 3000, and
                            // with neither source the duration is zero.
                            val durationMs = when {
                                t.durationMs > 0 -> t.durationMs
                                media != null -> (media.durationSeconds * 1000).toLong()
                                else -> 0L
                            }
                            add(
                                MemoirLibraryViewerPhoto(
                                    t.mediaId,
                                    t.uri,
                                    isVideo,
                                    isLive,
                                    durationMs,
                                    t.dateTakenMillis,
                                    t.latitude,
                                    t.longitude,
                                    t.width,
                                    t.height,
                                    t.placeName,
                                ),
                            )
                        }
                    }
                    // If startRef has no thumbnail, the first built photo is used as the start; if
                    // no photos were built, nothing opens.
                    val startMediaId = thumbs[startRef]?.mediaId ?: photos.firstOrNull()?.mediaId ?: return@launch
                    if (libraryViewer != null) {
                        librarySession.value = MemoirOpenLibraryViewer(
                            photos,
                            startMediaId,
                            row.id,
                            refs,
                        )
                    } else {
                        val uris = photos.map { it.uri }
                        // An index of -1, meaning the start id is not among the photos, is raised
                        // to 0 so the lightbox opens at the first URI.
                        val index = photos.indexOfFirst { it.mediaId == startMediaId }.coerceAtLeast(0)
                        viewModel.openLightbox(uris, index)
                    }
                }
            }
        }
