package com.sysatra.feature.timeline

import android.content.Context
import android.graphics.Bitmap
import com.sysatra.feature.common.MediaStoreThumbnailLoader
import com.sysatra.feature.common.TurboScanPreviewPhoto

/**
 * The same size, 180, is used for every fan photo, and the loader's result may be null.
 */
private suspend fun loadTurboPhotoFanBitmap(context: Context, photo: TurboScanPreviewPhoto): Bitmap? =
  MediaStoreThumbnailLoader.load(context, photo.uri, 180)
