package com.jalnomex.madaqian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine
import kotlin.math.roundToInt

// Card content of the student rule confirmation screen.
@Composable
internal fun ColumnScope.StudentRuleConfirmationColumnContent(allowance: AllowanceOverview) {
    Column(Modifier.padding(22.dp)) {
        // The opening-amount row appears only when openingAllowanceAmount is non-null, but the
        // note below it is always shown.
        allowance.openingAllowanceAmount?.let { SummaryRow("初始资金", money(it), true) }
        Text("初始资金已记入账本，用于计算现在的余额。", color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        Text("下月生活费", color = wine, fontWeight = FontWeight.Bold)
        // A payoutDay of 0 means the last day of the month. Any other value is printed as the day
        // number, so 15 becomes "每月15日".
        SummaryRow(
            "发放日",
            if (allowance.payoutDay == 0) "每月最后一天" else "每月${allowance.payoutDay}日"
        )
        SummaryRow("固定生活费", money(allowance.baseAmount))
        SummaryRow("报到奖励", money(allowance.checkInBudget))
        // The temporary parent reward row appears only for a positive amount; zero or a negative
        // value hides it.
        if (allowance.temporaryReward > 0) {
            SummaryRow("家长临时奖励", money(allowance.temporaryReward))
        }
        Text("报到奖励按本月实际报到天数占比计算。", color = muted, fontSize = 13.sp)
        if (allowance.bonusTiers.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("坚持报到加奖", color = wine, fontWeight = FontWeight.Black)
            // Tiers are shown in ascending threshold order. sortedBy returns a new list, so
            // allowance.bonusTiers keeps its own order. Thresholds are fractions scaled to percent
            // and rounded, so 0.8 shows "80%" and 0.755 shows "76%".
            allowance.bonusTiers.sortedBy { it.threshold }.forEach { tier ->
                SummaryRow("报到达到 ${(tier.threshold * 100).roundToInt()}%", money(tier.reward))
            }
            Text("按达到的最高档计算，不叠加。", color = wine.copy(alpha = 0.7f), fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text("成长任务", color = wine.copy(alpha = 0.58f), fontSize = 14.sp)
        Spacer(Modifier.height(6.dp))
        // With no tasks, a single placeholder line takes the place of the task list.
        if (allowance.tasks.isEmpty()) {
            Text("暂未设置", color = wine, fontWeight = FontWeight.Bold)
        } else {
            allowance.tasks.forEach { task ->
                Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // weight(1f) gives the title all width left over after the reward text.
                        // Long titles then wrap instead of pushing the reward amount off the row.
                        Text(
                            task.title,
                            modifier = Modifier.weight(1f),
                            color = wine,
                            fontWeight = FontWeight.Black
                        )
                        Text("总奖金 ${money(task.reward)}", color = red, fontWeight = FontWeight.Black)
                    }
                    // isNotBlank also skips details that contain only whitespace.
                    if (task.detail.isNotBlank()) {
                        Text(task.detail, color = wine.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
                    }
                    Text(ruleSummary(task), color = wine.copy(alpha = 0.58f), fontSize = 12.sp, lineHeight = 18.sp)
                    // rewardMode "allOrNothing" is checked first and wins over cadence. For other
                    // modes, cadence "每日习惯" or "每周目标" selects the day- or week-ratio text, and any
                    // other cadence falls through to the accepted-count ratio text. A daily task
                    // set to allOrNothing therefore shows the all-or-nothing sentence.
                    Text(
                        if (task.rewardMode == "allOrNothing") "所有要求都达标后，获得总奖金。" else if (task.cadence == "每日习惯" || task.cadence == "每周目标") "按达标的天数或周数占比计算总奖金。" else "按已验收的次数占目标次数比例计算总奖金。",
                        color = muted,
                        fontSize = 12.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // This fixed rules text applies to every allowance; the \n characters split it into four
        // separate lines.
        Text(
            "每天在首页报到，同一天修改状态不会重复计数。\n在账本记录支出和收入，余额随记录变化。\n在任务页提交完成进度，由家长验收；日任务每天、周任务每个自然周重新统计。总奖金是整项任务的奖励，不是每次的奖励。\n本月的报到和任务结果，用于核算下月生活费。",
            color = wine.copy(alpha = 0.62f),
            fontSize = 13.sp,
            lineHeight = 21.sp
        )
    }
}
