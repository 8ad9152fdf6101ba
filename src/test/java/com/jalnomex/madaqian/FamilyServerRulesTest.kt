package com.jalnomex.madaqian

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyServerRulesTest {
    @get:Rule val server = SyncServerRule { today = today.minusMonths(1) }

    private fun parentFamily() = server.momsFamily(server.device("parent"))

    private fun join(parent: FamilyController, name: String, role: UserRole, approve: Boolean = true) =
        server.answer(parent, server.askToJoin(parent, server.device(name), role, name).also { assertNotNull(it.pendingAccess) }, approve)

    @Test
    fun refusedJoinEndsThePendingRequestWithItsMessage() {
        val kid = join(parentFamily(), "kid", UserRole.Student, approve = false)
        assertNull(kid.pendingAccess)
        assertFalse(kid.isOnboarded())
        assertEquals(SyncStatus.Failed("家人没有同意这次申请。"), kid.syncStatus)
    }

    @Test
    fun recoveryCardRestoresTheManagerOnlyWithTheRightCode() = runBlocking {
        val parent = parentFamily()
        val code = parent.summary()!!.familyCode
        val card = parent.currentRecoveryCode!!
        val phone = server.device("new-phone")
        try {
            phone.recoverFamily(code, card.reversed())
            fail("a wrong recovery code must be refused")
        } catch (error: FamilyApiException) {
            assertEquals(403, error.status)
        }
        phone.recoverFamily(code, card)
        assertTrue(phone.isOnboarded())
        assertEquals("manager", phone.summary()!!.guardianAccess)
    }

    @Test
    fun aStaleEditIsReplayedOnTheServerCopy() = runBlocking {
        val parent = parentFamily()
        val kid = join(parent, "kid", UserRole.Student)
        parent.addLedgerItem(false, 12.0, "餐饮", "午饭")
        kid.addLedgerItem(false, 30.0, "交通", "车票")
        parent.refresh()
        assertEquals(listOf("交通", "餐饮"), parent.dashboard()!!.ledger.map { it.category }.sorted())
        assertEquals(parent.dashboard()!!.ledger, kid.dashboard()!!.ledger)
    }

    @Test
    fun aDeletedFamilyIsForgottenOnTheOtherDevice() = runBlocking {
        val parent = parentFamily()
        val kid = join(parent, "kid", UserRole.Student)
        parent.deleteFamily(parent.summary()!!.familyCode)
        kid.refresh()
        assertFalse(kid.isOnboarded())
        assertTrue(kid.familyDeletedNotice)
    }

    @Test
    fun managerHandoverIsApprovedOrCancelled() = runBlocking {
        val parent = parentFamily()
        val dad = join(parent, "dad", UserRole.Parent)
        assertEquals("viewer", dad.summary()!!.guardianAccess)
        dad.requestManagerAccess()
        parent.refresh()
        assertEquals(ManagerRequestInfo("dad", false), parent.managerRequest())
        parent.respondManagerRequest(true)
        dad.refresh()
        assertEquals("manager", dad.summary()!!.guardianAccess)
        assertEquals("viewer", parent.summary()!!.guardianAccess)
        parent.requestManagerAccess()
        assertTrue(parent.managerRequest()!!.requestedByMe)
        parent.cancelManagerRequest()
        dad.refresh()
        assertNull(dad.managerRequest())
    }

    @Test
    fun aClosedMonthBecomesAStatementAndFallsDue() = runBlocking {
        val parent = parentFamily()
        val closed = YearMonth.from(server.today).toString()
        server.today = LocalDate.now()
        parent.refresh()
        assertEquals(listOf(closed), parent.statementMonths())
        assertEquals(YearMonth.now().toString(), parent.allowanceDue()!!.monthKey)
    }
}
