/*
 * Shows a single metric row of three labeled values from the dashboard data: amount spent, balance
 * and estimated days left.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.HomeTabMetricsContent(
    data: DashboardData,
) {
    MetricRow(
        listOf(
            "已花" to money(data.totalSpent),
            "余额" to money(data.balance),
            "预计可用" to "${data.estimatedDaysLeft}天",
        ),
    )
}
