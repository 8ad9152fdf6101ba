package com.jalnomex.madaqian

class TasksTabContentTypeAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The content type is read from the item, so index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
