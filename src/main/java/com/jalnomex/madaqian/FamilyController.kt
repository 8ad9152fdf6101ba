package com.jalnomex.madaqian

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

import java.util.UUID

class FamilyController(context: Context) {
    private val NEW_GUARDIAN_ID = "__new_guardian__"
    private val preferences: SharedPreferences = context.getSharedPreferences("madaqian.android", 0)
    private val api = FamilyApi("https://api.family-sync.example")
    private val secureStore = SecureDeviceStore(context)
    private val suppressDeviceResumeKey = "suppress_device_resume"
    private var credentials = secureStore.load() ?: DeviceCredentials.fresh().also { secureStore.save(it) }
    /**
     * A member ID from credentials wins over the stored user ID. A generated ID is persisted once
     * and reused.
     */
    var userId = credentials.memberId ?: preferences.getString("user_id", null) ?: UUID.randomUUID().toString().lowercase().also { preferences.edit().putString("user_id", it).apply() }
        private set
    private val snapshotMutex = Mutex()
    var role by mutableStateOf(UserRole.fromWireValue(preferences.getString("role", null))); private set
    var snapshot by mutableStateOf(preferences.getString("snapshot", null)?.let(::JSONObject)); private set
    var syncStatus by mutableStateOf<SyncStatus>(SyncStatus.Idle); private set
    var pendingAccess by mutableStateOf(credentials.pending); private set
    var pendingFamilyRequests by mutableStateOf<List<FamilyAccessRequest>>(emptyList()); private set
    var familySecurity by mutableStateOf<FamilySecurityStatus?>(null); private set
    var currentRecoveryCode by mutableStateOf<String?>(null); private set
    var setupFinishedChild by mutableStateOf<String?>(null)
    var familyDeletedNotice by mutableStateOf(false)
    var readRevision by mutableStateOf(0); private set
    private var selectedStudentId: String? = preferences.getString("selected_student_id", null)
    private var generatingRecoveryCard = false
    val canDeleteFamily: Boolean get() = summary()?.guardianAccess == "manager" || (role == UserRole.Student && allowanceOverview()?.hasGuardian == false)

    suspend fun deleteFamily(code: String) = snapshotMutex.withLock {
        if (!canDeleteFamily || code != summary()?.familyCode) throw FamilyApiException(400, "请确认家庭码和删除权限。")
        val current = snapshot!!
        api.deleteFamily(current.getString("familyID"), code, credentials)
        // Local state is forgotten only after the server call returns; if it throws, nothing local
        // changes.
        forgetDeletedFamily()
    }

    private fun forgetDeletedFamily() {
        signOutLocal()
        credentials.familyId = null
        credentials.memberId = null
        secureStore.save(credentials)
        syncStatus = SyncStatus.Failed("家庭已删除，请重新创建或加入家庭。")
        familyDeletedNotice = true
    }

    /**
     * Section 4 is keyed by family rather than child, so family-wide read state is shared across
     * children. Family ID and user ID are both in the key, so read state never carries over to
     * another family or user.
     */
    private fun readKey(id: String, section: Int) = "updates.v2.${snapshot?.optString("familyID")}.$userId.${if (section == 4) "family" else id.lowercase()}.$section"
    private fun child(root: JSONObject, id: String) = root.optJSONArray("students")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) }.firstOrNull { it.optString("id").sameFamilyIdentity(id) } }
    /**
     * False when there is no snapshot or the child is not found.
     */
    fun childNeedsSetup(id: String) = snapshot?.let { root -> child(root, id)?.let { !it.optBoolean("rulesPublished") } } == true
    fun unfinishedChildren() = dashboard()?.students.orEmpty().filter { childNeedsSetup(it.first) }

    // Maps each record key of a section to its content fingerprint and a readable label.
    private fun updateRecords(root: JSONObject, student: JSONObject, section: Int): Map<String, Pair<String, String>> {
        val map = linkedMapOf<String, Pair<String, String>>()
        // Records without an "id" fall back to their "date", so two same-date records without IDs
        // collapse into one map entry.
        fun add(key: String, label: (JSONObject) -> String) { val array = student.optJSONArray(key) ?: JSONArray(); for (i in 0 until array.length()) { val item = array.getJSONObject(i); map["$key:${item.optString("id", item.optString("date"))}"] = item.toString().stableContent() to label(item) } }
        when (section) {
            0 -> add("checkIns") { "报到状态 · ${it.optString("date").take(10)}" }
            1 -> add("tasks") { it.optString("title", "任务") }
            2 -> { add("expenses") { "支出 · ${it.optString("category")} ¥${it.optDouble("amount")}" }; add("incomes") { "收入 · ${it.optString("category")} ¥${it.optDouble("amount")}" } }
            3 -> {
                // Plan and confirmation appear only after publishing, so unpublishing shows up as
                // a removal.
                if (student.optBoolean("rulesPublished")) {
                    map["plan"] = (student.optJSONObject("plan")?.toString() ?: "{}").stableContent() to "生活费规则与奖励标准"
                    map["confirmed"] = student.optBoolean("studentConfirmedRules").toString() to if (student.optBoolean("studentConfirmedRules")) "学生已确认规则" else "生活费规则待确认"
                }
                add("allowanceHistory") { "生活费对账明细" }
            }
            4 -> {
                // The fingerprint is the request ID itself, so a request is flagged only until
                // first marked read.
                pendingFamilyRequests.forEach { map["request:${it.id}"] = it.id to "${it.name}申请加入或恢复身份" }
                root.optJSONArray("guardians").orEmpty().forEach { map["guardian:${it.optString("userID")}"] = it.toString().stableContent() to (it.optString("name", "家长") + "的家庭身份") }
                // Only name and studentUserID are fingerprinted, so other edits to a child entry
                // are not flagged here.
                root.optJSONArray("students").orEmpty().forEach { map["child:${it.optString("id")}"] = (it.optString("name") + ":" + it.opt("studentUserID")) to "${it.optString("name")}的加入信息" }
                root.optJSONObject("managerTransferRequest")?.let { map["transfer"] = it.toString().stableContent() to "负责人交接申请" }
            }
        }
        return map
    }
    private fun JSONArray?.orEmpty() = sequence { val array = this@orEmpty ?: return@sequence; for (i in 0 until array.length()) yield(array.getJSONObject(i)) }
    private fun readRecords(id: String, section: Int) = JSONObject(preferences.getString(readKey(id, section), "{}") ?: "{}")

    fun updateDetails(section: Int, id: String? = dashboard()?.studentId): List<String> {
        val current = snapshot ?: return emptyList()
        val records = updateRecords(current, child(current, id ?: return emptyList()) ?: return emptyList(), section)
        val read = readRecords(id, section)
        // A record counts as new when its stored fingerprint differs or is absent (optString gives
        // ""). distinct() folds repeated labels, e.g. many allowanceHistory rows into one line.
        val changes = records.filter { read.optString(it.key) != it.value.first }.values.map { it.second }.distinct()
        // Any stored key missing from the current records yields one generic line, however many
        // were removed.
        val removed = if (read.keys().asSequence().any { it !in records }) listOf("有记录已移除或已处理") else emptyList()
        return changes + removed
    }
}
