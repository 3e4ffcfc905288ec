package com.sysatra.feature.auth

import android.content.Context
import com.sysatra.core.datastore.AuthSessionEventStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.SysaTraApi
import com.sysatra.core.network.SysaTraRepository
import java.lang.reflect.Proxy
import okhttp3.OkHttpClient

/**
 * The app's SysaTraRepository over an API whose endpoints answer from [answers], keyed by the
 * SysaTraApi method name; [calls] records each call with its request body.
 */
class TestBackend(context: Context) {
    val answers = mutableMapOf<String, (Array<Any?>) -> Any?>()
    val calls = mutableListOf<Pair<String, Any?>>()
    val tokenStore = AuthTokenStore(context)

    private val api = Proxy.newProxyInstance(SysaTraApi::class.java.classLoader, arrayOf(SysaTraApi::class.java)) { _, method, args ->
        // A suspend endpoint that returns at once hands its value back without suspending.
        val arguments = args ?: emptyArray()
        calls += method.name to arguments.lastOrNull { it !is kotlin.coroutines.Continuation<*> }
        val answer = answers[method.name] ?: error("unexpected call ${method.name}")
        answer(arguments)
    } as SysaTraApi

    val repository = SysaTraRepository(api, tokenStore, AuthSessionEventStore(context), BlobUploadClient(OkHttpClient()))
}
