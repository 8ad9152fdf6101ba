package com.jalnomex.madaqian

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllowanceTest : ScreenTest() {
    private fun publish(parent: FamilyController) = runBlocking {
        parent.publishAllowanceRules(0.0, 2000.0, 300.0, 1, listOf(BonusTierItem(0.9, 30.0)), null)
    }

    @Test
    fun aParentPublishesRulesWithAFirstTask() {
        server.momsFamily(server.thisDevice())
        openTab("下月")
        waitFor("开始记账时的余额（初始资金）")
        composeRule.onNodeWithText("开始记账时的余额（初始资金）").performTextInput("500")
        inList("下一步：设置任务").performClick()
        composeRule.onNode(isToggleable()).performClick()
        composeRule.onNodeWithText("任务名称").performTextInput("背单词")
        composeRule.onNodeWithText("总奖金").performTextInput("100")
        inList("下一步：确认规则").performClick()
        inList("发布生活费规则").performClick()
        click("完成设置")
        click("下月")
        inList("¥500.00")
        inList("背单词")
    }

    @Test
    fun theStudentIsAskedToConfirmAndConfirms() {
        server.familyWithStudent(server.device("mom"), server.thisDevice()).also(::publish)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("确认生活费规则")
        composeRule.onNodeWithText("我已了解，确认规则").performScrollTo().performClick()
        click("知道了")
        click("下月")
        inList("孩子已确认")
    }

    @Test
    fun aPlanChangeAsksTheStudentAgain() {
        val kid = server.device("kid")
        server.familyWithStudent(server.thisDevice(), kid).also(::publish)
        runBlocking { kid.confirmAllowanceRules() }
        openTab("下月")
        inList("孩子已确认")
        inList("修改生活费计划").performClick()
        composeRule.onNodeWithText("家长临时奖励").performTextReplacement("50")
        click("保存")
        inList("等待孩子确认")
        runBlocking { kid.refresh() }
        assertFalse(kid.allowanceOverview()!!.studentConfirmed)
    }

    @Test
    fun aClosedMonthShowsItsStatementAndTheAllowanceDue() {
        server.today = server.today.minusMonths(1)
        publish(server.momsFamily(server.thisDevice()))
        val closed = YearMonth.from(server.today).toString()
        server.today = LocalDate.now()
        openTab("下月")
        inList("$closed 账单").performClick()
        inList("生活费合计")
        inList("${YearMonth.now()} 生活费待发放")
    }
}
