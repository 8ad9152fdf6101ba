/*
 * Draws the family recovery-card settings card as one lazy-list item. Only managers see the saved
 * status and an action button. The button does no generation itself: it sets one of two shared
 * MutableState flags, either to ask for a new card or to show the existing one. The closing hint
 * about confirming recovery through another family member appears for every viewer.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnomex.madaqian.ui.theme.Green as green
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine

/** 「我的」tab 的家庭恢复卡设置卡片。 */
class SettingsTabItem(
    private val data: DashboardData,
    private val controller: FamilyController,
    private val showRecovery: MutableState<Boolean>,
    private val regenerateRecovery: MutableState<Boolean>,
) {
    /**
     * Extension on LazyItemScope, so it can only be called inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Item() {
        SoftCard {
            // canManage picks the whole branch: when false, the status and button are hidden and
            // only the note is shown.
            if (data.canManage) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("家庭恢复卡", color = wine)
                    // A null familySecurity counts as unsaved, because null == true is false, so
                    // the red warning shows.
                    Text(
                        if (controller.familySecurity?.recoverySaved == true) "已保存" else "！未保存",
                        color = if (controller.familySecurity?.recoverySaved == true) green else red,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The remembered lambda reads familySecurity and currentRecoveryCode when clicked,
                // so it acts on current values even though it is only rebuilt when controller
                // changes.
                OutlinedButton(
                    onClick = remember(controller) {
                        {
                            // 已保存或没有可显示的恢复码时重新生成，否则直接显示
                            if (controller.familySecurity?.recoverySaved == true || controller.currentRecoveryCode == null) {
                                // Example: saved is true and a code is held, so it still
                                // regenerates; unsaved with no code also regenerates.
                                regenerateRecovery.value = true
                            } else {
                                // Reached only when the card is not marked saved and a code is
                                // held, so the existing code is shown without regenerating.
                                showRecovery.value = true
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = wine),
                    border = BorderStroke(1.dp, wine.copy(alpha = 0.35f)),
                ) {
                    // The label uses the same condition as onClick, so the text and the action
                    // must be changed together.
                    Text(
                        if (controller.familySecurity?.recoverySaved == true || controller.currentRecoveryCode == null) {
                            "重新生成恢复卡"
                        } else {
                            "查看恢复卡"
                        }
                    )
                }
            } else {
                Text("家庭恢复卡由生活费负责人保管", color = muted, fontSize = 12.sp)
            }
            // Shown in both branches, after either the button or the note.
            Spacer(Modifier.height(8.dp))
            Text(
                "换手机时，也可以请一位仍在家庭里的家人确认恢复。",
                color = muted,
                fontSize = 12.sp,
            )
        }
    }
}
