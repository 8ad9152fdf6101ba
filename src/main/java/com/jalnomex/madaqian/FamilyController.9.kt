package com.jalnomex.madaqian

import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class FamilyController(
    private val preferences: SharedPreferences,
    private val api: FamilyApi,
    private val secureStore: SecureDeviceStore,
    private var credentials: DeviceCredentials,
    private val suppressDeviceResumeKey: String,
) {
    private var userId: String? = preferences.getString("user_id", null)
    private var generatingRecoveryCard = false

    suspend fun refreshSecurity() {
        val currentFamilyId = credentials.familyId ?: return
        val security = runCatching { api.security(currentFamilyId, credentials).toFamilySecurityStatus() }.getOrNull()
        // The family is re-checked after the network call so a stale response for another family
        // or a signed-out session is never applied; a failed fetch stores null.
        if (isOnboarded() && credentials.familyId == currentFamilyId) {
            setFamilySecurity(security)
            if (security != null) {
                // Gaining manage rights after being stored as non-manager marks the recovery code for rotation.
                if (security.canManage && preferences.contains(recoveryManagerKey) &&
                    !preferences.getBoolean(recoveryManagerKey, false)
                ) {
                    preferences.edit().putBoolean(recoveryRotationKey, true).apply()
                }
                // Losing manage rights drops any shown code and a pending rotation.
                if (!security.canManage) {
                    setCurrentRecoveryCode(null)
                    preferences.edit().putBoolean(recoveryRotationKey, false).apply()
                }
                // Stored per family and member so the next refresh can detect a non-manager
                // becoming a manager.
                preferences.edit().putBoolean(recoveryManagerKey, security.canManage).apply()
            }
        }
    }

    suspend fun resumeAuthorizedSessionIfNeeded() {
        // `signOutLocal` sets the suppress flag, so a local sign-out is not undone by automatic
        // resume.
        if (getPendingAccess() != null || preferences.getBoolean(suppressDeviceResumeKey, false)) return
        if (!isOnboarded()) {
            val currentFamilyId = credentials.familyId ?: return
            val currentMemberId = credentials.memberId ?: return
            try {
                val status = api.security(currentFamilyId, credentials)
                val role = UserRole.fromWireValue(status.optString("currentRole")) ?: return
                userId = currentMemberId
                preferences.edit().putString("user_id", currentMemberId).apply()
                val payload = api.fetchSecure(currentFamilyId, credentials)
                activate(role, payload)
                setFamilySecurity(status.toFamilySecurityStatus())
                ensureRecoveryCardIfNeeded()
            } catch (error: FamilyApiException) {
                // A 401 renews and saves the device credentials so the next attempt uses new ones.
                if (error.status == 401) {
                    credentials.renewDevice()
                    secureStore.save(credentials)
                }
                setSyncStatus(SyncStatus.Failed(error.userMessage))
            }
            // The not-onboarded path ends here and skips the refresh below.
            return
        }

        refreshSecurity()
        ensureRecoveryCardIfNeeded()
    }

    suspend fun generateRecoveryCard() {
        val currentFamilyId = credentials.familyId ?: return
        if (!isOnboarded() || getRole() != UserRole.Parent || summary()?.guardianAccess != "manager") return
        if (getFamilySecurity()?.canManage == false || generatingRecoveryCard) return

        // A second call while one is in flight returns early; `finally` clears the flag on every
        // exit.
        generatingRecoveryCard = true
        val requestMemberId = credentials.memberId
        try {
            val result = api.generateRecoveryCode(currentFamilyId, credentials)
            // Session, family, member or manager rights may change during the request; if any did,
            // the code is discarded.
            if (!isOnboarded() ||
                credentials.familyId != currentFamilyId ||
                credentials.memberId != requestMemberId ||
                summary()?.guardianAccess != "manager" ||
                getFamilySecurity()?.canManage == false
            ) {
                return
            }
            setCurrentRecoveryCode(result.optionalRecoveryCode())
            // The rotation flag is cleared only when a code was actually received.
            if (getCurrentRecoveryCode() != null) {
                preferences.edit().putBoolean(recoveryRotationKey, false).apply()
            }
            refreshSecurity()
        } finally {
            generatingRecoveryCard = false
        }
    }

    suspend fun markRecoveryCardSaved() {
        val currentFamilyId = credentials.familyId ?: return
        api.markRecoveryCardSaved(currentFamilyId, credentials)
        refreshSecurity()
    }

    fun signOutLocal() {
        setSetupFinishedChild(null)
        setRole(null)
        setSnapshot(null)
        setCurrentRecoveryCode(null)
        setFamilySecurity(null)
        setPendingFamilyRequests(emptyList())
        setPendingAccess(null)
        credentials.pending = null
        secureStore.save(credentials)
        preferences.edit()
            .remove("role")
            .remove("snapshot")
            .putBoolean(suppressDeviceResumeKey, true)
            .apply()
        setSyncStatus(SyncStatus.Idle)
    }

    /**
     * Read from the current credentials on each access, so the key follows a family or member
     * change.
     */
    private val recoveryManagerKey: String
        get() = "recovery.manager.${credentials.familyId}.${credentials.memberId}"
    private val recoveryRotationKey: String
        get() = "$recoveryManagerKey.rotationPending"

    private suspend fun ensureRecoveryCardIfNeeded() {
        val security = getFamilySecurity() ?: return
        if (isOnboarded() && getRole() == UserRole.Parent && security.canManage &&
            (!security.recoveryConfigured || !security.recoverySaved ||
                preferences.getBoolean(recoveryRotationKey, false)) &&
            getCurrentRecoveryCode() == null
        ) {
            generateRecoveryCard()
        }
    }

    private fun JSONObject.toFamilySecurityStatus(): FamilySecurityStatus {
        return FamilySecurityStatus(
            recoveryConfigured = optBoolean("recoveryConfigured"),
            recoverySaved = !isNull("recoverySavedAt"),
            canManage = optBoolean("canManageFamily"),
        )
    }

    private fun requestDisplayName(request: JSONObject): String {
        val students = getSnapshot()?.optJSONArray("students") ?: JSONArray()
        // IDs match case-insensitively; the snapshot name is used only for student requests.
        val candidate = (0 until students.length()).map { students.getJSONObject(it) }
            .firstOrNull { it.optString("id").equals(request.optString("targetProfileID"), ignoreCase = true) }
            ?.optString("name")
            ?.takeIf { request.optString("role") == "student" }
            ?: request.optString("name")
        // Blank names and the literal text "null" fall back to a role-based label.
        return candidate.trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: if (request.optString("role") == "student") "孩子" else "家长"
    }

    private fun JSONObject.optionalRecoveryCode(): String? {
        if (isNull("recoveryCode")) return null
        return optString("recoveryCode").trim()
            .takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    private fun activate(selectedRole: UserRole, value: JSONObject) {
        setRole(selectedRole)
        setSnapshot(value)
        persist()
        setSyncStatus(SyncStatus.Synced(Instant.now()))
    }
}
