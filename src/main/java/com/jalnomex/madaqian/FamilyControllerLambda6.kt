package com.jalnomex.madaqian

import org.json.JSONObject

class FamilyControllerLambda6(
    val controller: FamilyController,
    val first: Double,
    val second: Double,
    val count: Int,
    val list: List<*>,
    val third: Double
, val draft: TaskDraft?) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        controller.publishAllowanceRulesRoot(controller, first, second, count, list.filterIsInstance<BonusTierItem>(), third, draft, json)
    }
}
