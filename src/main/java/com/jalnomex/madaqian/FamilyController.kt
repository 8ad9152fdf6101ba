/*
 * Keeps one device's view of a shared family allowance ledger: a JSON snapshot of guardians,
 * students, plans, tasks, check-ins and money records. The snapshot is mirrored in plain
 * SharedPreferences and synced through FamilyApi, while device credentials sit in encrypted
 * preferences via SecureDeviceStore. Create, join, recovery and approval flows fill in the
 * credentials' family and member ids, then activate stores the role and snapshot. Each ledger edit
 * goes through updateSnapshot: under snapshotMutex it edits a copy, uploads it, replays once on a
 * 409 and marks its own changes as read. Compose state properties expose the results, and read
 * markers stored per family, user, student and section drive update badges.
 */
package com.jalnomex.madaqian

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID
import kotlin.math.round
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Part of the key that records whether the main guide was completed, so a new value here makes
 * every user see the guide again.
 */
private const val MainGuideVersion = "v2"

/**
 * Construction throws IllegalStateException when encrypted storage cannot be opened. Properties
 * initialize in declaration order, and several of the fields below rely on fields declared
 * earlier.
 */
class FamilyController(context: Context) {
    /**
     * Sentinel member id that discoverJoinCandidates offers to parents and that applyJoin reads as
     * a request for a new guardian slot rather than an existing one.
     */
    private val NEW_GUARDIAN_ID = "__new_guardian__"
    /**
     * Plain preferences holding role, snapshot, user id, read markers, student selections, and
     * guide and recovery flags. Mode 0 is Context.MODE_PRIVATE.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("madaqian.android", 0)
    /**
     * When the system property is set, it takes precedence over the build-time API base URL.
     */
    private val api = FamilyApi(System.getProperty("madaqian.apiBaseUrl") ?: BuildConfig.API_BASE_URL)
    /**
     * Declared before the encrypted store so that the catch block below can assign it while the
     * constructor is still running.
     */
    var syncStatus by mutableStateOf<SyncStatus>(SyncStatus.Idle); private set
    /**
     * Opens encrypted preferences under an AES-256-GCM master key. Any failure sets a user-facing
     * failure status and then aborts construction.
     */
    private val encryptedPreferences = try {
        val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        androidx.security.crypto.EncryptedSharedPreferences.create(
            context,
            "family_sync_secure",
            masterKey,
            androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (error: Exception) {
        syncStatus = SyncStatus.Failed("安全存储不可用，请在系统设置中重置本机同步数据后重试。")
        throw IllegalStateException("Secure credential storage is unavailable.", error)
    }

    private var previousCredentialPreferenceRemoved = false
    /**
     * Once the store reports that it holds credentials, the old "device_secret" entry is deleted
     * from the unencrypted preferences.
     */
    private val secureStore = SecureDeviceStore(
        encryptedPreferences,
        if (previousCredentialPreferenceRemoved) createSecureRandomCredentialGenerator() else RemovingCredentialGenerator(preferences)
    ).also { if (it.hasCredentials && !previousCredentialPreferenceRemoved) preferences.edit().remove("device_secret").apply() }
    /**
     * Set by signOutLocal and cleared by every flow that gains membership. While it is true,
     * resumeAuthorizedSessionIfNeeded does nothing.
     */
    private val suppressDeviceResumeKey = "suppress_device_resume"
    /**
     * Loads the stored device credentials, or creates and saves a fresh set on first launch. Later
     * code mutates this object in place, so every change must be followed by secureStore.save to
     * persist.
     */
    private var credentials = secureStore.load() ?: DeviceCredentials.fresh().also { secureStore.save(it) }
    /**
     * Prefers the member id from the credentials, then a stored user id, then a new lowercase
     * random UUID that is saved at once. Create, join, recovery and claim flows later replace it
     * with the server's member id.
     */
    var userId = credentials.memberId ?: preferences.getString("user_id", null) ?: UUID.randomUUID().toString().lowercase().also { preferences.edit().putString("user_id", it).apply() }
        private set
    /**
     * Serializes snapshot edits, refreshes, manager actions and deletion so that their
     * read-modify-write cycles do not interleave. A Mutex is not reentrant, so code already
     * holding it must use the Unlocked variants.
     */
    private val snapshotMutex = Mutex()
    /**
     * Role and snapshot are restored from preferences at startup, so the last known family shows
     * before any network call.
     */
    var role by mutableStateOf(UserRole.fromWireValue(preferences.getString("role", null))); private set
    var snapshot by mutableStateOf(preferences.getString("snapshot", null)?.let(::JSONObject)); private set
    /**
     * Join or recovery request awaiting approval, restored from the stored credentials so polling
     * survives a restart.
     */
    var pendingAccess by mutableStateOf(credentials.pending); private set
    var pendingFamilyRequests by mutableStateOf<List<FamilyAccessRequest>>(emptyList()); private set
    var familySecurity by mutableStateOf<FamilySecurityStatus?>(null); private set
    /**
     * Recovery code shown to a manager. It is held only in memory and cleared on sign-out or when
     * refreshSecurity reports that management rights are gone.
     */
    var currentRecoveryCode by mutableStateOf<String?>(null); private set
    /**
     * Set to the active child's name after rules are published for the first time. It is writable
     * from outside and cleared by signOutLocal.
     */
    var setupFinishedChild by mutableStateOf<String?>(null)
    var familyDeletedNotice by mutableStateOf(false)
    /**
     * Bumped whenever read markers are written. sectionHasUpdates reads it, so badges computed in
     * composition recompute after markChildRead or acknowledgeOwnChanges.
     */
    var readRevision by mutableStateOf(0); private set
    /**
     * Lowercased id of the student a parent is viewing. It is not Compose state, so changes are
     * published by replacing the snapshot object.
     */
    private var selectedStudentId: String? = preferences.getString("selected_student_id", null)
    /**
     * Set while generateRecoveryCard awaits the server, so overlapping calls return at once.
     */
    private var generatingRecoveryCard = false
    /**
     * Managers may delete the family. A student may also delete it when no guardian entry has a
     * joined user, which includes a family with no guardians array.
     */
    val canDeleteFamily: Boolean get() = summary()?.guardianAccess == "manager" || (role == UserRole.Student && allowanceOverview()?.hasGuardian == false)

    /**
     * Rejects with a 400 before any network call unless deletion is allowed and the code equals
     * the displayed family code. The lock keeps updates from racing the deletion, and local family
     * state is wiped after the server confirms.
     */
    suspend fun deleteFamily(code: String) = snapshotMutex.withLock {
        if (!canDeleteFamily || code != summary()?.familyCode) throw FamilyApiException(400, "请确认家庭码和删除权限。")
        // Non-null here because summary() only returns a family code when a snapshot exists.
        val current = snapshot!!
        api.deleteFamily(current.getString("familyID"), code, credentials)
        forgetDeletedFamily()
    }

    /**
     * Clears everything local about a family the server reports as gone. Used after deletion and
     * on 410 responses.
     */
    private fun forgetDeletedFamily() {
        signOutLocal()
        // The ids are cleared after signOutLocal, so a later resume attempt has no family to
        // reload.
        credentials.familyId = null
        credentials.memberId = null
        secureStore.save(credentials)
        // Must follow signOutLocal, which resets the status to Idle.
        syncStatus = SyncStatus.Failed("家庭已删除，请重新创建或加入家庭。")
        familyDeletedNotice = true
    }

    /**
     * For family "family-x", user "u", student id "ABC" and section 2, the key is
     * "updates.v2.family-x.u.abc.2". Section 4 always uses "family", so all students share one
     * family-section marker.
     */
    private fun readKey(id: String, section: Int) = "updates.v2.${snapshot?.optString("familyID")}.$userId.${if (section == 4) "family" else id.lowercase()}.$section"
    /**
     * Returns the first student in the root whose id matches under sameFamilyIdentity. It gives
     * null when the students array is missing or nothing matches.
     */
    private fun child(root: JSONObject, id: String) = root.optJSONArray("students")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) }.firstOrNull { sameFamilyIdentity(it.optString("id"), id) } }
    /**
     * True only for an existing student whose rules are unpublished. An unknown id or a missing
     * snapshot gives false.
     */
    fun childNeedsSetup(id: String) = snapshot?.let { root -> child(root, id)?.let { !it.optBoolean("rulesPublished") } } == true
    /**
     * Dashboard student pairs (id, name) for children that still need rules published.
     */
    fun unfinishedChildren() = dashboard()?.students.orEmpty().filter { childNeedsSetup(it.first) }

    // Maps each record key of a section to its content fingerprint and a readable label.
    private fun updateRecords(root: JSONObject, student: JSONObject, section: Int): Map<String, Pair<String, String>> {
        val map = linkedMapOf<String, Pair<String, String>>()
        // Each array element becomes one record keyed "<array>:<id>", falling back to its date
        // when it has no id, with a stableContent fingerprint of the whole element. Two elements
        // with the same key keep only the later one.
        fun add(key: String, label: (JSONObject) -> String) { val array = student.optJSONArray(key) ?: JSONArray(); for (i in 0 until array.length()) { val item = array.getJSONObject(i); map["$key:${item.optString("id", item.optString("date"))}"] = stableContent(item.toString()) to label(item) } }
        when (section) {
            0 -> add("checkIns") { "报到状态 · ${it.optString("date").take(10)}" }
            1 -> add("tasks") { it.optString("title", "任务") }
            2 -> { add("expenses") { "支出 · ${it.optString("category")} ¥${it.optDouble("amount")}" }; add("incomes") { "收入 · ${it.optString("category")} ¥${it.optDouble("amount")}" } }
            3 -> {
                // The plan and the confirmation flag are tracked only once rules are published, so
                // editing during setup raises no update.
                if (student.optBoolean("rulesPublished")) {
                    map["plan"] = stableContent(student.optJSONObject("plan")?.toString() ?: "{}") to "生活费规则与奖励标准"
                    // The fingerprint is the plain "true" or "false" text, so a flip in either
                    // direction counts as a change.
                    map["confirmed"] = student.optBoolean("studentConfirmedRules").toString() to if (student.optBoolean("studentConfirmedRules")) "学生已确认规则" else "生活费规则待确认"
                }
                add("allowanceHistory") { "生活费对账明细" }
            }
            // Section 4 is family-wide: it reads the root and loaded requests and ignores the
            // student passed in.
            4 -> {
                // A request's fingerprint is its own id, so a request shows as new until the
                // section is marked read, and never changes after that.
                pendingFamilyRequests.forEach { map["request:${it.id}"] = it.id to "${it.name}申请加入或恢复身份" }
                root.optJSONArray("guardians").orEmpty().forEach { map["guardian:${it.optString("userID")}"] = stableContent(it.toString()) to (it.optString("name", "家长") + "的家庭身份") }
                // The fingerprint joins the name with the bound student user, so renaming a child
                // or a device claiming the slot is reported.
                root.optJSONArray("students").orEmpty().forEach { map["child:${it.optString("id")}"] = (it.optString("name") + ":" + it.opt("studentUserID")) to "${it.optString("name")}的加入信息" }
                root.optJSONObject("managerTransferRequest")?.let { map["transfer"] = stableContent(it.toString()) to "负责人交接申请" }
            }
        }
        return map
    }
    /**
     * Lazily yields each element of a nullable array as a JSONObject, and a null array yields
     * nothing. getJSONObject throws on an element that is not an object.
     */
    private fun JSONArray?.orEmpty() = sequence { val array = this@orEmpty ?: return@sequence; for (i in 0 until array.length()) yield(array.getJSONObject(i)) }
    /**
     * Fingerprints last marked read for that student and section, or an empty object when nothing
     * has been marked.
     */
    private fun readRecords(id: String, section: Int) = JSONObject(preferences.getString(readKey(id, section), "{}") ?: "{}")

    /**
     * Returns labels of records that are new or whose fingerprint differs from the read marker,
     * without duplicates, plus one line when a marked key no longer exists. Example: read
     * {tasks:a→f1, tasks:c→f3} against current {tasks:a→f2, tasks:b→f4} gives the labels of a and
     * b, then the removal line. Before anything is marked, every record counts as new.
     */
    fun updateDetails(section: Int, id: String? = dashboard()?.studentId): List<String> {
        val current = snapshot ?: return emptyList()
        // Empty when there is no snapshot, no student id, or no matching student.
        val records = updateRecords(current, child(current, id ?: return emptyList()) ?: return emptyList(), section)
        val read = readRecords(id, section)
        val changes = records.filter { read.optString(it.key) != it.value.first }.values.map { it.second }.distinct()
        val removed = if (read.keys().asSequence().any { it !in records }) listOf("有记录已移除或已处理") else emptyList()
        return changes + removed
    }

    /**
     * Gives an action prompt that ignores read markers. Managers get one in the tasks section
     * while any submission is pending, and students get one in the rules section while published
     * rules await confirmation. The family section reports waiting access requests, or, for
     * managers only, a transfer request raised by someone else.
     */
    fun pendingSectionMessage(section: Int, id: String? = dashboard()?.studentId): String? {
        val child = id?.let { studentId -> snapshot?.let { child(it, studentId) } } ?: return null
        val tasks = child.optJSONArray("tasks") ?: JSONArray()
        // Scans every task's submissions for at least one with status "pending".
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
                    pendingFamilyRequests.isNotEmpty() -> "有家人等待确认加入。"
                    // Access requests take priority and show for anyone who has them loaded;
                    // non-managers stop here before the transfer check.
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
        // Read only to register a Compose dependency on read-marker changes; the value itself is
        // unused.
        readRevision
        // An allowance that is due marks the rules section as updated regardless of read markers.
        if (section == 3 && allowanceDue(id) != null) {
            return true
        }
        val details = updateDetails(section, id)
        return details.isNotEmpty()
    }

    /**
     * For parents on sections 0 to 3, this works out which student to check from remembered
     * selections instead of the dashboard default. Other roles and sections fall through to
     * sectionHasUpdates with its defaults.
     */
    fun selectedSectionHasUpdates(section: Int): Boolean {
        if (role != UserRole.Parent || section < 0 || section >= 4) {
            return sectionHasUpdates(section)
        }
        val currentSnapshot = snapshot ?: return false
        val children = currentSnapshot.optJSONArray("students") ?: return false
        // First remembered selection that still matches a student in the family.
        val fallback = listOfNotNull(
            preferences.getString("selected_student_id_section_$section", null),
            preferences.getString("selected_student_id_section_0", null),
            selectedStudentId,
        ).firstOrNull { selectedId ->
            (0 until children.length()).any { index ->
                sameFamilyIdentity(children.getJSONObject(index).optString("id"), selectedId)
            }
        }
        // When no remembered selection matches a current student, activeStudent decides, which may
        // fall back to the first student.
        val studentId = if (fallback == null) {
            val fallbackSnapshot = snapshot ?: return false
            activeStudent(fallbackSnapshot)?.optString("id")
        } else {
            fallback
        }
        return sectionHasUpdates(section, studentId)
    }

    /**
     * Counts pending setup and the four per-student sections. The family-wide section 4 is not
     * included.
     */
    fun childHasUpdates(id: String): Boolean {
        if (childNeedsSetup(id)) return true
        return (0..3).any { section ->
            sectionHasUpdates(section, id)
        }
    }

    /**
     * Replaces the active student's read markers for the section with the current fingerprints, so
     * updateDetails returns nothing until the data changes again. Parents mark whichever student
     * activeStudent resolves to.
     */
    fun markChildRead(section: Int) {
        val readSnapshot = snapshot ?: return
        val child = activeStudent(readSnapshot) ?: return
        val records = JSONObject()
        updateRecords(readSnapshot, child, section).forEach { (itemId, record) ->
            records.put(itemId, record.first)
        }
        val preferencesEditor = preferences.edit()
        val studentId = child.optString("id")
        preferencesEditor.putString(readKey(studentId, section), records.toString()).apply()
        // Invalidates every badge that read this counter.
        readRevision += 1
    }

    /**
     * After an upload, folds this device's own edits into the read markers so they do not appear
     * as updates. For every student in the uploaded copy that also appears in the result, and for
     * each section 0 to 4, acknowledgeLocalUpdates gets the stored markers plus the fingerprints
     * before, as sent and as returned. Its map replaces the stored markers.
     */
    private fun acknowledgeOwnChanges(
        previousSnapshot: JSONObject,
        requestSnapshot: JSONObject,
        resultSnapshot: JSONObject,
    ) {
        val requestedStudents = requestSnapshot.optJSONArray("students") ?: return
        for (index in 0 until requestedStudents.length()) {
            val requestedStudent = requestedStudents.getJSONObject(index)
            val studentId = requestedStudent.optString("id")
            // A student added by this edit has no earlier entry and is compared against an empty
            // object.
            val previousStudent = child(previousSnapshot, studentId) ?: JSONObject()
            // Students absent from the server result are skipped and their markers are left as
            // they were.
            val resultStudent = child(resultSnapshot, studentId) ?: continue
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
                preferences.edit()
                    .putString(readKey(studentId, section), JSONObject(acknowledged).toString())
                    .apply()
            }
        }
        readRevision += 1
    }

    /**
     * True only when both a role and a snapshot are present; signOutLocal clears both.
     */
    fun isOnboarded(): Boolean = role != null && snapshot != null

    /**
     * One flag per guide version, role wire value and family id, so the guide reappears in another
     * family or role. Without a snapshot the family part is "no_family".
     */
    private val mainGuideKey: String
        get() {
            val familyId = snapshot?.optString("familyID").orEmpty().ifBlank { "no_family" }
            val userRole = role?.wireValue
            return "main_guide_${MainGuideVersion}_${userRole}_$familyId"
        }

    fun hasSeenMainGuide(): Boolean = preferences.getBoolean(mainGuideKey, false)

    fun completeMainGuide() {
        preferences.edit().putBoolean(mainGuideKey, true).apply()
    }

    /**
     * Reads the per-family, per-student flag that confirmAllowanceRules writes after a successful
     * confirmation.
     */
    fun hasConfirmedRulesBefore(): Boolean {
        val currentSnapshot = snapshot ?: return false
        val child = activeStudent(currentSnapshot) ?: return false
        return preferences.getBoolean(
            "rules_confirmed_${currentSnapshot.optString("familyID")}_${child.optString("id")}",
            false,
        )
    }

    /**
     * Collects family-level values. The guardian access comes from this user's guardians entry,
     * matched case-insensitively on userID, and is null when the user has none, as for students.
     * The active student falls back to the first one, and inviteCode is passed for two arguments.
     */
    fun summary(): FamilySummary? {
        val currentSnapshot = snapshot ?: return null
        val children = currentSnapshot.optJSONArray("students") ?: JSONArray()
        val childNames = (0 until children.length()).map { index ->
            children.getJSONObject(index).optString("name", "孩子")
        }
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

    /**
     * The boolean tells whether this user raised the request, which pendingSectionMessage uses to
     * decide whether to prompt.
     */
    fun managerRequest(): ManagerRequestInfo? {
        val request = snapshot?.optJSONObject("managerTransferRequest") ?: return null
        return ManagerRequestInfo(
            request.optString("requesterName", "家长"),
            request.optString("requesterUserID").equals(userId, ignoreCase = true),
        )
    }

    /**
     * The active child's figures for the current month, or for a closed month from its statement.
     */
    fun dashboard(statementMonth: String? = null): DashboardData? {
        val root = snapshot ?: return null
        // With a statementMonth, the plan, tasks and check-in counts come from that month's
        // history entry, while incomes and expenses stay the live lists.
        val student = statementStudent(root, statementMonth) ?: return null
        val plan = student.optJSONObject("plan") ?: JSONObject()
        val incomes = student.optJSONArray("incomes").orEmpty().map { it.toLedgerItem(true) }.toList()
        val expenses = student.optJSONArray("expenses").orEmpty().map { it.toLedgerItem(false) }.toList()
        // Uses latestCheckIn when present, otherwise the first check-in, which is the newest one
        // prepend added.
        val latestCheckIn = (student.optJSONObject("latestCheckIn") ?: student.optJSONArray("checkIns")?.optJSONObject(0))?.toCheckInData()
        val checkInDays = student.optInt("checkInDays", 0)
        val daysInMonth = student.optInt("daysInMonth", 30)
        // 27 check-in days of 30 gives 0.9. A daysInMonth of 0 is treated as 1, and the ratio is
        // capped to 0..1.
        val checkInRatio = (checkInDays.toDouble() / daysInMonth.coerceAtLeast(1)).coerceIn(0.0, 1.0)
        // Only the highest tier reached pays, as in the statement.
        val attendanceBonus = plan.optJSONArray("bonusTiers").orEmpty().filter { checkInRatio >= it.optDouble("threshold") }
            .maxByOrNull { it.optDouble("threshold") }?.optDouble("reward") ?: 0.0
        // With tiers 0.9→30 and 0.95→60, a ratio of 0.93 pays 30 and a ratio of 0.96 pays 60; no
        // tier reached pays 0.
        val totalIncome = incomes.sumOf { it.amount }
        val totalSpent = expenses.sumOf { it.amount }
        val balance = totalIncome - totalSpent
        val today = LocalDate.now()
        // Days the balance lasts at this month's daily spending; with no spending yet, the rest of the month.
        val spentThisMonth = expenses.filter { isCurrentMonth(it.date) }.sumOf { it.amount }
        // Balance 600 on day 10 after spending 300 this month gives 600 × 10 / 300 = 20 days. A
        // negative balance gives 0; with no spending this month, the remaining calendar days are
        // used.
        val estimatedDaysLeft = if (spentThisMonth > 0) (balance * today.dayOfMonth / spentThisMonth).toInt().coerceAtLeast(0)
        else today.lengthOfMonth() - today.dayOfMonth
        val access = summary()?.guardianAccess
        // todayCheckIn is set only when the latest check-in falls on today's local date.
        // suggestedPayout runs statementAmount on a copy whose monthKey is the accountingMonth
        // from statementStudent, which is empty for the live month. The ledger merges incomes and
        // expenses, newest date string first.
        return DashboardData(
            studentId = student.optString("id"),
            studentName = student.optString("name", "孩子"),
            studentCode = student.optString("inviteCode", root.optString("inviteCode")),
            students = root.optJSONArray("students").orEmpty().map { it.optString("id") to it.optString("name", "孩子") }.toList(),
            todayCheckIn = latestCheckIn?.takeIf { localDate(it.date) == today },
            latestCheckIn = latestCheckIn,
            checkInDays = checkInDays,
            daysInMonth = daysInMonth,
            checkInReward = plan.optDouble("checkInBudget", 0.0) * checkInRatio,
            attendanceBonus = attendanceBonus,
            temporaryReward = plan.optDouble("temporaryReward", 0.0),
            month = plan.optString("month"),
            payoutMonth = plan.optString("payoutMonth"),
            balance = balance,
            totalSpent = totalSpent,
            totalIncome = totalIncome,
            estimatedDaysLeft = estimatedDaysLeft,
            suggestedPayout = statementAmount(JSONObject(student.toString()).put("monthKey", student.optString("accountingMonth"))),
            payoutStatus = student.optString("payoutStatus", "accumulating"),
            pendingPayout = if (student.isNull("pendingPayoutAmount")) null else student.optDouble("pendingPayoutAmount"),
            tasks = student.optJSONArray("tasks").orEmpty().map { it.toTaskItem() }.toList(),
            ledger = (incomes + expenses).sortedByDescending { it.date },
            guardians = root.optJSONArray("guardians").orEmpty().map {
                // The last flag marks the guardian entry belonging to this user, matched
                // case-insensitively.
                GuardianItem(it.optString("id"), it.optString("name", "家长"), it.optString("access"), isPendingGuardian(it.optString("userID")), it.optString("userID").equals(userId, ignoreCase = true))
            }.toList(),
            canManage = access == "manager",
            isViewer = access == "viewer",
        )
    }

    /**
     * Filters the statement's tasks with belongsToAllowanceMonth, using the statement's
     * accountingMonth and the plan month's number with 月 appended again. For the live month,
     * accountingMonth is absent, so an empty key is passed.
     */
    fun statementTaskItems(statementMonth: String? = null): List<TaskItem> {
        val currentSnapshot = snapshot ?: return emptyList()
        val statementSnapshot = statementStudent(currentSnapshot, statementMonth) ?: return emptyList()
        val monthKey = statementSnapshot.optString("accountingMonth")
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

    /**
     * History month keys of the active student, sorted in descending string order.
     */
    fun statementMonths(): List<String> {
        val child = snapshot?.let(::activeStudent) ?: return emptyList()
        val history = child.optJSONArray("allowanceHistory") ?: JSONArray()
        return (0 until history.length()).map { index ->
            history.getJSONObject(index).optString("monthKey")
        }.sortedDescending()
    }

    /**
     * Returns the live student, or a copy overlaid with the history entry for statementMonth. It
     * falls back to the live student when there is no history or no entry for that month.
     */
    private fun statementStudent(currentSnapshot: JSONObject, statementMonth: String?): JSONObject? {
        val child = activeStudent(currentSnapshot) ?: return null
        if (statementMonth == null) return child
        val historyArray = child.optJSONArray("allowanceHistory") ?: return child
        val history = (0 until historyArray.length())
            .map { index -> historyArray.getJSONObject(index) }
            .firstOrNull { it.optString("monthKey") == statementMonth }
            ?: return child
        // Works on a copy so the live snapshot is untouched. JSONObject.get throws JSONException
        // when any of these keys is missing from the history entry.
        return JSONObject(child.toString()).apply {
            put("plan", history.get("plan"))
            put("tasks", history.get("tasks"))
            put("checkIns", history.get("checkIns"))
            put("checkInDays", history.get("checkInDays"))
            put("daysInMonth", history.get("daysInMonth"))
            put("accountingMonth", statementMonth)
        }
    }

    fun allowanceOverview(statementMonth: String? = null): AllowanceOverview? {
        val root = snapshot ?: return null
        val student = statementStudent(root, statementMonth) ?: return null
        val plan = student.optJSONObject("plan") ?: JSONObject()
        val tasks = student.optJSONArray("tasks") ?: JSONArray()
        val incomes = student.optJSONArray("incomes") ?: JSONArray()
        // The opening allowance is the first "生活费" income whose note contains the marker that
        // publishAllowanceRulesRoot writes for the starting balance.
        val initialAllowance = (0 until incomes.length()).map { incomes.getJSONObject(it) }.firstOrNull {
            it.optString("category") == "生活费" && it.optString("note").contains("初始资金")
        }
        // True when at least one guardian is no longer pending.
        val hasGuardian = root.optJSONArray("guardians")
            ?.let { array -> (0 until array.length()).any { !isPendingGuardian(array.getJSONObject(it).optString("userID")) } } == true
        // payoutDay 0 stays 0, 31 becomes 28 and -3 becomes 1. A task targetCount below 1 becomes
        // 1, and missing bonus tiers give an empty list.
        return AllowanceOverview(
            hasGuardian,
            rulesPublished = student.optBoolean("rulesPublished"),
            studentConfirmed = student.optBoolean("studentConfirmedRules"),
            baseAmount = plan.optDouble("baseAmount", 0.0),
            checkInBudget = plan.optDouble("checkInBudget", 0.0),
            temporaryReward = plan.optDouble("temporaryReward", 0.0),
            payoutDay = plan.optInt("payoutDay", 1).let { day -> if (day == 0) 0 else day.coerceIn(1, 28) },
            openingAllowanceAmount = initialAllowance?.optDouble("amount"),
            bonusTiers = plan.optJSONArray("bonusTiers")?.let { tiers -> (0 until tiers.length()).map { tiers.getJSONObject(it) } }?.map {
                BonusTierItem(it.optDouble("threshold"), it.optDouble("reward"))
            } ?: emptyList(),
            tasks = (0 until tasks.length()).map { tasks.getJSONObject(it) }.map {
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
     * Defaults to today in the Asia/Shanghai zone, not the device zone. Each history month becomes
     * a candidate with its plan's payout day and its statementAmount, and each "生活费" income is
     * passed with the month it pays. calculateAllowanceDue decides what is due.
     */
    fun allowanceDue(
        id: String? = dashboard()?.studentId,
        today: LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    ): AllowanceDueInfo? {
        val root = snapshot ?: return null
        val studentId = id ?: return null
        val student = child(root, studentId) ?: return null
        val history = student.optJSONArray("allowanceHistory") ?: JSONArray()
        val incomes = student.optJSONArray("incomes") ?: JSONArray()
        return calculateAllowanceDue(
            candidates = (0 until history.length()).map { history.getJSONObject(it) }.map {
                AllowanceDueCandidate(
                    sourceMonth = it.optString("monthKey"),
                    payoutDay = it.optJSONObject("plan")?.optInt("payoutDay", 1) ?: 1,
                    expectedAmount = statementAmount(it)
                )
            },
            incomes = (0 until incomes.length()).map { incomes.getJSONObject(it) }.filter {
                it.optString("category") == "生活费"
            }.map {
                // A blank allowanceMonth, or the literal text "null" that optString returns for a
                // JSON null, is passed as no month.
                val month = it.optString("allowanceMonth")
                AllowanceIncomeRecord(
                    date = it.optString("date"),
                    amount = it.optDouble("amount"),
                    allowanceMonth = month.takeIf { value -> value.isNotBlank() && value != "null" },
                    isOpeningFunds = it.optString("note").contains("初始资金")
                )
            },
            today = today
        )
    }

    /**
     * Sums base amount, check-in budget scaled by the ratio, the highest tier reward reached,
     * earned task rewards, completed goal rewards and the temporary reward. Example: 2000 + 300 ×
     * 27/30 (270) + tier 30 + tasks 50 = 2350.
     */
    private fun statementAmount(statement: JSONObject): Double {
        val plan = statement.optJSONObject("plan") ?: JSONObject()
        val checkInRatio = (statement.optInt("checkInDays", 0).toDouble() /
            statement.optInt("daysInMonth", 1).coerceAtLeast(1)).coerceIn(0.0, 1.0)
        val tiers = plan.optJSONArray("bonusTiers") ?: JSONArray()
        val bestTierReward = (0 until tiers.length()).map { tiers.getJSONObject(it) }
            .filter { checkInRatio >= it.optDouble("threshold") }
            .maxByOrNull { it.optDouble("threshold") }
            ?.optDouble("reward") ?: 0.0
        val statementMonth = statement.optString("monthKey")
        val selectedCycle = plan.optString("month")
        val tasks = statement.optJSONArray("tasks") ?: JSONArray()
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

    /**
     * Publishes a brand-new family with a random six-digit code and adopts the server's member id.
     * Names are trimmed and blank ones dropped before building the snapshot.
     */
    suspend fun createFamily(selectedRole: UserRole, parentNames: List<String>, studentNames: List<String>) {
        syncStatus = SyncStatus.Syncing
        // A 409 means the generated family code is already taken, so try again with a new one.
        repeat(5) {
            // Each attempt builds a new code and a new snapshot with fresh ids.
            val code = inviteCode()
            val snapshot = newSnapshot(
                selectedRole,
                code,
                parentNames.map { it.trim() }.filter { it.isNotEmpty() },
                studentNames.map { it.trim() }.filter { it.isNotEmpty() }
            )
            try {
                val result = api.secureCreate(snapshot, selectedRole, userId, credentials)
                // The server's member id replaces the local user id, and any pending join or
                // recovery request is dropped.
                credentials.memberId = result.getString("memberID")
                credentials.familyId = result.getJSONObject("snapshot").getString("familyID")
                credentials.pending = null
                secureStore.save(credentials)
                // Clears the sign-out suppression so later launches resume this session.
                preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
                userId = credentials.memberId!!
                preferences.edit().putString("user_id", userId).apply()
                // A recovery code returned at creation is kept for display.
                currentRecoveryCode = result.optionalRecoveryCode()
                activate(selectedRole, result.getJSONObject("snapshot"))
                return
            } catch (error: FamilyApiException) {
                // Only a 409 loops; any other failure stops creation at once.
                if (error.status != 409) {
                    syncStatus = SyncStatus.Failed(error.userMessage)
                    throw error
                }
            }
        }
        // Reached after five attempts that all hit 409.
        val error = FamilyApiException(409, "家庭码创建失败，请稍后重试。")
        syncStatus = SyncStatus.Failed(error.userMessage)
        throw error
    }

    suspend fun discoverJoinCandidates(selectedRole: UserRole, code: String): List<JoinCandidate> {
        // Keeps digits only, so "123 456" is accepted. Anything other than six digits throws
        // before the network call.
        val value = code.filter { it.isDigit() }
        if (value.length != 6) throw FamilyApiException(400, "请输入正确的六位家庭码。")
        syncStatus = SyncStatus.Syncing
        return try {
            val result = api.discover(value)
            // Students choose among available student slots, while parents always get the single
            // new-guardian choice.
            val values = if (selectedRole == UserRole.Student) {
                val students = result.optJSONArray("students") ?: JSONArray()
                (0 until students.length())
                    .map { students.getJSONObject(it) }
                    .filter { it.optBoolean("available") }
                    .map { JoinCandidate(it.optString("id"), it.optString("name", "孩子"), false) }
            } else {
                listOf(
                    JoinCandidate(NEW_GUARDIAN_ID, "家长")
                )
            }
            syncStatus = SyncStatus.Idle
            values
        } catch (error: FamilyApiException) {
            syncStatus = SyncStatus.Failed(error.userMessage)
            throw error
        }
    }


    suspend fun joinFamily(
        selectedRole: UserRole,
        code: String,
        memberId: String,
        guardianName: String,
    ) {
        // Validates the code and the chosen identity before any state changes.
        val digits = code.filter(Char::isDigit)
        if (digits.length != 6) throw FamilyApiException(400, "请输入正确的六位家庭码。")
        if (memberId.isBlank()) throw FamilyApiException(400, "请选择你在家庭中的身份。")
        syncStatus = SyncStatus.Syncing
        try {
            // Family ids are "family-" plus the code, the same form newSnapshot uses; lowercase
            // has no effect on digits.
            val expectedFamilyId = "family-${digits.lowercase()}"
            // Already a member of this family: load it directly instead of requesting to join.
            if (credentials.familyId == expectedFamilyId && credentials.memberId != null) {
                val joinedSnapshot = api.fetchSecure(expectedFamilyId, credentials)
                activate(selectedRole, joinedSnapshot)
                preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
                refreshSecurity()
                ensureRecoveryCardIfNeeded()
                return
            }
            // Joining a different family first renews the device identity, so the old family's
            // credentials are not reused.
            if (credentials.familyId != null && credentials.familyId != expectedFamilyId) {
                // Joining a different family: renew the device identity first.
                credentials.renewDevice()
            }
            // The student slot id is sent only for students; guardians are identified by the name
            // they entered.
            val response = api.requestJoin(
                digits,
                selectedRole,
                memberId.takeIf { selectedRole == UserRole.Student },
                guardianName,
                credentials,
            )
            val request = PendingDeviceRequest(
                response.getString("requestID"),
                response.optString("familyID", expectedFamilyId),
                digits,
                selectedRole,
                "join",
            )

            // The request is saved with the credentials so checkPendingAccess can continue after a
            // restart.
            credentials.pending = request
            secureStore.save(credentials)
            preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
            pendingAccess = request

            syncStatus = SyncStatus.Idle

            // A request approved at once is completed immediately instead of waiting for polling.
            if (response.optString("status") == "approved") checkPendingAccess()
        } catch (error: FamilyApiException) {
            syncStatus = SyncStatus.Failed(error.userMessage)
            throw error
        }
    }

    /**
     * Takes snapshotMutex; code already holding it must call refreshUnlocked.
     */
    suspend fun refresh() = snapshotMutex.withLock { refreshUnlocked() }

    /**
     * Ensures member credentials, fetches the family, and adopts the result only if the device is
     * still onboarded in the same family. It then persists, reloads access requests and security,
     * and possibly issues a recovery code.
     */
    private suspend fun refreshUnlocked() {
        val currentSnapshot = snapshot ?: return
        // Captured before fetching so that a newly gained manager role can be detected afterwards.
        val guardianManager = summary()?.guardianAccess == "manager"
        syncStatus = SyncStatus.Syncing
        try {
            ensureSecureSession(currentSnapshot)

            val refreshedSnapshot = api.fetchSecure(
                currentSnapshot.getString("familyID"),
                credentials,
            )
            // A sign-out or family change during the fetch discards the fetched snapshot.
            if (!isOnboarded()) return

            if (snapshot?.optString("familyID") != currentSnapshot.optString("familyID")) return

            snapshot = refreshedSnapshot

            // Promotion to manager flags the recovery code for rotation, which
            // ensureRecoveryCardIfNeeded then acts on.
            if (role == UserRole.Parent && !guardianManager && summary()?.guardianAccess == "manager") {
                preferences.edit().putBoolean(recoveryRotationKey, true).apply()
            }
            persist()
            syncStatus = SyncStatus.Synced(Instant.now())
            // Runs after the snapshot is saved; the calls below handle their own failures.
            refreshFamilyRequests()
            refreshSecurity()
            ensureRecoveryCardIfNeeded()
        } catch (error: FamilyApiException) {
            if (error.status == 410) {
                // 410: the family no longer exists on the server.
                forgetDeletedFamily()
            } else {
                syncStatus = SyncStatus.Failed(error.userMessage)
            }
        }
    }

    suspend fun publishAllowanceRules(
        initialReceivedAmount: Double,
        baseAmount: Double,
        checkInBudget: Double,
        payoutDay: Int,
        bonusTiers: List<BonusTierItem>,
        task: TaskDraft?,
    ) {
        // Captured before the update so that only a first publish sets setupFinishedChild.
        val shouldConfirmSetup = allowanceOverview()?.rulesPublished == false
        // The update object, given this controller, is passed as the change that updateSnapshot
        // applies to the copied root.
        updateSnapshot(PublishAllowanceRulesUpdate(this, baseAmount, checkInBudget, payoutDay, bonusTiers, initialReceivedAmount, task))
        if (shouldConfirmSetup) setupFinishedChild = summary()?.activeStudentName
    }

    internal fun publishAllowanceRulesRoot(
        controller: FamilyController,
        baseAmount: Double,
        checkInBudget: Double,
        payoutDay: Int,
        bonusTierList: List<BonusTierItem>,
        startingBalance: Double,
        draft: TaskDraft?,
        root: JSONObject
    ) {
        // Writes normalized plan values into the active student of the given root. On a first
        // publish it may also add an opening-balance income and a draft task.
        val student = controller.activeStudent(root) ?: throw FamilyApiException(400, "没有找到要设置的孩子。")
        val alreadyConfigured = student.optBoolean("rulesPublished")
        // getJSONObject throws when the student has no plan object.
        val plan = student.getJSONObject("plan")
        plan.put("baseAmount", baseAmount.coerceAtLeast(0.0))
        plan.put("checkInBudget", checkInBudget.coerceAtLeast(0.0))
        // 0 is kept; other days are clamped to 1..28.
        plan.put("payoutDay", if (payoutDay == 0) 0 else payoutDay.coerceIn(1, 28))
        val oldBonusTiers = plan.optJSONArray("bonusTiers") ?: JSONArray()
        val bonusTiers = JSONArray()
        
        // Existing tier ids are reused by position so edited tiers keep their identity.
        bonusTierList.sortedBy { it.threshold }
            .forEachIndexed { index, tier ->
                val item = JSONObject()
                // The position after sorting picks the reused id: the lowest new threshold takes
                // the first old tier's id, and extra tiers get new UUIDs.
                val oldTier = oldBonusTiers.optJSONObject(index)
                item.put("id", oldTier?.optString("id")?.ifBlank { FamilyController.uuid() } ?: FamilyController.uuid())
                item.put("threshold", tier.threshold)
                item.put("reward", tier.reward.coerceAtLeast(0.0))
                bonusTiers.put(item)
            }
        plan.put("bonusTiers", bonusTiers)
        // The starting balance becomes a "生活费" income only on the first publish and only when
        // positive; prepend puts it first.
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
        // A draft task is added only on the first publish, and only with a non-blank title and a
        // positive reward.
        if (!alreadyConfigured && draft != null && !draft.title.isBlank() && draft.reward > 0.0) {
            val tasks = student.getJSONArray("tasks")
            controller.prepend(tasks, controller.newTaskJSON(draft))
        }
        student.put("rulesPublished", true)
        // Republishing sends the rules back for the student's confirmation.
        if (alreadyConfigured) {
            student.put("studentConfirmedRules", false)
        }
    }

    /**
     * Marks the active student's rules as confirmed on the server, then stores the local flag. A
     * failed update throws before the flag is written.
     */
    suspend fun confirmAllowanceRules() {
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            student.put("studentConfirmedRules", true)
        }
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
        // Built outside the change lambda, so a replay after a 409 reuses the same id and
        // timestamp.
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
            // At most one check-in per local day: an entry from today is replaced in place,
            // otherwise the new one goes first.
            val sameDayIndex = (0 until checkIns.length()).firstOrNull { index ->
                localDate(checkIns.getJSONObject(index).optString("date")) == LocalDate.now()
            }
            if (sameDayIndex == null) {
                prepend(checkIns, checkIn)
            } else {
                checkIns.put(sameDayIndex, checkIn)
            }
            student.put("latestCheckIn", checkIn)
            // Counts distinct local dates in the current month, capped at daysInMonth. Two
            // check-ins on one day count once.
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
        // Rejects NaN, infinities, zero and negative amounts before touching the snapshot.
        if (!amount.isFinite() || amount <= 0) throw FamilyApiException(400, "请输入正确的金额。")
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            val item = JSONObject()
            item.put("id", FamilyController.uuid())
            item.put("date", FamilyController.now())
            item.put("amount", amount)
            item.put("category", category)
            item.put("note", note.trim())
            // Only "生活费" incomes are tagged. An explicit month wins; otherwise the month reported
            // by allowanceDue for this student is used, and no due month leaves the item untagged.
            val monthKey = if (isIncome && category == "生活费") allowanceMonth ?: allowanceDue(student.optString("id"))?.monthKey else null
            if (monthKey != null) item.put("allowanceMonth", monthKey)
            val array = student.getJSONArray(if (isIncome) "incomes" else "expenses")
            prepend(array, item)
        }
    }

    /**
     * Normalizes and writes the plan. The student must confirm again only when some value actually
     * differs.
     */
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
            val normalizedPayoutDay = if (payoutDay == 0) 0 else payoutDay.coerceIn(1, 28)
            val normalizedBonusTiers = bonusTiers.map { tier ->
                tier.copy(reward = tier.reward.coerceAtLeast(0.0))
            }
            val oldBonusTiers = plan.optJSONArray("bonusTiers") ?: JSONArray()
            val oldNormalizedBonusTiers = (0 until oldBonusTiers.length()).map {
                val item = oldBonusTiers.getJSONObject(it)
                BonusTierItem(item.optDouble("threshold"), item.optDouble("reward"))
            }
            // Tier lists compare in order with exact double equality, so the same tiers in another
            // order count as a change. Unlike publishAllowanceRulesRoot, tiers are not sorted
            // here.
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
                // Old tier ids are reused by position, as in publishAllowanceRulesRoot.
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
        // A name that is empty after trimming is rejected before any sync.
        if (cleanName.isEmpty()) throw FamilyApiException(400, "请填写称呼。")
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
            student.put("name", cleanName)
        }
    }

    suspend fun saveTask(task: TaskDraft) {
        // Rejects blank titles, negative rewards and target counts below 1 before any sync.
        if (task.title.isBlank() || task.reward < 0 || task.targetCount < 1) {
            throw FamilyApiException(400, "请填写完整的任务内容。")
        }
        updateSnapshot { root ->
            saveTaskRoot(this, task, root)
        }
    }

    /**
     * Updates the task whose id matches case-insensitively, or prepends a new task when the draft
     * has no id or matches none.
     */
    private fun saveTaskRoot(controller: FamilyController, task: TaskDraft, root: JSONObject) {
        val student = controller.activeStudent(root) ?: throw FamilyApiException(400, "没有找到当前学生账本。")
        val tasks = student.getJSONArray("tasks")
        val existing = task.id?.let { id ->
            (0 until tasks.length()).map { tasks.getJSONObject(it) }
                .firstOrNull { it.optString("id").equals(id, ignoreCase = true) }
        }
        // A new task always counts as a change; an edit counts only when a stored field differs
        // from the normalized draft value.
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
        // Before rules are published, edits do not reset confirmation.
        if (didChangeRule && student.optBoolean("rulesPublished")) {
            student.put("studentConfirmedRules", false)
        }
    }


    /**
     * With no active student, findTask gets null and the 404 is thrown. The new submission goes
     * first with status "pending".
     */
    suspend fun submitTask(taskId: String, note: String) {
        updateSnapshot { root ->
            val student = activeStudent(root)
            val task = findTask(student, taskId) ?: throw FamilyApiException(404, "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u4efb\u52a1\u3002")
            val submissions = task.getJSONArray("submissions")
            prepend(submissions, JSONObject().apply {
                put("id", uuid())
                put("submittedAt", now())
                put("note", note.trim())
                put("status", "pending")
            })
        }
    }

    /**
     * Changes one submission's status; any other outcome is never written here.
     */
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

    /**
     * Only a real change of the active flag, which defaults to true, resets the student's
     * confirmation, whether or not rules are published.
     */
    suspend fun setTaskActive(taskId: String, active: Boolean) {
        updateSnapshot { root ->
            val student = activeStudent(root) ?: throw FamilyApiException(400, "\u6ca1\u6709\u627e\u5230\u5f53\u524d\u5b66\u751f\u8d26\u672c\u3002")
            val task = findTask(student, taskId) ?: throw FamilyApiException(404, "\u6ca1\u6709\u627e\u5230\u8fd9\u4e2a\u4efb\u52a1\u3002")
            val changed = task.optBoolean("isActive", true) != active
            task.put("isActive", active)
            if (changed) student.put("studentConfirmedRules", false)
        }
    }

    suspend fun addStudent(name: String) {
        // Blank names are rejected before any sync.
        if (name.isBlank()) throw FamilyApiException(400, "\u8bf7\u586b\u5199\u5b69\u5b50\u7684\u79f0\u547c\u3002")
        var newId: String? = null
        // If updateSnapshotUnlocked replays the change after a 409, the lambda runs again and
        // newId ends up holding the id from the copy that was sent.
        updateSnapshot { root ->
            val students = root.getJSONArray("students")
            val student = newStudentJSON(name.trim(), root.optString("inviteCode"))
            newId = student.optString("id")
            students.put(student)
        }
        // Selecting the new student happens after the update releases the lock; selectStudent does
        // nothing for non-parents.
        newId?.let { selectStudent(it) }
    }

    /**
     * Section 0 stands for all four student sections.
     */
    fun selectStudent(studentId: String) = selectStudent(studentId, 0)

    fun selectStudent(studentId: String, section: Int) {
        // Ignored for non-parents, while a sync is running, and for ids not in the snapshot.
        if (role != UserRole.Parent || syncStatus is SyncStatus.Syncing) return
        val students = snapshot?.optJSONArray("students") ?: return
        if (!(0 until students.length()).any { sameFamilyIdentity(students.getJSONObject(it).optString("id"), studentId) }) return
        selectedStudentId = studentId.lowercase()
        preferences.edit().apply {
            putString("selected_student_id", selectedStudentId)
            // Section 0 writes the choice for sections 0 through 3; section 2 writes it for
            // section 2 only.
            val start = if (section == 0) 0 else section
            val end = if (section == 0) 3 else section
            for (value in start..end) putString("selected_student_id_section_$value", selectedStudentId)
            apply()
        }
        // A copied snapshot is a new object, so Compose state holders treat it as a change and
        // recompute everything derived from selectedStudentId.
        snapshot = snapshot?.let { JSONObject(it.toString()) }
    }

    fun activateStudent(section: Int) {
        // Restores the remembered student for a section when a parent switches tabs, doing nothing
        // while syncing.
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
        // Already showing that student, so the snapshot is not replaced.
        if (selectedStudentId?.let { sameFamilyIdentity(it, fallback) } == true) return
        selectedStudentId = fallback.lowercase()
        preferences.edit().putString("selected_student_id", selectedStudentId).apply()
        snapshot = snapshot?.let { JSONObject(it.toString()) }
    }

    /**
     * Each manager action takes the lock, sends one transfer call for the current family and
     * adopts the snapshot it returns.
     */
    suspend fun requestManagerAccess() = performManagerAction { familyId -> api.managerTransfer(familyId, userId, "request") }

    suspend fun respondManagerRequest(approve: Boolean) = performManagerAction { familyId -> api.managerTransfer(familyId, userId, "respond", approve) }

    suspend fun cancelManagerRequest() = performManagerAction { familyId -> api.managerTransfer(familyId, userId, "cancel") }

    suspend fun discoverRecoveryCandidates(code: String): List<RecoverableIdentity> {
        val digits = code.filter(Char::isDigit)
        if (digits.length != 6) throw FamilyApiException(400, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u516d\u4f4d\u5bb6\u5ead\u7801\u3002")
        // Unknown roles are treated as students, and members without an id make getString throw.
        val members = api.discover(digits).optJSONArray("recoverableMembers") ?: JSONArray()
        return (0 until members.length()).map { members.getJSONObject(it) }.map {
            RecoverableIdentity(
                id = it.getString("id"),
                name = it.optString("name", "\u5bb6\u5ead\u6210\u5458"),
                role = UserRole.fromWireValue(it.optString("role")) ?: UserRole.Student
            )
        }
    }

    suspend fun requestIdentityRecovery(code: String, identity: RecoverableIdentity) {
        // Keep only the digits of the entered code.
        val familyCode = code.filter { it.isDigit() }
        // The recovery request always runs from a renewed device identity.
        credentials.renewDevice()
        val response = api.requestRecovery(
            code = familyCode,
            profileId = identity.id,
            credentials = credentials
        )
        // Recorded like a join request, with kind "recovery", so checkPendingAccess completes it.
        val pending = PendingDeviceRequest(
            id = response.getString("requestID"),
            familyId = response.getString("familyID"),
            familyCode = familyCode,
            role = identity.role,
            kind = "recovery"
        )
        credentials.pending = pending
        secureStore.save(credentials)
        preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
        pendingAccess = pending
    }

    @Throws(FamilyApiException::class)
    suspend fun recoverFamily(code: String, recoveryCode: String) {
        // Keep only the digits of the entered code.
        val familyCode = code.filter { it.isDigit() }
        // Requires a six-digit family code and a non-blank recovery code before any network call.
        if (familyCode.length != 6 || recoveryCode.isBlank()) {
            throw FamilyApiException(400, "请填写家庭码和家庭恢复码。")
        }
        credentials.renewDevice()
        val response = api.masterRecover(
            code = familyCode,
            recoveryCode = recoveryCode,
            credentials = credentials
        )
        // Adopts the server's member id immediately, since master recovery needs no approval.
        credentials.memberId = response.getString("memberID")
        credentials.familyId = response.getJSONObject("snapshot").getString("familyID")
        secureStore.save(credentials)
        preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
        userId = credentials.memberId!!
        preferences.edit().putString("user_id", userId).apply()
        // getString throws when the response has no recovery code.
        currentRecoveryCode = response.getString("recoveryCode")
        // Master recovery always signs in as a parent.
        activate(UserRole.Parent, response.getJSONObject("snapshot"))
    }

    /**
     * Polls the stored request. Approval adopts the membership and family, rejection clears the
     * request, and any other status leaves it pending.
     */
    suspend fun checkPendingAccess() {
        val pending = pendingAccess ?: return
        try {
            val response = api.requestStatus(pending, credentials)
            when (response.optString("status")) {
                "approved" -> {
                    val memberId = response.getString("memberID")
                    // Membership is saved before the fetch; the pending request is cleared only
                    // after the fetch succeeds, so a failed fetch keeps it for the next poll.
                    credentials.memberId = memberId
                    credentials.familyId = response.getString("familyID")
                    secureStore.save(credentials)
                    preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
                    userId = memberId
                    preferences.edit().putString("user_id", userId).apply()
                    // Prefers the role the server reports, falling back to the role requested.
                    val role = UserRole.fromWireValue(response.optString("role"))
                        ?: pending.role
                    val snapshot = api.fetchSecure(
                        familyId = credentials.familyId!!,
                        credentials = credentials
                    )
                    credentials.pending = null
                    secureStore.save(credentials)
                    pendingAccess = null
                    activate(role, snapshot)
                    refreshSecurity()
                    ensureRecoveryCardIfNeeded()
                }
                "rejected" -> {
                    credentials.pending = null
                    secureStore.save(credentials)
                    pendingAccess = null
                    syncStatus = SyncStatus.Failed("家人没有同意这次申请。")
                }
            }
        } catch (error: FamilyApiException) {
            // Errors leave the request in place so that it can be polled again.
            syncStatus = SyncStatus.Failed(error.userMessage)
        }
    }

    /**
     * Drops the request locally only; nothing is sent to the server.
     */
    fun abandonPendingAccess() {
        pendingAccess = null
        credentials.pending = null
        secureStore.save(credentials)
    }

    suspend fun refreshFamilyRequests() {
        val familyId = credentials.familyId ?: return
        val requests = try {
            val response = api.familyRequests(familyId, credentials)
            // Join requests come first, then recovery requests; unknown roles become students.
            listOf("joinRequests", "recoveryRequests").flatMap { key ->
                val array = response.optJSONArray(key) ?: JSONArray()
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    FamilyAccessRequest(
                        id = item.getString("id"),
                        type = item.optString("type"),
                        role = UserRole.fromWireValue(item.optString("role"))
                            ?: UserRole.Student,
                        name = requestDisplayName(item),
                        deviceLabel = item.optString("deviceLabel", "新设备"),
                        platform = item.optString("platform", "android")
                    )
                }
            }
        } catch (error: Throwable) {
            // Any failure shows no requests rather than stale ones.
            emptyList()
        }
        pendingFamilyRequests = requests
    }

    suspend fun respondToAccessRequest(request: FamilyAccessRequest, approve: Boolean) {
        val familyId = credentials.familyId ?: return
        try {
            api.respondToRequest(
                familyId = familyId,
                item = request,
                approve = approve,
                credentials = credentials
            )
            // refresh takes snapshotMutex, so this method must not be called while the lock is
            // held.
            refresh()
        } catch (error: FamilyApiException) {
            refreshFamilyRequests()
            syncStatus = SyncStatus.Failed(error.userMessage)
        }
    }


    /**
     * Loads the server's security state for the current family. Failures give null, and the result
     * is applied only if the device is still onboarded in the same family.
     */
    suspend fun refreshSecurity() {
        val currentFamilyId = credentials.familyId ?: return
        val security = runCatching { api.security(currentFamilyId, credentials).toFamilySecurityStatus() }.getOrNull()
        if (isOnboarded() && credentials.familyId == currentFamilyId) {
            familySecurity = security
            if (security != null) {
                // Gaining manage rights after being stored as non-manager marks the recovery code for rotation.
                if (security.canManage && preferences.contains(recoveryManagerKey) &&
                    !preferences.getBoolean(recoveryManagerKey, false)
                ) {
                    preferences.edit().putBoolean(recoveryRotationKey, true).apply()
                }
                // Losing management rights hides the shown code and cancels any pending rotation.
                if (!security.canManage) {
                    currentRecoveryCode = null
                    preferences.edit().putBoolean(recoveryRotationKey, false).apply()
                }
                // Stored per family and member, so the next call can tell that management rights
                // were newly gained.
                preferences.edit().putBoolean(recoveryManagerKey, security.canManage).apply()
            }
        }
    }

    suspend fun resumeAuthorizedSessionIfNeeded() {
        // Stops while a request is pending or after an explicit sign-out.
        if (pendingAccess != null || preferences.getBoolean(suppressDeviceResumeKey, false)) return
        if (!isOnboarded()) {
            // Without a local snapshot, rebuilds the session from stored credentials using the
            // role the server reports.
            val currentFamilyId = credentials.familyId ?: return
            val currentMemberId = credentials.memberId ?: return
            try {
                val status = api.security(currentFamilyId, credentials)
                // An unrecognized role ends the attempt silently.
                val role = UserRole.fromWireValue(status.optString("currentRole")) ?: return
                userId = currentMemberId
                preferences.edit().putString("user_id", currentMemberId).apply()
                val payload = api.fetchSecure(currentFamilyId, credentials)
                activate(role, payload)
                familySecurity = status.toFamilySecurityStatus()
                ensureRecoveryCardIfNeeded()
            } catch (error: FamilyApiException) {
                // A 401 means the device credentials were refused, so a fresh device identity is
                // saved for the next attempt.
                if (error.status == 401) {
                    credentials.renewDevice()
                    secureStore.save(credentials)
                }
                syncStatus = SyncStatus.Failed(error.userMessage)
            }
            return
        }

        // When already onboarded, only the security state and the recovery card are refreshed.
        refreshSecurity()
        ensureRecoveryCardIfNeeded()
    }

    suspend fun generateRecoveryCard() {
        val currentFamilyId = credentials.familyId ?: return
        // Only an onboarded parent with manager access may issue a code, and not while security
        // explicitly denies management.
        if (!isOnboarded() || role != UserRole.Parent || summary()?.guardianAccess != "manager") return
        if (familySecurity?.canManage == false || generatingRecoveryCard) return

        generatingRecoveryCard = true
        val requestMemberId = credentials.memberId
        try {
            val result = api.generateRecoveryCode(currentFamilyId, credentials)
            // The context may have changed while awaiting the server; the code is discarded when
            // family, member, access or rights no longer match.
            if (!isOnboarded() ||
                credentials.familyId != currentFamilyId ||
                credentials.memberId != requestMemberId ||
                summary()?.guardianAccess != "manager" ||
                familySecurity?.canManage == false
            ) {
                return
            }
            currentRecoveryCode = result.optionalRecoveryCode()
            // A rotation is done once a code has actually been received.
            if (currentRecoveryCode != null) {
                preferences.edit().putBoolean(recoveryRotationKey, false).apply()
            }
            refreshSecurity()
        } finally {
            generatingRecoveryCard = false
        }
    }

    /**
     * Tells the server the card was saved, then reloads security so recoverySaved updates.
     */
    suspend fun markRecoveryCardSaved() {
        val currentFamilyId = credentials.familyId ?: return
        api.markRecoveryCardSaved(currentFamilyId, credentials)
        refreshSecurity()
    }

    /**
     * Clears local family state but keeps the family and member ids in the credentials, and sets
     * the flag that stops automatic resume.
     */
    fun signOutLocal() {
        setupFinishedChild = null
        role = null
        snapshot = null
        currentRecoveryCode = null
        familySecurity = null
        pendingFamilyRequests = emptyList()
        pendingAccess = null
        credentials.pending = null
        secureStore.save(credentials)
        preferences.edit()
            .remove("role")
            .remove("snapshot")
            .putBoolean(suppressDeviceResumeKey, true)
            .apply()
        syncStatus = SyncStatus.Idle
    }

    /**
     * Key per family and member for the last known management right; the rotation flag is derived
     * from it.
     */
    private val recoveryManagerKey: String
        get() = "recovery.manager.${credentials.familyId}.${credentials.memberId}"
    private val recoveryRotationKey: String
        get() = "$recoveryManagerKey.rotationPending"

    /**
     * Issues a new recovery code for a managing parent when none is configured, none was saved, or
     * a rotation is pending, unless one is already shown.
     */
    private suspend fun ensureRecoveryCardIfNeeded() {
        val security = familySecurity ?: return
        if (isOnboarded() && role == UserRole.Parent && security.canManage &&
            (!security.recoveryConfigured || !security.recoverySaved ||
                preferences.getBoolean(recoveryRotationKey, false)) &&
            currentRecoveryCode == null
        ) {
            generateRecoveryCard()
        }
    }

    /**
     * recoverySaved is true when recoverySavedAt is present and not null.
     */
    private fun JSONObject.toFamilySecurityStatus(): FamilySecurityStatus {
        return FamilySecurityStatus(
            recoveryConfigured = optBoolean("recoveryConfigured"),
            recoverySaved = !isNull("recoverySavedAt"),
            canManage = optBoolean("canManageFamily"),
        )
    }

    /**
     * For student requests, it uses the targeted student's name from the snapshot, otherwise the
     * name in the request. Blank values or the text "null" fall back to a default label for the
     * role.
     */
    private fun requestDisplayName(request: JSONObject): String {
        val students = snapshot?.optJSONArray("students") ?: JSONArray()
        val candidate = (0 until students.length()).map { students.getJSONObject(it) }
            .firstOrNull { it.optString("id").equals(request.optString("targetProfileID"), ignoreCase = true) }
            ?.optString("name")
            ?.takeIf { request.optString("role") == "student" }
            ?: request.optString("name")
        return candidate.trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: if (request.optString("role") == "student") "孩子" else "家长"
    }

    /**
     * Null when the field is missing, JSON null, blank or the text "null"; otherwise the trimmed
     * code.
     */
    private fun JSONObject.optionalRecoveryCode(): String? {
        if (isNull("recoveryCode")) return null
        return optString("recoveryCode").trim()
            .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * Sets the role before the snapshot, because persist writes both and derived values read both.
     */
    private fun activate(selectedRole: UserRole, value: JSONObject) {
        role = selectedRole
        snapshot = value
        persist()
        syncStatus = SyncStatus.Synced(Instant.now())
    }

    /**
     * The family version number, with 0 when the field is absent.
     */
    private fun snapshotVersion(root: JSONObject): Int = root.optInt("familyVersion", 0)

    /**
     * The id of the members entry whose userID matches case-insensitively, or null when there is
     * no array, no match or a blank id.
     */
    private fun memberId(root: JSONObject, userId: String?): String? {
        val members = root.optJSONArray("members") ?: return null
        return (0 until members.length())
            .map { members.getJSONObject(it) }
            .firstOrNull { it.optString("userID").equals(userId, ignoreCase = true) }
            ?.optString("id")
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Returns at once when the credentials already belong to this family with a member id.
     * Otherwise it claims membership through legacyClaim and adopts the server's member id and any
     * recovery code.
     */
    private suspend fun ensureSecureSession(current: JSONObject) {
        val familyId = current.getString("familyID")
        if (credentials.familyId == familyId && credentials.memberId != null) return

        val bootstrap = api.legacyClaim(familyId, userId, credentials)
        credentials.familyId = familyId
        credentials.memberId = bootstrap.getString("memberID")
        secureStore.save(credentials)
        userId = credentials.memberId!!
        preferences.edit().putString("user_id", userId).apply()
        currentRecoveryCode = bootstrap.optionalRecoveryCode()
    }

    /**
     * Takes snapshotMutex for the whole cycle, so edits run one at a time.
     */
    private suspend fun updateSnapshot(change: (JSONObject) -> Unit) {
        snapshotMutex.withLock { updateSnapshotUnlocked(change) }
    }

    private suspend fun updateSnapshotUnlocked(change: (JSONObject) -> Unit) {
        // With no family loaded, the edit fails with a 404 before the status changes.
        val current = snapshot ?: throw FamilyApiException(404, "没有找到当前家庭。")
        // Every failure leaves a Failed status, and a 410 also forgets the family before
        // rethrowing.
        fun fail(error: FamilyApiException): Nothing {
            if (error.status == 410) forgetDeletedFamily()
            syncStatus = SyncStatus.Failed(error.userMessage)
            throw error
        }

        syncStatus = SyncStatus.Syncing
        try {
            ensureSecureSession(current)
            // The change edits a deep copy made through the string form, so the live snapshot
            // changes only after the server accepts.
            val candidate = JSONObject(current.toString())
            change(candidate)
            candidate.put("updatedAt", now())
            try {
                val result = api.updateSecure(candidate, credentials)
                snapshot = result
                // The snapshot before the edit serves as the baseline for read markers.
                acknowledgeOwnChanges(current, candidate, result)
            } catch (error: FamilyApiException) {
                // 读-改-写竞争是可预期并发结果；服务端版本冲突时刷新真相并只重放本次业务副本。
                val serverBody = error.body
                // Only a 409 that carries a server snapshot in its body is retried; anything else
                // goes to fail.
                if (error.status != 409 || serverBody.isNullOrBlank()) throw error
                val serverCurrent = JSONObject(serverBody)
                val retry = JSONObject(serverBody)
                // The same change runs a second time on the server's copy, so change lambdas must
                // give the right result when run twice. A second 409 is not retried.
                change(retry)
                retry.put("updatedAt", now())
                val result = api.updateSecure(retry, credentials)
                snapshot = result
                acknowledgeOwnChanges(serverCurrent, retry, result)
            }
            // Saved only after a successful upload.
            persist()
            syncStatus = SyncStatus.Synced(Instant.now())
        } catch (error: FamilyApiException) {
            fail(error)
        }
    }

    /**
     * Runs a manager transfer call under the lock and adopts the returned snapshot. It returns
     * quietly when no snapshot is loaded.
     */
    private suspend fun performManagerAction(action: suspend (String) -> JSONObject): Unit = snapshotMutex.withLock {
        val familyId = snapshot?.optString("familyID") ?: return@withLock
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

    /**
     * Role and snapshot are written together; putString with null removes the key, as after
     * sign-out.
     */
    private fun persist() {
        preferences.edit()
            .putString("role", role?.wireValue)
            .putString("snapshot", snapshot?.toString())
            .apply()
    }

    /**
     * Students get only the entry bound to their user id, or null. Parents get the selected
     * student, falling back to the first.
     */
    private fun activeStudent(root: JSONObject): JSONObject? {
        val students = root.optJSONArray("students") ?: return null
        // 客户端不是安全边界，但学生身份匹配不到时不回退，避免无效 userID 映射到第一名学生。
        if (role == UserRole.Student) {
            return (0 until students.length())
                .map(students::getJSONObject)
                .firstOrNull {
                    !it.isNull("studentUserID") && it.optString("studentUserID").equals(userId, ignoreCase = true)
                }
        }
        val selected = selectedStudentId ?: return students.optJSONObject(0)
        return (0 until students.length())
            .map(students::getJSONObject)
            .firstOrNull { sameFamilyIdentity(it.optString("id"), selected) }
            ?: students.optJSONObject(0)
    }

    private fun newTaskJSON(task: TaskDraft): JSONObject {
        val yearMonth = YearMonth.now()
        // Due at noon local time on the last day of the current month, stored as an ISO instant
        // string.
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


    /**
     * A new student gets the current month's plan with the default amounts and three default
     * tiers, no records, and no bound user until a device claims the slot.
     */
    private fun newStudentJSON(name: String, inviteCode: String): JSONObject {
        val currentMonth = YearMonth.now()
        val monthLabel = currentMonth.format(DateTimeFormatter.ofPattern("M月"))
        val bonusTiers = JSONArray()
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
                // The payout month label is the next calendar month.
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

    /**
     * Returns null for a null student or a missing task; callers turn that into a 404.
     */
    private fun findTask(student: JSONObject?, taskId: String): JSONObject? {
        val tasks = student?.optJSONArray("tasks") ?: return null
        return (0 until tasks.length()).map { tasks.getJSONObject(it) }.firstOrNull {
            sameFamilyIdentity(it.optString("id"), taskId)
        }
    }

    // Shifts every element one place to the right and puts the value first.
    private fun prepend(array: JSONArray, value: Any) {
        // [a, b] becomes [a, b, b], then [a, a, b], then [v, a, b]; writing at index length
        // appends.
        for (index in array.length() downTo 1) array.put(index, array.get(index - 1))
        array.put(0, value)
    }

    /**
     * Missing fields become empty strings, and a missing amount becomes NaN through optDouble.
     */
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

    /**
     * Derives progress and earned reward for a task from its approved and pending submissions,
     * using eligiblePeriods for the daily and weekly cadences.
     */
    private fun JSONObject.toTaskItem(): TaskItem {
        val submissionArray = optJSONArray("submissions") ?: JSONArray()
        val submissions = (0 until submissionArray.length()).map { submissionArray.getJSONObject(it) }
        val cadence = optString("cadence")
        val targetCount = optInt("targetCount", 1).coerceAtLeast(1)
        val approvedCount = submissions.count { it.optString("status") == "approved" }
        val pendingCount = submissions.count { it.optString("status") == "pending" }
        val periods = eligiblePeriods(this)
        // Only these two cadences are counted per period; every other cadence counts approved
        // submissions over the whole task.
        val isRecurring = cadence in setOf("每日习惯", "每周目标")
        // A period counts when its approved submissions, dated by local submission day, reach
        // targetCount.
        val approvedPeriodCount = if (isRecurring) {
            periods.count { period ->
                submissions.count {
                    it.optString("status") == "approved" &&
                        period.contains(localDate(it.optString("submittedAt")))
                } >= targetCount
            }
        } else 0
        val rewardMode = optString("rewardMode", "progress")
        val reward = optDouble("reward")
        // A recurring task is complete only when every period is met, and one with no periods
        // never is.
        val isComplete = if (isRecurring) periods.isNotEmpty() && approvedPeriodCount == periods.size else approvedCount >= targetCount
        // "allOrNothing" pays all or nothing. Otherwise, 24 of 30 daily periods with reward 60
        // earns 48, and 3 of 4 approvals with reward 50 earns 37.5.
        val earned = when {
            rewardMode == "allOrNothing" -> if (isComplete) reward else 0.0
            isRecurring && periods.isNotEmpty() -> reward * approvedPeriodCount / periods.size
            !isRecurring -> reward * minOf(approvedCount, targetCount) / targetCount
            else -> 0.0
        }
        // The period containing today; null for non-recurring tasks and outside the task's span.
        val currentPeriod = if (isRecurring) periods.firstOrNull { it.contains(LocalDate.now()) } else null
        // Pending submissions count toward the current period, so a student cannot submit past the
        // target while reviews wait.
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
        // The reward is rounded to cents, so 33.333 becomes 33.33. The can-submit flag needs an
        // active, incomplete task below its target, and recurring tasks also need a current
        // period.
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
            isRecurring,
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
                (!isRecurring || currentPeriod != null),
            submissions
                .filter { it.optString("status") == "pending" }
                .map { TaskSubmissionItem(it.optString("id"), it.optString("note"), it.optString("submittedAt")) }
        )
    }

    // Splits the span from the task's start (at the earliest the first of the due month) to its
    // due date into the periods its cadence counts; weekly periods only include whole weeks.
    private fun eligiblePeriods(task: JSONObject): List<DatePeriod> {
        // A missing or unparseable due date means the end of the current month.
        val due = localDate(task.optString("dueDate")) ?: YearMonth.now().atEndOfMonth()
        val monthStart = YearMonth.from(due).atDay(1)
        val start = localDate(task.optString("startDate")) ?: monthStart
        // Counting starts at the later of the start date and the first day of the due month.
        val first = if (start.isAfter(monthStart)) start else monthStart
        val endExclusive = due.plusDays(1)
        // A start after the due date yields no periods.
        if (!first.isBefore(endExclusive)) return emptyList()
        // Daily tasks get one single-day period for each day from the first day through the due
        // date.
        return when (task.optString("cadence")) {
            "每日习惯" -> generateSequence(first) { day -> day.plusDays(1).takeIf { it < endExclusive } }
                .map { DatePeriod(it, minOf(it.plusDays(1), endExclusive)) }
                .toList()
            "每周目标" -> {
                val periods = mutableListOf<DatePeriod>()
                var day = first
                while (day.isBefore(endExclusive)) {
                    // Weeks run Monday to Monday. The week holding the first day counts from that
                    // day, and a week ending after the due date is dropped, so a due date on a
                    // Thursday leaves that week uncounted.
                    val weekStart = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                    val weekEndExclusive = weekStart.plusWeeks(1)
                    if (!weekEndExclusive.isAfter(endExclusive)) {
                        periods.add(
                            DatePeriod(if (weekStart > first) weekStart else first, weekEndExclusive)
                        )
                    }
                    // Stops if the week end did not move past the current day.
                    if (!weekEndExclusive.isAfter(day)) break
                    day = weekEndExclusive
                }
                periods
            }
            else -> listOf(DatePeriod(first, endExclusive))
        }
    }

    /**
     * Counts submissions with status "approved" across the whole task.
     */
    private fun taskApprovedCount(task: JSONObject): Int {
        val array = task.optJSONArray("submissions") ?: return 0
        return (0 until array.length()).count { array.getJSONObject(it).optString("status") == "approved" }
    }

    /**
     * Null for null or unparseable text instead of throwing.
     */
    private fun parseInstant(value: String?): Instant? = runCatching { Instant.parse(value) }.getOrNull()

    /**
     * Converts through the device's default zone, so day boundaries follow the phone's setting.
     */
    private fun localDate(value: String?): LocalDate? = parseInstant(value)?.atZone(ZoneId.systemDefault())?.toLocalDate()

    /**
     * False for unparseable dates.
     */
    private fun isCurrentMonth(value: String?): Boolean = localDate(value)?.let { YearMonth.from(it) } == YearMonth.now()

    /**
     * Takes the month number before 月 and wraps it: "12月" gives "1月" and "3月" gives "4月". Without
     * a number, the current month is used.
     */
    private fun nextMonthLabel(label: String): String {
        val month = Regex("""(\d{1,2})月""").find(label)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: YearMonth.now().monthValue
        return "${month % 12 + 1}月"
    }


    companion object {
        /**
         * Accepts only paths under "/join/" with a code parameter that has exactly six digits
         * after non-digits are dropped. The role in the result is always null.
         */
        fun parseInvite(uri: Uri?): Pair<String, UserRole?>? {
            val path = uri?.path ?: return null
            if (!path.startsWith("/join/")) return null
            val code = uri.getQueryParameter("code")?.filter(Char::isDigit) ?: return null
            return if (code.length == 6) code to null else null
        }

        /**
         * Placeholder guardians created by newSnapshot carry this prefix until someone claims
         * them.
         */
        private fun isPendingGuardian(userId: String) =
            userId.startsWith("pending-guardian-")

        private val codeRandom = SecureRandom()

        /**
         * Six digits with leading zeros, so 4217 becomes "004217".
         */
        private fun inviteCode(): String = codeRandom.nextInt(1_000_000).toString().padStart(6, '0')

        /**
         * Lowercase with Locale.ROOT, so ids do not change with the device language.
         */
        private fun uuid(): String = UUID.randomUUID().toString().lowercase(Locale.ROOT)

        private fun now(): String = Instant.now().toString()
    }

    /**
     * Returns a copy of the family with this user bound to the chosen student slot or guardian
     * slot, checking the code and whether the slot is free.
     */
    private fun applyJoin(
        source: JSONObject,
        role: UserRole,
        code: String,
        selectedID: String,
        selectedGuardianName: String,
    ): JSONObject {
        val result = JSONObject(source.toString())
        if (role == UserRole.Student) {
            val students = result.getJSONArray("students")
            val item = (0 until students.length()).map(students::getJSONObject).firstOrNull {
                // The student must match the chosen id and the code must match the family's or
                // that student's invite code.
                it.optString("id").equals(selectedID, true) && (result.optString("inviteCode") == code || it.optString("inviteCode") == code)
            } ?: throw FamilyApiException(400, "没有找到你选择的学生身份，请重新选择。")
            val existingUser = if (item.isNull("studentUserID")) "" else item.optString("studentUserID")
            // An empty slot, or one held by these placeholder users, may be taken; a slot held by
            // someone else is refused with a 409.
            val legacy = existingUser.isBlank() || existingUser in setOf("legacy-student", "demo-student")
            if (!legacy && !existingUser.equals(userId, true)) throw FamilyApiException(409, "这个学生名额已经有人加入。")
            val changedIdentity = !existingUser.equals(userId, true)
            item.put("studentUserID", userId)
            // Binding a different user sends the rules back for confirmation.
            if (changedIdentity) item.put("studentConfirmedRules", false)
        } else {
            // Guardians must use the family-wide invite code.
            if (result.optString("inviteCode") != code) throw FamilyApiException(400, "请使用这个家庭的六位家庭码。")
            val guardians = result.getJSONArray("guardians")
            val items = (0 until guardians.length()).map(guardians::getJSONObject)
            if (items.any { it.optString("userID").equals(userId, true) }) {
                // Already joined, so the current identity is kept.
            } else if (selectedID == NEW_GUARDIAN_ID) {
                // The first claimed guardian becomes manager, and later ones become viewers while
                // a joined manager exists.
                val hasManager = items.any { !isPendingGuardian(it.optString("userID")) && it.optString("access") == "manager" }
                val demoName = selectedGuardianName.takeIf(String::isNotBlank) ?: "家长"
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
                // The chosen entry itself is left out when looking for an existing manager.
                val hasManager = items.any { !sameFamilyIdentity(it.optString("id"), selectedID) && !isPendingGuardian(it.optString("userID")) && it.optString("access") == "manager" }
                item.put("userID", userId)
                item.put("access", if (hasManager) "viewer" else "manager")
                item.put("joinedAt", now())
            }
        }
        result.put("updatedAt", now())
        return result
    }

    /**
     * Builds the first snapshot of a new family with the default plan for every student.
     */
    private fun newSnapshot(
        role: UserRole,
        code: String,
        parentNames: List<String>,
        studentNames: List<String>,
    ): JSONObject {
        val now = now()
        val currentMonth = YearMonth.now()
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
            put("month", currentMonth.format(formatter))
            put("payoutMonth", currentMonth.plusMonths(1).format(formatter))
            put("baseAmount", 2000.0)
            put("checkInBudget", 300.0)
            put("startingBalance", 0.0)
            put("bonusTiers", tiers)
            put("goals", JSONArray())
            put("temporaryReward", 0.0)
            put("payoutDay", 1)
        }
        val students = JSONArray().apply {
            // With no student names, a single default student is created.
            studentNames.ifEmpty { listOf("孩子") }.forEachIndexed { index, name ->
                put(JSONObject().apply {
                    put("id", uuid())
                    put("inviteCode", code)
                    put("name", name)
                    // A creating student is bound to the first student slot, and other slots stay
                    // open.
                    put("studentUserID", if (role == UserRole.Student && index == 0) userId else JSONObject.NULL)
                    put("latestCheckIn", JSONObject.NULL)
                    put("checkIns", JSONArray())
                    put("checkInDays", 0)
                    put("daysInMonth", currentMonth.lengthOfMonth())
                    // Each student gets its own copy of the plan, so edits to one student do not
                    // change another.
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
                    // A creating parent takes the first guardian slot as manager; the other names
                    // become pending placeholders with viewer access.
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

    /**
     * A half-open day range: start is included and endExclusive is not, and a null date is never
     * contained.
     */
    private data class DatePeriod(val start: LocalDate, val endExclusive: LocalDate) {
        operator fun contains(date: LocalDate?): Boolean = date != null && !date.isBefore(start) && date.isBefore(endExclusive)
    }
}

/**
 * Sync state shown by the UI: Synced carries the completion time and Failed carries a message for
 * the user.
 */
sealed interface SyncStatus {
    data object Idle : SyncStatus
    data object Syncing : SyncStatus
    data class Synced(val date: Instant) : SyncStatus
    data class Failed(val message: String) : SyncStatus
}

/**
 * Task fields as entered. saveTask validates them, and a null id asks for a new task.
 */
data class TaskDraft(
    val id: String? = null,
    val title: String,
    val detail: String,
    val category: String,
    val cadence: String,
    val targetCount: Int,
    val reward: Double,
    val rewardMode: String,
)
