package com.jalnomex.madaqian

/** items 的默认 contentType：始终返回 null。 */
object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all share one content type.
     */
    override fun invoke(notUsed: Any?): Nothing? = null
}
