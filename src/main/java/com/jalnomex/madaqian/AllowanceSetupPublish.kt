/*
 * Turns the allowance setup form state into a single publish call on the controller, with an
 * optional task draft and three bonus tiers. API failures go into the shared error text instead of
 * being thrown.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal suspend fun allowanceSetupPublish(
    controller: FamilyController,
    initialAmount: MutableState<TextFieldValue>,
    baseAmount: MutableState<TextFieldValue>,
    checkInAmount: MutableState<TextFieldValue>,
    payoutDay: MutableState<Int>,
    bonus90: MutableState<TextFieldValue>,
    bonus95: MutableState<TextFieldValue>,
    bonus100: MutableState<TextFieldValue>,
    addingTask: MutableState<Boolean>,
    taskTitle: MutableState<String>,
    taskReward: MutableState<TextFieldValue>,
    cadence: MutableState<String>,
    taskDetail: MutableState<String>,
    taskCategory: MutableState<String>,
    targetCount: MutableState<Int>,
    progressiveReward: MutableState<Boolean>,
    errorText: MutableState<String>,
) {
    try {
        // A draft is built only when adding a task is on; otherwise null is passed and the rules
        // publish without a task.
        val task = if (addingTask.value) {
            TaskDraft(
                title = taskTitle.value,
                reward = taskReward.value.text.toDoubleOrNull() ?: 0.0,
                cadence = cadence.value,
                detail = taskDetail.value,
                category = taskCategory.value,
                targetCount = targetCount.value,
                rewardMode = if (progressiveReward.value) "progress" else "allOrNothing",
            )
        } else {
            null
        }
        controller.publishAllowanceRules(
            initialReceivedAmount = initialAmount.value.text.toDoubleOrNull() ?: 0.0,
            baseAmount = baseAmount.value.text.toDoubleOrNull() ?: 0.0,
            checkInBudget = checkInAmount.value.text.toDoubleOrNull() ?: 0.0,
            payoutDay = payoutDay.value,
            bonusTiers = listOf(
                BonusTierItem(0.9, bonus90.value.text.toDoubleOrNull() ?: 0.0),
                BonusTierItem(0.95, bonus95.value.text.toDoubleOrNull() ?: 0.0),
                BonusTierItem(1.0, bonus100.value.text.toDoubleOrNull() ?: 0.0),
            ),
            task = task,
        )
    } catch (error: FamilyApiException) {
        // Only FamilyApiException is caught, and its user message replaces the error text; any
        // other exception reaches the caller.
        errorText.value = error.userMessage
    }
}
