/*
 * Stores its task into the shared submit-task state when invoked, so it can be passed as a plain
 * click callback.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState

class SubmitTaskAction(
    private val task: TaskItem,
    private val submitTask: MutableState<TaskItem?>,
) : () -> Unit {
    override fun invoke() {
        submitTask.value = task
    }
}
