/*
 * Holds what the allowance list needs. Because it implements (LazyListScope) -> Unit, an instance
 * can be passed wherever list content of that type is expected. Each call forwards the captured
 * values and the given scope to allowanceListContent. The state holders are passed as references,
 * so writes made by the list reach whoever owns them.
 */
package com.jalnomex.madaqian

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** 列表内容回调：把捕获的数据连同 [LazyListScope] 交给 [allowanceListContent]。 */
class AllowanceListContent(
    private val controller: FamilyController,
    private val data: DashboardData,
    private val role: UserRole,
    private val editingPlan: MutableState<Boolean>,
    private val openMonth: MutableState<String?>,
    private val step: MutableState<RuleStep>,
    private val addingTask: MutableState<Boolean>,
    private val overview: AllowanceOverview,
    private val estimateTitle: String,
    private val statementMonths: List<String>,
    private val context: Context
) : (LazyListScope) -> Unit {
    /**
     * editingPlan and addingTask are both MutableState<Boolean>, so swapping them here would still
     * compile.
     */
    override fun invoke(listScope: LazyListScope) {
        // The text/list/context order must match allowanceListContent.
        allowanceListContent(controller, data, role, editingPlan, openMonth, step, addingTask, overview, estimateTitle, statementMonths, context, listScope)
    }
}
