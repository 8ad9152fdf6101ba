/*
 * Draws one pending family access request as a card body: a title saying whether it is a recovery
 * or a join request, the source device, and decline and accept buttons. Each button launches a
 * controller action in the given coroutine scope, so the work outlives the click handler.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecoveryRequestCardContent(
    private val request: FamilyAccessRequest,
    private val scope: CoroutineScope,
    private val controller: FamilyController,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // Only type "recovery" gets the recovery wording; any other type, including unknown
            // ones, shows the join wording. The name is joined directly with no separator.
            Text(request.name + if (request.type == "recovery") "申请恢复身份" else "申请加入家庭", color = wine, fontSize = 19.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(5.dp))
            // Any platform other than "android", including empty or unknown values, is labelled as
            // iPhone.
            Text(if (request.platform == "android") "来自安卓设备" else "来自 iPhone", color = wine.copy(alpha = .55f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Every tap launches a new coroutine; the button is not disabled while one is
                // running.
                val onDecline: () -> Unit = { scope.launch(block = DeclineFamilyRequest(controller, request)) }
                // Equal weights give both buttons half the row width each.
                OutlinedButton(onClick = onDecline, Modifier.weight(1f).height(50.dp)) { DeclineLabel() }
                val onAccept: () -> Unit = { scope.launch(block = AcceptFamilyRequest(controller, request)) }
                Button(onClick = onAccept, Modifier.weight(1f).height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = red)) { AcceptLabel() }
            }
        }
    }
}
