/*
 * Immutable value holding three flags on recovery setup and manage permission.
 */
package com.jalnomex.madaqian

data class FamilySecurityStatus(
    val recoveryConfigured: Boolean,
    val recoverySaved: Boolean,
    val canManage: Boolean
)
