/*
 * Renders the completed task at a given list index as a TaskCard, with an edit action bound to
 * that task.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TasksTabCompletedItem(
    private val items: List<TaskItem>,
    private val controller: FamilyController,
    private val role: UserRole,
    private val data: DashboardData,
    private val editingTask: MutableState<TaskItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; otherwise the lookup throws.
        val item = items[index]


        val canManage = data.canManage
        // remember keyed on item keeps the same EditTaskAction across recompositions until the
        // task at this index changes, so TaskCard receives a stable callback.
        val onEdit = remember(item) { EditTaskAction(item, editingTask) }
        TaskCard(controller, item, role, canManage, onEdit, {})

    }
}
