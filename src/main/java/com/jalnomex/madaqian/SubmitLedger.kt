/*
 * Runs the ledger action through runAction, giving it a setter that copies any message into the
 * error state and the dismiss callback.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** 录入确认：把错误写回状态槽。 */
internal suspend fun submitLedger(
    onDismiss: () -> Unit,
    controller: FamilyController,
    due: AllowanceDueInfo?,
    income: MutableState<Boolean>,
    amount: MutableState<TextFieldValue>,
    category: MutableState<String>,
    note: MutableState<String>,
    error: MutableState<String>
) {
    // The action is built per call and reads the fields only when it executes.
    runAction(
        action = addLedgerAction(controller, due, income, amount, category, note),
        setError = { message: String -> error.value = message },
        onDismiss = onDismiss
    )
}
