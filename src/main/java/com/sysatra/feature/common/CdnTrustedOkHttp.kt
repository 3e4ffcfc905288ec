/*
 * Builds one shared OkHttp client whose TLS trust check first runs the platform trust store and,
 * only if that rejects the server chain, retries with certificates from a raw resource appended to
 * the chain. client() builds the instance lazily and caches it. build() puts the custom trust
 * manager into an SSLContext and the OkHttp builder. trustManagerWithBundledIntermediates() takes
 * its certificates from loadBundledIntermediates(). If that list is empty, the plain system trust
 * manager is used unchanged.
 */
package com.sysatra.feature.common

import android.content.Context
import android.util.Log
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * OkHttp client that appends a bundled intermediate certificate only when the
 * standard trust store rejects the server chain.
 */
object CdnTrustedOkHttp {
    private const val TAG = "CdnTrustedOkHttp"

    /**
     * Volatile so the first, unlocked read in client() sees an instance that another thread has
     * fully built.
     */
    @Volatile
    private var client: OkHttpClient? = null

    fun client(context: Context): OkHttpClient {
        client?.let { return it }
        // The second check inside the lock stops two threads that both saw null from each building
        // a client.
        synchronized(this) {
            client?.let { return it }
            return build(context.applicationContext).also { client = it }
        }
    }

    private fun build(context: Context): OkHttpClient {
        val delegate = trustManagerWithBundledIntermediates(context)
        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is offered, and null randomness falls
            // back to the default source.
            init(null, arrayOf(delegate), null)
        }
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, delegate)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build()
    }

    private fun trustManagerWithBundledIntermediates(context: Context): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default CA store.
        factory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the platform provides no X509 trust manager.
        val systemManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val intermediates = loadBundledIntermediates(context)
        if (intermediates.isEmpty()) {
            Log.w(TAG, "no bundled intermediates; using system trust only")
            return systemManager
        }
        return object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                systemManager.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                try {
                    systemManager.checkServerTrusted(chain, authType)
                    return
                } catch (primary: CertificateException) {
                    // Server certificates keep their order and the bundled ones follow them. For
                    // example, a 2-certificate chain plus 1 bundled certificate gives 3 entries.
                    val extended = Array(chain.size + intermediates.size) { index ->
                        if (index < chain.size) chain[index] else intermediates[index - chain.size]
                    }
                    try {
                        systemManager.checkServerTrusted(extended, authType)
                        Log.d(TAG, "trusted after appending ${intermediates.size} intermediate(s)")
                        return
                    } catch (_: CertificateException) {
                        // The retry's own failure is discarded, so callers see the error from the
                        // unmodified chain.
                        throw primary
                    }
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                systemManager.acceptedIssuers
        }
    }

    private fun loadBundledIntermediates(context: Context): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        return buildList {
            runCatching {
                // Any failure here is logged and leaves the list empty, which makes the client use
                // system trust only.
                context.resources.openRawResource(R.raw.digicert_ee_dv_g2).use { input ->
                    add(factory.generateCertificate(input) as X509Certificate)
                }
            }.onFailure { error ->
                Log.e(TAG, "failed to load digicert_ee_dv_g2: ${error.message}")
            }
        }
    }
}
