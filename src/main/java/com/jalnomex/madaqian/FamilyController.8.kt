package com.jalnomex.madaqian

import android.content.SharedPreferences
import org.json.JSONArray

class FamilyController private constructor(
    private val preferences: SharedPreferences,
    private val api: FamilyApi,
    private val secureStore: SecureDeviceStore,
    private val suppressDeviceResumeKey: String
) {
    private lateinit var credentials: DeviceCredentials
    private lateinit var userId: String

    suspend fun requestIdentityRecovery(code: String, identity: RecoverableIdentity) {
        // Keep only the digits of the entered code.
        val familyId = code.filter { it.isDigit() }
        credentials.renewDevice()
        val response = api.requestRecovery(
            familyId = familyId,
            memberId = identity.id,
            credentials = credentials
        )
        val pending = PendingDeviceRequest(
            id = response.getString("requestID"),
            familyId = response.getString("familyID"),
            familyCode = familyId,
            role = identity.role,
            kind = "recovery"
        )
        // The request is persisted to the secure store before the UI state is updated.
        credentials.pending = pending
        secureStore.save(credentials)
        preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
        setPendingAccess(pending)
    }

    @Throws(FamilyApiException::class)
    suspend fun recoverFamily(code: String, recoveryCode: String) {
        // Keep only the digits of the entered code.
        val familyId = code.filter { it.isDigit() }
        // After stripping, the family code must be exactly six digits, so "123 456" passes as
        // "123456". A blank recovery code fails here, before any network call.
        if (familyId.length != 6 || recoveryCode.isBlank()) {
            throw FamilyApiException(400, "请填写家庭码和家庭恢复码。")
        }
        credentials.renewDevice()
        val response = api.masterRecover(
            familyId = familyId,
            recoveryCode = recoveryCode,
            credentials = credentials
        )
        credentials.memberId = response.getString("memberID")
        credentials.familyId = response.getJSONObject("snapshot").getString("familyID")
        secureStore.save(credentials)
        preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
        // memberId was assigned three lines above, so the non-null assertion holds.
        userId = credentials.memberId!!
        preferences.edit().putString("user_id", userId).apply()
        // The server returns a fresh recovery code, which replaces the stored one.
        setCurrentRecoveryCode(response.getString("recoveryCode"))
        activate(UserRole.Parent, response.getJSONObject("snapshot"))
    }

    suspend fun checkPendingAccess() {
        val pending = getPendingAccess() ?: return
        try {
            val response = api.requestStatus(pending, credentials)
            // Any other status leaves the pending request untouched, to be checked again later.
            when (response.optString("status")) {
                "approved" -> {
                    val memberId = response.getString("memberID")
                    credentials.memberId = memberId
                    credentials.familyId = response.getString("familyID")
                    secureStore.save(credentials)
                    preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
                    userId = memberId
                    preferences.edit().putString("user_id", userId).apply()
                    // A missing or unrecognised role falls back to the role chosen when the
                    // request was made.
                    val role = UserRole.fromWireValue(response.optString("role"))
                        ?: pending.role
                    // The snapshot is fetched before the pending request is cleared, so if this
                    // fetch throws, the request stays pending and a later check can retry.
                    val snapshot = api.fetchSecure(
                        familyId = credentials.familyId!!,
                        credentials = credentials
                    )
                    credentials.pending = null
                    secureStore.save(credentials)
                    setPendingAccess(null)
                    activate(role, snapshot)
                    refreshSecurity()
                    ensureRecoveryCardIfNeeded()
                }
                "rejected" -> {
                    credentials.pending = null
                    secureStore.save(credentials)
                    setPendingAccess(null)
                    setSyncStatus(SyncStatus.Failed("家人没有同意这次申请。"))
                }
            }
        } catch (error: FamilyApiException) {
            // Only API errors are caught; any other exception propagates to the caller.
            setSyncStatus(SyncStatus.Failed(error.userMessage))
        }
    }

    /**
     * This clears the request on this device only; nothing is sent to the server.
     */
    fun abandonPendingAccess() {
        setPendingAccess(null)
        credentials.pending = null
        secureStore.save(credentials)
    }

    suspend fun refreshFamilyRequests() {
        val familyId = credentials.familyId ?: return
        // Any failure yields an empty list, so previously shown requests are cleared.
        val requests = try {
            val response = api.familyRequests(familyId, credentials)
            // Join requests are listed before recovery requests, and a missing array counts as
            // empty.
            listOf("joinRequests", "recoveryRequests").flatMap { key ->
                val array = response.optJSONArray(key) ?: JSONArray()
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    FamilyAccessRequest(
                        id = item.getString("id"),
                        type = item.optString("type"),
                        role = UserRole.fromWireValue(item.optString("role"))
                            ?: UserRole.Student,
                        displayName = requestDisplayName(item),
                        deviceLabel = item.optString("deviceLabel", "新设备"),
                        platform = item.optString("platform", "android")
                    )
                }
            }
        } catch (error: Throwable) {
            emptyList()
        }
        setPendingFamilyRequests(requests)
    }

    suspend fun respondToAccessRequest(request: FamilyAccessRequest, approve: Boolean) {
        val familyId = credentials.familyId ?: return
        try {
            api.respondToRequest(
                familyId = familyId,
                request = request,
                approve = approve,
                credentials = credentials
            )
            refresh()
        } catch (error: FamilyApiException) {
            // Reloading the requests shows the server's current state after the failed response.
            refreshFamilyRequests()
            setSyncStatus(SyncStatus.Failed(error.userMessage))
        }
    }

}
