/*
 * Draws one task card inside a lazy list item, fetched by index from the held task list. Each call
 * folds the scope and index change flags into a dirty mask, then either skips or fetches the task.
 * It builds edit and submit callbacks remembered against that task object and passes them to
 * TaskCard with the controller, the role and the dashboard's canManage flag. The callbacks receive
 * the editing and submit state holders given at construction.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class TasksTabCardItem(
    private val items: List<TaskItem>,
    private val controller: FamilyController,
    private val role: UserRole,
    private val data: DashboardData,
    private val editingTaskState: MutableState<TaskItem?>,
    private val submitTaskState: MutableState<TaskItem?>
) {

    /**
     * Needed for the casts of remembered values, which are stored as Any?, to () -> Unit below.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer is asked only when the caller's bits 1-2 carry no scope flag: 4 means
        // changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or
                (if (composer.changed(scope)) 4
                else 2)
        }
        // Index uses bits 4-5 the same way: 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                (if (composer.changed(index)) 32
                else 16)
        }
        // Skip when neither the scope nor the index has changed
        if ((dirty and 0b10010011) != 146 || !composer.skipping) {
            // Paired with traceEventEnd when tracing is active.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // List.get throws if index lies outside items.
            val task = this.items[index]
            // Closed after TaskCard, so groups stay balanced on the recomposing path.
            composer.startReplaceGroup(1696798340)
            val controller = this.controller
            val role = this.role
            val canManage = this.data.canManage

            // Remembered edit callback, recreated when the task instance changes
            composer.startReplaceGroup(886021198)
            val editChanged = composer.changedInstance(task)
            var editAction = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet. changedInstance compares by identity, so
            // a new task object rebuilds the callback even if it is equal to the old one.
            if (editChanged || editAction == Composer.Empty) {
                editAction = EditTaskAction(
                    task,
                    editingTaskState
                )
                composer.updateRememberedValue(editAction)
            }
            val onEdit = editAction as () -> Unit
            composer.endReplaceGroup()

            // Remembered submit callback, recreated when the task instance changes
            composer.startReplaceGroup(886021965)
            // The separate group gives the submit callback its own remembered slot, apart from the
            // edit callback's slot.
            val submitChanged = composer.changedInstance(task)
            var submitAction = composer.rememberedValue()
            if (submitChanged || submitAction == Composer.Empty) {
                submitAction = SubmitTaskAction(
                    task,
                    submitTaskState
                )
                composer.updateRememberedValue(submitAction)
            }
            val onSubmit = submitAction as () -> Unit
            composer.endReplaceGroup()

            TaskCard(
                controller,
                task,
                role,
                canManage,
                onEdit,
                onSubmit,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps this item's previous output.
            composer.skipToGroupEnd()
        }
    }
}
