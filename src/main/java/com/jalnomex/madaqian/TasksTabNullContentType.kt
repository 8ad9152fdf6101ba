/*
 * Content-type function that returns null for any item given.
 */
package com.jalnomex.madaqian

object TasksTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
