package com.jalnomex.madaqian

import android.app.Application
import android.os.Looper
import java.lang.reflect.Method
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The app under Robolectric (robolectric.properties names it). After each test it runs what is still posted to the main
 * thread before Robolectric drops it: Compose's main-thread dispatcher, which applies state written outside a screen, is
 * one per JVM, and a run of it dropped there never comes again, so no later screen would count as idle.
 */
class TestApplication : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) = Unit

    override fun prepareTest(test: Any) = Unit

    override fun afterTest(method: Method) = shadowOf(Looper.getMainLooper()).idle()
}
