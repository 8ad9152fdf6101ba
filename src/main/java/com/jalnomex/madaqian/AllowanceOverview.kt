/*
 * Bundles the allowance amounts, payout day and status flags with the bonus tiers and task rules.
 */
package com.jalnomex.madaqian

data class AllowanceOverview(
    val hasGuardian: Boolean,
    val rulesPublished: Boolean,
    val studentConfirmed: Boolean,
    val baseAmount: Double,
    val checkInBudget: Double,
    val temporaryReward: Double,
    val payoutDay: Int,
    val openingAllowanceAmount: Double?,
    val bonusTiers: List<BonusTierItem>,
    val tasks: List<TaskRuleItem>
)
