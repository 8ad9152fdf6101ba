package com.jalnomex.madaqian

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Cream as cream
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Paper as paper
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** The steps of the first-time rules setup, in order. */
enum class RuleStep { Amounts, Task, Confirm }

/** Tab 下月 (section 3): allowanceListContent. */
@Composable
fun AllowanceSection(controller: FamilyController, data: DashboardData) {
    val role = controller.role ?: return
    val overview = controller.allowanceOverview() ?: return
    val editingPlan = remember { mutableStateOf(false) }
    val openMonth = remember { mutableStateOf<String?>(null) }
    val step = remember(data.studentId) { mutableStateOf(RuleStep.Amounts) }
    val addingTask = remember(data.studentId) { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = AllowanceListContent(
            controller, data, role, editingPlan, openMonth, step, addingTask, overview,
            "${data.month}预计 · ${data.payoutMonth}发放", controller.statementMonths(), LocalContext.current,
        ),
    )
    if (editingPlan.value) AllowancePlanDialog(controller, overview) { editingPlan.value = false }
}

/**
 * Until the rules are published: the setup (for the manager). Then this month's estimate, the
 * allowance due, the rules with the plan edit, and the past statements. The states are, in order:
 * plan dialog shown, opened statement month, setup step, setup adds a task.
 */
@Suppress("UNUSED_PARAMETER")
internal fun allowanceListContent(
    controller: FamilyController,
    data: DashboardData,
    role: UserRole,
    editingPlan: MutableState<Boolean>,
    openMonth: MutableState<String?>,
    step: MutableState<RuleStep>,
    addingTask: MutableState<Boolean>,
    overview: AllowanceOverview,
    estimateTitle: String,
    statementMonths: List<String>,
    context: Context,
    listScope: LazyListScope,
): Unit = with(listScope) {
    if (!overview.rulesPublished) {
        // Keyed by child, so switching children starts a fresh form.
        item(key = data.studentId) {
            if (data.canManage) {
                AllowanceSetup(controller, data, overview, step, addingTask)
            } else {
                EmptyCard("还没有生活费规则", if (role == UserRole.Student) "家长发布规则后，这里会显示下月生活费。" else "由生活费负责人设置规则。")
            }
        }
        return@with
    }
    item {
        AccentCard {
            Text(estimateTitle, color = wine, fontSize = 17.sp, fontWeight = FontWeight.Black)
            SummaryRow("固定生活费", money(overview.baseAmount))
            SummaryRow("报到奖励", money(data.checkInReward))
            SummaryRow("坚持报到加奖", money(data.attendanceBonus))
            if (data.temporaryReward > 0) SummaryRow("家长临时奖励", money(data.temporaryReward))
            SummaryRow("预计下月生活费", money(data.suggestedPayout), true)
        }
    }
    controller.allowanceDue()?.let { due ->
        item {
            SoftCard {
                Text("${due.monthKey} 生活费待发放", color = red, fontWeight = FontWeight.Black)
                SummaryRow("应发", money(due.expectedAmount))
                SummaryRow("已收", money(due.receivedAmount))
                SummaryRow("还差", money(due.remainingAmount), true)
            }
        }
    }
    item { SectionHeading("生活费规则", if (overview.studentConfirmed) "孩子已确认" else "等待孩子确认") }
    item { SoftCard { StudentRuleConfirmationColumnContent(overview) } }
    if (data.canManage) {
        item { OutlinedButton({ editingPlan.value = true }, Modifier.fillMaxWidth()) { Text("修改生活费计划") } }
    }
    if (statementMonths.isNotEmpty()) item { SectionHeading("往月账单", null) }
    items(statementMonths) { month -> StatementCard(controller, month, openMonth) }
}

/** One closed month: its total, and when opened its figures and tasks. */
@Composable
private fun StatementCard(controller: FamilyController, month: String, openMonth: MutableState<String?>) {
    val statement = controller.dashboard(month) ?: return
    SoftCard {
        Row(Modifier.fillMaxWidth().clickable { openMonth.value = if (openMonth.value == month) null else month }) {
            Text("$month 账单", Modifier.weight(1f), color = wine, fontWeight = FontWeight.Bold)
            Text(money(statement.suggestedPayout), color = red, fontWeight = FontWeight.Black)
        }
        if (openMonth.value == month) {
            SummaryRow("报到天数", "${statement.checkInDays}/${statement.daysInMonth}")
            controller.allowanceOverview(month)?.let { SummaryRow("固定生活费", money(it.baseAmount)) }
            SummaryRow("报到奖励", money(statement.checkInReward))
            SummaryRow("坚持报到加奖", money(statement.attendanceBonus))
            SummaryRow("家长临时奖励", money(statement.temporaryReward))
            controller.statementTaskItems(month).forEach { SummaryRow("${it.title} ${it.progressText}", money(it.earnedReward)) }
            SummaryRow("生活费合计", money(statement.suggestedPayout), true)
        }
    }
}

/** The first-time rules setup: amounts, an optional first task, then the summary to publish. */
@Composable
private fun AllowanceSetup(
    controller: FamilyController,
    data: DashboardData,
    overview: AllowanceOverview,
    step: MutableState<RuleStep>,
    addingTask: MutableState<Boolean>,
) {
    val tiers = overview.bonusTiers.sortedBy { it.threshold }
    val initialAmount = remember { mutableStateOf(TextFieldValue("")) }
    val baseAmount = remember { mutableStateOf(TextFieldValue(plain(overview.baseAmount))) }
    val checkInAmount = remember { mutableStateOf(TextFieldValue(plain(overview.checkInBudget))) }
    val payoutDay = remember { mutableStateOf(overview.payoutDay) }
    val bonus90 = remember { mutableStateOf(TextFieldValue(plain(tiers.getOrNull(0)?.reward ?: 0.0))) }
    val bonus95 = remember { mutableStateOf(TextFieldValue(plain(tiers.getOrNull(1)?.reward ?: 0.0))) }
    val bonus100 = remember { mutableStateOf(TextFieldValue(plain(tiers.getOrNull(2)?.reward ?: 0.0))) }
    val taskTitle = remember { mutableStateOf("") }
    val taskReward = remember { mutableStateOf(TextFieldValue("")) }
    val cadence = remember { mutableStateOf("每日习惯") }
    val taskDetail = remember { mutableStateOf("") }
    val taskCategory = remember { mutableStateOf("学习") }
    val targetCount = remember { mutableStateOf(1) }
    val progressiveReward = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SoftCard {
        Text("设置${data.studentName}的生活费规则", color = wine, fontSize = 17.sp, fontWeight = FontWeight.Black)
        when (step.value) {
            RuleStep.Amounts -> {
                AmountField("开始记账时的余额（初始资金）", initialAmount)
                AmountField("固定生活费", baseAmount)
                AmountField("报到奖励", checkInAmount)
                NumberField("发放日（0 = 每月最后一天）", payoutDay)
                AmountField("报到达到 90% 加奖", bonus90)
                AmountField("报到达到 95% 加奖", bonus95)
                AmountField("报到达到 100% 加奖", bonus100)
            }
            RuleStep.Task -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("添加第一个成长任务", Modifier.weight(1f), color = wine)
                    Switch(addingTask.value, { addingTask.value = it })
                }
                if (addingTask.value) {
                    OutlinedTextField(taskTitle.value, { taskTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("任务名称") }, singleLine = true)
                    OutlinedTextField(taskDetail.value, { taskDetail.value = it }, Modifier.fillMaxWidth(), label = { Text("要求说明") })
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("每日习惯", "每周目标", "本月目标").forEach { option ->
                            OutlinedButton({ cadence.value = option }, colors = ButtonDefaults.outlinedButtonColors(contentColor = if (cadence.value == option) red else muted)) {
                                CadenceLabel(option)
                            }
                        }
                    }
                    NumberField("目标次数", targetCount)
                    AmountField("总奖金", taskReward)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("按完成比例发奖金", Modifier.weight(1f), color = wine)
                        Switch(progressiveReward.value, { progressiveReward.value = it })
                    }
                }
            }
            RuleStep.Confirm -> {
                SummaryRow("初始资金", money(amount(initialAmount)), true)
                SummaryRow("发放日", if (payoutDay.value == 0) "每月最后一天" else "每月${payoutDay.value}日")
                SummaryRow("固定生活费", money(amount(baseAmount)))
                SummaryRow("报到奖励", money(amount(checkInAmount)))
                SummaryRow("报到 90% / 95% / 100%", listOf(bonus90, bonus95, bonus100).joinToString(" / ") { money(amount(it)) })
                if (addingTask.value) SummaryRow(taskTitle.value, "总奖金 ${money(amount(taskReward))}")
            }
        }
        if (errorText.value.isNotEmpty()) Text(errorText.value, color = red, fontSize = 13.sp)
        Button(
            onClick = {
                when (step.value) {
                    RuleStep.Amounts -> step.value = RuleStep.Task
                    RuleStep.Task -> step.value = RuleStep.Confirm
                    RuleStep.Confirm -> scope.launch {
                        loading.value = true
                        errorText.value = ""
                        allowanceSetupPublish(
                            controller, initialAmount, baseAmount, checkInAmount, payoutDay, bonus90, bonus95, bonus100,
                            addingTask, taskTitle, taskReward, cadence, taskDetail, taskCategory, targetCount,
                            progressiveReward, errorText,
                        )
                        loading.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(52.dp),
            enabled = !loading.value,
            colors = ButtonDefaults.buttonColors(containerColor = red),
        ) { AllowanceSetupButtonContent(loading.value, step, addingTask) }
        if (step.value != RuleStep.Amounts) {
            TextButton({ step.value = RuleStep.entries[step.value.ordinal - 1] }, Modifier.fillMaxWidth()) { Text("上一步") }
        }
    }
}

/** The manager's plan edit; a changed plan asks the student to confirm again. */
@Composable
private fun AllowancePlanDialog(controller: FamilyController, overview: AllowanceOverview, onDismiss: () -> Unit) {
    val tiers = overview.bonusTiers.sortedBy { it.threshold }
    val base = remember { mutableStateOf(TextFieldValue(plain(overview.baseAmount))) }
    val checkIn = remember { mutableStateOf(TextFieldValue(plain(overview.checkInBudget))) }
    val reward = remember { mutableStateOf(TextFieldValue(plain(overview.temporaryReward))) }
    val payoutDay = remember { mutableStateOf(overview.payoutDay) }
    val bonuses = tiers.map { remember { mutableStateOf(TextFieldValue(plain(it.reward))) } }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改生活费计划") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                AmountField("固定生活费", base)
                AmountField("报到奖励", checkIn)
                AmountField("家长临时奖励", reward)
                NumberField("发放日（0 = 每月最后一天）", payoutDay)
                tiers.forEachIndexed { index, tier -> AmountField("报到达到 ${(tier.threshold * 100).roundToInt()}% 加奖", bonuses[index]) }
                Text("修改后，孩子需要重新确认规则。", color = muted, fontSize = 12.sp)
                if (error.value.isNotEmpty()) Text(error.value, color = red, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton({
                scope.launch {
                    runAction({
                        controller.updateAllowancePlan(
                            amount(base), amount(checkIn), amount(reward), payoutDay.value,
                            tiers.mapIndexed { index, tier -> tier.copy(reward = amount(bonuses[index])) },
                        )
                    }, { error.value = it }, onDismiss)
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}

/** The student's confirmation of published rules that MaDaQianApp shows. */
@Composable
fun StudentRuleConfirmationScreen(controller: FamilyController) {
    val overview = controller.allowanceOverview() ?: return
    val confirmedBefore = controller.hasConfirmedRulesBefore()
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().background(cream).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(if (confirmedBefore) "生活费规则有更新" else "确认生活费规则", color = wine, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(if (confirmedBefore) "家长修改了规则，看一看再确认。" else "这是家长为你设置的生活费规则。", color = muted)
        Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = paper)) {
            StudentRuleConfirmationColumnContent(overview)
        }
        if (error.value.isNotEmpty()) Text(error.value, color = red)
        PrimaryBrandButton("我已了解，确认规则", onClick = {
            scope.launch { runAction({ controller.confirmAllowanceRules() }, { error.value = it }, {}) }
        })
    }
}

/** A label and its figure on one line; [strong] marks a total. */
@Composable
fun SummaryRow(label: String, value: String, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f), color = if (strong) wine else muted, fontWeight = if (strong) FontWeight.Bold else null)
        Text(value, color = if (strong) red else wine, fontWeight = FontWeight.Bold)
    }
}

/** A task rule in one line, e.g. 每日习惯 · 每天 1 次 · 5月31日截止. */
fun ruleSummary(task: TaskRuleItem): String {
    val count = when (task.cadence) {
        "每日习惯" -> "每天 ${task.targetCount} 次"
        "每周目标" -> "每周 ${task.targetCount} 次"
        else -> "共 ${task.targetCount} 次"
    }
    val due = runCatching { Instant.parse(task.dueDate).atZone(ZoneId.systemDefault()) }.getOrNull()
    return "${task.cadence} · $count" + (due?.let { " · ${it.monthValue}月${it.dayOfMonth}日截止" } ?: "")
}

@Composable
private fun AmountField(label: String, value: MutableState<TextFieldValue>) {
    OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

@Composable
private fun NumberField(label: String, value: MutableState<Int>) {
    OutlinedTextField(
        value.value.toString(), { value.value = it.toIntOrNull() ?: 0 }, Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

private fun amount(field: MutableState<TextFieldValue>) = field.value.text.toDoubleOrNull() ?: 0.0

/** 2000.0 as 2000, 12.5 as 12.5, for a field's first text. */
private fun plain(value: Double) = value.toBigDecimal().stripTrailingZeros().toPlainString()
