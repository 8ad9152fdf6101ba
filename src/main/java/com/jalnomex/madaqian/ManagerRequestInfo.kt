package com.jalnomex.madaqian

/**
 * The open manager handover request; requestedByMe is true when this user asked.
 */
data class ManagerRequestInfo(
    val requesterName: String,
    val requestedByMe: Boolean,
)
