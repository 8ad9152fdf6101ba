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
    private val firstText: String,
    private val secondText: String,
    private val requestInfo: ManagerRequestInfo?,
    private val scope: CoroutineScope,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val summary: FamilySummary,
    private val context: Context,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val callback: () -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Nothing is cached or mutated here, so every invoke rebuilds the list from the captured
     * values.
     */
    override fun invoke(listScope: LazyListScope) {
        // Order must match familyListContent exactly. The two texts are both String and the five
        // states all MutableState<*>, so a mix-up would not fail to compile.
        familyListContent(controller, role, data, firstText, secondText, requestInfo, scope, firstState, secondState, summary, context, thirdState, fourthState, fifthState, callback, listScope)
    }
}
