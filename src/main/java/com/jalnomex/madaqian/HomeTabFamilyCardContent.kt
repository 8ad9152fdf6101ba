/*
 * Builds the family-side home card from the controller and dashboard data. Two facts drive it:
 * whether the child has joined (childHasJoined for the student id) and whether today's check-in
 * exists. Below the top row it shows the family code and invite actions while the child has not
 * joined, today's status list and note when a check-in exists, and a last-check-in line when the
 * child has joined but has not checked in today. Each section is tested on its own, so more than
 * one can appear at once.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Green as green
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Wine as wine
import com.jalnomex.madaqian.ui.theme.Yellow as yellow

class HomeTabFamilyCardContent(
    private val controller: FamilyController,
    private val data: DashboardData,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().guideFocus("home"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    when {
                        // Not-joined is tested first and wins over any check-in state, so a
                        // missing join with a check-in present still shows this headline.
                        !childHasJoined(controller, data.studentId) -> "孩子还未加入"
                        data.todayCheckIn == null -> "今天还没报到"
                        else -> "今天已经报到"
                    },
                    color = wine,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(5.dp))
                // Uses the same case order as the headline, so the two lines always describe the
                // same state.
                Text(
                    when {
                        !childHasJoined(controller, data.studentId) -> "把家庭码发给孩子，加入后就能查看近况。"
                        data.todayCheckIn == null -> "报到后会在这里显示"
                        else -> "更新时间：${shortDate(data.todayCheckIn.date)}"
                    },
                    color = muted,
                )
            }
            // The icon follows only today's check-in, not join state, so a child who has not
            // joined gets the yellow schedule icon.
            Icon(
                if (data.todayCheckIn == null) {
                    Icons.Filled.Schedule
                } else {
                    Icons.Filled.Verified
                },
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = if (data.todayCheckIn == null) yellow else green,
            )
        }
        // summary() is read twice here. If the summary or its family code is null, orEmpty shows
        // the label with no code and passes an empty string to the invite actions.
        if (!childHasJoined(controller, data.studentId)) {
            Spacer(Modifier.height(16.dp))
            Text(
                "家庭码 ${controller.summary()?.familyCode.orEmpty()}",
                color = wine,
                fontWeight = FontWeight.Bold,
            )
            FamilyInviteActions(controller.summary()?.familyCode.orEmpty())
        }
        // Runs whenever today's check-in exists, even if the child has not joined, so it can
        // appear under the family code section.
        data.todayCheckIn?.let { checkIn ->
            Spacer(Modifier.height(15.dp))
            StatusList(checkIn)
            // Blank or whitespace-only notes are skipped. Other notes are wrapped in curly quotes.
            if (checkIn.note.isNotBlank()) {
                Spacer(Modifier.height(11.dp))
                Text(
                    "“${checkIn.note}”",
                    color = wine,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Only the joined-but-not-yet-checked-in case gets the last check-in line.
        if (data.todayCheckIn == null && childHasJoined(controller, data.studentId)) {
            Text(
                lastCheckInText(data.latestCheckIn),
                color = wine,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
