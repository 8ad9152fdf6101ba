/*
 * Immutable value for one family access request, compared by all six fields.
 */
package com.jalnomex.madaqian

data class FamilyAccessRequest(
    val id: String,
    val type: String,
    val role: UserRole,
    val name: String,
    val deviceLabel: String,
    val platform: String
)
