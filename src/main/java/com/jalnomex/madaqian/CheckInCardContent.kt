/*
 * Draws the check-in card body inside a column, switching the heading, subtitle, illustration size
 * and button on whether data.todayCheckIn is null. Before today's check-in it shows a prompt, a
 * taller illustration and a primary button inside a guide focus target. After check-in it shows a
 * status line, a shorter illustration and an outlined button to check in again. A footer row below
 * either branch shows the most recent check-in.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Cream as cream
import com.jalnomex.madaqian.ui.theme.Green as green
import com.jalnomex.madaqian.ui.theme.Line as line
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Wine as wine

@Composable
fun ColumnScope.CheckInCardContent(data: DashboardData, onCheckIn: () -> Unit) {
    Text(
        if (data.todayCheckIn == null) "今天还没报到" else "今天已报到",
        modifier = Modifier.fillMaxWidth(),
        color = wine,
        fontSize = 31.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(7.dp))
    if (data.todayCheckIn == null) {
        Text(
            "报个到，家里就放心",
            modifier = Modifier.fillMaxWidth(),
            color = muted,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    } else {
        // Reached only when todayCheckIn is non-null; statusLine formats it, and the 20.sp line
        // height keeps wrapped status lines evenly spaced.
        Text(
            statusLine(data.todayCheckIn),
            modifier = Modifier.fillMaxWidth(),
            color = muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
    Spacer(Modifier.height(12.dp))
    // The illustration shrinks from 158.dp to 116.dp once checked in, which frees room for the
    // status line above; the null content description means no description is announced for it.
    Image(painterResource(R.drawable.stamp_illustration), null, Modifier.height(if (data.todayCheckIn == null) 158.dp else 116.dp).fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    if (data.todayCheckIn == null) {
        // Only the first-check-in button is wrapped in guideFocus("home"); the re-check-in button
        // below carries no such marker.
        Box(Modifier.guideFocus("home")) {
            PrimaryBrandButton("立即报到", onCheckIn)
        }
    } else {
        // Centred through ColumnScope.align, with a cream fill at alpha 0.8 and a 1.2.dp
        // line-coloured border; it fires the same onCheckIn as the primary button.
        OutlinedButton(
            onClick = onCheckIn,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            shape = CircleShape,
            colors = ButtonDefaults.outlinedButtonColors(containerColor = cream.copy(alpha = .8f), contentColor = wine),
            border = BorderStroke(1.2.dp, line),
        ) { Text("重新报到") }
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Schedule, null, Modifier.size(16.dp), tint = green)
        // Reads latestCheckIn rather than todayCheckIn, so the footer can describe an earlier
        // check-in while today has none; lastCheckInText supplies the wording.
        Text(lastCheckInText(data.latestCheckIn), color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
