package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.sysatra.feature.socialpublish.domain.MemoirOcrLine
import com.sysatra.feature.socialpublish.domain.NormalizedRect
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * On-device OCR of screenshots for memoir materials and style samples. An image that cannot be
 * read, or an OCR failure, gives no text.
 */
@Singleton
class MemoirStructuredOcrService @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

    /**
     * Recognized lines with boxes in fractions of the image size, as the moments splitter reads
     * them; lines without a box are left out.
     */
    suspend fun recognizeUri(uri: Uri): List<MemoirOcrLine> {
        val (text, bitmap) = recognize(uri) ?: return emptyList()
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        return text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val box = line.boundingBox ?: return@mapNotNull null
            MemoirOcrLine(
                text = line.text,
                boundingBox = NormalizedRect(
                    minX = box.left / width,
                    minY = box.top / height,
                    maxX = box.right / width,
                    maxY = box.bottom / height,
                ),
            )
        }
    }

    /** All recognized lines, one per line of text; null when nothing was recognized. */
    suspend fun recognizeText(uri: Uri): String? {
        val (text, _) = recognize(uri) ?: return null
        return text.textBlocks.flatMap { it.lines }.joinToString("\n") { it.text }.takeIf { it.isNotBlank() }
    }

    private suspend fun recognize(uri: Uri): Pair<Text, Bitmap>? {
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        } ?: return null
        val text = runCatching { recognizer.process(InputImage.fromBitmap(bitmap, 0)).await() }.getOrNull() ?: return null
        return text to bitmap
    }
}
