/*
 * Captures the dashboard's task lists, role, controller and UI state holders. Each invocation
 * forwards them, with the scope it receives, to dashboardListContent. The MutableState holders are
 * shared references, so changes made while building the list are seen by their owner.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** 列表内容回调：把捕获的数据连同 [LazyListScope] 交给 [dashboardListContent]。 */
class DashboardListContent(
    private val data: DashboardData,
    private val active: List<TaskItem>,
    private val reviews: List<Pair<TaskItem, TaskSubmissionItem>>,
    private val completed: List<TaskItem>,
    private val paused: List<TaskItem>,
    private val role: UserRole,
    private val controller: FamilyController,
    private val editingTask: MutableState<TaskItem?>,
    private val submittingTask: MutableState<TaskItem?>,
    private val showCompleted: MutableState<Boolean>,
    private val addingTask: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * active, completed and paused are all List<TaskItem>. editingTask and submittingTask are both
     * MutableState<TaskItem?>. showCompleted and addingTask are both MutableState<Boolean>. A swap
     * within any of these groups would compile unnoticed.
     */
    override fun invoke(listScope: LazyListScope) {
        // Arguments go in constructor order with listScope last.
        dashboardListContent(data, active, reviews, completed, paused, role, controller, editingTask, submittingTask, showCompleted, addingTask, listScope)
    }
}
