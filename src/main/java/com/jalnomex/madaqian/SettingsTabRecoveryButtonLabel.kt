/*
 * Picks the recovery-card button label: regenerate once family security reports the card saved,
 * otherwise save.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SettingsTabRecoveryButtonLabel(
    private val controller: FamilyController,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null familySecurity counts as not saved.
        val saved = controller.familySecurity?.recoverySaved == true
        Text(if (saved) "重新生成恢复卡" else "保存恢复卡")
    }
}
