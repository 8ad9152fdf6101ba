/*
 * Wraps the check-in card body in an accent card as one lazy list item and passes the check-in
 * callback through.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HomeTabCheckInItem(
    private val data: DashboardData,
    private val onCheckIn: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        AccentCard {
            CheckInCardContent(data, onCheckIn)
        }
    }
}
