/*
 * Generates a recovery card, then shows it only if the controller now holds a recovery code; the
 * flag is set after the suspend call returns.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState

/** 生成恢复卡，生成出恢复码时显示。 */
suspend fun settingsTabGenerateRecovery(controller: FamilyController, showRecovery: MutableState<Boolean>): Unit {
    controller.generateRecoveryCard()
    showRecovery.value = controller.currentRecoveryCode != null
}
