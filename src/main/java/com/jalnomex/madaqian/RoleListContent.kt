/*
 * Captures the role, check-in and dismiss callbacks and state holders, then forwards them with the
 * received scope to roleListContent.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** 列表内容回调：把捕获的数据连同 [LazyListScope] 交给 [roleListContent]。 */
class RoleListContent(
    private val role: UserRole,
    private val controller: FamilyController,
    private val data: DashboardData,
    private val isStudent: Boolean,
    private val onCheckIn: () -> Unit,
    private val checkingIn: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val allowanceReceipt: MutableState<AllowanceDueInfo?>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // onCheckIn and onDismiss are both () -> Unit, so swapping them would compile unnoticed.
        roleListContent(role, controller, data, isStudent, onCheckIn, checkingIn, onDismiss, allowanceReceipt, listScope)
    }
}
