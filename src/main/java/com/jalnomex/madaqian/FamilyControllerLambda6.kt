package com.jalnomex.madaqian

import org.json.JSONObject

class FamilyControllerLambda6(
    val controller: FamilyController,
    val first: Double,
    val second: Double,
    val count: Int,
    val list: List<*>,
    val third: Double
, val draft: TaskDraft) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        FamilyController.`handleSnapshot$lambda$6`(controller, first, second, count, list, third, draft, json)
    }
}
