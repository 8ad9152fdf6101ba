/*
 * Holds one submission's id, note and submission time as an immutable value.
 */
package com.jalnomex.madaqian

data class TaskSubmissionItem(
    val id: String,
    val note: String,
    val submittedAt: String,
)
