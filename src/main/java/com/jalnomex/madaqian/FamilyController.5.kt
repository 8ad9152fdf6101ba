package com.jalnomex.madaqian

import android.content.SharedPreferences
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class FamilyController(
    private val preferences: SharedPreferences,
    private val api: FamilyApi,
    private val secureStore: SecureDeviceStore,
    private val suppressDeviceResumeKey: String,
    private var credentials: DeviceCredentials,
) {
    private val snapshotMutex = Mutex()

    suspend fun joinFamily(
        selectedRole: UserRole,
        code: String,
        memberId: String,
        guardianName: String,
    ) {
        // Separators are ignored, so "123 456" or "12-34-56" is accepted as long as exactly six
        // digits remain.
        val digits = code.filter(Char::isDigit)
        if (digits.length != 6) throw FamilyApiException(400, "请输入正确的六位家庭码。")
        if (memberId.isBlank()) throw FamilyApiException(400, "请选择你在家庭中的身份。")
        syncStatus = SyncStatus.Syncing
        try {
            // For example, code "12-34-56" gives "family-123456".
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
            if (credentials.familyId != null && credentials.familyId != expectedFamilyId) {
                // Joining a different family: renew the device identity first.
                credentials.renewDevice()
            }
            // The member id is sent only for the Student role; other roles send null.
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

            // The pending request is saved in the credentials before the pending state is exposed.
            credentials.setPending(request)
            secureStore.save(credentials)
            preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
            setPendingAccess(request)

            syncStatus = SyncStatus.Idle

            // The server may approve at once, so access is checked now instead of waiting for a
            // later poll.
            if (response.optString("status") == "approved") checkPendingAccess()
        } catch (error: FamilyApiException) {
            syncStatus = SyncStatus.Failed(error.userMessage)
            throw error
        }
    }

    /**
     * Refreshes run one at a time, so two fetches cannot interleave their snapshot writes.
     */
    suspend fun refresh() = snapshotMutex.withLock { refreshUnlocked() }

    private suspend fun refreshUnlocked() {
        val currentSnapshot = snapshot ?: return
        // Captured before the refresh so that a parent newly granted manager access can be
        // detected afterwards.
        val guardianManager = summary()?.guardianAccess == "manager"
        syncStatus = SyncStatus.Syncing
        try {
            ensureSecureSession(currentSnapshot)

            val refreshedSnapshot = api.fetchSecure(
                currentSnapshot.getString("familyID"),
                credentials,
            )
            // Onboarding may have been reset during the fetch, so the result is dropped instead of
            // being applied.
            if (!isOnboarded) return

            // The family may have changed while the fetch was in flight; this stops the result
            // from overwriting a snapshot that now belongs to a different family.
            if (snapshot?.optString("familyID") != currentSnapshot.optString("familyID")) return

            setSnapshot(refreshedSnapshot)

            // Set only when this parent moves from non-manager to manager in this refresh, never
            // on later refreshes that keep manager access.
            if (role == UserRole.Parent && !guardianManager && summary()?.guardianAccess == "manager") {
                preferences.edit().putBoolean(recoveryRotationKey, true).apply()
            }
            persist()
            syncStatus = SyncStatus.Synced(Instant.now())
            refreshFamilyRequests()
            refreshSecurity()
            ensureRecoveryCardIfNeeded()
        } catch (error: FamilyApiException) {
            // A 410 response removes the local family and does not set a failed sync status.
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
        // Read before the update, because the update sets rulesPublished to true and a later check
        // would always be false.
        val shouldConfirmSetup = allowanceOverview()?.rulesPublished == false
        // Amounts are rounded, and each category's values are stored in ascending grade order.
        updateSnapshot { value ->
            value.put(
                "allowance",
                JSONObject()
                    .put("initialAmount", CandyFormatting.roundedCandy(initialReceivedAmount))
                    .put("weeklyAmount", CandyFormatting.roundedCandy(baseAmount))
                    .put("maxPayoutAmount", CandyFormatting.roundedCandy(checkInBudget))
                    .put("payoutWeekday", payoutDay)
                    .put(
                        "categoryRules",
                        JSONArray(
                            bonusTiers.map { rule ->
                                JSONObject()
                                    .put("category", rule.category)
                                    .put(
                                        "values",
                                        JSONArray(
                                            rule.values.sortedBy { it.grade }
                                                .map { value ->
                                                    JSONObject()
                                                        .put("grade", value.grade)
                                                        .put(
                                                            "amount",
                                                            CandyFormatting.roundedCandy(value.amount),
                                                        )
                                                },
                                        ),
                                    )
                            },
                        ),
                    )
                    .put("task", task?.let { JSONObject().put("title", it.title) })
                    .put("rulesPublished", true),
            )
        }
        if (shouldConfirmSetup) setSetupFinishedChild(summary()?.activeStudentName)
    }
}
