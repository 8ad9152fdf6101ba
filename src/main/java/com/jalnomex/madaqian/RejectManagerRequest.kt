/*
 * Answers a manager request with false, the same call the approve wrapper makes with true.
 */
package com.jalnomex.madaqian

suspend fun rejectManagerRequest(controller: FamilyController) {
    controller.respondManagerRequest(false)
}
