package com.jalnomex.madaqian

import androidx.compose.runtime.Composable

/** Tab 下月 (section 3): allowanceListContent. Filled by issue #7. */
@Composable
fun AllowanceSection(controller: FamilyController, data: DashboardData) {
}

/** The student's confirmation of published rules that MaDaQianApp shows. Filled by issue #7. */
@Composable
fun StudentRuleConfirmationScreen(controller: FamilyController) {
}
