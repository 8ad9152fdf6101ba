package com.jalnomex.madaqian

/**
 * Returns null for every task, whatever its contents.
 */
private object TasksTabPausedItemsSpan : (TaskItem) -> Any? {
    override fun invoke(task: TaskItem) = null
}
