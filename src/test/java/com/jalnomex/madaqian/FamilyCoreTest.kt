package com.jalnomex.madaqian

import android.net.Uri
import com.jalnomex.madaqian.stub.AndroidKeyStoreStandIn
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FamilyCoreTest {
    private val month = YearMonth.now()
    private val monthEnd = month.atEndOfMonth().atTime(12, 0).toInstant(ZoneOffset.UTC).toString()
    private val monthStart = month.atDay(1).atTime(12, 0).toInstant(ZoneOffset.UTC).toString()

    private fun student(vararg extra: Pair<String, Any>) = JSONObject(
        """{"id":"s1","name":"小明","inviteCode":"123456","studentUserID":"kid-1","checkInDays":15,"daysInMonth":30,
        "plan":{"month":"${month.monthValue}月","payoutMonth":"","baseAmount":2000,"checkInBudget":300,"temporaryReward":50,"payoutDay":1,
          "bonusTiers":[{"threshold":0.4,"reward":10},{"threshold":0.5,"reward":30},{"threshold":0.9,"reward":100}],"goals":[]},
        "incomes":[{"id":"i1","date":"$monthStart","amount":500,"category":"生活费","note":""}],
        "expenses":[{"id":"e1","date":"$monthStart","amount":120,"category":"餐饮","note":"午饭"}],
        "checkIns":[],"tasks":[],"rulesPublished":true,"studentConfirmedRules":true}"""
    ).apply { extra.forEach { put(it.first, it.second) } }

    private fun controllerWith(vararg students: JSONObject): FamilyController {
        val root = JSONObject("""{"familyID":"family-123456","inviteCode":"123456","revision":1,
            "guardians":[{"id":"g1","userID":"parent-1","name":"妈妈","access":"manager"}]}""")
            .put("students", JSONArray(students.toList()))
        RuntimeEnvironment.getApplication().getSharedPreferences("madaqian.android", 0).edit()
            .putString("role", "parent").putString("user_id", "parent-1").putString("snapshot", root.toString()).commit()
        AndroidKeyStoreStandIn.install()
        return FamilyController(RuntimeEnvironment.getApplication())
    }

    private fun task(id: String, cadence: String, reward: Int, target: Int, approved: Int) = JSONObject(
        """{"id":"$id","title":"$id","detail":"","category":"学习","cadence":"$cadence","targetCount":$target,"reward":$reward,
        "rewardMode":"progress","startDate":"$monthStart","dueDate":"$monthEnd","isActive":true}"""
    ).put("submissions", JSONArray((1..approved).map { JSONObject().put("id", "$id-$it").put("status", "approved").put("submittedAt", Instant.now().toString()) }))

    @Test
    fun dashboardFiguresComeFromTheSnapshot() {
        val tasks = JSONArray().put(task("count", "一次性", 90, 3, 2)).put(task("habit", "每日习惯", 31, 1, 1))
        val data = controllerWith(student("tasks" to tasks)).dashboard()!!
        assertEquals(380.0, data.balance, 0.001)
        assertEquals(120.0, data.totalSpent, 0.001)
        assertEquals(500.0, data.totalIncome, 0.001)
        assertEquals(150.0, data.checkInReward, 0.001)
        assertEquals(30.0, data.attendanceBonus, 0.001)
        val habitReward = round(31.0 / month.lengthOfMonth() * 100) / 100
        assertEquals(60.0, data.tasks.first { it.id == "count" }.earnedReward, 0.001)
        assertEquals(habitReward, data.tasks.first { it.id == "habit" }.earnedReward, 0.001)
        assertEquals(2000 + 150 + 30 + 50 + 60 + 31.0 / month.lengthOfMonth(), data.suggestedPayout, 0.01)
        assertTrue(data.canManage)
        assertEquals(2, data.ledger.size)
    }

    @Test
    fun allowanceFallsDueForAClosedMonthUntilPaid() {
        val history = JSONObject("""{"monthKey":"2026-01","checkInDays":30,"daysInMonth":30,"tasks":[],"checkIns":[],
            "plan":{"baseAmount":1000,"checkInBudget":100,"temporaryReward":0,"payoutDay":5,"bonusTiers":[{"threshold":1.0,"reward":50}]}}""")
        val controller = controllerWith(student("allowanceHistory" to JSONArray().put(history)))
        assertNull(controller.allowanceDue("s1", LocalDate.of(2026, 2, 4)))
        val due = controller.allowanceDue("s1", LocalDate.of(2026, 2, 5))!!
        assertEquals("2026-02", due.monthKey)
        assertEquals(1150.0, due.expectedAmount, 0.001)
    }

    @Test
    fun calculateAllowanceDueRules() {
        val today = LocalDate.of(2026, 3, 31)
        val candidates = listOf(AllowanceDueCandidate("2026-02", 0, 800.0))
        // Payout day 0 is the due month's last day.
        assertNull(calculateAllowanceDue(candidates, emptyList(), LocalDate.of(2026, 3, 30)))
        assertEquals(LocalDate.of(2026, 3, 31), calculateAllowanceDue(candidates, emptyList(), today)!!.dueDate)
        val partly = calculateAllowanceDue(candidates, listOf(AllowanceIncomeRecord("2026-03-02T00:00:00Z", 300.0, "2026-03", false)), today)!!
        assertTrue(partly.isPartial)
        assertEquals(500.0, partly.remainingAmount, 0.001)
        val opening = AllowanceIncomeRecord("2026-03-02T00:00:00Z", 800.0, "2026-03", true)
        assertEquals(800.0, calculateAllowanceDue(candidates, listOf(opening), today)!!.remainingAmount, 0.001)
        assertNull(calculateAllowanceDue(candidates, listOf(opening.copy(isOpeningFunds = false)), today))
    }

    @Test
    fun updateDetailsShowNewRecordsUntilRead() {
        controllerWith(student()).let { controller ->
            assertEquals(listOf("支出 · 餐饮 ¥120.0", "收入 · 生活费 ¥500.0"), controller.updateDetails(2))
            controller.markChildRead(2)
            assertEquals(emptyList<String>(), controller.updateDetails(2))
        }
        val later = controllerWith(student("expenses" to JSONArray()))
        assertEquals(listOf("有记录已移除或已处理"), later.updateDetails(2))
        assertTrue(later.sectionHasUpdates(2))
    }

    @Test
    fun deviceCredentialsReadBlankIdsAsNullAndKeepThePendingRequest() {
        val stored = JSONObject("""{"deviceId":"d","deviceSecret":"s","memberId":" ","familyId":"",
            "pending":{"id":"r1","familyId":"family-123456","familyCode":"123456","role":"parent","kind":"recovery"}}""")
        val credentials = DeviceCredentials.fromJson(stored)
        assertNull(credentials.memberId)
        assertNull(credentials.familyId)
        assertEquals(PendingDeviceRequest("r1", "family-123456", "123456", UserRole.Parent, "recovery"), credentials.pending)
        assertEquals(credentials, DeviceCredentials.fromJson(credentials.toJson()))
    }

    @Test
    fun parseInviteAcceptsOnlyASixDigitJoinLink() {
        assertEquals("123456" to null, FamilyController.parseInvite(Uri.parse("https://madaqian.app/join/?code=123-456")))
        assertNull(FamilyController.parseInvite(Uri.parse("https://madaqian.app/join/?code=12345")))
        assertNull(FamilyController.parseInvite(Uri.parse("https://madaqian.app/other/?code=123456")))
    }
}
