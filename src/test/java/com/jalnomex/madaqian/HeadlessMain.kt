package com.jalnomex.madaqian

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.jalnomex.madaqian.stub.FamilySyncStub
import java.time.Duration
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener
import org.junit.runner.notification.RunNotifier
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Not a *Test class, so surefire skips it; HeadlessMain.main runs it through Robolectric's runner. */
class HeadlessApp {
    @org.junit.Test fun run() {
        val stub = FamilySyncStub()
        System.setProperty("madaqian.apiBaseUrl", stub.start())
        val link = System.getProperty("madaqian.link")?.takeIf { it.isNotBlank() }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(link?.let(Uri::parse))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        fun print(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            node.children.forEach(::print)
        }
        print(root(activity.get().window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        activity.pause().stop().destroy()
        stub.stop()
    }
}

/** Starts the app with the family sync server stand-in and prints its screen; args: [invite link]. */
object HeadlessMain {
    @JvmStatic fun main(args: Array<String>) {
        args.firstOrNull()?.let { System.setProperty("madaqian.link", it) }
        val notifier = RunNotifier()
        var failed = false
        notifier.addListener(object : RunListener() {
            override fun testFailure(failure: Failure) { failed = true; failure.exception.printStackTrace() }
        })
        RobolectricTestRunner(HeadlessApp::class.java).run(notifier)
        System.exit(if (failed) 1 else 0)
    }
}
