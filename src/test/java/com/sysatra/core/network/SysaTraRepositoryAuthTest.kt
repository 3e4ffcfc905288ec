/*
 * Sends requests through the repository and the OkHttp client that NetworkModule builds, against a
 * JDK HttpServer that records the method, path, Authorization header and body of each call. Before
 * each test a session with an expired access token and refresh token "refresh-1" is stored. A 401
 * from the server should then trigger a refresh and a retry of the call, and the refresh answer
 * each test scripts decides whether the session is rotated, cleared, or kept with a suspension
 * signal. The client's header interceptor and the rules in AccountSuspension and
 * AuthRefreshSessionPolicy are checked directly as well.
 */
package com.sysatra.core.network

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sysatra.core.datastore.AuthSessionEventStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.FamilySummary
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The repository and its OkHttp client as NetworkModule wires them, against a local HTTP server
 * that the sysatra.api.baseUrl property points the app at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysaTraRepositoryAuthTest {
    private lateinit var tokenStore: AuthTokenStore
    private lateinit var client: OkHttpClient
    private lateinit var repository: SysaTraRepository

    @Before
    fun setUp() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        tokenStore = AuthTokenStore(context)
        // The repository and the direct calls below use this same client, so its interceptors and
        // refresh handling apply to both.
        client = NetworkModule.provideOkHttpClient(tokenStore, context)
        val api = NetworkModule.provideApi(NetworkModule.provideRetrofit(client))
        repository = SysaTraRepository(api, tokenStore, AuthSessionEventStore(context), BlobUploadClient(client))
        // The server accepts only "Bearer fresh-access", so every call with this stored token
        // first gets a 401.
        tokenStore.saveSession("expired-access", "refresh-1", "user-1", null)
        // The suspension signal is process-wide and is reset so a signal from an earlier test is
        // not seen here.
        AccountSuspensionSignals.clear()
        requests.clear()
        // By default the refresh succeeds and rotates both tokens; some tests replace this before
        // making their call.
        refreshAnswer = 200 to """{"access_token":"fresh-access","refresh_token":"refresh-2"}"""
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        val addresses = repository.listAddresses()

        assertEquals(listOf("Home"), addresses.map { it.recipientName })
        assertEquals(
            listOf(
                "GET /v1/me/addresses Bearer expired-access",
                // Auth endpoints go out without the stored token.
                "POST /v1/auth/refresh null",
                "GET /v1/me/addresses Bearer fresh-access",
            ),
            requests.map { it.substringBefore(" |") },
        )
        // The refresh body carries the stored refresh token.
        assertTrue(requests[1].endsWith("""| {"refresh_token":"refresh-1"}"""))
        assertEquals("fresh-access", tokenStore.getAccessToken())
        // Both rotated tokens are saved, which the retried call relies on.
        assertEquals("refresh-2", tokenStore.getRefreshToken())
    }

    @Test
    fun expiredTokenIsRefreshedForAFamilyRestorationJob() = runBlocking {
        // The restoration-job path also answers 401 to the expired token, so the refresh has to
        // work for family-scoped calls too.
        tokenStore.saveFamily(FamilySummary("fam-1", "Home", "AB12CD", 1))

        assertEquals("done", repository.getRestorationJob("job-1").status)
        assertEquals("fresh-access", tokenStore.getAccessToken())
    }

    @Test
    fun rejectedRefreshClearsTheSession() = runBlocking {
        // The refresh itself is rejected, so no retry can succeed.
        refreshAnswer = 401 to """{"error":"invalid token"}"""
        try {
            repository.listAddresses()
            fail("a rejected refresh must fail the call")
        } catch (e: ApiException) {
            // The call fails with 401.
            assertEquals(401, e.code)
        }
        assertNull(tokenStore.getAccessToken())
        assertFalse(AccountSuspensionSignals.isActive)
    }

    @Test
    fun suspendedRefreshKeepsTheSessionAndSignals() = runBlocking {
        // The refresh is refused with a suspension message.
        refreshAnswer = 403 to """{"error":"Account suspended"}"""
        try {
            repository.listAddresses()
            fail("a suspended account must fail the call")
        } catch (e: ApiException) {
            // The caller still sees the 401, not the refresh's 403.
            assertEquals(401, e.code)
        }
        // The expired token is left in place, unlike a rejected refresh, which clears it.
        assertEquals("expired-access", tokenStore.getAccessToken())
        assertTrue(AccountSuspensionSignals.isActive)
    }

    @Test
    fun interceptorSetsTheStoredTokenUnlessTheCallerBoundItsOwn() {
        // Sends the request through the shared client and returns the line the server recorded for
        // it.
        fun send(bound: Boolean): String {
            val request = Request.Builder()
                .url("${baseUrl}me/addresses")
                .header("Authorization", "Bearer caller-token")
                .apply { if (bound) header("X-SysaTra-Bound-Authorization", "1") }
                .build()
            client.newCall(request).execute().close()
            return requests.last()
        }
        // Without the marker, the interceptor replaces the caller's header with the stored token.
        assertTrue(send(bound = false).startsWith("GET /v1/me/addresses Bearer expired-access |"))
        // The marker keeps the caller's header and is itself never sent.
        assertTrue(send(bound = true).startsWith("GET /v1/me/addresses Bearer caller-token | marker=null"))
    }

    @Test
    fun suspendedResponseWhileSignedInIsSignalled() {
        // The interceptor attaches the stored token, and the server answers 403 with a suspension
        // message.
        val request = Request.Builder().url("${baseUrl}me/suspended").build()
        client.newCall(request).execute().use { assertEquals(403, it.code) }
        assertTrue(AccountSuspensionSignals.isActive)
    }

    @Test
    fun accountSuspensionRules() {
        // The match ignores case, finds the words inside longer text, and applies only to 403.
        assertTrue(AccountSuspension.matchesHttp(403, "Error: ACCOUNT SUSPENDED for review"))
        assertFalse(AccountSuspension.matchesHttp(401, "account suspended"))
        assertFalse(AccountSuspension.matchesHttp(403, null))
        // A 403 that still says suspended means the account is still suspended; a 401 saying
        // revoked means the session is invalid; a bare "expired" settles neither.
        assertEquals(AccountSuspensionProbe.StillSuspended, AccountSuspension.probeOutcome(403, "account suspended"))
        assertEquals(AccountSuspensionProbe.SessionInvalid, AccountSuspension.probeOutcome(401, "Token revoked"))
        assertEquals(AccountSuspensionProbe.Inconclusive, AccountSuspension.probeOutcome(401, "expired"))
        val suspended = ApiException(403, "forbidden", isAccountSuspended = true)
        // The suspension flag is found even when the ApiException is wrapped as the cause of
        // another exception.
        assertTrue(AccountSuspension.matchesThrowable(RuntimeException(suspended)))
        // A suspension never clears the session; any other 401 or 403 does.
        assertFalse(AuthRefreshSessionPolicy.shouldClearSessionOnRefreshFailure(suspended))
        assertTrue(AuthRefreshSessionPolicy.shouldClearSessionOnRefreshFailure(ApiException(403, "forbidden")))
        // A 500 says nothing about the session, so it is kept.
        assertFalse(AuthRefreshSessionPolicy.shouldClearSessionOnRefreshFailure(ApiException(500, "oops")))
    }

    companion object {
        /**
         * One server serves every test in the class; it is started and stopped once, in the class
         * hooks.
         */
        private lateinit var server: HttpServer
        private lateinit var baseUrl: String

        /** "METHOD path Authorization | body or marker" of each request, in order. */
        private val requests = CopyOnWriteArrayList<String>()

        /**
         * Written by test code and read by the server's handler thread, so it is volatile.
         */
        @Volatile
        private var refreshAnswer: Pair<Int, String> = 200 to ""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/v1/") { exchange -> answer(exchange) }
            server.start()
            baseUrl = "http://127.0.0.1:${server.address.port}/v1/"
            // Read by NetworkModule when it is first used.
            System.setProperty("sysatra.api.baseUrl", baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop(0)
            System.clearProperty("sysatra.api.baseUrl")
        }

        private fun answer(exchange: HttpExchange) {
            val path = exchange.requestURI.path
            val auth = exchange.requestHeaders.getFirst("Authorization")
            val body = exchange.requestBody.readBytes().decodeToString()
            val marker = exchange.requestHeaders.getFirst("X-SysaTra-Bound-Authorization")
            // The marker is logged only when the request body is empty, so marker=null in a log
            // line means the header never reached the server.
            requests += "${exchange.requestMethod} $path $auth | ${body.ifEmpty { "marker=$marker" }}"
            val (code, text) = when (path) {
                "/v1/auth/refresh" -> refreshAnswer
                "/v1/me/suspended" -> 403 to """{"error":"account suspended"}"""
                "/v1/families/fam-1/restoration-jobs/job-1" ->
                    if (auth == "Bearer fresh-access") 200 to """{"id":"job-1","family_id":"fam-1","status":"done","current_step":"done"}""" else 401 to """{"error":"token expired"}"""
                "/v1/me/addresses" ->
                    if (auth == "Bearer fresh-access") {
                        200 to """{"items":[{"id":"a1","recipient_name":"Home","phone":"1","province":"P","city":"C","district":"D","line1":"L"}]}"""
                    } else {
                        401 to """{"error":"token expired"}"""
                    }
                else -> 404 to "{}"
            }
            val bytes = text.encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Every answer has a JSON content type and an exact length, including the empty
            // refresh body default.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
