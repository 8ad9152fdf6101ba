/*
 * Holds one income entry. Entries marked as opening funds are left out of allowance sums.
 */
package com.jalnomex.madaqian

data class AllowanceIncomeRecord(
    val date: String,
    val amount: Double,
    val allowanceMonth: String?,
    val isOpeningFunds: Boolean
)
