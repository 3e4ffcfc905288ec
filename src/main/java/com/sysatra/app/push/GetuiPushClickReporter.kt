/*
 * Reports a notification click back to Getui when the launching intent carries both gttask and
 * gtaction extras. The report is signed with an MD5 of task ID, client ID and a fresh message ID.
 */
package com.sysatra.app.push

import android.content.Context
import android.content.Intent
import android.util.Log
import com.igexin.sdk.PushManager
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID

object GetuiPushClickReporter {
    fun reportIfNeeded(context: Context, intent: Intent?) {
        val taskId = intent?.getStringExtra("gttask") ?: return
        val action = intent.getStringExtra("gtaction") ?: return
        // Any failure, such as a non-numeric gtaction or an SDK error, is logged as a warning and
        // otherwise ignored.
        runCatching {
            val cid = PushManager.getInstance().getClientid(context.applicationContext)
            val messageId = UUID.randomUUID().toString().replace("-", "")
            val sign = md5Hex(taskId + cid + messageId)
            val actionId = action.toInt()
            val ok = PushManager.getInstance().sendFeedbackMessage(
                context.applicationContext,
                taskId,
                sign,
                actionId,
            )
            Log.d(TAG, "vendor click feedback actionId=$actionId ok=$ok")
        }.onFailure { Log.w(TAG, "vendor click feedback failed: ${it.message}") }
    }

    private fun md5Hex(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(StandardCharsets.UTF_8))
        // BigInteger drops leading zeros, so padStart restores the fixed 32-character form: a
        // digest whose first byte is 0x0f would otherwise print as 31 characters.
        return BigInteger(1, digest).toString(16).padStart(32, '0')
    }

    private const val TAG = "GetuiPushClick"
}
