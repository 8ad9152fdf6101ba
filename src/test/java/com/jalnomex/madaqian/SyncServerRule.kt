package com.jalnomex.madaqian

import android.content.Context
import android.content.ContextWrapper
import com.jalnomex.madaqian.stub.AndroidKeyStoreStandIn
import com.jalnomex.madaqian.stub.FamilySyncStub
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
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

    /** Mom's family with the child 小明, created on [phone]. */
    fun momsFamily(phone: FamilyController = device("mom")) =
        phone.also { runBlocking { it.createFamily(UserRole.Parent, listOf("妈妈"), listOf("小明")) } }

    /** [phone] asks to join [family]'s family as [role] (a student takes the first free child). */
    fun askToJoin(family: FamilyController, phone: FamilyController, role: UserRole, name: String) = phone.also {
        runBlocking {
            val code = family.summary()!!.familyCode
            phone.joinFamily(role, code, phone.discoverJoinCandidates(role, code).first().id, name)
        }
    }

    /** [family] answers the one open request, then [phone] learns the answer. */
    fun answer(family: FamilyController, phone: FamilyController, approve: Boolean = true) = phone.also {
        runBlocking {
            family.refreshFamilyRequests()
            family.respondToAccessRequest(family.pendingFamilyRequests.single(), approve)
            phone.checkPendingAccess()
        }
    }

    /** Mom's family (on [mom]) that [kid]'s phone joined as 小明; returns mom. */
    fun familyWithStudent(mom: FamilyController, kid: FamilyController) = momsFamily(mom).also {
        askToJoin(it, kid, UserRole.Student, "小明")
        answer(it, kid)
    }
}
