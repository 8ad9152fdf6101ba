/*
 * Wraps the task form's state holders in a suspend lambda. When it runs, it builds a TaskDraft
 * from the current field values and passes it to controller.saveTask.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** 把动作状态打包成可在协程里执行的动作。 */
internal fun saveTaskAction(
    controller: FamilyController,
    existing: TaskItem?,
    title: MutableState<String>,
    reward: MutableState<TextFieldValue>,
    cadence: MutableState<String>,
    detail: MutableState<String>,
    category: MutableState<String>,
    target: MutableState<Int>,
    progressive: MutableState<Boolean>
): suspend () -> Unit = suspend {
    // Blank or non-numeric reward text becomes 0.0. The progressive switch selects "progress",
    // otherwise "allOrNothing". id stays null when no existing task is given.
    val draft = TaskDraft(
        title = title.value,
        reward = reward.value.text.toDoubleOrNull() ?: 0.0,
        cadence = cadence.value,
        detail = detail.value,
        category = category.value,
        targetCount = target.value,
        rewardMode = if (progressive.value) "progress" else "allOrNothing",
        id = existing?.id
    )
    controller.saveTask(draft)
}
