/*
 * Scripts answers from a JDK HttpServer on a free local port to drive BlobUploadClient through
 * upload-host replies that the other tests never meet. The server's handler logs each request,
 * records its headers and, for multipart, hands out part URLs and ETags while saving part bodies
 * in order. Each test fills answers before calling upload(), then checks the exceptions thrown,
 * the request sequence and what was sent. The sysatra.blob.baseUrl property is set to the server's
 * /v1/ base in @Before and cleared in @After.
 */
package com.sysatra.core.network

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Answers of the upload host that the stand-in backend never gives, from a scripted local server. */
class BlobUploadRulesTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    /** "METHOD path" of each request, in order. */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Maps a request path to a status and body; a path with no entry gets 404 with "{}".
     */
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /** Request headers last received on each path. */
    private val headersByPath = ConcurrentHashMap<String, Headers>()
    /**
     * Part bodies are appended in arrival order under a lock, so after a multipart upload this
     * holds the joined ciphertext.
     */
    private val stored = ByteArrayOutputStream()
    /**
     * The body of the last upload-complete request, kept so the part list the client sent can be
     * checked.
     */
    private var completeBody = ""
    private val client = BlobUploadClient(OkHttpClient())
    /**
     * The ciphertext is 10 bytes, 0 to 9, so a part size of 4 splits it into parts of 4, 4 and 2
     * bytes.
     */
    private val encrypted = EncryptedBlobPackage(ByteArray(10) { it.toByte() }, ByteArray(12), ByteArray(16), "ZGVr", 9, "image/jpeg")

    @Before
    fun startHost() {
        // Port 0 lets the OS pick a free port; base is read back from the bound address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes()
            requests += "${exchange.requestMethod} $path"
            headersByPath[path] = exchange.requestHeaders
            val (code, text) = when {
                path.endsWith("/upload-part") -> {
                    // The part number is echoed from the request body, so the URL handed back is
                    // parts/1, parts/2 and so on.
                    val n = Regex("\"part_number\":(\\d+)").find(body.decodeToString())!!.groupValues[1]
                    200 to """{"part_number":$n,"upload_url":"${base}parts/$n"}"""
                }
                path.startsWith("/v1/parts/") -> {
                    synchronized(stored) { stored.write(body) }
                    // The ETag is quoted, "e" plus the part number, so the client must pass it on
                    // unchanged in the complete call.
                    exchange.responseHeaders.add("ETag", "\"e${path.substringAfterLast('/')}\"")
                    200 to ""
                }
                else -> answers[path] ?: (404 to "{}")
            }
            if (path.endsWith("/upload-complete")) completeBody = body.decodeToString()
            val bytes = text.encodeToByteArray()
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}/v1/"
        System.setProperty("sysatra.blob.baseUrl", base)
    }

    @After
    fun stopHost() {
        System.clearProperty("sysatra.blob.baseUrl")
        server.stop(0)
    }

    private fun upload() = runBlocking { client.uploadEncryptedBlob("x/upload-init", "x/upload-complete", encrypted, "t") }

    @Test
    fun uploadIsNeverCompletedWithoutStoredBytes() {
        answers["/v1/x/upload-init"] = 500 to "busy"
        // A failed init is reported with its status and the body text.
        assertEquals("upload-init HTTP 500: busy", assertThrows(BlobUploadException::class.java) { upload() }.message)

        answers["/v1/x/upload-init"] = 200 to """{"oss_key":"k","expires_at_iso":"z"}"""
        // An init answer that names no multipart mode and has no upload_url is rejected before any
        // PUT.
        assertEquals("missing upload_url", assertThrows(BlobUploadException::class.java) { upload() }.message)

        answers["/v1/x/upload-init"] = 200 to """{"oss_key":"k","expires_at_iso":"z","upload_url":"${base}store"}"""
        answers["/v1/store"] = 403 to "denied"
        assertEquals("PUT HTTP 403", assertThrows(BlobUploadException::class.java) { upload() }.message)

        // Three init calls and one PUT, with no upload-complete anywhere: the client stops at the
        // first failed step.
        assertEquals(
            listOf("POST /v1/x/upload-init", "POST /v1/x/upload-init", "POST /v1/x/upload-init", "PUT /v1/store"),
            requests,
        )
    }

    @Test
    fun signedHeadersOfTheInitAreSentWithThePut() {
        answers["/v1/x/upload-init"] = 200 to
            """{"oss_key":"k","expires_at_iso":"z","upload_url":"${base}store","headers":{"content-type":"image/jpeg","x-oss-meta-owner":"u1"}}"""
        answers["/v1/store"] = 200 to ""
        answers["/v1/x/upload-complete"] = 200 to "{}"

        upload()

        // The PUT must carry the headers the init answer listed, not only headers the client
        // chooses.
        val sent = headersByPath.getValue("/v1/store")
        assertEquals("image/jpeg", sent.getFirst("Content-Type"))
        assertEquals("u1", sent.getFirst("X-Oss-Meta-Owner"))
    }

    @Test
    fun partsWithoutAPartCountCoverTheWholeCiphertext() {
        answers["/v1/x/upload-init"] = 200 to
            """{"oss_key":"k","expires_at_iso":"z","upload_mode":"multipart","upload_id":"u1","upload_token":"ut","part_size":4}"""
        answers["/v1/x/upload-complete"] = 200 to "{}"

        upload()

        // Parts are requested and PUT one at a time in order, 3 parts because the init gave no
        // part count and ceil(10 / 4) = 3.
        assertEquals(
            listOf("POST /v1/x/upload-init") +
                (1..3).flatMap { listOf("POST /v1/x/upload-part", "PUT /v1/parts/$it") } +
                "POST /v1/x/upload-complete",
            requests,
        )
        // Joined in arrival order, the three part bodies equal the ciphertext byte for byte.
        assertArrayEquals(encrypted.ciphertext, stored.toByteArray())
        assertTrue(completeBody, completeBody.contains(""""upload_mode":"multipart","upload_id":"u1""""))
        assertTrue(
            completeBody,
            completeBody.contains(
                """"parts":[{"part_number":1,"etag":"\"e1\""},{"part_number":2,"etag":"\"e2\""},{"part_number":3,"etag":"\"e3\""}]""",
            ),
        )
    }

    @Test
    fun rateLimitedDownloadIsToldApartFromOtherRefusals() {
        answers["/v1/media/blob-download"] = 429 to """{"error":"DOWNLOAD_RATE_LIMITED"}"""
        // A 429 whose error code is DOWNLOAD_RATE_LIMITED raises the specific rate-limit
        // exception.
        assertThrows(DownloadRateLimitException::class.java) { client.redeemDownloadUrl("dl", "t") }

        answers["/v1/media/blob-download"] = 429 to """{"error":"slow down"}"""
        // A 429 with any other error text raises the general BlobUploadException instead.
        assertThrows(BlobUploadException::class.java) { client.redeemDownloadUrl("dl", "t") }
    }
}
