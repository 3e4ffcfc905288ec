package com.sysatra.feature.profile

/** Login providers that can be bound from Android. */
object LoginMethodsAndroidPolicy {
    val BINDABLE_PROVIDERS: List<String> = listOf("phone", "wechat")

    /**
     * Result keeps BINDABLE_PROVIDERS order; unknown or duplicate bound providers have no effect.
     */
    fun missingBindableProviders(boundProviders: Collection<String>): List<String> {
        val bound = boundProviders.toSet()
        return BINDABLE_PROVIDERS.filter { it !in bound }
    }
}
