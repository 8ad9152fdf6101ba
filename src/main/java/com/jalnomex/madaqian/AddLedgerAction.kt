/*
 * Wraps the ledger form's state holders in a suspend lambda that reads the fields only when it
 * runs and hands them to the controller as one entry.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** 把动作状态打包成可在协程里执行的账目动作。 */
internal fun addLedgerAction(
    controller: FamilyController,
    due: AllowanceDueInfo?,
    income: MutableState<Boolean>,
    amount: MutableState<TextFieldValue>,
    category: MutableState<String>,
    note: MutableState<String>
): suspend () -> Unit = suspend {
    val isIncome = income.value
    // Blank or non-numeric text becomes 0.0: "12.5" gives 12.5, "abc" gives 0.0.
    val amountValue = amount.value.text.toDoubleOrNull() ?: 0.0
    val categoryValue = category.value
    val noteValue = note.value
    // Null when no due info is given.
    val monthKey = due?.monthKey
    controller.addLedgerItem(isIncome, amountValue, categoryValue, noteValue, monthKey)
}
