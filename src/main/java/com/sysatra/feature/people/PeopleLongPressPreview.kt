/*
 * Draws a 200 dp wide long-press preview card: face crops three to a row, each a 56 dp rounded
 * square, with the caption underneath. fallbackPreviewFace turns a single image and box into a
 * one-item list, so a caller that has only one image can still use the same preview.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.core.design.theme.SysaTraColors

@Composable
fun PeopleLongPressPreview(
    faces: List<PersonPreviewFace>,
    caption: String,
    modifier: Modifier = Modifier,
) {
    // With no faces the function returns before the Column, so the caption is not shown either.
    if (faces.isEmpty()) return
    Column(
        modifier = modifier
            .width(200.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // chunked(3) splits seven faces into rows of 3, 3 and 1, and the short last row is not
        // padded.
        faces.chunked(3).forEach { rowFaces ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowFaces.forEach { face ->
                    FaceCropAvatar(
                        imageUri = face.uri,
                        boundingBox = face.boundingBox,
                        size = 56.dp,
                        shape = RoundedCornerShape(6.dp),
                    )
                }
            }
        }
        Text(
            text = caption,
            color = SysaTraColors.textSecondary,
            fontSize = 11.sp,
        )
    }
}

/**
 * A null or blank uri gives an empty list, which makes the preview draw nothing; otherwise the
 * single face gets id 0L.
 */
fun fallbackPreviewFace(uri: String?, boundingBox: NormalizedFaceBox?): List<PersonPreviewFace> =
    if (uri.isNullOrBlank()) emptyList() else listOf(PersonPreviewFace(0L, uri, boundingBox))
