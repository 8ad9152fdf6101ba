/*
 * Adapts a per-item contentType function into an index-based one by reading items[index] first, so
 * the index must lie within items.
 */
package com.jalnomex.madaqian

/** items(contentType:) 的回调：按下标取出列表项，再交给 contentType 算出类型。 */
class ItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
