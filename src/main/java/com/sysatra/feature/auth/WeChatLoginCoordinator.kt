/*
 * Runs a WeChat sign-in as a state machine published through uiState. start authorizes with the
 * WeChat provider and exchanges the code with the repository, which either persists a session or
 * moves to NeedsPhone with a temporary token. submitPhone binds a phone with an SMS code; this can
 * log in or reach Conflict, where confirmMerge either merges into the existing account or creates
 * a new one. The token, the pending phone and code, and both callbacks are mutable fields shared
 * across these calls, so each later step relies on values stored by an earlier one. bindCredential
 * is a separate one-shot path that never touches uiState.
 */
package com.sysatra.feature.auth

import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.auth.wechat.WeChatAuthException
import com.sysatra.feature.auth.wechat.WeChatAuthProvider
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * As a singleton, the fields below persist between screens until reset clears them or a new flow
 * starts after Done.
 */
@Singleton
class WeChatLoginCoordinator @Inject constructor(
    private val repository: SysaTraRepository,
    private val weChatAuth: WeChatAuthProvider,
    private val deviceIdProvider: DeviceIdProvider,
) {
    private val _uiState = MutableStateFlow(WeChatLoginUiState())
    val uiState: StateFlow<WeChatLoginUiState> = _uiState.asStateFlow()

    /**
     * Each beginIfNeeded or prepareRetry call replaces these, so only the most recently registered
     * callbacks fire.
     */
    private var onLoggedInCallback: (() -> Unit)? = null
    private var onCancelledCallback: (() -> Unit)? = null
    /**
     * Set only by a needs_phone_binding exchange or a renewed token on phone_conflict; while it is
     * null, submitPhone and confirmMerge go to Failed with NotConfigured.
     */
    private var tempToken: String? = null
    /**
     * Saved on phone_conflict so confirmMerge can resend the same phone and code.
     */
    private var pendingPhone: String? = null
    private var pendingCode: String? = null

    fun isWeChatAvailable(): Boolean = weChatAuth.isAvailable

    fun reset() {
        tempToken = null
        pendingPhone = null
        pendingCode = null
        onLoggedInCallback = null
        onCancelledCallback = null
        _uiState.value = WeChatLoginUiState()
    }

    suspend fun beginIfNeeded(
        onLoggedIn: () -> Unit,
        onCancelled: () -> Unit = {},
    ) {
        // A finished flow is cleared so that a later sign-in begins fresh; the callbacks are
        // overwritten just below.
        if (_uiState.value.step == WeChatLoginStep.Done) {
            tempToken = null
            pendingPhone = null
            pendingCode = null
            _uiState.value = WeChatLoginUiState()
        }
        onLoggedInCallback = onLoggedIn
        onCancelledCallback = onCancelled
        // Only start a new authorization when no flow is already in progress.
        when {
            // A user returning to phone entry with a live token stays there instead of being sent
            // through authorization again.
            _uiState.value.step == WeChatLoginStep.NeedsPhone && tempToken != null -> return
            // Any other step except Idle or Failed, including NeedsPhone without a token, means
            // work or a choice is pending, so nothing restarts.
            _uiState.value.step != WeChatLoginStep.Idle &&
                _uiState.value.step != WeChatLoginStep.Failed -> return
            else -> start()
        }
    }

    fun prepareRetry(onLoggedIn: () -> Unit) {
        onLoggedInCallback = onLoggedIn
        tempToken = null
        pendingPhone = null
        pendingCode = null
        // The whole state is replaced, which drops the error and nickname and shows Authorizing
        // before startAfterRetry runs; onCancelledCallback is left unchanged.
        _uiState.update { WeChatLoginUiState(step = WeChatLoginStep.Authorizing) }
    }

    suspend fun startAfterRetry() {
        start()
    }

    private suspend fun start() {
        try {
            _uiState.update { it.copy(step = WeChatLoginStep.Authorizing, error = null) }
            val code = weChatAuth.authorize()
            _uiState.update { it.copy(step = WeChatLoginStep.Exchanging) }
            val response = repository.wechatExchange(code, deviceIdProvider.deviceId())
            when (response.status) {
                "logged_in" -> {
                    val session = response.asSession()
                        ?: throw WeChatAuthException.Failed("invalid login response")
                    // The session is persisted before the step becomes Done and the callback
                    // fires.
                    repository.persistWeChatSession(session)
                    _uiState.update { it.copy(step = WeChatLoginStep.Done) }
                    onLoggedInCallback?.invoke()
                }
                "needs_phone_binding" -> {
                    val token = response.wechatTempToken
                        ?: throw WeChatAuthException.Failed("missing temp token")
                    tempToken = token
                    _uiState.update {
                        it.copy(
                            step = WeChatLoginStep.NeedsPhone,
                            wechatNickname = response.wechatProfile?.nickname,
                        )
                    }
                }
                else -> fail(WeChatAuthException.Failed("unknown status: ${response.status}"))
            }
        } catch (_: WeChatAuthException.Cancelled) {
            // The callback is captured first because reset nulls the field, so a cancel returns to
            // Idle instead of Failed.
            val cancelledCallback = onCancelledCallback
            reset()
            cancelledCallback?.invoke()
        } catch (e: Exception) {
            // This also catches the Failed thrown above for a missing session or token.
            fail(e)
        }
    }

    suspend fun submitPhone(phoneE164: String, smsCode: String) {
        val token = tempToken ?: run {
            fail(WeChatAuthException.NotConfigured)
            return
        }
        _uiState.update { it.copy(step = WeChatLoginStep.Completing, error = null) }
        try {
            val response = repository.wechatBindPhone(token, phoneE164, smsCode)
            when (response.status) {
                "logged_in" -> {
                    val session = response.asSession()
                        ?: throw WeChatAuthException.Failed("invalid login response")
                    repository.persistWeChatSession(session)
                    _uiState.update { it.copy(step = WeChatLoginStep.Done) }
                    onLoggedInCallback?.invoke()
                }
                "phone_conflict" -> {
                    // The old token is kept unless the server sends a renewed one.
                    response.wechatTempTokenRenewed?.let { tempToken = it }
                    pendingPhone = phoneE164
                    pendingCode = smsCode
                    _uiState.update {
                        it.copy(
                            step = WeChatLoginStep.Conflict,
                            conflictSummary = response.existingUser,
                        )
                    }
                }
                else -> fail(WeChatAuthException.Failed("unknown status: ${response.status}"))
            }
        } catch (e: Exception) {
            // A bind error returns to NeedsPhone with a message rather than Failed, so the same
            // token can be retried; an unknown status goes through fail instead.
            _uiState.update {
                it.copy(
                    step = WeChatLoginStep.NeedsPhone,
                    error = authUiErrorOf(e),
                )
            }
        }
    }

    suspend fun confirmMergeIntoExisting() {
        // With no conflict summary this sends null, exactly as confirmCreateNew does.
        confirmMerge(targetUserId = _uiState.value.conflictSummary?.userId)
    }

    suspend fun confirmCreateNew() {
        confirmMerge(targetUserId = null)
    }

    fun returnToPhoneVerification() {
        // Clearing the code makes confirmMerge fail with NotConfigured until submitPhone stores a
        // new one.
        pendingCode = null
        _uiState.update {
            it.copy(step = WeChatLoginStep.NeedsPhone, error = null)
        }
    }

    /**
     * If any of the three stored values is missing, the flow moves to Failed without calling the
     * server.
     */
    private suspend fun confirmMerge(targetUserId: String?) {
        val token = tempToken ?: run {
            fail(WeChatAuthException.NotConfigured)
            return
        }
        val phone = pendingPhone ?: run {
            fail(WeChatAuthException.NotConfigured)
            return
        }
        val code = pendingCode ?: run {
            fail(WeChatAuthException.NotConfigured)
            return
        }
        _uiState.update { it.copy(step = WeChatLoginStep.Completing, error = null) }
        try {
            repository.wechatConfirmMerge(
                token,
                phone,
                code,
                targetUserId,
            )
            _uiState.update { it.copy(step = WeChatLoginStep.Done) }
            onLoggedInCallback?.invoke()
        } catch (e: Exception) {
            // On error the user stays on Conflict with a message and can pick an option again.
            _uiState.update {
                it.copy(
                    step = WeChatLoginStep.Conflict,
                    error = authUiErrorOf(e),
                )
            }
        }
    }

    suspend fun bindCredential(): WeChatBindResult = try {
        val code = weChatAuth.authorize()
        repository.bindWeChatCredential(code)
        WeChatBindResult.Success
    } catch (_: WeChatAuthException.Cancelled) {
        WeChatBindResult.Failed(AuthUiError.WeChatCancelled)
    } catch (e: Exception) {
        WeChatBindResult.Failed(authUiErrorOf(e))
    }

    private fun fail(error: Exception) {
        _uiState.update {
            it.copy(step = WeChatLoginStep.Failed, error = authUiErrorOf(error))
        }
    }
}

/**
 * Only spaces and hyphens are removed, and the order of checks matters: "138 0013-8000" becomes 11
 * characters starting with 1, giving "+8613800138000", while "8613800138000" (13 characters) only
 * gets a leading "+". Any other "+" number of at least 10 characters is kept as is.
 */
fun normalizePhoneE164(raw: String): String? {
    val s = raw.trim().replace(" ", "").replace("-", "")
    return when {
        s.startsWith("+86") && s.length == 14 -> s
        s.startsWith("86") && s.length == 13 -> "+$s"
        s.length == 11 && s.startsWith("1") -> "+86$s"
        s.startsWith("+") && s.length >= 10 -> s
        else -> null
    }
}

/**
 * Groups as 3-4-4 after cutting to 11 characters, so "13800138000" becomes "138 0013 8000" and
 * "13800" becomes "138 00"; non-digits are not removed.
 */
fun formatPhoneDigits(digits: String): String {
    val d = digits.take(11)
    return when {
        d.length <= 3 -> d
        d.length <= 7 -> "${d.take(3)} ${d.drop(3)}"
        else -> "${d.take(3)} ${d.substring(3, 7)} ${d.drop(7)}"
    }
}
