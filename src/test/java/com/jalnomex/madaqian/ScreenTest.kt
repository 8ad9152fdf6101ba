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
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain

/** Tests through MainActivity: the sync server stand-in starts first, then the test starts the app. */
abstract class ScreenTest {
    protected val server = SyncServerRule()
    protected val composeRule = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(composeRule)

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

    /**
     * Starts the app past the first-run guide and opens [tab]. This phone's saved copy is brought up to date first:
     * under the test dispatcher the app's own first refresh lands off the main thread, and a list on screen may miss it.
     */
    protected fun openTab(tab: String) {
        runBlocking { server.thisDevice().refresh() }
        ActivityScenario.launch(MainActivity::class.java)
        click("知道了")
        click(tab)
    }
}
