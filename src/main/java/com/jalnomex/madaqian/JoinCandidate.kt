/*
 * Immutable id and name pair, where isReturning defaults to false when omitted.
 */
package com.jalnomex.madaqian

data class JoinCandidate(
    val id: String,
    val name: String,
    val isReturning: Boolean = false
)
