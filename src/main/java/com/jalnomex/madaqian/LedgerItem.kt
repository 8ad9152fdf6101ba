/*
 * Immutable ledger entry with a text date, a Double amount and an isIncome flag.
 */
package com.jalnomex.madaqian

data class LedgerItem(
    val id: String,
    val date: String,
    val amount: Double,
    val category: String,
    val note: String,
    val isIncome: Boolean
)
