/*
 * Uploads a JPEG to start a restoration job for one scan with a chosen tool. The constructor fixes
 * the image bytes and job options. invoke takes the app instance id and token, sends the bytes as
 * an image/jpeg body and returns the job from the api.
 */
package com.sysatra.core.network

import com.sysatra.core.model.RestorationJobDto
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

internal class CreateRestorationToolJobSuspend(
    private val jpegData: ByteArray,
    private val repository: SysaTraRepository,
    private val scanId: String,
    private val idempotencyKey: String,
    private val parentJobId: String?,
    private val tool: String,
    private val forceColorize: Boolean,
    private val filename: String,
    private val preserveWarmth: Boolean,
    private val faceMode: String,
    private val upscaleFactor: Int,
) : suspend (String, String) -> RestorationJobDto {
    override suspend fun invoke(
        appInstanceId: String,
        token: String,
    ): RestorationJobDto {
        val body = jpegData.toRequestBody("image/jpeg".toMediaType())
        return try {
            // The app instance id is sent as familyId, and printSize is always 4x6. Each
            // tool-specific option is sent only for its own tool; for example, with tool "face"
            // only faceMode is set.
            repository.api.createRestorationToolJob(
                authorization = repository.bearer(token),
                scanId = scanId,
                idempotencyKey = idempotencyKey,
                parentJobId = parentJobId,
                familyId = appInstanceId,
                tool = tool,
                forceColorize = forceColorize,
                printSize = "4x6",
                filename = filename,
                preserveWarmth = preserveWarmth.takeIf { tool == "refresh" },
                faceMode = faceMode.takeIf { tool == "face" },
                upscaleFactor = upscaleFactor.takeIf { tool == "upscale" },
                body = body,
            )
        } catch (e: HttpException) {
            // HTTP errors are rethrown as the exception mapHttpException builds, and any other
            // exception passes through unchanged.
            throw repository.mapHttpException(e)
        }
    }
}
