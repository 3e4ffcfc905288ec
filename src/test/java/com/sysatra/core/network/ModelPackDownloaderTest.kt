/*
 * Drives ModelPackDownloader against a JDK HttpServer that serves fixed bytes per path and logs
 * every requested path. Files are checked against the size and SHA-256 that serve() records. The
 * tests cover installing a file once, keeping the old file when a download is corrupt, which
 * failures are retryable, and how the catalog is filtered. Each test gets its own temporary
 * directory, removed in @After together with the server.
 */
package com.sysatra.core.network

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test

/**
 * Catalog and model files from a local stand-in model host (the sysatra.models.baseUrl property).
 * Signature checks are covered by ModelPackSignatureTest.
 */
class ModelPackDownloaderTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val requests = CopyOnWriteArrayList<String>()
    private val answers = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh temporary directory.
     */
    private val dir: File = Files.createTempDirectory("models").toFile()
    private val downloader = ModelPackDownloader()

    @Before
    fun startHost() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            // An unknown path answers 404 with no body.
            val (code, bytes) = answers[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}/v1/"
        System.setProperty("sysatra.models.baseUrl", base)
    }

    @After
    fun stopHost() {
        System.clearProperty("sysatra.models.baseUrl")
        // One test has stopped it already.
        runCatching { server.stop(0) }
        dir.deleteRecursively()
    }

    /**
     * The ModelPackFile records the size and lowercase hex SHA-256 of the bytes served now; if
     * answers is changed later, the served file no longer matches them.
     */
    private fun serve(path: String, bytes: ByteArray): ModelPackFile {
        answers["/v1/$path"] = 200 to bytes
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return ModelPackFile(path, bytes.size.toLong(), sha, "${base}$path")
    }

    @Test
    fun modelFileIsInstalledOnceAndNotFetchedAgain() {
        val model = Random(3).nextBytes(600_000)
        val file = serve("files/face.tflite", model)
        val destination = File(dir, "face/face.tflite")
        val progress = mutableListOf<Pair<Long, Long>>()

        // The progress callback receives bytes read so far and the expected total for each report.
        assertEquals(ModelFileResult.Installed, downloader.download(file, destination) { read, total -> progress += read to total })

        assertArrayEquals(model, destination.readBytes())
        // About every 256 KiB, then at the end.
        assertEquals(4, progress.size)
        assertEquals(600_000L to 600_000L, progress.last())
        // The download goes to a .partial file beside the destination, and that file is gone once
        // it is installed.
        assertFalse(File(dir, "face/face.tflite.partial").exists())
        // An installed file that matches is reported as Installed without fetching again; the
        // request count stays at 1.
        assertEquals(ModelFileResult.Installed, downloader.download(file, destination))
        assertEquals(1, requests.size)
    }

    @Test
    fun corruptDownloadLeavesTheInstalledFileInPlace() {
        val file = serve("files/face.tflite", Random(4).nextBytes(1_000))
        // An older file already sits at the destination before the download starts.
        val destination = File(dir, "face.tflite").apply { writeText("older model") }
        // Different bytes of the same length are served, so only the SHA-256 check can catch them.
        answers["/v1/files/face.tflite"] = 200 to Random(5).nextBytes(1_000)

        assertEquals(ModelFileResult.Corrupt, downloader.download(file, destination))

        assertEquals("older model", destination.readText())
        assertFalse(File(dir, "face.tflite.partial").exists())
    }

    @Test
    fun failuresSayWhetherARetryIsWorthwhile() {
        val file = serve("files/a.tflite", ByteArray(8))
        answers["/v1/files/a.tflite"] = 503 to ByteArray(0)
        // A 503 is worth retrying, while the 404 below is not.
        assertEquals(ModelFileResult.Transport(retryable = true), downloader.download(file, File(dir, "a")))
        answers["/v1/files/a.tflite"] = 404 to ByteArray(0)
        assertEquals(ModelFileResult.Transport(retryable = false), downloader.download(file, File(dir, "a")))
        // A file with an empty URL is reported as a non-retryable transport failure.
        assertEquals(ModelFileResult.Transport(retryable = false), downloader.download(file.copy(url = ""), File(dir, "a")))

        answers["/v1/models/catalog"] = 500 to ByteArray(0)
        // The arguments are the app version and the OS level that packs are checked against.
        assertEquals(ModelCatalogResult.Transport(retryable = true), downloader.catalog("1.0.0", 35))
        answers["/v1/models/catalog"] = 200 to "<html>maintenance</html>".encodeToByteArray()
        // A 200 whose body is HTML and not a catalog is not worth retrying.
        assertEquals(ModelCatalogResult.Transport(retryable = false), downloader.catalog("1.0.0", 35))

        // With the server stopped, connections fail, and both calls report that as retryable.
        server.stop(0)
        assertEquals(ModelFileResult.Transport(retryable = true), downloader.download(file, File(dir, "a")))
        assertEquals(ModelCatalogResult.Transport(retryable = true), downloader.catalog("1.0.0", 35))
    }

    @Test
    fun catalogKeepsOnlyPacksThisAppAndDeviceCanRun() {
        // Builds one pack's JSON for Android and tflite, with extra fields appended as given.
        fun pack(id: String, fields: String) = """{"pack_id":"$id","platform":"android","format":"tflite"$fields}"""
        val packs = listOf(
            pack("fits", ""","min_app_version":"1.9.3","min_os_version":"35""""),
            pack("ios", "").replace("android", "ios"),
            pack("onnx", "").replace("tflite", "onnx"),
            pack("newer-app", ""","min_app_version":"1.10""""),
            pack("newer-os", ""","min_os_version":"36""""),
        )
        answers["/v1/models/catalog"] = 200 to """{"packs":[${packs.joinToString(",")}]}""".encodeToByteArray()

        // No pack here is signed, so the one that fits comes back untrusted.
        assertEquals(listOf("fits"), (downloader.catalog("1.9.3", 35) as ModelCatalogResult.Ok).untrusted.map { it.packId })

        // A host may answer with a single pack instead of a list.
        answers["/v1/models/catalog"] = 200 to packs.first().encodeToByteArray()
        assertEquals(listOf("fits"), (downloader.catalog("1.9.3", 35) as ModelCatalogResult.Ok).untrusted.map { it.packId })
    }
}
