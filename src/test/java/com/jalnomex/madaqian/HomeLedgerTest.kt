package com.jalnomex.madaqian

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mom's family with 小明 joined from [kid]'s phone; returns mom's controller. */
fun familyWithStudent(mom: FamilyController, kid: FamilyController) = mom.also {
    runBlocking {
        mom.createFamily(UserRole.Parent, listOf("妈妈"), listOf("小明"))
        val code = mom.summary()!!.familyCode
        kid.joinFamily(UserRole.Student, code, kid.discoverJoinCandidates(UserRole.Student, code).first().id, "小明")
        mom.refreshFamilyRequests()
        mom.respondToAccessRequest(mom.pendingFamilyRequests.single(), true)
        kid.checkPendingAccess()
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeLedgerTest {
    private val server = SyncServerRule()
    private val composeRule = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(composeRule)

    private fun waitFor(text: String) = composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(text)
        composeRule.onNodeWithText(text).performClick()
    }

    /** Starts the app past the first-run guide, on [tab]. */
    private fun launch(tab: String = "首页") {
        ActivityScenario.launch(MainActivity::class.java)
        click("知道了")
        click(tab)
    }

    private fun parentPhone() = runBlocking { server.thisDevice().createFamily(UserRole.Parent, listOf("妈妈"), listOf("小明")) }

    @Test
    fun aStudentChecksIn() {
        val mom = familyWithStudent(server.device("mom"), server.thisDevice())
        launch()
        click("立即报到")
        click("报到")
        waitFor("今天已报到")
        runBlocking { mom.refresh() }
        assertEquals("平安", mom.dashboard()!!.todayCheckIn!!.safety)
    }

    @Test
    fun theParentsFamilyCardShowsTheCheckIn() {
        val kid = server.device("kid")
        familyWithStudent(server.thisDevice(), kid)
        runBlocking { kid.submitCheckIn("平安", "按时吃饭", "睡得好", "运动了", "学习顺利", "今天考试") }
        launch()
        waitFor("今天已经报到")
        waitFor("“今天考试”")
    }

    @Test
    fun aSpendingAndAnIncomeChangeTheListAndTheBalance() {
        parentPhone()
        launch("账本")
        click("记一笔")
        composeRule.onNodeWithText("金额").performTextInput("12.5")
        click("记下")
        waitFor("-¥12.50")
        click("记一笔")
        click("收入")
        composeRule.onNodeWithText("金额").performTextInput("100")
        click("记下")
        waitFor("+¥100.00")
        waitFor("¥87.50")
    }

    @Test
    fun anAmountOfZeroIsRefused() {
        parentPhone()
        launch("账本")
        click("记一笔")
        composeRule.onNodeWithText("金额").performTextInput("0")
        click("记下")
        waitFor("请输入正确的金额。")
    }

    @Test
    fun aDueAllowanceRecordedFromTheHomeCardIsNoLongerDue() {
        server.today = server.today.minusMonths(1)
        parentPhone()
        server.today = LocalDate.now()
        launch()
        click("记录已发放")
        click("记下")
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("记录已发放").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, server.thisDevice().allowanceDue())
    }
}
