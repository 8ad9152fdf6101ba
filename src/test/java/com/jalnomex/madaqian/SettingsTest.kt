package com.jalnomex.madaqian

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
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

    /** Mom's family with 小明, made on this phone unless [phone] is given. */
    private fun momsFamily(phone: FamilyController = server.thisDevice()) =
        phone.also { runBlocking { it.createFamily(UserRole.Parent, listOf("妈妈"), listOf("小明")) } }

    private fun dadAsksToJoin(mom: FamilyController) = server.device("dad").also { dad ->
        runBlocking {
            val code = mom.summary()!!.familyCode
            dad.joinFamily(UserRole.Parent, code, dad.discoverJoinCandidates(UserRole.Parent, code).first().id, "爸爸")
        }
    }

    /** Starts the app past the first-run guide and opens tab 我的. */
    private fun openSettingsTab() {
        ActivityScenario.launch(MainActivity::class.java)
        click("知道了")
        click("我的")
    }

    @Test
    fun aJoinRequestIsApprovedFromThePanel() {
        val dad = dadAsksToJoin(momsFamily())
        openSettingsTab()
        inList("爸爸申请加入家庭")
        inList("同意").performClick()
        waitFor("只读家长")
        runBlocking { dad.checkPendingAccess() }
        assertEquals("viewer", dad.summary()!!.guardianAccess)
    }

    @Test
    fun aRecoveryRequestIsDeclined() {
        val mom = momsFamily()
        val phone = server.device("new-phone")
        runBlocking {
            val code = mom.summary()!!.familyCode
            phone.requestIdentityRecovery(code, phone.discoverRecoveryCandidates(code).first())
        }
        openSettingsTab()
        inList("妈妈申请恢复身份")
        inList("拒绝").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("妈妈申请恢复身份").fetchSemanticsNodes().isEmpty() }
        runBlocking { phone.checkPendingAccess() }
        assertNull(phone.pendingAccess)
    }

    @Test
    fun theManagerApprovesAViewersRequestToManage() {
        val mom = momsFamily()
        val dad = dadAsksToJoin(mom)
        runBlocking {
            mom.refreshFamilyRequests()
            mom.respondToAccessRequest(mom.pendingFamilyRequests.single(), true)
            dad.checkPendingAccess()
            dad.requestManagerAccess()
        }
        openSettingsTab()
        inList("爸爸申请成为生活费负责人")
        inList("同意交接").performClick()
        // Mom is a viewer now and may ask for it back.
        inList("申请成为生活费负责人").performClick()
        inList("取消申请")
        runBlocking { dad.refresh() }
        assertEquals("manager", dad.summary()!!.guardianAccess)
    }

    @Test
    fun theRecoveryCardIsShownAndMarkedSaved() {
        momsFamily()
        openSettingsTab()
        inList("查看恢复卡").performClick()
        click("保存恢复卡")
        inList("已保存")
    }

    @Test
    fun theChildIsRenamed() {
        momsFamily()
        openSettingsTab()
        inList("重命名").performClick()
        composeRule.onNodeWithText("孩子的称呼").performTextReplacement("小明明")
        click("保存")
        inList("小明明")
    }

    @Test
    fun aSecondChildIsAddedAndSetUp() {
        momsFamily()
        openSettingsTab()
        inList("添加学生").performClick()
        composeRule.onNodeWithText("孩子的称呼").performTextInput("小红")
        click("保存")
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("孩子的称呼").fetchSemanticsNodes().isEmpty() }
        click("下月")
        inList("设置小红的生活费规则")
    }

    @Test
    fun resetReturnsToTheWelcomeScreen() {
        momsFamily()
        openSettingsTab()
        inList("重新设置").performClick()
        click("重置")
        waitFor("开始")
    }

    @Test
    fun deletingTakesTheRightFamilyCode() {
        val code = momsFamily().summary()!!.familyCode
        openSettingsTab()
        inList("删除家庭").performClick()
        composeRule.onNodeWithText("输入家庭码确认").performTextInput("0000000")
        click("删除")
        waitFor("家庭码不匹配")
        composeRule.onNodeWithText("输入家庭码确认").performTextReplacement(code)
        click("删除")
        waitFor("家庭已删除")
    }
}
