/*
 * Holds a task's rule settings as an immutable value, without any progress counts.
 */
package com.jalnomex.madaqian

data class TaskRuleItem(
    val title: String,
    val detail: String,
    val cadence: String,
    val targetCount: Int,
    val rewardMode: String,
    val reward: Double,
    val dueDate: String,
)
