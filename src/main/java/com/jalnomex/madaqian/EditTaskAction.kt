/*
 * Stores its task into the shared editing-task state when invoked, so it can be passed as a plain
 * click callback.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState

class EditTaskAction(
    private val task: TaskItem,
    private val editingTask: MutableState<TaskItem?>,
) : () -> Unit {
    override fun invoke() {
        editingTask.value = task
    }
}
