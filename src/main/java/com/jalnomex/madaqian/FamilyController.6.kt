package com.jalnomex.madaqian

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.ranges.coerceAtMost
import org.json.JSONArray
import org.json.JSONObject

class FamilyController(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("madaqian_family", Context.MODE_PRIVATE)

    private fun publishAllowanceRulesRoot(
        controller: FamilyController,
        baseAmount: Double,
        checkInBudget: Double,
        payoutDay: Int,
        bonusTierList: List<BonusTierItem>,
        startingBalance: Double,
        draft: TaskDraft?,
        root: JSONObject
    ) {
        val student = controller.activeStudent(root) ?: throw FamilyApiException(400, "没有找到要设置的孩子。")
        val alreadyConfigured = student.optBoolean("rulesPublished")
        val plan = student.getJSONObject("plan")
        plan.put("baseAmount", baseAmount.coerceAtLeast(0.0))
        plan.put("checkInBudget", checkInBudget.coerceAtLeast(0.0))
        // Zero is kept as its own setting. Any other day is clamped to 1..28 so it exists in every
        // month, e.g. 31 becomes 28 and -3 becomes 1.
        plan.put("payoutDay", if (payoutDay == 0) 0 else payoutDay.coerceIn(1, 28))
        val oldBonusTiers = plan.optJSONArray("bonusTiers") ?: JSONArray()
        val bonusTiers = JSONArray()
        
        // Existing tier ids are reused by position so edited tiers keep their identity.
        bonusTierList.sortedBy { it.threshold }
            .forEachIndexed { index, tier ->
                val item = JSONObject()
                val oldTier = oldBonusTiers.optJSONObject(index)
                // A stored id that is blank, or a position with no old tier, gets a fresh UUID.
                // Tiers are sorted by threshold first, so positions follow threshold order.
                item.put("id", oldTier?.optString("id")?.ifBlank { FamilyController.uuid() } ?: FamilyController.uuid())
                item.put("threshold", tier.threshold)
                item.put("reward", tier.reward.coerceAtLeast(0.0))
                bonusTiers.put(item)
            }
        plan.put("bonusTiers", bonusTiers)
        // The starting balance and first task are added only on the first publish, so publishing
        // again never duplicates them.
        if (!alreadyConfigured && startingBalance > 0.0) {
            val incomes = student.getJSONArray("incomes")
            val income = JSONObject()
            income.put("id", FamilyController.uuid())
            income.put("date", FamilyController.now())
            income.put("amount", startingBalance)
            income.put("category", "生活费")
            income.put("note", "开始记账时的余额（初始资金）")
            controller.prepend(incomes, income)
        }
        if (!alreadyConfigured && draft != null && !draft.title.isBlank() && draft.reward > 0.0) {
            val tasks = student.getJSONArray("tasks")
            controller.prepend(tasks, controller.newTaskJSON(draft))
        }
        student.put("rulesPublished", true)
        // A first publish leaves the confirmation flag untouched. A republish needs the student to
        // confirm again.
        if (alreadyConfigured) {
            student.put("studentConfirmedRules", false)
        }
    }

    suspend fun confirmAllowanceRules() {
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            student.put("studentConfirmedRules", true)
        }
        // The flag is stored locally under a key per family and student, for example
        // "rules_confirmed_F_S". If no snapshot is loaded, nothing is stored.
        val root = snapshot ?: return
        val student = activeStudent(root) ?: return
        preferences.edit()
            .putBoolean("rules_confirmed_${root.optString("familyID")}_${student.optString("id")}", true)
            .apply()
    }

    suspend fun submitCheckIn(
        safety: String,
        meals: String,
        sleep: String,
        exercise: String,
        study: String,
        note: String
    ) {
        // The check-in is built once, outside the update, so its id and timestamp do not change if
        // the update block runs again.
        val checkIn = JSONObject()
        checkIn.put("id", uuid())
        checkIn.put("date", now())
        checkIn.put("safety", safety)
        checkIn.put("meals", meals)
        checkIn.put("sleep", sleep)
        checkIn.put("exercise", exercise)
        checkIn.put("study", study)
        checkIn.put("note", note.trim())

        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            val checkIns = student.getJSONArray("checkIns")
            // Only one check-in is kept per local calendar day. A second one today replaces the
            // first in place and keeps its position.
            val sameDayIndex = (0 until checkIns.length()).firstOrNull { index ->
                localDate(checkIns.getJSONObject(index).optString("date")) == LocalDate.now()
            }
            if (sameDayIndex == null) {
                prepend(checkIns, checkIn)
            } else {
                checkIns.put(sameDayIndex, checkIn)
            }
            student.put("latestCheckIn", checkIn)
            // This counts distinct dates in the current month, capped at daysInMonth (default 30).
            // For example, three check-ins across two dates give 2.
            student.put(
                "checkInDays",
                (0 until checkIns.length())
                    .mapNotNull { localDate(checkIns.getJSONObject(it).optString("date")) }
                    .filter { YearMonth.from(it) == YearMonth.now() }
                    .toSet()
                    .size
                    .coerceAtMost(student.optInt("daysInMonth", 30))
            )
        }
    }

    suspend fun addLedgerItem(
        isIncome: Boolean,
        amount: Double,
        category: String,
        note: String,
        allowanceMonth: String? = null
    ) {
        // This rejects NaN, infinity, zero and negative amounts before anything is stored.
        if (!amount.isFinite() || amount <= 0) throw FamilyApiException(400, "请输入正确的金额。")
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            val item = JSONObject()
            item.put("id", FamilyController.uuid())
            item.put("date", FamilyController.now())
            item.put("amount", amount)
            item.put("category", category)
            item.put("note", note.trim())
            // Only allowance income is tagged with a month. An explicit month wins over the one
            // from allowanceDue, and if both are null the field is omitted.
            val monthKey = if (isIncome && category == "生活费") allowanceMonth ?: allowanceDue(student.optString("id"))?.monthKey else null
            if (monthKey != null) item.put("allowanceMonth", monthKey)
            val array = student.getJSONArray(if (isIncome) "incomes" else "expenses")
            prepend(array, item)
        }
    }

    suspend fun updateAllowancePlan(
        baseAmount: Double,
        checkInBudget: Double,
        temporaryReward: Double,
        payoutDay: Int,
        bonusTiers: List<BonusTierItem>
    ) {
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            val plan = student.getJSONObject("plan")
            val normalizedBase = baseAmount.coerceAtLeast(0.0)
            val normalizedCheckInBudget = checkInBudget.coerceAtLeast(0.0)
            val normalizedTemporaryReward = temporaryReward.coerceAtLeast(0.0)
            // Zero is kept as its own setting. Other values are clamped to 1..28 so the day exists
            // in every month.
            val normalizedPayoutDay = if (payoutDay == 0) 0 else payoutDay.coerceIn(1, 28)
            val normalizedBonusTiers = bonusTiers.map { tier ->
                tier.copy(reward = tier.reward.coerceAtLeast(0.0))
            }
            val oldBonusTiers = plan.optJSONArray("bonusTiers") ?: JSONArray()
            val oldNormalizedBonusTiers = (0 until oldBonusTiers.length()).map {
                val item = oldBonusTiers.getJSONObject(it)
                BonusTierItem(item.optDouble("threshold"), item.optDouble("reward"))
            }
            // A field missing from the plan reads as NaN, which never equals a number, so it
            // counts as a change. The tier lists are compared in order, so reordering alone counts
            // as a change.
            val didChangeRule =
                plan.optDouble("baseAmount") != normalizedBase ||
                    plan.optDouble("checkInBudget") != normalizedCheckInBudget ||
                    plan.optDouble("temporaryReward") != normalizedTemporaryReward ||
                    plan.optInt("payoutDay", 1) != normalizedPayoutDay ||
                    oldNormalizedBonusTiers != normalizedBonusTiers
            plan.put("baseAmount", normalizedBase)
            plan.put("checkInBudget", normalizedCheckInBudget)
            plan.put("temporaryReward", normalizedTemporaryReward)
            plan.put("payoutDay", normalizedPayoutDay)
            val array = JSONArray()
            normalizedBonusTiers.forEachIndexed { index, tier ->
                val item = JSONObject()
                val oldTier = oldBonusTiers.optJSONObject(index)
                item.put("id", oldTier?.optString("id")?.ifBlank { FamilyController.uuid() } ?: FamilyController.uuid())
                item.put("threshold", tier.threshold)
                item.put("reward", tier.reward)
                array.put(item)
            }
            plan.put("bonusTiers", array)
            // Changed rules must be confirmed again by the student.
            if (didChangeRule) {
                student.put("studentConfirmedRules", false)
            }
        }
    }

    suspend fun updateStudentName(name: String) {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) throw FamilyApiException(400, "请填写称呼。")
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            student.put("name", cleanName)
        }
    }

    suspend fun saveTask(task: TaskDraft) {
        // A reward of zero is allowed, but targetCount must be at least 1.
        if (task.title.isBlank() || task.reward < 0 || task.targetCount < 1) {
            throw FamilyApiException(400, "请填写完整的任务内容。")
        }
        updateSnapshot { root ->
            saveTaskRoot(this, task, root)
        }
    }

    private fun saveTaskRoot(controller: FamilyController, task: TaskDraft, root: JSONObject) {
        val student = controller.activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
        val tasks = student.getJSONArray("tasks")
        // Ids match case-insensitively. A null id or an unknown id creates a new task.
        val existing = task.id?.let { id ->
            (0 until tasks.length()).map { tasks.getJSONObject(it) }
                .firstOrNull { it.optString("id").equals(id, ignoreCase = true) }
        }
        // A new task always counts as a rule change. Values are compared after the same clamping
        // used when storing, so clamping alone does not trigger re-confirmation.
        val didChangeRule = existing == null ||
            existing.optString("title") != task.title.trim() ||
            existing.optString("detail") != task.detail.trim() ||
            existing.optString("category") != task.category ||
            existing.optString("cadence") != task.cadence ||
            existing.optInt("targetCount", 1) != task.targetCount.coerceAtLeast(1) ||
            existing.optDouble("reward", 0.0) != task.reward.coerceAtLeast(0.0) ||
            existing.optString("rewardMode", "progress") != task.rewardMode
        if (existing == null) {
            controller.prepend(tasks, controller.newTaskJSON(task))
        } else {
            existing.put("title", task.title.trim())
            existing.put("detail", task.detail.trim())
            existing.put("category", task.category)
            existing.put("cadence", task.cadence)
            existing.put("targetCount", task.targetCount.coerceAtLeast(1))
            existing.put("reward", task.reward.coerceAtLeast(0.0))
            existing.put("rewardMode", task.rewardMode)
        }
        // Before the first publish there is nothing for the student to re-confirm.
        if (didChangeRule && student.optBoolean("rulesPublished")) {
            student.put("studentConfirmedRules", false)
        }
    }

    companion object {
        fun uuid(): String = UUID.randomUUID().toString()
        /**
         * The timestamp is an ISO-8601 UTC instant string.
         */
        fun now(): String = Instant.now().toString()
    }
}
