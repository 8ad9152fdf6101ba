/*
 * Turns a list index into a content type by applying the contentType function to the task at that
 * index.
 */
package com.jalnomex.madaqian

private class TasksTabCompletedItemsContentType(
    private val contentType: (TaskItem) -> Any?,
    private val items: List<TaskItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
