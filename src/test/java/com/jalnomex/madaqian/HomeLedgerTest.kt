package com.jalnomex.madaqian

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeLedgerTest : ScreenTest() {
    private fun launch(tab: String = "首页") = openTab(tab)

    private fun parentPhone() = server.momsFamily(server.thisDevice())

    @Test
    fun aStudentChecksIn() {
        val mom = server.familyWithStudent(server.device("mom"), server.thisDevice())
        launch()
        click("立即报到")
        click("报到")
        waitFor("今天已报到")
        click("重新报到")
        waitFor("今日报到")
        runBlocking { mom.refresh() }
        assertEquals("平安", mom.dashboard()!!.todayCheckIn!!.safety)
    }

    @Test
    fun theParentsFamilyCardShowsTheCheckIn() {
        val kid = server.device("kid")
        server.familyWithStudent(server.thisDevice(), kid)
        runBlocking { kid.submitCheckIn("平安", "按时吃饭", "睡得好", "运动了", "学习顺利", "今天考试") }
        launch()
        waitFor("今天已经报到")
        waitFor("“今天考试”")
    }

    @Test
    fun theFamilyCardShowsTheCodeOnceAndSharesTheInvite() {
        val code = parentPhone().summary()!!.familyCode
        launch()
        waitFor("家庭码 $code")
        composeRule.onAllNodesWithText("家庭码 $code").assertCountEquals(1)
        click("分享邀请")
        val shared = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, "家庭码：$code" in shared && "https://invite.example/join/?code=$code" in shared)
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
        gone("记录已发放")
        assertEquals(null, server.thisDevice().allowanceDue())
    }
}
