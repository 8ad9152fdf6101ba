/*
 * Shows an empty-state card whose title and hint depend on whether any tasks exist and whether the
 * viewer can manage them.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TasksTabEmptyCardContent(
    private val data: DashboardData,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Example: if tasks is non-empty, the card shows the no-in-progress title and the
        // look-below hint, whatever canManage is.
        EmptyCard(
            if (data.tasks.isEmpty()) "还没有任务" else "暂无进行中的任务",
            if (data.tasks.isNotEmpty()) "可在下方查看已有任务。" else if (data.canManage) "点右上角加号添加任务。" else "家长添加任务后会显示在这里。"
        )
    }
}
