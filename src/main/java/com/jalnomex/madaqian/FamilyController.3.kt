package com.jalnomex.madaqian

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class FamilyController {
    fun allowanceOverview(statementMonth: String? = null): AllowanceOverview? {
        val root = getSnapshot() ?: return null
        val student = statementStudent(root, statementMonth) ?: return null
        val plan = student.optJSONObject("plan") ?: JSONObject()
        val tasks = student.optJSONArray("tasks") ?: JSONArray()
        val incomes = student.optJSONArray("incomes") ?: JSONArray()
        // The initial allowance is the first 生活费 income whose note contains 初始资金. Later matches
        // are ignored.
        val initialAllowance = (0 until incomes.length()).map { incomes.getJSONObject(it) }.firstOrNull {
            it.optString("category") == "生活费" && it.optString("note").contains("初始资金")
        }
        // True when at least one guardian is no longer pending.
        val hasGuardian = root.optJSONArray("guardians")
            ?.let { array -> (0 until array.length()).any { !isPendingGuardian(array.getJSONObject(it).optString("userID")) } } == true
        // A payoutDay of 0 is kept as is. Any other value is clamped to 1..28, so 31 becomes 28.
        return AllowanceOverview(
            hasGuardian,
            rulesPublished = student.optBoolean("rulesPublished"),
            studentConfirmedRules = student.optBoolean("studentConfirmedRules"),
            baseAmount = plan.optDouble("baseAmount", 0.0),
            checkInBudget = plan.optDouble("checkInBudget", 0.0),
            temporaryReward = plan.optDouble("temporaryReward", 0.0),
            payoutDay = plan.optInt("payoutDay", 1).let { day -> if (day == 0) 0 else day.coerceIn(1, 28) },
            initialAllowance = initialAllowance?.optDouble("amount"),
            bonusTiers = plan.optJSONArray("bonusTiers")?.let { tiers -> (0 until tiers.length()).map { tiers.getJSONObject(it) } }?.map {
                BonusTierItem(it.optDouble("threshold"), it.optDouble("reward"))
            } ?: emptyList(),
            taskRules = (0 until tasks.length()).map { tasks.getJSONObject(it) }.map {
                TaskRuleItem(
                    it.optString("title"),
                    it.optString("detail"),
                    it.optString("cadence"),
                    it.optInt("targetCount", 1).coerceAtLeast(1),
                    it.optString("rewardMode", "progress"),
                    it.optDouble("reward", 0.0),
                    it.optString("dueDate")
                )
            }
        )
    }

    /**
     * The default today is the date in the Asia/Shanghai zone, and the default id is read from
     * dashboard() at call time.
     */
    fun allowanceDue(
        id: String? = dashboard()?.studentId,
        today: LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    ): AllowanceDueInfo? {
        val root = getSnapshot() ?: return null
        val studentId = id ?: return null
        val student = child(root, studentId) ?: return null
        val history = student.optJSONArray("allowanceHistory") ?: JSONArray()
        val incomes = student.optJSONArray("incomes") ?: JSONArray()
        return calculateAllowanceDue(
            statements = (0 until history.length()).map { history.getJSONObject(it) }.map {
                AllowanceDueCandidate(
                    monthKey = it.optString("monthKey"),
                    payoutDay = it.optJSONObject("plan")?.optInt("payoutDay", 1) ?: 1,
                    amount = statementAmount(it)
                )
            },
            incomes = (0 until incomes.length()).map { incomes.getJSONObject(it) }.filter {
                it.optString("category") == "生活费"
            }.map {
                // A blank month or the literal text "null" means the income has no source month.
                val month = it.optString("allowanceMonth")
                AllowanceIncomeRecord(
                    date = it.optString("date"),
                    amount = it.optDouble("amount"),
                    sourceMonth = month.takeIf { value -> value.isNotBlank() && value != "null" },
                    isInitialAllowance = it.optString("note").contains("初始资金")
                )
            },
            today = today
        )
    }

    private fun statementAmount(statement: JSONObject): Double {
        val plan = statement.optJSONObject("plan") ?: JSONObject()
        // Clamp the check-in ratio to 0..1, and treat daysInMonth as at least 1 so a zero or
        // missing value cannot divide by zero. For example, 15 check-in days of 30 gives 0.5.
        val checkInRatio = (statement.optInt("checkInDays", 0).toDouble() /
            statement.optInt("daysInMonth", 1).coerceAtLeast(1)).coerceIn(0.0, 1.0)
        val tiers = plan.optJSONArray("bonusTiers") ?: JSONArray()
        // Only the highest threshold reached pays out; tiers do not add up. With tiers 0.5→10 and
        // 0.8→30, a ratio of 0.85 earns 30.
        val bestTierReward = (0 until tiers.length()).map { tiers.getJSONObject(it) }
            .filter { checkInRatio >= it.optDouble("threshold") }
            .maxByOrNull { it.optDouble("threshold") }
            ?.optDouble("reward") ?: 0.0
        val statementMonth = statement.optString("monthKey")
        val selectedCycle = plan.optString("month")
        val tasks = statement.optJSONArray("tasks") ?: JSONArray()
        // A task counts only if its dueDate falls in this statement's month or the plan's selected
        // cycle.
        val taskReward = (0 until tasks.length()).map { tasks.getJSONObject(it) }
            .filter { belongsToAllowanceMonth(it.optString("dueDate"), statementMonth, selectedCycle) }
            .sumOf { it.toTaskItem().earnedReward }
        val goals = plan.optJSONArray("goals") ?: JSONArray()
        val completedGoalRewards = (0 until goals.length()).map { goals.getJSONObject(it) }
            .filter { it.optBoolean("isCompleted") }
            .sumOf { it.optDouble("reward") }
        return plan.optDouble("baseAmount") +
            plan.optDouble("checkInBudget") * checkInRatio +
            bestTierReward +
            taskReward +
            completedGoalRewards +
            plan.optDouble("temporaryReward")
    }
}
