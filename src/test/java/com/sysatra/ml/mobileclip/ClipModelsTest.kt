/*
 * Runs the CNCLIP tokenizer and encoders under Robolectric, with no model runtime present. The
 * tokenizer is built from the app's assets and must give a fixed-length id row with its special
 * tokens, or null for blank text. The image encoder must still return a fingerprint with a fixed
 * pHash and an empty embedding. The text encoder must report not loaded and give null.
 */
package com.sysatra.ml.mobileclip

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric keep real pixel data, so eraseColor fills the bitmap that
 * the hash is computed from.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipModelsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun shippedVocabularyTokenizesWithSpecialTokens() {
        val tokenizer = CNCLIPTokenizer.fromAssets(context)
        assertNotNull(tokenizer)
        // Both !! operators turn a null tokenizer or a null result into a test failure.
        val ids = tokenizer!!.tokenize("海边的猫")!!
        // The row length is fixed whatever the text length, so four characters plus two special
        // tokens are padded out to the full context length.
        assertEquals(ClipEmbeddingModel.TEXT_CONTEXT_LENGTH, ids.size)
        // [CLS] 海 边 的 猫 [SEP], then [PAD] up to 52.
        assertArrayEquals(intArrayOf(2, 10, 11, 5, 8, 3, 0), ids.copyOfRange(0, 7))
        // Whitespace-only text gives null, not a row holding only special tokens.
        assertNull(tokenizer.tokenize("   "))
    }

    @Test
    fun withoutARuntimeTheEncodersStillFingerprint() {
        val encoder = CNCLIPImageEncoder(context)
        assertFalse(encoder.isLoaded)
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // The group id passed in comes back unchanged on the fingerprint.
        val fingerprint = encoder.encode(bitmap, existingGroupId = "g1")
        assertEquals("ffffffffffffffff", fingerprint.pHash)
        assertEquals(0, fingerprint.clipEmbedding.size)
        assertEquals("g1", fingerprint.duplicateGroupId)
        // An empty embedding converts to null bytes, not an empty array.
        assertNull(encoder.embeddingToBytes(FloatArray(0)))
        assertFalse(CNCLIPTextEncoder(context).isLoaded)
        assertNull(CNCLIPTextEncoder(context).encode("猫"))
    }
}
