/*
 * Pairs a threshold with a reward amount, both stored as Double.
 */
package com.jalnomex.madaqian

data class BonusTierItem(
    val threshold: Double,
    val reward: Double,
)
