/*
 * Holds one check-in's date and six text entries, all kept as strings.
 */
package com.jalnomex.madaqian

data class CheckInData(
    val date: String,
    val safety: String,
    val meals: String,
    val sleep: String,
    val exercise: String,
    val study: String,
    val note: String,
)
