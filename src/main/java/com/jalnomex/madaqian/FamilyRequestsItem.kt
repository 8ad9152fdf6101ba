/*
 * Wraps FamilyRequestsPanel as a lazy list item, passing the controller straight through.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FamilyRequestsItem(controller: FamilyController) {
    FamilyRequestsPanel(controller = controller)
}
