package com.jalnomex.madaqian

// Orders bonus tiers by ascending threshold.
class BonusTierThresholdComparator : Comparator<BonusTierItem> {
    override fun compare(first: BonusTierItem, second: BonusTierItem): Int {
        return compareValues(first.threshold, second.threshold)
    }
}
