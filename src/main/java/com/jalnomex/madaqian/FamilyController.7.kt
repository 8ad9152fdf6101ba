package com.jalnomex.madaqian

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class FamilyController(private val context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("madaqian_family", Context.MODE_PRIVATE)
    private val api = FamilyApi()

    var userId: String? = null
        private set

    private var selectedStudentId: String? = null

    suspend fun submitTask(taskId: String, note: String) {
        updateSnapshot { root ->
            val student = activeStudent(root)
            val task = findTask(student, taskId) ?: throw FamilyApiException(404, "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u4efb\u52a1\u3002")
            val submissions = task.getJSONArray("submissions")
            // New submissions go to the front, so the list runs newest first.
            prepend(submissions, JSONObject().apply {
                put("id", uuid())
                put("submittedAt", now())
                put("note", note.trim())
                put("status", "pending")
            })
        }
    }

    suspend fun reviewTask(taskId: String, submissionId: String, approved: Boolean) {
        updateSnapshot { root ->
            val student = activeStudent(root)
            val task = findTask(student, taskId) ?: throw FamilyApiException(404, "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u4efb\u52a1\u3002")
            val submissions = task.getJSONArray("submissions")
            val submission = (0 until submissions.length()).map { submissions.getJSONObject(it) }
                .firstOrNull { sameFamilyIdentity(it.optString("id"), submissionId) } ?: throw FamilyApiException(404, "\u6ca1\u6709\u627e\u5230\u8fd9\u6761\u4efb\u52a1\u8fdb\u5ea6\u3002")
            submission.put("status", if (approved) "approved" else "rejected")
        }
    }

    suspend fun setTaskActive(taskId: String, active: Boolean) {
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "\u6ca1\u6709\u627e\u5230\u5f53\u524d\u5b66\u751f\u8d26\u672c\u3002")
            val task = findTask(student, taskId) ?: throw FamilyApiException(404, "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u4efb\u52a1\u3002")
            // A missing isActive counts as true. Only a real change clears studentConfirmedRules;
            // re-sending the same value leaves the confirmation intact.
            val changed = task.optBoolean("isActive", true) != active
            task.put("isActive", active)
            if (changed) student.put("studentConfirmedRules", false)
        }
    }

    suspend fun addStudent(name: String) {
        if (name.isBlank()) throw FamilyApiException(400, "\u8bf7\u586b\u5199\u5b69\u5b50\u7684\u79f0\u547c\u3002")
        var newId: String? = null
        updateSnapshot { root ->
            val students = root.getJSONArray("students")
            val student = newStudentJSON(name.trim(), root.optString("inviteCode"))
            newId = student.optString("id")
            students.put(student)
        }
        // newId is only set inside the update block, so selection happens after the student has
        // been added to the snapshot.
        newId?.let { selectStudent(it) }
    }

    fun selectStudent(studentId: String) = selectStudent(studentId, 0)

    fun selectStudent(studentId: String, section: Int) {
        // Non-parents and calls made during a sync are ignored without an error.
        if (role != UserRole.Parent || syncStatus is SyncStatus.Syncing) return
        val students = snapshot?.optJSONArray("students") ?: return
        // Unknown ids are dropped. Matching goes through sameFamilyIdentity, and the stored id is
        // lowercased.
        if (!(0 until students.length()).any { sameFamilyIdentity(students.getJSONObject(it).optString("id"), studentId) }) return
        selectedStudentId = studentId.lowercase()
        preferences.edit().apply {
            putString("selected_student_id", selectedStudentId)
            // Section 0 fans the choice out to every section, 0..3. Any other section writes only
            // its own key, e.g. section 2 writes only selected_student_id_section_2.
            val start = if (section == 0) 0 else section
            val end = if (section == 0) 3 else section
            for (value in start..end) putString("selected_student_id_section_$value", selectedStudentId)
            apply()
        }
        // Swaps in a reparsed copy with the same content. Only the object reference changes, so
        // anything that compares by reference sees an update.
        snapshot = snapshot?.let { JSONObject(it.toString()) }
    }

    fun activateStudent(section: Int) {
        if (role != UserRole.Parent || section !in 0..3 || syncStatus is SyncStatus.Syncing) return
        val students = snapshot?.optJSONArray("students") ?: return
        // Prefer the section's saved student, then section 0's, then the current one.
        val fallback = listOf(
            preferences.getString("selected_student_id_section_$section", null),
            preferences.getString("selected_student_id_section_0", null),
            selectedStudentId
        )
            .filterNotNull()
            .firstOrNull { selected ->
                (0 until students.length()).any { sameFamilyIdentity(students.getJSONObject(it).optString("id"), selected) }
            } ?: return
        // If this student is already selected, return early and skip the preference write and the
        // snapshot copy.
        if (selectedStudentId?.let { sameFamilyIdentity(it, fallback) } == true) return
        selectedStudentId = fallback.lowercase()
        preferences.edit().putString("selected_student_id", selectedStudentId).apply()
        snapshot = snapshot?.let { JSONObject(it.toString()) }
    }

    suspend fun requestManagerAccess() = performManagerAction { token -> api.managerTransfer(token, userId, "request") }

    suspend fun respondManagerRequest(approve: Boolean) = performManagerAction { token -> api.managerTransfer(token, userId, "respond", approve) }

    suspend fun cancelManagerRequest() = performManagerAction { token -> api.managerTransfer(token, userId, "cancel") }

    suspend fun discoverRecoveryCandidates(code: String): List<RecoverableIdentity> {
        // Non-digits are stripped first, so "123-456" becomes "123456". Exactly six digits must
        // remain.
        val digits = code.filter(Char::isDigit)
        if (digits.length != 6) throw FamilyApiException(400, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u516d\u4f4d\u5bb6\u5ead\u7801\u3002")
        // A missing array gives an empty list rather than an error.
        val members = api.discover(digits).optJSONArray("recoverableMembers") ?: JSONArray()
        return (0 until members.length()).map { members.getJSONObject(it) }.map {
            // A missing name gets a default label, and an unrecognised role falls back to Student.
            RecoverableIdentity(
                id = it.getString("id"),
                name = it.optString("name", "\u5bb6\u5ead\u6210\u5458"),
                role = UserRole.fromWireValue(it.optString("role")) ?: UserRole.Student
            )
        }
    }
}
