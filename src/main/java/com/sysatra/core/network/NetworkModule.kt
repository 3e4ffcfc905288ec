/*
 * Builds the app's single HTTP stack for Hilt: an OkHttp client, a Retrofit instance on top of it,
 * and the API created from that Retrofit. OkHttp runs application interceptors in the order they
 * are added, so logging sees the caller's request before the other interceptors change it, then
 * the telemetry decorator runs, then the auth step. The auth step adds a bearer token unless the
 * path is an auth endpoint or the caller set the bound-authorization marker, and it always strips
 * that marker. After the response returns, a 403 whose body matches the suspension check raises
 * the suspension signal while a token is held.
 */
package com.sysatra.core.network

import android.content.Context
import com.sysatra.core.datastore.AuthTokenStore
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * Lenient decoding: extra server fields are ignored, nulls or unknown enum values for
     * non-nullable properties fall back to defaults, and null properties are left out when
     * encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * The 60-second call timeout caps the whole call, including redirects and retries, so a slow
     * read cannot run past it.
     */
    private const val CONNECT_TIMEOUT_SECONDS = 15L
    private const val READ_TIMEOUT_SECONDS = 60L
    private const val WRITE_TIMEOUT_SECONDS = 30L
    private const val CALL_TIMEOUT_SECONDS = 60L

    // API base URL, used by Retrofit and by the telemetry decorator; the system property
    // sysatra.api.baseUrl replaces it (e.g. with a local stand-in server).
    private val BASE_URL get() = System.getProperty("sysatra.api.baseUrl") ?: "https://api.photo-service.example/v1/"

    /**
     * Reads the version name once, when the singleton is built, and shares it with every request
     * through the telemetry interceptor.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        tokenStore: AuthTokenStore,
        @ApplicationContext context: Context,
    ): OkHttpClient {
        // BASIC logs only the request and response lines, with no headers or bodies, so the
        // Authorization token added later does not reach the log.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val appVersionName = appVersionName(context)
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .addInterceptor { chain ->
                chain.proceed(ClientTelemetry.decorate(chain.request(), BASE_URL, appVersionName))
            }
            .addInterceptor { chain ->
                val request = chain.request()
                // Auth endpoints are passed through untouched.
                if (request.url.encodedPath.contains("/auth/")) {
                    return@addInterceptor chain.proceed(request)
                }
                // Uses the in-memory token first; otherwise it blocks this OkHttp thread while the
                // stored token is read on the IO dispatcher. Any failure gives null, and the
                // request is sent without Authorization.
                val token = tokenStore.peekAccessToken()
                    ?: runCatching { runBlocking(Dispatchers.IO) { tokenStore.getAccessToken() } }.getOrNull()
                // Only the exact value "1" counts; it means the caller has already supplied its
                // own authorization.
                val authBound = request.header("X-SysaTra-Bound-Authorization") == "1"
                // The marker is removed on every non-auth request, so the server never sees it.
                val cleanedRequest = request.newBuilder()
                    .removeHeader("X-SysaTra-Bound-Authorization")
                    .build()
                // With token "abc" and no marker, the result is "Authorization: Bearer abc",
                // replacing any existing Authorization header; a blank or missing token, or the
                // marker, leaves the request as it is.
                val mutatedRequest = if (!token.isNullOrBlank() && !authBound) {
                    cleanedRequest.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
                } else {
                    cleanedRequest
                }

                val response = chain.proceed(mutatedRequest)
                // The token is checked again after the response, so a token cleared in the
                // meantime suppresses the signal; peekBody reads at most 8,192 bytes without
                // consuming the body the caller will read.
                if (
                    response.code == 403 &&
                    !tokenStore.peekAccessToken().isNullOrBlank() &&
                    AccountSuspension.matchesHttp(403, response.peekBody(8_192L).string())
                ) {
                    AccountSuspensionSignals.mark()
                }
                response
            }
            .build()
    }

    /**
     * Retrofit requires the base URL to end in "/", so any override from the system property must
     * keep that trailing slash.
     */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit {
        val contentType = "application/json".toMediaType()
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
    }

    @Provides
    @Singleton
    fun provideApi(retrofit: Retrofit): SysaTraApi = retrofit.create(SysaTraApi::class.java)
}
