package com.jalnomex.madaqian

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

class FamilyController {

    private fun newStudentJSON(name: String, inviteCode: String): JSONObject {
        val currentMonth = YearMonth.now()
        val monthLabel = currentMonth.format(DateTimeFormatter.ofPattern("M月"))
        val bonusTiers = JSONArray()
        // Thresholds are fractions (0.9 means 90%); each tier gets its own id.
        for (pair in listOf(0.9 to 30, 0.95 to 60, 1.0 to 100)) {
            val tier = JSONObject()
            tier.put("id", uuid())
            tier.put("threshold", pair.first)
            tier.put("reward", pair.second.toDouble())
            bonusTiers.put(tier)
        }
        return JSONObject().apply {
            put("id", uuid())
            put("inviteCode", inviteCode)
            put("name", name)
            put("studentUserID", JSONObject.NULL)
            put("latestCheckIn", JSONObject.NULL)
            put("checkIns", JSONArray())
            put("checkInDays", 0)
            put("daysInMonth", currentMonth.lengthOfMonth())
            put("plan", JSONObject().apply {
                put("month", monthLabel)
                // plusMonths rolls the year, so a December plan pays out in "1月".
                put("payoutMonth", currentMonth.plusMonths(1).format(DateTimeFormatter.ofPattern("M月")))
                put("baseAmount", 2000.0)
                put("checkInBudget", 300.0)
                put("startingBalance", 0.0)
                put("bonusTiers", bonusTiers)
                put("goals", JSONArray())
                put("temporaryReward", 0.0)
                put("payoutDay", 1)
            })
            put("tasks", JSONArray())
            put("expenses", JSONArray())
            put("incomes", JSONArray())
            put("payoutStatus", "accumulating")
            put("pendingPayoutAmount", JSONObject.NULL)
            put("rulesPublished", false)
            put("studentConfirmedRules", false)
            put("createdAt", now())
        }
    }

    private fun findTask(student: JSONObject?, taskId: String): JSONObject? {
        // A null student or one without tasks gives null.
        val tasks = student?.optJSONArray("tasks") ?: return null
        return (0 until tasks.length()).map { tasks.getJSONObject(it) }.firstOrNull {
            sameFamilyIdentity(it.optString("id"), taskId)
        }
    }

    // Shifts every element one place to the right and puts the value first.
    private fun prepend(array: JSONArray, value: Any) {
        // Runs from the end so each element is copied before its slot is overwritten; writing at
        // index length() grows the array by one.
        for (index in array.length() downTo 1) array.put(index, array.get(index - 1))
        array.put(0, value)
    }

    private fun JSONObject.toLedgerItem(isIncome: Boolean) = LedgerItem(
        optString("id"),
        optString("date"),
        optDouble("amount"),
        optString("category"),
        optString("note"),
        isIncome
    )

    private fun JSONObject.toCheckInData() = CheckInData(
        optString("date"),
        optString("safety"),
        optString("meals"),
        optString("sleep"),
        optString("exercise"),
        optString("study"),
        optString("note")
    )

    private fun JSONObject.toTaskItem(): TaskItem {
        val submissionArray = optJSONArray("submissions") ?: JSONArray()
        val submissions = (0 until submissionArray.length()).map { submissionArray.getJSONObject(it) }
        val cadence = optString("cadence")
        // At least 1, which keeps the division when computing earned from being by zero.
        val targetCount = optInt("targetCount", 1).coerceAtLeast(1)
        val approvedCount = submissions.count { it.optString("status") == "approved" }
        val pendingCount = submissions.count { it.optString("status") == "pending" }
        val periods = eligiblePeriods(this)
        val dailyHabit = cadence in setOf("每日习惯", "每周目标")
        val approvedPeriodCount = if (dailyHabit) {
            periods.count { period ->
                submissions.count {
                    it.optString("status") == "approved" &&
                        period.contains(localDate(it.optString("submittedAt")))
                } >= targetCount
            }
        } else 0
        val rewardMode = optString("rewardMode", "progress")
        val reward = optDouble("reward")
        // A habit is complete only when every period met targetCount; with no periods it is never
        // complete.
        val isComplete = if (dailyHabit) periods.isNotEmpty() && approvedPeriodCount == periods.size else approvedCount >= targetCount
        // Example: reward 100, target 3, 2 approved gives 66.666…, stored as 66.67; 5 approved is
        // capped at 100. A daily habit meeting 10 of 30 days earns a third.
        val earned = when {
            rewardMode == "allOrNothing" -> if (isComplete) reward else 0.0
            dailyHabit && periods.isNotEmpty() -> reward * approvedPeriodCount / periods.size
            !dailyHabit -> reward * minOf(approvedCount, targetCount) / targetCount
            else -> 0.0
        }
        val currentPeriod = if (dailyHabit) periods.firstOrNull { it.contains(LocalDate.now()) } else null
        val currentPeriodSubmittedCount = currentPeriod?.let { period ->
            submissions.count {
                it.optString("status") in setOf("approved", "pending") &&
                    period.contains(localDate(it.optString("submittedAt")))
            }
        } ?: (approvedCount + pendingCount)
        val progressText = when (cadence) {
            "每日习惯" -> "${approvedPeriodCount}/${periods.size}天"
            "每周目标" -> "${approvedPeriodCount}/${periods.size}周"
            else -> "${minOf(approvedCount, targetCount)}/$targetCount"
        }
        val currentPeriodApprovedCount = currentPeriod?.let { period ->
            submissions.count {
                it.optString("status") == "approved" &&
                    period.contains(localDate(it.optString("submittedAt")))
            }
        } ?: 0
        val currentPeriodPendingCount = currentPeriod?.let { period ->
            submissions.count {
                it.optString("status") == "pending" &&
                    period.contains(localDate(it.optString("submittedAt")))
            }
        } ?: 0
        return TaskItem(
            optString("id"),
            optString("title"),
            optString("detail"),
            optString("category"),
            cadence,
            targetCount,
            reward,
            rewardMode,
            optBoolean("isActive", true),
            isComplete,
            dailyHabit,
            approvedCount,
            pendingCount,
            approvedPeriodCount,
            periods.size,
            currentPeriodApprovedCount,
            currentPeriodPendingCount,
            when (cadence) {
                "每日习惯" -> "今日"
                "每周目标" -> "本周"
                else -> "当前"
            },
            optString("dueDate"),
            progressText,
            round(earned * 100) / 100.0,
            optBoolean("isActive", true) &&
                !isComplete &&
                currentPeriodSubmittedCount < targetCount &&
                (!dailyHabit || currentPeriod != null),
            submissions
                .filter { it.optString("status") == "pending" }
                .map { TaskSubmissionItem(it.optString("id"), it.optString("note"), it.optString("submittedAt")) }
        )
    }

    // Splits the span from the task's start (at the earliest the first of the due month) to its
    // due date into the periods its cadence counts; weekly periods only include whole weeks.
    private fun eligiblePeriods(task: JSONObject): List<DatePeriod> {
        // A missing or unparsable due date counts as the end of the current month.
        val due = localDate(task.optString("dueDate")) ?: YearMonth.now().atEndOfMonth()
        val monthStart = YearMonth.from(due).atDay(1)
        val start = localDate(task.optString("startDate")) ?: monthStart
        // Start is clamped to the first of the due month, so earlier months are never counted.
        val first = if (start.isAfter(monthStart)) start else monthStart
        val endExclusive = due.plusDays(1)
        // A start after the due date yields no periods, so a habit task can then never be complete
        // or earn.
        if (!first.isBefore(endExclusive)) return emptyList()
        return when (task.optString("cadence")) {
            "每日习惯" -> generateSequence(first) { day -> day.plusDays(1).takeIf { it < endExclusive } }
                .map { DatePeriod(it, minOf(it.plusDays(1), endExclusive)) }
                .toList()
            "每周目标" -> {
                val periods = mutableListOf<DatePeriod>()
                var day = first
                while (day.isBefore(endExclusive)) {
                    val weekStart = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    val weekEndExclusive = weekStart.plusWeeks(1)
                    // A week is kept only if it ends by the day after the due date, so a due date
                    // mid-week drops that last week; the first kept week may start late, at first.
                    if (!weekEndExclusive.isAfter(endExclusive)) {
                        periods.add(
                            DatePeriod(if (weekStart > first) weekStart else first, weekEndExclusive)
                        )
                    }
                    // Stops the loop if the week end did not move past day.
                    if (!weekEndExclusive.isAfter(day)) break
                    day = weekEndExclusive
                }
                periods
            }
            else -> listOf(DatePeriod(first, endExclusive))
        }
    }

    private fun taskApprovedCount(task: JSONObject): Int {
        // No submissions array counts as zero approved.
        val array = task.optJSONArray("submissions") ?: return 0
        return (0 until array.length()).count { array.getJSONObject(it).optString("status") == "approved" }
    }

    /**
     * Null or non-ISO-8601 input gives null instead of throwing.
     */
    private fun parseInstant(value: String?): Instant? = runCatching { Instant.parse(value) }.getOrNull()

    /**
     * Uses the device's time zone, so the day a timestamp falls on can differ between zones;
     * unparsable input gives null.
     */
    private fun localDate(value: String?): LocalDate? = parseInstant(value)?.atZone(ZoneId.systemDefault())?.toLocalDate()

    /**
     * An unparsable value gives false.
     */
    private fun isCurrentMonth(value: String?): Boolean = localDate(value)?.let { YearMonth.from(it) } == YearMonth.now()

    private fun nextMonthLabel(label: String): String {
        val month = Regex("""(\d{1,2})月""").find(label)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: YearMonth.now().monthValue
        // Wraps December to January: 12 becomes 1, 3 becomes 4. A label without a number yields
        // the month after the current one.
        return "${month % 12 + 1}月"
    }

}
