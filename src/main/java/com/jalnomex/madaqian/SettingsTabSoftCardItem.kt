/*
 * Wraps SettingsTabGuardianContent in a soft card as one lazy-list item, passing the dashboard
 * data, optional manager request, coroutine scope and controller through unchanged.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class SettingsTabSoftCardItem(
    private val data: DashboardData,
    private val request: ManagerRequestInfo?,
    private val scope: CoroutineScope,
    private val controller: FamilyController,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SoftCard {
            SettingsTabGuardianContent(data, request, scope, controller)
        }
    }
}
