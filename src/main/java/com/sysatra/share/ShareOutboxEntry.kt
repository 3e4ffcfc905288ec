/*
 * One outbox record: its target name and shared media URI string.
 */
package com.sysatra.share

data class ShareOutboxEntry(
    val target: String,
    val mediaUri: String,
)
