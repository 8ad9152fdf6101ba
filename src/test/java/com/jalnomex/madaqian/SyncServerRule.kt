package com.jalnomex.madaqian

import android.content.Context
import android.content.ContextWrapper
import com.jalnomex.madaqian.stub.AndroidKeyStoreStandIn
import com.jalnomex.madaqian.stub.FamilySyncStub
import java.time.LocalDate
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Starts the family sync server stand-in and points the app at it, then runs [setUp] — all before
 * an activity rule placed inside this one starts MainActivity.
 */
class SyncServerRule(private val setUp: SyncServerRule.() -> Unit = {}) : ExternalResource() {
    /** The stand-in's clock. */
    var today: LocalDate = LocalDate.now()
    private val stub = FamilySyncStub { today }

    override fun before() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("madaqian.apiBaseUrl", stub.start())
        setUp()
    }

    override fun after() = stub.stop()

    /** The controller of this phone, sharing the preferences that the app loads. */
    fun thisDevice() = FamilyController(RuntimeEnvironment.getApplication())

    /** Another family member's phone, with preferences of its own (EncryptedSharedPreferences opens them through the application context). */
    fun device(name: String) = FamilyController(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name.$file", mode)
    })
}
