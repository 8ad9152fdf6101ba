/*
 * Places the family card content inside an accent card as one lazy list item, creating a new
 * content holder on every composition.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HomeTabFamilyItem(
    private val controller: FamilyController,
    private val data: DashboardData,
) {
    @Composable
    fun LazyItemScope.Content() {
        AccentCard {
            HomeTabFamilyCardContent(controller, data).apply { Content() }
        }
    }
}
