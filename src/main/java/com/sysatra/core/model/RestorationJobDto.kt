/*
 * Holds one restoration job decoded from JSON whose keys are snake_case, mapped to the Kotlin
 * fields through SerialName, with defaults so optional keys may be omitted. Callers check
 * isTerminal to tell finished jobs apart, and look up artifact paths by name in the artifacts map.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A restoration job.
 */
@Serializable
data class RestorationJobDto(
    val id: String,
    @SerialName("family_id")
    val familyId: String,
    val status: String,
    @SerialName("current_step")
    val currentStep: String,
    val preset: String = "repair",
    val tool: String? = null,
    @SerialName("scan_id")
    val scanId: String? = null,
    @SerialName("parent_job_id")
    val parentJobId: String? = null,
    @SerialName("credits_charged")
    val creditsCharged: Int? = null,
    @SerialName("force_colorize")
    val forceColorize: Boolean = false,
    @SerialName("requested_print_size")
    val requestedPrintSize: String = "4x6",
    @SerialName("input_filename")
    val inputFilename: String = "",
    @SerialName("error_message")
    val errorMessage: String? = null,
    val artifacts: Map<String, String> = emptyMap(),
    @SerialName("created_at")
    val createdAt: String = "",
    @SerialName("updated_at")
    val updatedAt: String = "",
    @SerialName("started_at")
    val startedAt: String? = null,
    @SerialName("completed_at")
    val completedAt: String? = null,
) {
    /**
     * Matches exact lowercase strings, so "failed" is terminal but "Failed" or any other status
     * counts as non-terminal.
     */
    val isTerminal: Boolean get() = status == "succeeded" || status == "failed" || status == "cancelled"

    /** Returns the artifact path stored under the given name, or null if there is none. */
    fun artifactPath(name: String): String? = artifacts[name]
}
