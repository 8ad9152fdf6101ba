/*
 * Shows the allowance setup button's content: a small white spinner while loading, otherwise bold
 * text chosen by the current rule step.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AllowanceSetupButtonContent(
    loading: Boolean,
    step: MutableState<RuleStep>,
    addingTask: MutableState<Boolean>,
) {
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.5.dp,
        )
    } else {
        Text(
            text = when (step.value) {
                RuleStep.Amounts -> "下一步：设置任务"
                // On the task step the label follows whether a task is being added, so skipping
                // the task shows a continue prompt instead of the confirm prompt.
                RuleStep.Task -> if (!addingTask.value) "暂时不添加，继续" else "下一步：确认规则"
                RuleStep.Confirm -> "发布生活费规则"
            },
            fontWeight = FontWeight.Bold,
        )
    }
}
