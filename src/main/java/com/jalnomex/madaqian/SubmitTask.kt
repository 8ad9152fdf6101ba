/*
 * Runs the task-saving action through runAction, along with a setter that writes any message into
 * the error state and the dismiss callback.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** 保存确认：把错误写回状态槽。 */
internal suspend fun submitTask(
    onDismiss: () -> Unit,
    controller: FamilyController,
    existing: TaskItem?,
    title: MutableState<String>,
    reward: MutableState<TextFieldValue>,
    cadence: MutableState<String>,
    detail: MutableState<String>,
    category: MutableState<String>,
    target: MutableState<Int>,
    progressive: MutableState<Boolean>,
    error: MutableState<String>
) {
    // existing is only used for its id, so null saves a draft without one.
    runAction(
        action = saveTaskAction(controller, existing, title, reward, cadence, detail, category, target, progressive),
        setError = { message: String -> error.value = message },
        onDismiss = onDismiss
    )
}
