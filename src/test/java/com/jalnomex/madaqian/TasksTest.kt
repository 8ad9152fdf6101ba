package com.jalnomex.madaqian

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // room for the review cards and the task card below them
class TasksTest : ScreenTest() {
    private fun launchOnTasks() = openTab("任务")

    /** 背单词: a one-off task done 3 times for ¥30, paid by progress; returns its id. */
    private fun addTask(parent: FamilyController) = runBlocking {
        parent.saveTask(TaskDraft(title = "背单词", detail = "", category = "学习", cadence = "本月目标", targetCount = 3, reward = 30.0, rewardMode = "progress"))
        parent.dashboard()!!.tasks.single().id
    }

    private fun openAddDialog() {
        server.momsFamily(server.thisDevice())
        launchOnTasks()
        composeRule.onNodeWithContentDescription("添加任务").performClick()
    }

    @Test
    fun aParentAddsATask() {
        openAddDialog()
        composeRule.onNodeWithText("任务名称").performTextInput("练琴")
        composeRule.onNodeWithText("总奖金").performTextInput("50")
        click("每周")
        click("保存")
        waitFor("练琴")
        waitFor("已得 ¥0.00 / 总奖金 ¥50.00")
    }

    @Test
    fun aTaskWithoutATitleIsRefused() {
        openAddDialog()
        click("保存")
        waitFor("请填写完整的任务内容。")
    }

    @Test
    fun theStudentSubmitsProgress() {
        val mom = server.familyWithStudent(server.device("mom"), server.thisDevice())
        addTask(mom)
        launchOnTasks()
        click("我完成了一次")
        composeRule.onNodeWithText("做了什么").performTextInput("背了50个")
        click("提交")
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("提交").fetchSemanticsNodes().isEmpty() }
        runBlocking { mom.refresh() }
        assertEquals(1, mom.dashboard()!!.tasks.single().pendingCount)
    }

    @Test
    fun theParentApprovesOneSubmissionAndRejectsAnother() {
        val kid = server.device("kid")
        val id = addTask(server.familyWithStudent(server.thisDevice(), kid))
        runBlocking {
            kid.refresh()
            kid.submitTask(id, "第一次")
            kid.submitTask(id, "第二次")
        }
        launchOnTasks()
        waitFor("第一次")
        composeRule.onAllNodesWithText("通过")[0].performClick()
        waitFor("1/3")
        waitFor("已得 ¥10.00 / 总奖金 ¥30.00")
        click("退回")
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("等待验收").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(1, 0), server.thisDevice().dashboard()!!.tasks.single().let { listOf(it.approvedCount, it.pendingCount) })
    }

    @Test
    fun aPausedTaskShowsTheStudentPaused() {
        val kid = server.device("kid")
        addTask(server.familyWithStudent(server.thisDevice(), kid))
        launchOnTasks()
        click("暂停")
        waitFor("恢复")
        runBlocking { kid.refresh() }
        assertEquals("已暂停", kid.dashboard()!!.tasks.single().submitButtonTitle)
    }
}
