package com.jalnomex.madaqian

// Orders bonus tiers by ascending threshold.
class BonusTierThresholdComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as BonusTierItem).threshold, (second as BonusTierItem).threshold)
    }
}
