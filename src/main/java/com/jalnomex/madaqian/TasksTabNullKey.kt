/*
 * Key function that returns null for any item it is given.
 */
package com.jalnomex.madaqian

object TasksTabNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
