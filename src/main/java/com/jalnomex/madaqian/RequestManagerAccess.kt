/*
 * Forwards to the controller's requestManagerAccess, suspending until it finishes.
 */
package com.jalnomex.madaqian

suspend fun requestManagerAccess(controller: FamilyController) {
    controller.requestManagerAccess()
}
