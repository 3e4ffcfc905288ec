/*
 * Starts a loopback HTTP server for each test that answers the catalog path with whatever
 * catalogBody holds, and points the downloader at it through a system property. A well-formed but
 * wrong signature and a non-Base64 one each end up in the untrusted list with nothing trusted. The
 * classifier then reports the people goal as Untrusted. A last test reads from a StubServer
 * instead and expects Missing for photos. The property is cleared after each test.
 */
package com.sysatra.app.indexing

import com.sun.net.httpserver.HttpServer
import com.sysatra.core.network.ModelCatalogResult
import com.sysatra.core.network.ModelPackDownloader
import com.sysatra.core.network.ModelPackGoal
import com.sysatra.core.network.ModelPackMatch
import com.sysatra.core.network.ModelPackMatchCheck
import com.sysatra.core.network.ModelPackTrust
import com.sysatra.stubs.server.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The catalog comes from a local stand-in model host. A people pack whose Ed25519 signature does not
 * verify against the trusted key is set aside as untrusted, so the people goal is never downloaded.
 */
class ModelPackSignatureTest {
    private lateinit var server: HttpServer
    private var catalogBody = ""

    @Before
    fun startHost() {
        // Port 0 lets the OS choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The body is read at request time, so each test sets catalogBody before calling
        // catalog().
        server.createContext("/v1/models/catalog") { exchange ->
            val bytes = catalogBody.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length sent is the byte count of the encoded body, which matches what is
            // written.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Sends catalog requests to this server's chosen port.
        System.setProperty("sysatra.models.baseUrl", "http://127.0.0.1:${server.address.port}/v1/")
    }

    @After
    fun stopHost() {
        // Cleared before stopping, so no later test reaches a port that is already closed.
        System.clearProperty("sysatra.models.baseUrl")
        server.stop(0)
    }

    /**
     * Uses the trusted key id, so any refusal can only come from the signature value itself.
     */
    private fun peoplePack(signature: String) = """
        {"packs": [{
          "pack_id": "people-1", "platform": "android", "format": "tflite",
          "min_app_version": "1.0.0", "min_os_version": "26",
          "models": [{"model_id": "sface0204", "semantic_version": "sface-2021dec-fp32",
                      "resource_version": "opencv-zoo-sface-tflite-fp32-v1",
                      "interface_version": "rgb112-nhwc-128-v1"}],
          "files": [{"path": "sface0204/sface0204.tflite", "byte_size": 4,
                     "sha256": "${"0".repeat(64)}", "url": "http://127.0.0.1:1/never"}],
          "signature": {"key_id": "${ModelPackTrust.KEY_ID}", "value": "$signature"}
        }]}
    """.trimIndent()

    /**
     * The cast makes the test fail at once if the host answer is anything other than Ok.
     */
    private fun catalog(): ModelCatalogResult.Ok =
        ModelPackDownloader().catalog("1.0.7", 35) as ModelCatalogResult.Ok

    @Test
    fun packWithForgedSignatureIsRefused() {
        // 64 bytes of value 7 encode to valid Base64 of Ed25519 signature length, yet do not
        // verify.
        catalogBody = peoplePack(Base64.getEncoder().encodeToString(ByteArray(64) { 7 }))
        val result = catalog()
        assertTrue(result.trusted.isEmpty())
        assertEquals(listOf("people-1"), result.untrusted.map { it.packId })
        assertEquals(
            ModelPackMatch.Untrusted,
            ModelPackMatchCheck.classify(ModelPackGoal.People, result.trusted, result.untrusted),
        )
    }

    @Test
    fun packWithMalformedSignatureIsRefused() {
        // An unparsable signature is refused like a wrong one instead of failing the whole
        // catalog.
        catalogBody = peoplePack("not base64 at all")
        val result = catalog()
        assertTrue(result.trusted.isEmpty())
        assertEquals(1, result.untrusted.size)
    }

    @Test
    fun theStandInBackendServesNoPacks() {
        // Port 0 picks a free port again; the finally block stops the server even when an
        // assertion fails.
        val backend = StubServer.start(0)
        try {
            System.setProperty("sysatra.models.baseUrl", backend.baseUrl())
            val result = catalog()
            // With both trusted and untrusted lists empty, the classifier reports Missing rather
            // than Untrusted.
            assertEquals(
                ModelPackMatch.Missing,
                ModelPackMatchCheck.classify(ModelPackGoal.Photos, result.trusted, result.untrusted),
            )
        } finally {
            backend.stop()
        }
    }
}
