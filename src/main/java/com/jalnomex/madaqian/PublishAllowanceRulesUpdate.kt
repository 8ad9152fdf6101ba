/*
 * Holds the allowance-rule settings a parent entered and, when invoked with a JSON object, passes
 * them with that JSON to the controller's publishAllowanceRulesRoot.
 */
package com.jalnomex.madaqian

import org.json.JSONObject

class PublishAllowanceRulesUpdate(
    val controller: FamilyController,
    val baseAmount: Double,
    val checkInBudget: Double,
    val payoutDay: Int,
    val bonusTiers: List<BonusTierItem>,
    val startingBalance: Double,
    val draft: TaskDraft?,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        controller.publishAllowanceRulesRoot(controller, baseAmount, checkInBudget, payoutDay, bonusTiers, startingBalance, draft, json)
    }
}
