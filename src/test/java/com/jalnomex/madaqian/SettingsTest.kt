package com.jalnomex.madaqian

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenTest() {
    private fun momsFamily() = server.momsFamily(server.thisDevice())

    private fun dadAsksToJoin(mom: FamilyController) = server.askToJoin(mom, server.device("dad"), UserRole.Parent, "爸爸")

    @Test
    fun aJoinRequestIsApprovedFromThePanel() {
        val dad = dadAsksToJoin(momsFamily())
        openTab("我的")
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
        openTab("我的")
        inList("妈妈申请恢复身份")
        inList("拒绝").performClick()
        gone("妈妈申请恢复身份")
        runBlocking { phone.checkPendingAccess() }
        assertNull(phone.pendingAccess)
    }

    @Test
    fun theManagerApprovesAViewersRequestToManage() {
        val mom = momsFamily()
        val dad = dadAsksToJoin(mom)
        server.answer(mom, dad)
        runBlocking { dad.requestManagerAccess() }
        openTab("我的")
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
        openTab("我的")
        inList("查看恢复卡").performClick()
        click("保存恢复卡")
        inList("已保存")
    }

    @Test
    fun theChildIsRenamed() {
        momsFamily()
        openTab("我的")
        inList("重命名").performClick()
        composeRule.onNodeWithText("孩子的称呼").performTextReplacement("小明明")
        click("保存")
        inList("小明明")
    }

    @Test
    fun aSecondChildIsAddedAndSetUp() {
        momsFamily()
        openTab("我的")
        inList("添加学生").performClick()
        composeRule.onNodeWithText("孩子的称呼").performTextInput("小红")
        click("保存")
        gone("孩子的称呼")
        click("下月")
        inList("设置小红的生活费规则")
    }

    @Test
    fun resetReturnsToTheWelcomeScreen() {
        momsFamily()
        openTab("我的")
        inList("重新设置").performClick()
        click("重置")
        waitFor("开始")
    }

    @Test
    fun deletingTakesTheRightFamilyCode() {
        val code = momsFamily().summary()!!.familyCode
        openTab("我的")
        inList("删除家庭").performClick()
        composeRule.onNodeWithText("输入家庭码确认").performTextInput("0000000")
        click("删除")
        waitFor("家庭码不匹配")
        composeRule.onNodeWithText("输入家庭码确认").performTextReplacement(code)
        click("删除")
        waitFor("家庭已删除")
    }
}
