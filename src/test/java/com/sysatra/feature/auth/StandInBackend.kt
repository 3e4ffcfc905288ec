package com.sysatra.feature.auth

import android.content.Context
import com.sysatra.core.datastore.AuthSessionEventStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.NetworkModule
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.stubs.server.StubServer
import kotlinx.coroutines.runBlocking

/**
 * SysaTraRepository as NetworkModule wires it (the app's OkHttp client, auth interceptor and
 * converters), talking to the stand-in backend on this machine.
 */
class StandInBackend(context: Context) {
    val server: StubServer = Server.instance
    val tokenStore = AuthTokenStore(context)
    private val client = NetworkModule.provideOkHttpClient(tokenStore, context)
    private val api = NetworkModule.provideApi(
        NetworkModule.provideRetrofit(client).newBuilder().baseUrl(server.baseUrl()).build(),
    )
    val repository = SysaTraRepository(api, tokenStore, AuthSessionEventStore(context), BlobUploadClient(client))

    /** Signs [phone] in through the SMS endpoints, as the login sheet does. */
    suspend fun signInWithSms(phone: String) {
        repository.sendSmsCode(phone)
        repository.verifySmsCode(phone, server.lastSmsCode(phone))
    }

    /** Signs [phone] in (mainland digits get +86; a new number unless given) and gives the account's user id. */
    fun signIn(phone: String = freshPhoneDigits()): String = runBlocking {
        signInWithSms(if (phone.startsWith("+")) phone else "+86$phone")
        tokenStore.getUserId()!!
    }

    private object Server {
        // One server for the test run; its users and families persist across tests, so each test
        // takes its own phone numbers.
        val instance: StubServer = StubServer.start(0)
    }

    companion object {
        private var next = 13_800_000_000L

        /**
         * The stand-in server, with the app's base-URL properties pointing at it. Tests that start the
         * app call this before the app's graph is built (from @BeforeClass).
         */
        fun serverForApp(): StubServer = Server.instance.also { server ->
            for (name in listOf("api", "blob", "models", "artifacts", "caption", "persona", "article", "places", "weather")) {
                System.setProperty("sysatra.$name.baseUrl", server.baseUrl())
            }
        }

        /** A mainland number no other test has used. */
        fun freshPhoneDigits(): String = (next++).toString()
    }
}
