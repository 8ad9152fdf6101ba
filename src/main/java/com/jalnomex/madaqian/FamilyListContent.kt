package com.jalnomex.madaqian

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 列表内容回调：把捕获的数据连同 [LazyListScope] 交给 [familyListContent]。 */
class FamilyListContent(
    private val controller: FamilyController,
    private val role: UserRole,
    private val data: DashboardData,
    private val studentName: String,
    private val guardianCount: String,
    private val requestInfo: ManagerRequestInfo?,
    private val scope: CoroutineScope,
    private val showRecovery: MutableState<Boolean>,
    private val regenerateRecovery: MutableState<Boolean>,
    private val summary: FamilySummary,
    private val context: Context,
    private val rename: MutableState<Boolean>,
    private val addStudent: MutableState<Boolean>,
    private val help: MutableState<Boolean>,
    private val onSignOut: () -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Nothing is cached or mutated here, so every invoke rebuilds the list from the captured
     * values.
     */
    override fun invoke(listScope: LazyListScope) {
        // Order must match familyListContent exactly. The two texts are both String and the five
        // states all MutableState<Boolean>, so a mix-up would not fail to compile.
        familyListContent(controller, role, data, studentName, guardianCount, requestInfo, scope, showRecovery, regenerateRecovery, summary, context, rename, addStudent, help, onSignOut, listScope)
    }
}
