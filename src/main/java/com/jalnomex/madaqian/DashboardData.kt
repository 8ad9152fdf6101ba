/*
 * Gathers a student's identity, check-ins, monthly reward figures, balance, payout state, tasks,
 * ledger, guardians and access flags into one value.
 */
package com.jalnomex.madaqian

/**
 * Only todayCheckIn, latestCheckIn and pendingPayout may be null; every other field, including
 * each list, must be supplied.
 */
data class DashboardData(
    val studentId: String,
    val studentName: String,
    val studentCode: String,
    val students: List<Pair<String, String>>,
    val todayCheckIn: CheckInData?,
    val latestCheckIn: CheckInData?,
    val checkInDays: Int,
    val daysInMonth: Int,
    val checkInReward: Double,
    val attendanceBonus: Double,
    val temporaryReward: Double,
    val month: String,
    val payoutMonth: String,
    val balance: Double,
    val totalSpent: Double,
    val totalIncome: Double,
    val estimatedDaysLeft: Int,
    val suggestedPayout: Double,
    val payoutStatus: String,
    val pendingPayout: Double?,
    val tasks: List<TaskItem>,
    val ledger: List<LedgerItem>,
    val guardians: List<GuardianItem>,
    val canManage: Boolean,
    val isViewer: Boolean,
)
