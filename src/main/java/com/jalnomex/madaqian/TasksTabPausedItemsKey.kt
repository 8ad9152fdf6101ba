/*
 * Turns a list index into a key by applying the key function to the task at that index.
 */
package com.jalnomex.madaqian

private class TasksTabPausedItemsKey(
    private val key: (TaskItem) -> Any?,
    private val items: List<TaskItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
