/*
 * Forwards to the controller's cancelManagerRequest, suspending until it finishes.
 */
package com.jalnomex.madaqian

suspend fun cancelManagerRequest(controller: FamilyController) {
    controller.cancelManagerRequest()
}
