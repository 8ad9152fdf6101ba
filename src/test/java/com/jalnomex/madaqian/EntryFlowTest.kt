package com.jalnomex.madaqian

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntryFlowTest : ScreenTest() {
    /** Starts MainActivity, opened with [link] when given. */
    private fun launch(link: String? = null) {
        ActivityScenario.launch<MainActivity>(
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(link?.let(Uri::parse)),
        )
    }

    private fun type(label: String, text: String) = composeRule.onNodeWithText(label).performTextInput(text)

    /** Welcome → role → one of create, join or recover. */
    private fun enter(role: UserRole, next: String) {
        launch()
        click("开始")
        click(role.title)
        click(next)
    }

    private fun momsFamily() = server.momsFamily()

    /** A student asks to join mom's family as 小明 and waits; mom answers. */
    private fun joinAndAnswer(approve: Boolean) {
        val mom = momsFamily()
        enter(UserRole.Student, "加入家庭")
        type("六位家庭码", mom.summary()!!.familyCode)
        click("加入")
        click("小明")
        click("申请加入")
        waitFor("等待家人同意")
        runBlocking {
            mom.refreshFamilyRequests()
            mom.respondToAccessRequest(mom.pendingFamilyRequests.single(), approve)
        }
    }

    @Test
    fun aParentCreatesAFamilyAndReachesTheTabs() {
        enter(UserRole.Parent, "创建家庭")
        type("你的称呼（如 妈妈）", "妈妈")
        type("孩子的名字", "小明")
        click("创建")
        click("知道了")
        waitFor("账本")
    }

    @Test
    fun aStudentJoinsByCodeAndGetsInOnceAParentApproves() {
        joinAndAnswer(approve = true)
        click("知道了")
        waitFor("账本")
    }

    @Test
    fun aRefusedJoinShowsItsMessage() {
        joinAndAnswer(approve = false)
        waitFor("家人没有同意这次申请。")
    }

    @Test
    fun anInviteLinkOpensJoinWithItsCode() {
        launch("https://invite.example/join/?code=123456")
        waitFor("加入家庭")
        waitFor("123456")
    }

    @Test
    fun theRecoveryCardBringsTheFamilyToThisPhone() {
        val mom = momsFamily()
        enter(UserRole.Parent, "换了手机？找回身份")
        type("六位家庭码", mom.summary()!!.familyCode)
        click("我有家庭恢复卡")
        type("恢复码", mom.currentRecoveryCode!!)
        click("恢复")
        click("知道了")
        waitFor("账本")
    }

    @Test
    fun anEmptyFamilyCodeIsRefused() {
        enter(UserRole.Student, "加入家庭")
        click("加入")
        waitFor("请输入正确的六位家庭码。")
    }
}
