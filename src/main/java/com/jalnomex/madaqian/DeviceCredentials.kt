/*
 * Holds a device's random id and secret plus optional member, family and pending-request links,
 * and converts them to and from JSON. fresh builds a new identity, while renewDevice replaces the
 * id and secret on the same object and clears every link. toJson writes absent links as JSON null,
 * and fromJson reads them back as null.
 */
package com.jalnomex.madaqian

import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

data class DeviceCredentials(
    var deviceId: String,
    var deviceSecret: String,
    var memberId: String? = null,
    var familyId: String? = null,
    var pending: PendingDeviceRequest? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("deviceId", deviceId)
        put("deviceSecret", deviceSecret)
        // JSONObject.NULL keeps the key present, whereas putting a Kotlin null would remove the
        // key.
        put("memberId", memberId ?: JSONObject.NULL)
        put("familyId", familyId ?: JSONObject.NULL)
        put("pending", pending?.let {
            JSONObject().apply {
                put("id", it.id)
                put("familyId", it.familyId)
                put("familyCode", it.familyCode)
                put("role", it.role.wireValue)
                put("kind", it.kind)
            }
        } ?: JSONObject.NULL)
    }

    fun renewDevice() {
        deviceId = UUID.randomUUID().toString().lowercase()
        deviceSecret = randomSecret()
        memberId = null
        // Clearing the links here leaves the new identity attached to no member, family or
        // request.
        familyId = null
        pending = null
    }

    companion object {
        fun fresh(): DeviceCredentials = DeviceCredentials(
            deviceId = UUID.randomUUID().toString().lowercase(),
            deviceSecret = randomSecret()
        )

        private fun randomSecret(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // 32 bytes encode to 44 characters, ending in one '=' pad, with no line breaks and '-'
            // and '_' in place of '+' and '/'.
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
        }

        fun fromJson(root: JSONObject): DeviceCredentials {
            // getString throws JSONException when either required field is missing.
            val deviceId = root.getString("deviceId")
            val deviceSecret = root.getString("deviceSecret")
            // Missing, JSON null and blank values all map to null
            val memberId = if (root.isNull("memberId")) null
            else root.optString("memberId").takeIf { it.isNotBlank() }
            val familyId = if (root.isNull("familyId")) null
            else root.optString("familyId").takeIf { it.isNotBlank() }
            // A missing or null pending object yields null. Inside it, id, familyId and familyCode
            // are required, an unknown role falls back to Student, and kind defaults to join.
            val pending = root.optJSONObject("pending")?.let { item ->
                PendingDeviceRequest(
                    id = item.getString("id"),
                    familyId = item.getString("familyId"),
                    familyCode = item.getString("familyCode"),
                    role = UserRole.fromWireValue(item.getString("role")) ?: UserRole.Student,
                    kind = item.optString("kind", "join")
                )
            }
            return DeviceCredentials(
                deviceId = deviceId,
                deviceSecret = deviceSecret,
                memberId = memberId,
                familyId = familyId,
                pending = pending
            )
        }
    }
}
