/*
 * Holds an image with an optional base image, tool and job id.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap

data class RestoreVersion(
    val image: Bitmap,
    val baseImage: Bitmap? = null,
    val tool: RestoreTool? = null,
    val jobId: String? = null,
)
