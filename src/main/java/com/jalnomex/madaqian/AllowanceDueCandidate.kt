/*
 * Holds one month's allowance rule: its source month, payout day and expected amount.
 */
package com.jalnomex.madaqian

data class AllowanceDueCandidate(
    val sourceMonth: String,
    val payoutDay: Int,
    val expectedAmount: Double
)
