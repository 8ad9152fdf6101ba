/*
 * Immutable family snapshot: codes, student names, active student, nullable guardian access and a
 * revision number.
 */
package com.jalnomex.madaqian

data class FamilySummary(
    val familyCode: String,
    val studentNames: List<String>,
    val activeStudentName: String,
    val studentCode: String,
    val guardianAccess: String?,
    val revision: Int
)
