/*
 * Turns a per-item key function into an index-based one by looking up items[index] and passing
 * that item to key.
 */
package com.jalnomex.madaqian

/** items(key:) 的回调：按下标取出列表项，再交给 key 算出键。 */
class ItemsKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
