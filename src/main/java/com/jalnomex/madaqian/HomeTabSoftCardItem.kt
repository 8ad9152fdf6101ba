/*
 * Renders a soft card for the parent role that summarizes the month's tasks. It shows a heading, a
 * total of pending submissions colored green at zero and red otherwise, then a divider and a line
 * with active and achieved task counts. The pending total is computed from the task list in three
 * places, so the message, number and color always agree. Other roles get no content from this
 * item.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnomex.madaqian.ui.theme.Green as green
import com.jalnomex.madaqian.ui.theme.Line as line
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine

@Composable
fun LazyItemScope.HomeTabSoftCardItem(
    role: UserRole,
    data: DashboardData,
) {
    // Any role other than Parent renders nothing here.
    if (role == UserRole.Parent) {
        SoftCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    // The heading depends on canManage, with one text for users who can manage and
                    // another for task progress.
                    Text(
                        text = if (data.canManage) "家长今天要处理" else "今天的任务进度",
                        color = wine,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // pendingCount is summed over all tasks, so counts 2, 0 and 1 give 3 and
                    // select the new-progress message. An empty list sums to 0.
                    Text(
                        text = if (data.tasks.sumOf { it.pendingCount } == 0) "孩子的任务暂时不用验收" else "孩子提交了新进度",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                // This is the same sum with an item suffix, green at 0 and red for any positive
                // total.
                Text(
                    text = "${data.tasks.sumOf { it.pendingCount }}项",
                    color = if (data.tasks.sumOf { it.pendingCount } == 0) green else red,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = line)
            Spacer(Modifier.height(12.dp))
            // An empty task list shows a no-tasks message instead of two zero counts.
            Text(
                text = if (data.tasks.isEmpty()) {
                    "本月还没有任务"
                } else {
                    // A task counts as active only while it is not achieved, so an achieved task
                    // with isActive still true is counted once, under achieved.
                    val activeTaskCount = data.tasks.count { it.isActive && !it.isAchieved }
                    val achievedTaskCount = data.tasks.count { it.isAchieved }
                    "本月进行中 $activeTaskCount 个 · 本月已达标 $achievedTaskCount 个"
                },
                color = wine,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
