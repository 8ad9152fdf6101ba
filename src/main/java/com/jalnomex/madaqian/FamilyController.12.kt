package com.jalnomex.madaqian

import android.net.Uri
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FamilyController {
    companion object {
        fun parseInvite(uri: Uri?): Pair<String, UserRole?>? {
            val path = uri?.path ?: return null
            if (!path.startsWith("/join/")) return null
            // Non-digits are dropped, so "123-456" or "123 456" gives "123456"; anything that is
            // not then exactly six digits is rejected.
            val code = uri.getQueryParameter("code")?.filter(Char::isDigit) ?: return null
            // The role is always null here.
            return if (code.length == 6) code to null else null
        }

        private fun isPendingGuardian(userId: String) =
            userId.startsWith("pending-guardian-")

        private val codeRandom = SecureRandom()

        /**
         * Range 0..999999, zero-padded, so 42 becomes "000042".
         */
        private fun inviteCode(): String = codeRandom.nextInt(1_000_000).toString().padStart(6, '0')

        private fun uuid(): String = UUID.randomUUID().toString().lowercase(Locale.ROOT)

        private fun now(): String = Instant.now().toString()
    }

    private var userId: String? = null

    private fun applyJoin(
        source: JSONObject,
        role: UserRole,
        code: String,
        selectedID: String,
        selectedGuardianName: String,
    ): JSONObject {
        // Deep copy through a string round trip, so a throw partway through leaves the caller's
        // source untouched.
        val result = JSONObject(source.toString())
        if (role == UserRole.Student) {
            val students = result.getJSONArray("students")
            val item = (0 until students.length()).map(students::getJSONObject).firstOrNull {
                // A student slot matches on a case-insensitive id plus either the family-wide code
                // or that slot's own code.
                it.optString("id").equals(selectedID, true) && (result.optString("inviteCode") == code || it.optString("inviteCode") == code)
            } ?: throw FamilyApiException(400, "没有找到你选择的学生身份，请重新选择。")
            val existingUser = if (item.isNull("studentUserID")) "" else item.optString("studentUserID")
            // Blank or placeholder owners may be overwritten; any other owner besides the current
            // user is rejected with 409.
            val legacy = existingUser.isBlank() || existingUser in setOf("legacy-student", "demo-student")
            if (!legacy && !existingUser.equals(userId, true)) throw FamilyApiException(409, "这个学生名额已经有人加入。")
            // Rejoining as the same user keeps the rule confirmation; a new owner must confirm
            // again.
            val changedIdentity = !existingUser.equals(userId, true)
            item.put("studentUserID", userId)
            if (changedIdentity) item.put("studentConfirmedRules", false)
        } else {
            if (result.optString("inviteCode") != code) throw FamilyApiException(400, "请使用这个家庭的六位家庭码。")
            val guardians = result.getJSONArray("guardians")
            val items = (0 until guardians.length()).map(guardians::getJSONObject)
            // An existing guardian leaves the list unchanged, though updatedAt is still bumped
            // below.
            if (items.any { it.optString("userID").equals(userId, true) }) {
                // Already joined, so the current identity is kept.
            } else if (selectedID == "__new_guardian__") {
                // Pending placeholders never count as a manager, so the first real guardian
                // becomes manager.
                val hasManager = items.any { !isPendingGuardian(it.optString("userID")) && it.optString("access") == "manager" }
                val demoName = selectedGuardianName.takeIf(String::isNotBlank) ?: "家长"
                // A free pending slot is reused before a new guardian entry is appended.
                val pending = items.firstOrNull { isPendingGuardian(it.optString("userID")) }
                if (pending != null) {
                    pending.put("userID", userId)
                    pending.put("name", demoName)
                    pending.put("access", if (hasManager) "viewer" else "manager")
                    pending.put("joinedAt", now())
                } else {
                    val next = JSONObject()
                    next.put("id", uuid())
                    next.put("userID", userId)
                    next.put("name", demoName)
                    next.put("access", if (hasManager) "viewer" else "manager")
                    next.put("joinedAt", now())
                    guardians.put(next)
                }
            } else {
                val item = items.firstOrNull { it.optString("id").equals(selectedID, true) }
                    ?: throw FamilyApiException(400, "没有找到你选择的家长身份，请重新选择。")
                val existingUser = item.optString("userID")
                val pending = isPendingGuardian(existingUser) || existingUser in setOf("legacy-parent", "demo-parent")
                if (!pending) throw FamilyApiException(409, "这个家长身份已经有人加入。")
                // Pending placeholders are ignored here too, so a claimed slot becomes manager
                // when no real manager exists.
                val hasManager = items.any { !sameFamilyIdentity(it.optString("id"), selectedID) && !isPendingGuardian(it.optString("userID")) && it.optString("access") == "manager" }
                item.put("userID", userId)
                item.put("access", if (hasManager) "viewer" else "manager")
                item.put("joinedAt", now())
            }
        }
        result.put("updatedAt", now())
        return result
    }

    private fun newSnapshot(
        role: UserRole,
        code: String,
        parentNames: List<String>,
        studentNames: List<String>,
    ): JSONObject {
        val now = now()
        val today = YearMonth.now()
        // Labels read like "3月"; in December the payout month wraps to "1月".
        val formatter = DateTimeFormatter.ofPattern("M月")
        val tiers = JSONArray().apply {
            listOf(0.9 to 30, 0.95 to 60, 1.0 to 100).forEach { (threshold, reward) ->
                put(JSONObject().apply {
                    put("id", uuid())
                    put("threshold", threshold)
                    put("reward", reward.toDouble())
                })
            }
        }
        val basePlan = JSONObject().apply {
            put("month", today.format(formatter))
            put("payoutMonth", today.plusMonths(1).format(formatter))
            put("baseAmount", 2000.0)
            put("checkInBudget", 300.0)
            put("startingBalance", 0.0)
            put("bonusTiers", tiers)
            put("goals", JSONArray())
            put("temporaryReward", 0.0)
            put("payoutDay", 1)
        }
        val students = JSONArray().apply {
            // An empty name list still yields one default student.
            studentNames.ifEmpty { listOf("孩子") }.forEachIndexed { index, name ->
                put(JSONObject().apply {
                    put("id", uuid())
                    put("inviteCode", code)
                    put("name", name)
                    // Only the first student slot is claimed by a creating student.
                    put("studentUserID", if (role == UserRole.Student && index == 0) userId else JSONObject.NULL)
                    put("latestCheckIn", JSONObject.NULL)
                    put("checkIns", JSONArray())
                    put("checkInDays", 0)
                    put("daysInMonth", today.lengthOfMonth())
                    // Each student gets its own copy of the plan, so edits to one never reach
                    // another.
                    put("plan", JSONObject(basePlan.toString()))
                    put("tasks", JSONArray())
                    put("expenses", JSONArray())
                    put("incomes", JSONArray())
                    put("payoutStatus", "accumulating")
                    put("pendingPayoutAmount", JSONObject.NULL)
                    put("rulesPublished", false)
                    put("studentConfirmedRules", false)
                    put("createdAt", now)
                })
            }
        }
        val guardians = JSONArray().apply {
            parentNames.forEachIndexed { index, name ->
                val id = uuid()
                put(JSONObject().apply {
                    put("id", id)
                    // Unclaimed guardians get a "pending-guardian-" id so isPendingGuardian can
                    // find them later.
                    put("userID", if (role == UserRole.Parent && index == 0) userId else "pending-guardian-$id")
                    put("name", name)
                    put("access", if (role == UserRole.Parent && index == 0) "manager" else "viewer")
                    put("joinedAt", now)
                })
            }
        }
        return JSONObject().apply {
            put("revision", 0)
            put("familyID", "family-${code.lowercase(Locale.ROOT)}")
            put("inviteCode", code)
            put("guardians", guardians)
            put("students", students)
            put("managerTransferRequest", JSONObject.NULL)
            put("updatedAt", now)
        }
    }

    private data class DatePeriod(val start: LocalDate, val endExclusive: LocalDate) {
        /**
         * The range is half-open: start is included, endExclusive is not, and null is never
         * contained.
         */
        operator fun contains(date: LocalDate?): Boolean = date != null && !date.isBefore(start) && date.isBefore(endExclusive)
    }
}
