/*
 * Answers a manager request with true, the same call the reject wrapper makes with false.
 */
package com.jalnomex.madaqian

suspend fun approveManagerRequest(controller: FamilyController) {
    controller.respondManagerRequest(true)
}
