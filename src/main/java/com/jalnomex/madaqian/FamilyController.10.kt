package com.jalnomex.madaqian

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

sealed interface SyncStatus {
    data object Idle : SyncStatus
    data object Syncing : SyncStatus
    data class Synced(val date: Instant) : SyncStatus
    data class Failed(val message: String) : SyncStatus
}

data class TaskDraft(
    val title: String,
    val detail: String,
    val category: String,
    val cadence: String,
    val targetCount: Int,
    val reward: Double,
    val rewardMode: String,
)

class FamilyController(context: Context) {
    companion object {
        fun now(): String = Instant.now().toString()

        fun uuid(): String = UUID.randomUUID().toString().uppercase()

    }

    private val preferences = context.getSharedPreferences("mada_safe_family", Context.MODE_PRIVATE)
    private val secureStore = SecureDeviceStore(context.applicationContext)
    private val api = FamilyApi()
    private val snapshotMutex = Mutex()
    private var credentials = secureStore.load()
    private var userId: String? = credentials.memberId ?: preferences.getString("user_id", null)
    var role: UserRole? = preferences.getString("role", null)?.let { UserRole.entries.find { role -> role.wireValue == it } }
        private set
    var snapshot: JSONObject? = preferences.getString("snapshot", null)?.let {
        runCatching { JSONObject(it) }.getOrNull()
    }
        private set
    private var syncStatus by mutableStateOf<SyncStatus>(SyncStatus.Idle)
    private var currentRecoveryCode by mutableStateOf<String?>(null)
    private var selectedStudentId: String? = preferences.getString("selected_student_id", null)

    private fun JSONObject.optionalRecoveryCode(): String? {
        // 测试访问码可以缺省；真实恢复码存在时必须是约定格式，存在形状错误时宁可不展示也不能误导家长。
        val raw = opt("testAccessCode") ?: return null
        if (raw == JSONObject.NULL) return null
        // Accepted only at 19 to 24 characters of letters, digits or `-`. Any other value throws
        // instead of showing a wrong code.
        val code = raw.toString().takeIf { it.length in 19..24 && it.all { char -> char.isLetterOrDigit() || char == '-' } }
        return code ?: throw FamilyApiException(500, "家庭服务返回了无效恢复码。")
    }

    private fun snapshotVersion(root: JSONObject): Int = root.optInt("familyVersion", 0)

    private fun memberId(root: JSONObject, userId: String?): String? {
        val members = root.optJSONArray("members") ?: return null
        return (0 until members.length())
            .map { members.getJSONObject(it) }
            .firstOrNull { it.optString("userID").equals(userId, ignoreCase = true) }
            ?.optString("id")
            ?.takeIf(String::isNotBlank)
    }

    private suspend fun ensureSecureSession(current: JSONObject) {
        val familyId = current.getString("familyID")
        // A stored member for this same family skips the claim call.
        if (credentials.familyId == familyId && credentials.memberId != null) return

        val bootstrap = api.legacyClaim(familyId, userId, credentials)
        credentials.familyId = familyId
        credentials.memberId = bootstrap.getString("memberID")
        secureStore.save(credentials)
        // `getString` throws when `memberID` is absent, so `memberId` is set here.
        userId = credentials.memberId!!
        preferences.edit().putString("user_id", userId).apply()
        currentRecoveryCode = bootstrap.optionalRecoveryCode()
    }

    private suspend fun updateSnapshot(change: (JSONObject) -> Unit) {
        // Holds the lock across the whole read-modify-write. The kotlinx `Mutex` is not reentrant,
        // so code already holding it must call the unlocked variant.
        snapshotMutex.withLock { updateSnapshotUnlocked(change) }
    }

    private suspend fun updateSnapshotUnlocked(change: (JSONObject) -> Unit) {
        val current = snapshot ?: throw FamilyApiException(404, "没有找到当前家庭。")
        fun fail(error: FamilyApiException): Nothing {
            // A 410 drops the deleted family locally before the failure is reported and rethrown.
            if (error.status == 410) forgetDeletedFamily()
            syncStatus = SyncStatus.Failed(error.userMessage)
            throw error
        }

        syncStatus = SyncStatus.Syncing
        try {
            ensureSecureSession(current)
            // Deep copy through the JSON text, so `change` never alters `current`.
            // `acknowledgeOwnChanges` needs the untouched base to compare against.
            val candidate = JSONObject(current.toString())
            change(candidate)
            candidate.put("updatedAt", now())
            try {
                val result = api.updateSecure(candidate, credentials)
                snapshot = result
                acknowledgeOwnChanges(current, candidate, snapshot!!)
            } catch (error: FamilyApiException) {
                // 读-改-写竞争是可预期并发结果；服务端版本冲突时刷新真相并只重放本次业务副本。
                val serverBody = error.body
                // A 409 with a body means the family changed on the server first. The server copy
                // becomes the new base and this edit is replayed on it once. `change` can
                // therefore run twice, so it must give the right result on either base. A second
                // conflict is rethrown.
                if (error.status != 409 || serverBody.isNullOrBlank()) throw error
                val serverCurrent = JSONObject(serverBody)
                val retry = JSONObject(serverBody)
                change(retry)
                retry.put("updatedAt", now())
                val result = api.updateSecure(retry, credentials)
                snapshot = result
                // The baseline is the server copy from before the replay, not the stale local
                // snapshot.
                acknowledgeOwnChanges(serverCurrent, retry, snapshot!!)
            }
            persist()
            syncStatus = SyncStatus.Synced(Instant.now())
        } catch (error: FamilyApiException) {
            fail(error)
        }
    }

    private suspend fun performManagerAction(action: suspend (String) -> JSONObject) {
        val familyId = snapshot?.optString("familyID") ?: return
        syncStatus = SyncStatus.Syncing
        try {
            snapshot = action(familyId)
            persist()
            syncStatus = SyncStatus.Synced(Instant.now())
        } catch (error: FamilyApiException) {
            syncStatus = SyncStatus.Failed("操作没有完成，请检查网络后重试。")
            // 操作结果未知最危险；回源拉取最新快照，避免用旧 familyVersion 制造误解。
            runCatching { api.fetchFamily(familyId) }.getOrNull()?.let {
                snapshot = it
                persist()
            }
        }
    }

    private fun persist() {
        preferences.edit()
            .putString("role", role?.wireValue)
            .putString("snapshot", snapshot?.toString())
            .apply()
    }

    private fun activeStudent(root: JSONObject): JSONObject? {
        val students = root.optJSONArray("students") ?: return null
        // 客户端不是安全边界，但学生身份匹配不到时不回退，避免无效 userID 映射到第一名学生。
        if (role == UserRole.Student) {
            return (0 until students.length())
                .map(students::getJSONObject)
                .firstOrNull {
                    // Entries with a missing or null `studentUserID` never match.
                    !it.isNull("studentUserID") && it.optString("studentUserID").equals(userId, ignoreCase = true)
                }
        }
        // Non-students fall back to the first student when nothing is selected or the selection is
        // gone.
        val selected = selectedStudentId ?: return students.optJSONObject(0)
        return (0 until students.length())
            .map(students::getJSONObject)
            .firstOrNull { sameFamilyIdentity(it.optString("id"), selected) }
            ?: students.optJSONObject(0)
    }

    private fun newTaskJSON(task: TaskDraft): JSONObject {
        val yearMonth = YearMonth.now()
        // Due at 12:00 local time on the month's last day, for example the 30th of a 30-day month.
        val reference = yearMonth.atEndOfMonth().atTime(12, 0).atZone(ZoneId.systemDefault())
        return JSONObject()
            .put("id", uuid())
            .put("title", task.title.trim())
            .put("detail", task.detail.trim())
            .put("category", task.category)
            .put("cadence", task.cadence)
            .put("targetCount", task.targetCount.coerceAtLeast(1))
            .put("reward", task.reward.coerceAtLeast(0.0))
            .put("rewardMode", task.rewardMode)
            .put("startDate", Instant.now().toString())
            .put("dueDate", reference.toInstant().toString())
            .put("isActive", true)
            .put("submissions", JSONArray())
    }

}
