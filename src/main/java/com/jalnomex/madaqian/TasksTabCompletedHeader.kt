/*
 * Draws the clickable header row of the completed-task section, showing how many tasks are
 * completed and a label that toggles the shared showCompleted flag.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Red as red

class TasksTabCompletedHeader(
    private val showCompleted: MutableState<Boolean>,
    private val completed: List<TaskItem>,
) {
    /**
     * Takes the LazyItemScope so the object can be called from inside a lazy list item block.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The flag is shared state, so flipping it recomposes every reader, including
                    // the label below and whatever decides whether completed items are listed.
                    showCompleted.value = !showCompleted.value
                }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SectionHeading("已经达标", "${completed.size} 项奖励已计入")
            // The label reads showCompleted.value, so it switches between the collapse text and
            // the view text on each toggle.
            Text(
                if (showCompleted.value) "收起" else "查看",
                color = red,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
