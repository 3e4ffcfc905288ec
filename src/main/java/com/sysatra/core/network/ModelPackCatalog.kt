package com.sysatra.core.network

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Catalog logic: parsing both server shapes, compatibility checks, the canonical payload,
 * and digest-checked installation of model files.
 */
internal object ModelPackCatalog {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(body: String): List<ModelPack> {
        val trimmed = body.trim()
        return if (trimmed.startsWith("{") && "\"packs\"" in trimmed) {
            json.decodeFromString(ModelCatalogResponse.serializer(), trimmed).packs
        } else {
            listOf(json.decodeFromString(ModelPack.serializer(), trimmed))
        }
    }

    /** Compares dotted numeric versions ("1.4.2" vs "1.5"). Non-numeric parts count as zero. */
    private fun compareVersions(current: String, minimum: String): Int {
        val a = current.split('.')
        val b = minimum.split('.')
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i)?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    fun acceptable(pack: ModelPack, appVersion: String, sdkInt: Int): Boolean {
        if (pack.platform != "android") return false
        if (pack.format != "tflite") return false
        if (pack.minAppVersion.isNotEmpty() && compareVersions(appVersion, pack.minAppVersion) < 0) return false
        val minimumOs = pack.minOsVersion.toIntOrNull()
        return minimumOs == null || sdkInt >= minimumOs
    }

    /**
     * Deterministic text form of a pack, with models sorted by id and files sorted by path.
     */
    fun canonicalPayload(pack: ModelPack): String {
        val models = pack.models.sortedBy { it.modelId }
        val files = pack.files.sortedBy { it.path }
        return buildString {
            append("sysatra-model-pack-v1\n")
            append("pack_id=").append(pack.packId).append('\n')
            append("platform=").append(pack.platform).append('\n')
            append("format=").append(pack.format).append('\n')
            append("min_app_version=").append(pack.minAppVersion).append('\n')
            append("min_os_version=").append(pack.minOsVersion).append('\n')
            append("models=").append(models.size).append('\n')
            for (m in models) {
                append("model=").append(m.modelId).append('|').append(m.semanticVersion)
                    .append('|').append(m.resourceVersion).append('|').append(m.interfaceVersion).append('\n')
            }
            append("files=").append(files.size).append('\n')
            for (f in files) {
                append("file=").append(f.sha256).append('|').append(f.byteSize).append('|').append(f.path).append('\n')
            }
        }
    }

    /** Verifies [bytes] against the manifest entry and, on success, installs them. */
    fun install(bytes: ByteArray, file: ModelPackFile, destination: File): Boolean {
        if (bytes.size.toLong() != file.byteSize) return false
        if (hex(MessageDigest.getInstance("SHA-256").digest(bytes)) != file.sha256) return false
        destination.parentFile?.mkdirs()
        val partial = File(destination.parentFile, "${destination.name}.partial")
        partial.writeBytes(bytes)
        return commit(partial, destination)
    }

    /**
     * Streaming variant: copies [source] to a ".partial" file, then installs it only when
     * size and digest match.
     */
    fun install(source: InputStream, file: ModelPackFile, destination: File): Boolean {
        destination.parentFile?.mkdirs()
        val partial = File(destination.parentFile, "${destination.name}.partial")
        FileOutputStream(partial).use { out -> source.copyTo(out) }
        if (partial.length() != file.byteSize || sha256(partial) != file.sha256) {
            partial.delete()
            return false
        }
        return commit(partial, destination)
    }

    /** SHA-256 of a file, streamed so large models are never loaded whole. */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    private fun commit(partial: File, destination: File): Boolean {
        // If the old file cannot be removed, the partial copy is discarded.
        if (destination.exists() && !destination.delete()) {
            partial.delete()
            return false
        }
        return partial.renameTo(destination)
    }

    fun matchesDigest(bytes: ByteArray, file: ModelPackFile): Boolean =
        bytes.size.toLong() == file.byteSize &&
            hex(MessageDigest.getInstance("SHA-256").digest(bytes)) == file.sha256

    private fun hex(digest: ByteArray): String = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
