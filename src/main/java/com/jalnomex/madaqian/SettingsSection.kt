package com.jalnomex.madaqian

import androidx.compose.runtime.Composable

/** Tab 我的 (section 4): familyListContent. Filled by issue #8. */
@Composable
fun SettingsSection(controller: FamilyController, data: DashboardData) {
}
