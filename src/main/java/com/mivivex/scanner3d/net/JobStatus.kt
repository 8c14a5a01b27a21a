/*
 * Decodes a job status reply; only job_id and status are required, and the other fields take their
 * defaults when absent.
 */
package com.mivivex.scanner3d.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JobStatus(
    @SerialName("job_id") val jobId: String,
    val status: String,
    val step: String = "",
    val progress: Int = 0,
    @SerialName("image_count") val imageCount: Int = 0,
    @SerialName("result_files") val resultFiles: List<String> = emptyList(),
    val created: String = "",
) {
    val isDone: Boolean get() = status == "done"
    val isFailed: Boolean get() = status == "failed"
    /**
     * Terminal means exactly "done" or "failed"; any other status string, including an unknown
     * one, is not terminal.
     */
    val isTerminal: Boolean get() = isDone || isFailed
}
