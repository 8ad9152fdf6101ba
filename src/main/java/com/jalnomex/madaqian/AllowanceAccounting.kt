/*
 * Checks whether a due date falls in a given allowance month, and finds the earliest past-due
 * allowance month that is still underpaid. Dates are read in the Asia/Shanghai zone.
 * calculateAllowanceDue goes through the candidates by source month, with each payout due in the
 * following month. It sums the matching non-opening incomes and returns the first shortfall.
 */
package com.jalnomex.madaqian

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId

fun belongsToAllowanceMonth(
    dueDate: String,
    monthKey: String,
    monthLabel: String
): Boolean {
    // An offset timestamp becomes its Shanghai local date. Otherwise the first ten characters are
    // parsed as a plain date, and input that fails both ways gives false.
    val dueLocalDate = runCatching {
        OffsetDateTime.parse(dueDate)
            .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            .toLocalDate()
    }.getOrNull() ?: runCatching {
        LocalDate.parse(dueDate.take(10))
    }.getOrNull() ?: return false

    return if (monthKey.isNotBlank()) {
        YearMonth.from(dueLocalDate).toString() == monthKey
    } else {
        // With a blank key, a label such as "3月" becomes 3 and is compared with the month number
        // only, so the year is ignored.
        val expectedMonth = monthLabel.removeSuffix("月").toIntOrNull()
        expectedMonth != null && dueLocalDate.monthValue == expectedMonth
    }
}

fun calculateAllowanceDue(
    candidates: List<AllowanceDueCandidate>,
    incomes: List<AllowanceIncomeRecord>,
    today: LocalDate
): AllowanceDueInfo? {
    val zone = ZoneId.of("Asia/Shanghai")
    return candidates
        .sortedBy { it.sourceMonth }
        .mapNotNull { candidate ->
            val sourceMonth = runCatching { YearMonth.parse(candidate.sourceMonth) }.getOrNull()
                ?: return@mapNotNull null
            val dueMonth = sourceMonth.plusMonths(1)
            // Payout day 0 means the last day of the due month, for example 29 for February 2024.
            // Other values are clamped to 1–28.
            val payoutDay = if (candidate.payoutDay == 0) {
                dueMonth.lengthOfMonth()
            } else {
                candidate.payoutDay.coerceIn(1, 28)
            }
            val dueDate = dueMonth.atDay(payoutDay)
            if (dueDate.isAfter(today)) return@mapNotNull null

            val received = incomes
                .asSequence()
                .filterNot { it.isOpeningFunds }
                .filter { income ->
                    val allowanceMonth = income.allowanceMonth?.takeIf {
                        it.isNotBlank() && it != "null"
                    }
                    // An explicit allowance month takes precedence. Otherwise the month of the
                    // income's own timestamp decides, and an unparseable date never matches.
                    if (allowanceMonth != null) {
                        allowanceMonth == dueMonth.toString()
                    } else {
                        val incomeMonth = runCatching {
                            YearMonth.from(OffsetDateTime.parse(income.date).atZoneSameInstant(zone))
                        }.getOrNull()
                        incomeMonth == dueMonth
                    }
                }
                .sumOf { it.amount }
            // The 0.005 margin absorbs floating-point rounding in the summed amounts.
            if (candidate.expectedAmount - received > 0.005) {
                AllowanceDueInfo(
                    monthKey = dueMonth.toString(),
                    dueDate = dueDate,
                    expectedAmount = candidate.expectedAmount,
                    receivedAmount = received
                )
            } else {
                null
            }
        }
        .firstOrNull()
}
