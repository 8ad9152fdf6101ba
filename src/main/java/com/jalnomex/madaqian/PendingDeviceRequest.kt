package com.jalnomex.madaqian

/**
 * A join or recovery request this device is waiting on; kind is "join" or "recovery".
 */
data class PendingDeviceRequest(
    val id: String,
    val familyId: String,
    val familyCode: String,
    val role: UserRole,
    val kind: String,
)
