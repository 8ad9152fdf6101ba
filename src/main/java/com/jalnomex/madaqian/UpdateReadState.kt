package com.jalnomex.madaqian

/**
 * Marks as read every path whose value changed from [before] to [candidate] and ended up in [result],
 * unless the read value had already diverged from the previous one.
 */
fun acknowledgeLocalUpdates(
    read: Map<String, String>,
    before: Map<String, String>,
    candidate: Map<String, String>,
    result: Map<String, String>,
): Map<String, String> = read.toMutableMap().apply {
    (before.keys + candidate.keys).forEach { path ->
        val beforeValue = before[path]
        val candidateValue = candidate[path]
        val resultValue = result[path]
        // Skip unchanged paths, paths whose result differs from candidate, and paths whose read
        // value drifted; paths new since before skip the drift check.
        if (beforeValue == candidateValue || candidateValue != resultValue || beforeValue != null && read[path] != beforeValue) return@forEach
        // A path the candidate deleted is removed from read.
        if (candidateValue == null) remove(path) else put(path, candidateValue)
    }
}
