package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.postWithAuthRetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType

/** One screenshot post sent for import as memoir material: its images and caption text. */
@Serializable
data class FotoNotePostMaterialInput(
    val id: String,
    @SerialName("image_base64s") val imageBase64s: List<String>,
    @SerialName("caption_text") val captionText: String,
)

/** An imported post, known to the server under [remoteReferenceId]. */
@Serializable
data class FotoNotePostMaterial(
    @SerialName("remote_reference_id") val remoteReferenceId: String,
)

@Serializable
private data class FotoNoteImportRequest(val materials: List<FotoNotePostMaterialInput>)

@Serializable
private data class FotoNoteImportResponse(val materials: List<FotoNotePostMaterial> = emptyList())

/** POST social/memoir/materials: imports the posts, giving one material per imported post. */
internal suspend fun SocialCaptionClient.importFotoNoteMemoirMaterials(
    token: String,
    inputs: List<FotoNotePostMaterialInput>,
): List<FotoNotePostMaterial> = withContext(Dispatchers.IO) {
    postWithAuthRetry<FotoNoteImportResponse>(
        client = this@importFotoNoteMemoirMaterials,
        clientForJson = this@importFotoNoteMemoirMaterials,
        token = token,
        acceptedStatusCodes = setOf(200),
        path = "social/memoir/materials",
        payload = json.encodeToString(FotoNoteImportRequest(inputs)),
        mediaType = "application/json".toMediaType(),
    ).materials
}
