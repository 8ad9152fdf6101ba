/*
 * Maps an index to the content type of the item stored there; out-of-range indexes throw.
 */
package com.jalnomex.madaqian

class TasksTabReviewsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
