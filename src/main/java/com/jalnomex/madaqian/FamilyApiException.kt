/*
 * Carries an HTTP status (0 for transport errors), a display message and the raw body.
 */
package com.jalnomex.madaqian

class FamilyApiException(
    val status: Int,
    val userMessage: String,
    val body: String? = null,
) : Exception(userMessage)
