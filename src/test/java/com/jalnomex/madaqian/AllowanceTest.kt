package com.jalnomex.madaqian

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllowanceTest {
    private val server = SyncServerRule()
    private val composeRule = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(composeRule)

    private fun waitFor(text: String) = composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(text)
        composeRule.onNodeWithText(text).performClick()
    }

    /** Scrolls the tab's list to [text], once it is there. */
    private fun inList(text: String): SemanticsNodeInteraction {
        composeRule.waitUntil(10_000) {
            runCatching { composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        return composeRule.onNodeWithText(text).performScrollTo()
    }

    /** Starts the app past the first-run guide and opens tab 下月. */
    private fun openAllowanceTab() {
        ActivityScenario.launch(MainActivity::class.java)
        click("知道了")
        click("下月")
    }

    private fun family(phone: FamilyController) = phone.also { runBlocking { it.createFamily(UserRole.Parent, listOf("妈妈"), listOf("小明")) } }

    private fun publish(parent: FamilyController) = runBlocking {
        parent.publishAllowanceRules(0.0, 2000.0, 300.0, 1, listOf(BonusTierItem(0.9, 30.0)), null)
    }

    /** [kid]'s phone joins [parent]'s family as the student 小明. */
    private fun studentJoins(parent: FamilyController, kid: FamilyController) {
        runBlocking {
            val code = parent.summary()!!.familyCode
            kid.joinFamily(UserRole.Student, code, kid.discoverJoinCandidates(UserRole.Student, code).first().id, "小明")
            parent.refreshFamilyRequests()
            parent.respondToAccessRequest(parent.pendingFamilyRequests.single(), true)
            kid.checkPendingAccess()
        }
    }

    @Test
    fun aParentPublishesRulesWithAFirstTask() {
        family(server.thisDevice())
        openAllowanceTab()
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
        studentJoins(family(server.device("mom")).also(::publish), server.thisDevice())
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("确认生活费规则")
        composeRule.onNodeWithText("我已了解，确认规则").performScrollTo().performClick()
        click("知道了")
        click("下月")
        inList("孩子已确认")
    }

    @Test
    fun aPlanChangeAsksTheStudentAgain() {
        val mom = family(server.thisDevice()).also(::publish)
        val kid = server.device("kid")
        studentJoins(mom, kid)
        runBlocking { kid.confirmAllowanceRules() }
        openAllowanceTab()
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
        publish(family(server.thisDevice()))
        val closed = YearMonth.from(server.today).toString()
        server.today = LocalDate.now()
        openAllowanceTab()
        inList("$closed 账单").performClick()
        inList("生活费合计")
        inList("${YearMonth.now()} 生活费待发放")
    }
}
