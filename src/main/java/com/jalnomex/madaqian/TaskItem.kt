/*
 * Holds one task's rules and progress counts as an immutable value and derives its submit-button
 * label from them; the first matching check wins, so a paused task shows the paused label even
 * when it is achieved or has pending work.
 */
package com.jalnomex.madaqian

data class TaskItem(
    val id: String,
    val title: String,
    val detail: String,
    val category: String,
    val cadence: String,
    val targetCount: Int,
    val reward: Double,
    val rewardMode: String,
    val isActive: Boolean,
    val isAchieved: Boolean,
    val isRecurring: Boolean,
    val approvedCount: Int,
    val pendingCount: Int,
    val completedPeriodCount: Int,
    val eligiblePeriodCount: Int,
    val currentPeriodApprovedCount: Int,
    val currentPeriodPendingCount: Int,
    val currentPeriodTitle: String,
    val dueDate: String,
    val progressText: String,
    val earnedReward: Double,
    val canSubmit: Boolean,
    val pendingSubmissions: List<TaskSubmissionItem>,
) {
    val submitButtonTitle: String
        get() = when {
            !isActive -> "已暂停"
            isAchieved -> "已达标"
            isRecurring && currentPeriodApprovedCount >= targetCount -> "${currentPeriodTitle}已达标"
            // Recurring tasks look only at the current period's pending count, others at the
            // overall one.
            !canSubmit && (if (isRecurring) currentPeriodPendingCount else pendingCount) > 0 -> "等待家长验收"
            !canSubmit -> "本期不可提交"
            cadence == "每日习惯" -> "完成今日任务"
            cadence == "每周目标" -> "报一次本周进度"
            else -> "我完成了一次"
        }
}
