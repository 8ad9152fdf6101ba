/*
 * Compares family identifiers and reduces JSON text to a canonical string, so two payloads can be
 * compared by content rather than formatting.
 */
package com.jalnomex.madaqian

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The match ignores case, and a blank first value never matches, so two empty identifiers do not
 * count as the same family.
 */
internal fun sameFamilyIdentity(first: String, second: String): Boolean =
    first.isNotBlank() && first.equals(second, ignoreCase = true)

// Canonical form for comparing JSON content: null fields dropped, keys sorted,
// numbers as doubles and ISO-8601 timestamps as epoch seconds.
private fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence()
        .filter { key -> !value.isNull(key) }
        .sorted()
        .joinToString(",", prefix = "{", postfix = "}") { key -> JSONObject.quote(key) + ":" + canonical(value.get(key)) }
    is JSONArray -> (0 until value.length()).joinToString(",", prefix = "[", postfix = "]") { canonical(value.get(it)) }
    is Number -> value.toDouble().toString()
    is String -> JSONObject.quote(runCatching { Instant.parse(value).epochSecond.toString() }.getOrDefault(value))
    else -> value.toString()
}

/**
 * Any JSON value may be parsed, and malformed text throws from nextValue. For example,
 * {"b":1,"a":null} and {"b":1.0} both yield {"b":1.0}.
 */
internal fun stableContent(raw: String): String = canonical(JSONTokener(raw).nextValue())
