/*
 * Renders a settings tab's guardian list and, below it, the manager-handover controls that fit the
 * user's role and the pending request. Each guardian gets a row with their name, a marker for the
 * current account and a status label, with dividers between rows. The request branches are checked
 * in order, so the first match wins and at most one set of controls appears. Each button tap
 * launches a suspend call on the given controller through the given scope, and a failed sync
 * status from that controller is shown last.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnomex.madaqian.ui.theme.Line as line
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.SettingsTabGuardianContent(
    data: DashboardData,
    request: ManagerRequestInfo?,
    scope: CoroutineScope,
    controller: FamilyController,
) {
    // The index serves only to skip the divider after the final row.
    data.guardians.forEachIndexed { index, guardian ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text(guardian.name, color = wine, fontWeight = FontWeight.Bold)
                if (guardian.isCurrent) Text("当前账号", color = muted, fontSize = 11.sp)
            }
            Text(
                text = when {
                    guardian.isPending -> "等待加入"
                    guardian.access == "manager" -> "生活费负责人"
                    else -> "只读家长"
                },
                color = if (!guardian.isPending && guardian.access == "manager") red else muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // With three guardians, lastIndex is 2, so dividers follow rows 0 and 1 only.
        if (index != data.guardians.lastIndex) HorizontalDivider(color = line)
    }
    // An empty list skips the spacer, so no gap is left above the controls.
    if (data.guardians.isNotEmpty()) Spacer(Modifier.height(8.dp))
    // The current manager answers another guardian's request; viewers can cancel their own or file a new one.
    if (data.canManage && request != null && !request.requestedByMe) {
        Text("${request.requesterName}申请成为生活费负责人", color = wine, fontWeight = FontWeight.Bold)
        Text("同意后，你将变为只读家长。", color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Passing false declines and true accepts the request, each in its own coroutine.
            OutlinedButton({ scope.launch { controller.respondManagerRequest(false) } }, modifier = Modifier.weight(1f)) { Text("拒绝") }
            Button({ scope.launch { controller.respondManagerRequest(true) } }, colors = ButtonDefaults.buttonColors(containerColor = red), modifier = Modifier.weight(1f)) { Text("同意交接") }
        }
    } else if (data.isViewer && request?.requestedByMe == true) {
        OutlinedButton({ scope.launch { controller.cancelManagerRequest() } }, modifier = Modifier.fillMaxWidth()) {
            Text("取消申请")
        }
    } else if (data.isViewer && request == null) {
        OutlinedButton({ scope.launch { controller.requestManagerAccess() } }, modifier = Modifier.fillMaxWidth()) {
            Text("申请成为生活费负责人")
        }
    } else if (data.isViewer) {
        // A viewer reaches this line only when a request exists that someone else filed. A user
        // who is neither a viewer nor a manager answering another guardian's request sees no
        // controls.
        Text("已有家长申请负责人交接", color = muted, fontSize = 12.sp)
    }
    // The local copy lets the smart cast to Failed work, since a property of another class cannot
    // be smart-cast directly.
    val sync = controller.syncStatus
    if (sync is SyncStatus.Failed) {
        Spacer(Modifier.height(8.dp))
        Text(sync.message, color = red, fontSize = 12.sp)
    }
}
