package com.jalnomex.madaqian

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

private const val MainGuideVersion = "v2"

class FamilyController {

    private val preferences: SharedPreferences

    private var userId: String? = null
    private var selectedStudentId: String? = null

    fun pendingSectionMessage(section: Int, id: String? = dashboard()?.studentId): String? {
        // Null when there is no student id, no snapshot, or no matching student.
        val child = id?.let { studentId -> snapshot?.let { child(it, studentId) } } ?: return null
        val tasks = child.optJSONArray("tasks") ?: JSONArray()
        val hasPendingSubmission = (0 until tasks.length()).any { index ->
            val submissions = tasks.getJSONObject(index).optJSONArray("submissions") ?: JSONArray()
            (0 until submissions.length()).any { submissionIndex ->
                submissions.getJSONObject(submissionIndex).optString("status") == "pending"
            }
        }
        return when (section) {
            1 -> {
                if (summary()?.guardianAccess == "manager" && hasPendingSubmission) {
                    "有任务等你验收，请查看下方提交内容。"
                } else {
                    null
                }
            }
            3 -> {
                if (role == UserRole.Student &&
                    child.optBoolean("rulesPublished") &&
                    !child.optBoolean("studentConfirmedRules")
                ) {
                    "生活费规则有更新，请确认。"
                } else {
                    null
                }
            }
            4 -> {
                when {
                    // Join requests come first and are shown to any role. A handover is shown only
                    // to a manager and only when someone else asked. A null request yields null
                    // through the == false test.
                    pendingFamilyRequests.isNotEmpty() -> "有家人等待确认加入。"
                    summary()?.guardianAccess != "manager" -> null
                    managerRequest()?.requestedByMe == false -> "有负责人交接申请等待处理。"
                    else -> null
                }
            }
            else -> null
        }
    }

    fun sectionHasUpdates(
        section: Int,
        id: String? = dashboard()?.studentId,
    ): Boolean {
        readRevision
        // Section 3 counts as updated whenever an allowance is due, even with every record read.
        if (section == 3 && allowanceDue(id) != null) {
            return true
        }
        val details = updateDetails(section, id)
        return details.isNotEmpty()
    }

    fun selectedSectionHasUpdates(section: Int): Boolean {
        // Only parents viewing sections 0–3 get a per-section child. Everyone else uses the
        // dashboard's student.
        if (role != UserRole.Parent || section < 0 || section >= 4) {
            return sectionHasUpdates(section)
        }
        val currentSnapshot = snapshot ?: return false
        val children = currentSnapshot.optJSONArray("students") ?: return false
        // First remembered selection that still matches a student in the family.
        val preferredId = listOfNotNull(
            preferences.getString("selected_student_id_section_$section", null),
            preferences.getString("selected_student_id_section_0", null),
            selectedStudentId,
        ).firstOrNull { selectedId ->
            (0 until children.length()).any { index ->
                children.getJSONObject(index).optString("id").sameFamilyIdentity(selectedId)
            }
        }
        // No remembered id still matches a student, so the active student is used instead.
        val studentId = if (preferredId == null) {
            val fallbackSnapshot = snapshot ?: return false
            activeStudent(fallbackSnapshot)?.optString("id")
        } else {
            preferredId
        }
        return sectionHasUpdates(section, studentId)
    }

    fun childHasUpdates(id: String): Boolean {
        // A child that still needs setup is flagged whatever its sections hold.
        if (childNeedsSetup(id)) return true
        return (0..3).any { section ->
            sectionHasUpdates(section, id)
        }
    }

    fun markChildRead(section: Int) {
        val readSnapshot = snapshot ?: return
        val child = activeStudent(readSnapshot) ?: return
        val records = JSONObject()
        updateRecords(readSnapshot, child, section).forEach { (itemId, record) ->
            records.put(itemId, record.first)
        }
        val preferencesEditor = preferences.edit()
        val studentId = child.optString("id")
        // Overwrites earlier read records for this student and section. Each item id maps to the
        // first element of its record.
        preferencesEditor.putString(readKey(studentId, section), records.toString()).apply()
        readRevision += 1
    }

    private fun acknowledgeOwnChanges(
        previousSnapshot: JSONObject,
        requestSnapshot: JSONObject,
        resultSnapshot: JSONObject,
    ) {
        val requestedStudents = requestSnapshot.optJSONArray("students") ?: return
        for (index in 0 until requestedStudents.length()) {
            val requestedStudent = requestedStudents.getJSONObject(index)
            val studentId = requestedStudent.optString("id")
            val previousStudent = child(previousSnapshot, studentId) ?: JSONObject()
            val resultStudent = child(resultSnapshot, studentId) ?: continue
            // Acknowledges sections 0 through 4, one more than childHasUpdates checks.
            repeat(5) { section ->
                val before = updateRecords(previousSnapshot, previousStudent, section)
                val requested = updateRecords(requestSnapshot, requestedStudent, section)
                val result = updateRecords(resultSnapshot, resultStudent, section)
                val acknowledged = acknowledgeLocalUpdates(
                    readRecords(studentId, section).let { records ->
                        records.keys().asSequence().associateWith(records::getString)
                    },
                    before.mapValues { it.value.first },
                    requested.mapValues { it.value.first },
                    result.mapValues { it.value.first },
                )
                // Replaces the stored read records for this student and section with the merged
                // map.
                preferences.edit()
                    .putString(readKey(studentId, section), JSONObject(acknowledged).toString())
                    .apply()
            }
        }
        // Bumped once after all writes so anything keyed on readRevision re-checks updates.
        readRevision += 1
    }

    fun isOnboarded(): Boolean = role != null && snapshot != null

    private val mainGuideKey: String
        get() {
            // A blank or missing familyID becomes "no_family", so the seen flag is per role and
            // family. Changing MainGuideVersion makes every guide unseen again.
            val familyId = snapshot?.optString("familyID").orEmpty().ifBlank { "no_family" }
            val userRole = role?.wireValue
            return "main_guide_${MainGuideVersion}_${userRole}_$familyId"
        }

    fun hasSeenMainGuide(): Boolean = preferences.getBoolean(mainGuideKey, false)

    fun completeMainGuide() {
        preferences.edit().putBoolean(mainGuideKey, true).apply()
    }

    fun hasConfirmedRulesBefore(): Boolean {
        val currentSnapshot = snapshot ?: return false
        val child = activeStudent(currentSnapshot) ?: return false
        return preferences.getBoolean(
            "rules_confirmed_${currentSnapshot.optString("familyID")}_${child.optString("id")}",
            false,
        )
    }

    fun summary(): FamilySummary? {
        val currentSnapshot = snapshot ?: return null
        val children = currentSnapshot.optJSONArray("students") ?: JSONArray()
        val childNames = (0 until children.length()).map { index ->
            children.getJSONObject(index).optString("name", "孩子")
        }
        // Falls back to the first student when none is active.
        val child = activeStudent(currentSnapshot) ?: children.optJSONObject(0)
        val guardians = currentSnapshot.optJSONArray("guardians")
        val guardian = guardians?.let { list ->
            (0 until list.length())
                .map { index -> list.getJSONObject(index) }
                .firstOrNull { item -> item.optString("userID").equals(userId, ignoreCase = true) }
        }
        return FamilySummary(
            currentSnapshot.optString("inviteCode"),
            childNames,
            child?.optString("name", "孩子") ?: "孩子",
            currentSnapshot.optString("inviteCode"),
            guardian?.optString("access"),
            currentSnapshot.optInt("revision"),
        )
    }

    fun statementTaskItems(statementMonth: String? = null): List<TaskItem> {
        val currentSnapshot = snapshot ?: return emptyList()
        val statementSnapshot = statementStudent(currentSnapshot, statementMonth) ?: return emptyList()
        val monthKey = statementSnapshot.optString("accountingMonth")
        // A plan month of "3月" becomes 3 and is rebuilt as "3月" for the comparison.
        val leadingMonth = statementSnapshot.optJSONObject("plan")
            ?.optString("month")
            ?.removeSuffix("月")
            ?.toIntOrNull()
        return dashboard(statementMonth)?.tasks.orEmpty().filter { item ->
            belongsToAllowanceMonth(
                item.dueDate,
                monthKey,
                "${leadingMonth}月",
            )
        }
    }

    fun statementMonths(): List<String> {
        val child = snapshot?.let(::activeStudent) ?: return emptyList()
        val history = child.optJSONArray("allowanceHistory") ?: JSONArray()
        return (0 until history.length()).map { index ->
            history.getJSONObject(index).optString("monthKey")
        }.sortedDescending()
    }

    private fun statementStudent(currentSnapshot: JSONObject, statementMonth: String?): JSONObject? {
        val child = activeStudent(currentSnapshot) ?: return null
        // A null month means the current month. A month with no history entry also falls back to
        // the unchanged current student.
        if (statementMonth == null) return child
        val historyArray = child.optJSONArray("allowanceHistory") ?: return child
        val history = (0 until historyArray.length())
            .map { index -> historyArray.getJSONObject(index) }
            .firstOrNull { it.optString("monthKey") == statementMonth }
            ?: return child
        // Works on a copy parsed from the JSON text, so overlaying the history fields never
        // changes the live snapshot. get throws JSONException if the history entry lacks any of
        // these keys.
        return JSONObject(child.toString()).apply {
            put("plan", history.get("plan"))
            put("tasks", history.get("tasks"))
            put("checkIns", history.get("checkIns"))
            put("checkInDays", history.get("checkInDays"))
            put("daysInMonth", history.get("daysInMonth"))
            put("accountingMonth", statementMonth)
        }
    }
}
