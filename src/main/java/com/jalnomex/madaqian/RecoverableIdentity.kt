package com.jalnomex.madaqian

/**
 * A family member whose identity a new device may ask to take over.
 */
data class RecoverableIdentity(
    val id: String,
    val name: String,
    val role: UserRole,
)
