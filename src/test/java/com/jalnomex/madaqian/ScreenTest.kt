package com.jalnomex.madaqian

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** Tests through MainActivity: the sync server stand-in starts first, then the test starts the app. */
abstract class ScreenTest {
    protected val server = SyncServerRule()
    private val appClock = TestCoroutineScheduler()

    /** The app's coroutines go on where this clock runs them, on the main thread as on a phone, rather than on the IO thread that answered. */
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    protected val composeRule = createEmptyComposeRule(StandardTestDispatcher(appClock))

    /** Whenever a test waits for the screen, what is due on the clock runs, as a phone's main looper runs what was posted to it. */
    private val mainLooperRunsAppClock = object : IdlingResource {
        override fun getName() = "app clock"
        override fun isIdleNow() = true.also { appClock.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(composeRule).around(object : ExternalResource() {
        override fun before() { IdlingRegistry.getInstance().register(mainLooperRunsAppClock) }
        override fun after() { IdlingRegistry.getInstance().unregister(mainLooperRunsAppClock) }
    })

    protected fun waitFor(text: String) = composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    protected fun gone(text: String) = composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    protected fun click(text: String) {
        waitFor(text)
        composeRule.onNodeWithText(text).performClick()
    }

    /** Scrolls the tab's list to [text], once it is there. */
    protected fun inList(text: String): SemanticsNodeInteraction {
        composeRule.waitUntil(10_000) {
            runCatching { composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        return composeRule.onNodeWithText(text).performScrollTo()
    }

    /** Starts the app past the first-run guide and opens [tab]. */
    protected fun openTab(tab: String) {
        ActivityScenario.launch(MainActivity::class.java)
        click("知道了")
        click(tab)
    }
}
