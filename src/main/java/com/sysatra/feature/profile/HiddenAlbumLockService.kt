/*
 * Gates hidden albums behind device authentication with AndroidX BiometricPrompt, which accepts
 * either strong biometrics or the device screen lock. canEvaluate checks whether that combination
 * is usable. authenticate suspends until a prompt callback fires and maps the result to
 * UnlockResult. shouldSkipGate lets callers bypass the gate when it is not required or cannot be
 * shown. findFragmentActivity unwraps a Context to the FragmentActivity that BiometricPrompt
 * needs.
 */
package com.sysatra.feature.profile

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object HiddenAlbumLockService {

    enum class UnlockResult {
        Success,
        Cancelled,
        Unavailable,
        Failed,
    }

    @Suppress("DEPRECATION")
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * True for a device with only a PIN, pattern or password and no biometrics, because
     * DEVICE_CREDENTIAL is part of the set.
     */
    fun canEvaluate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Label naming the unlock method: strong biometrics if available, otherwise the device password. */
    fun biometryLabel(context: Context): String {
        val manager = BiometricManager.from(context)
        return if (manager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
            ) == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            context.getString(R.string.hidden_biometry_biometric)
        } else {
            context.getString(R.string.hidden_biometry_device_password)
        }
    }

    suspend fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
    ): UnlockResult {
        // Returns Unavailable before any prompt is built, so the UI never opens a prompt that
        // cannot succeed.
        if (!canEvaluate(activity)) return UnlockResult.Unavailable
        // Resumes exactly once from a callback; the isActive checks stop a resume after
        // cancellation or after an earlier callback already resumed.
        return suspendCancellableCoroutine { continuation ->
            val executor = ContextCompat.getMainExecutor(activity)
            val prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (continuation.isActive) continuation.resume(UnlockResult.Success)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (!continuation.isActive) return
                        // Tapping back gives ERROR_USER_CANCELED and maps to Cancelled; codes not
                        // listed here, such as a lockout, map to Failed.
                        val outcome = when (errorCode) {
                            BiometricPrompt.ERROR_CANCELED,
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            -> UnlockResult.Cancelled
                            BiometricPrompt.ERROR_HW_UNAVAILABLE,
                            BiometricPrompt.ERROR_NO_BIOMETRICS,
                            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
                            -> UnlockResult.Unavailable
                            else -> UnlockResult.Failed
                        }
                        continuation.resume(outcome)
                    }

                    override fun onAuthenticationFailed() {
                        // Single wrong attempt — let the system prompt retry or error.
                    }
                },
            )
            // No negative button text is set, which the library accepts only because
            // DEVICE_CREDENTIAL is among the allowed authenticators.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build()
            // Registered before authenticate, so cancelling the calling coroutine also dismisses
            // the open prompt.
            continuation.invokeOnCancellation { prompt.cancelAuthentication() }
            prompt.authenticate(promptInfo)
        }
    }

    fun shouldSkipGate(requireBiometric: Boolean, context: Context): Boolean =
        shouldSkipGate(requireBiometric, canEvaluate(context))

    /**
     * Only requireBiometric true with canAuthenticate true shows the gate; (true, false), (false,
     * true) and (false, false) all skip it.
     */
    fun shouldSkipGate(requireBiometric: Boolean, canAuthenticate: Boolean): Boolean =
        !requireBiometric || !canAuthenticate
}

fun Context.findFragmentActivity(): FragmentActivity? {
    var ctx: Context? = this
    // Follows baseContext through wrapper layers, such as themed wrappers, until an activity is
    // found.
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    // Returns null when the chain ends without an activity, for example when starting from the
    // application context.
    return ctx as? FragmentActivity
}
