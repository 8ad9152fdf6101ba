/*
 * Places an invite-family heading, then a soft card whose body is drawn by
 * SettingsTabInviteCardContent with the same summary and context.
 */
package com.jalnomex.madaqian

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsTabInviteCardItem(
    private val summary: FamilySummary,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeading("邀请家人", null)
        SoftCard {
            SettingsTabInviteCardContent(summary, context).run { invoke() }
        }
    }
}
