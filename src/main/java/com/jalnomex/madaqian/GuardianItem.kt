/*
 * Immutable row for one guardian, with pending and current flags.
 */
package com.jalnomex.madaqian

data class GuardianItem(
    val id: String,
    val name: String,
    val access: String,
    val isPending: Boolean,
    val isCurrent: Boolean
)
