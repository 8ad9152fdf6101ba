package com.jalnomex.madaqian

/**
 * Returns null for every task, whatever its contents.
 */
private object TasksTabItemsSpan1 : (TaskItem) -> Any? {
    override fun invoke(p1: TaskItem) = null
}
