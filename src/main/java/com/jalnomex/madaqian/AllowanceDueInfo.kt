/*
 * Describes an underpaid allowance month. The remaining amount never drops below zero, and a month
 * counts as partial once something is received while more than 0.005 is still owed.
 */
package com.jalnomex.madaqian

import java.time.LocalDate

data class AllowanceDueInfo(
    val monthKey: String,
    val dueDate: LocalDate,
    val expectedAmount: Double,
    val receivedAmount: Double
) {
    val remainingAmount: Double get() = (expectedAmount - receivedAmount).coerceAtLeast(0.0)
    val isPartial: Boolean get() = receivedAmount > 0 && remainingAmount > 0.005
}
