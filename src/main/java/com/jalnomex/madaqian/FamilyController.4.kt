package com.jalnomex.madaqian

import android.content.Context
import androidx.security.crypto.MasterKey
import org.json.JSONArray

class FamilyController(
    private val context: Context,
    private val onStateChanged: () -> Unit
) {
    private val preferences = context.getSharedPreferences("family_sync", Context.MODE_PRIVATE)
    private val api = FamilyApi(BuildConfig.FAMILY_API_BASE_URL)
    private val suppressDeviceResumeKey = onlyFamilyCreateHasNotStarted

    private var userId: String? = null
    private lateinit var credentials: DeviceCredentials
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
        // Records the failure status before the constructor throws, so the message is set even
        // though this controller never finishes building.
        setSyncStatus(SyncStatus.Failed("安全存储不可用，请在系统设置中重置本机同步数据后重试。"))
        throw IllegalStateException("Secure credential storage is unavailable.", error)
    }

    private var previousCredentialPreferenceRemoved = false
    private val secureStore = SecureDeviceStore(
        encryptedPreferences,
        if (previousCredentialPreferenceRemoved) createSecureRandomCredentialGenerator() else RemovingCredentialGenerator(preferences)
    ).also { if (it.hasCredentials && !previousCredentialPreferenceRemoved) preferences.edit().remove("device_secret").apply() }

    suspend fun createFamily(selectedRole: UserRole, parentNames: List<String>, studentNames: List<String>) {
        setSyncStatus(SyncStatus.Syncing)
        // A 409 means the generated family code is already taken, so try again with a new one.
        repeat(5) {
            val code = inviteCode()
            // The snapshot is rebuilt on every attempt because it embeds the new code; names are
            // trimmed and blank ones dropped.
            val snapshot = newSnapshot(
                selectedRole,
                code,
                parentNames.map { it.trim() }.filter { it.isNotEmpty() },
                studentNames.map { it.trim() }.filter { it.isNotEmpty() }
            )
            try {
                val result = api.secureCreate(snapshot, selectedRole, userId, credentials)
                credentials.memberId = result.getString("memberID")
                credentials.familyId = result.getJSONObject("snapshot").getString("familyID")
                credentials.pending = null
                // Credentials are saved securely before "user_id" is written, so a failed save
                // leaves no stored member id.
                secureStore.save(credentials)
                preferences.edit().putBoolean(suppressDeviceResumeKey, false).apply()
                userId = credentials.memberId!!
                preferences.edit().putString("user_id", userId).apply()
                setCurrentRecoveryCode(optionalRecoveryCode(result))
                activate(selectedRole, result.getJSONObject("snapshot"))
                return
            } catch (error: FamilyApiException) {
                // Only a 409 (code taken) retries; any other error stops at once.
                if (error.status != 409) {
                    setSyncStatus(SyncStatus.Failed(error.userMessage))
                    throw error
                }
            }
        }
        // Reached only after five 409s in a row.
        val error = FamilyApiException(409, "家庭码创建失败，请稍后重试。")
        setSyncStatus(SyncStatus.Failed(error.userMessage))
        throw error
    }

    suspend fun discoverJoinCandidates(selectedRole: UserRole, code: String): List<JoinCandidate> {
        // Non-digits are stripped, so "123 456" is accepted; exactly six digits must remain.
        val value = code.filter { it.isDigit() }
        // Thrown before the status changes, so a malformed code leaves the sync status as it was.
        if (value.length != 6) throw FamilyApiException(400, "请输入正确的六位家庭码。")
        setSyncStatus(SyncStatus.Syncing)
        return try {
            val result = api.discover(value)
            val values = if (selectedRole == UserRole.Student) {
                // A missing "students" array yields no candidates; unavailable students are
                // skipped and a missing name becomes "孩子".
                val students = result.optJSONArray("students") ?: JSONArray()
                (0 until students.length())
                    .map { students.getJSONObject(it) }
                    .filter { it.optBoolean("available") }
                    .map { JoinCandidate(it.optString("id"), it.optString("name", "孩子"), false) }
            } else {
                // Guardians always get one placeholder, but discover still runs first, so its
                // errors fail the call.
                listOf(
                    JoinCandidate("__new_guardian__", "家长")
                )
            }
            setSyncStatus(SyncStatus.Idle)
            values
        } catch (error: FamilyApiException) {
            setSyncStatus(SyncStatus.Failed(error.userMessage))
            throw error
        }
    }

}
