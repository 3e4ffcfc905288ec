/*
 * Records, in app-private SharedPreferences, which draft tokens have had long-form credits charged
 * and the highest credit amount stored for each. State lives under two keys: a string set of
 * tokens and a JSON map from token to credits. A token counts as charged if it appears under
 * either key. Tokens are trimmed on every read and write, and mark ignores blank tokens.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists long-form credit charge state per server draft token.
 */
@Singleton
class LongformCreditChargedStore
    @Inject
    constructor(
        @ApplicationContext context: Context,
    ) {
        private val prefs =
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            )
        private val json =
            Json {
                ignoreUnknownKeys = true
            }

        fun mark(
            token: String,
            credits: Int,
        ) {
            val trimmed = token.trim()
            if (trimmed.isEmpty()) return
            val tokens = chargedTokens().toMutableSet()
            tokens.add(trimmed)
            val amounts = creditsMap().toMutableMap()
            // Keeps the larger amount: stored 5 then mark(token, 3) keeps 5; mark(token, 8) stores
            // 8.
            amounts[trimmed] = maxOf(amounts[trimmed] ?: 0, credits)
            // Both keys are written in one edit; apply persists it to disk asynchronously.
            prefs
                .edit()
                .putStringSet(TOKENS_KEY, tokens)
                .putString(CREDITS_KEY, json.encodeToString(amounts))
                .apply()
        }

        fun isCharged(token: String): Boolean = chargedTokens().contains(token.trim())

        fun credits(forToken: String): Int {
            val tokenKey = forToken.trim()
            // Unknown tokens yield 0.
            return creditsMap()[tokenKey] ?: 0
        }

        // Tokens recorded in the set plus any token that has a stored credit amount.
        private fun chargedTokens(): Set<String> = (prefs.getStringSet(TOKENS_KEY, emptySet()) ?: emptySet()) + creditsMap().keys

        private fun creditsMap(): Map<String, Int> {
            val raw = prefs.getString(CREDITS_KEY, null) ?: return emptyMap()
            // Unparsable JSON yields an empty map, so credits returns 0 and only tokens in the set
            // count as charged.
            return runCatching { json.decodeFromString<Map<String, Int>>(raw) }.getOrElse { emptyMap() }
        }

        companion object {
            private const val PREFS_NAME = "longform.credit_charged"
            private const val TOKENS_KEY = "longform.credit_charged.tokens"
            private const val CREDITS_KEY = "longform.credit_charged.credits"
        }
    }
