/*
 * Renders an allowance-due card as a lazy list item and records the tapped entry in caller-owned
 * state.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.HomeTabAllowanceDueItem(
    due: AllowanceDueInfo,
    role: UserRole,
    allowanceReceipt: MutableState<AllowanceDueInfo?>,
) {
    // Rebuilt only when due changes; tapping writes this due into allowanceReceipt for observers
    // of that state.
    val onClick = remember(due) { { allowanceReceipt.value = due } }
    AllowanceDueCard(due = due, role = role, onClick = onClick)
}
