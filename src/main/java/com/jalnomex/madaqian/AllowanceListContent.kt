package com.jalnomex.madaqian

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** 列表内容回调：把捕获的数据连同 [LazyListScope] 交给 [allowanceListContent]。 */
class AllowanceListContent(
    private val controller: FamilyController,
    private val data: DashboardData,
    private val role: UserRole,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val overview: AllowanceOverview,
    private val text: String,
    private val list: List<*>,
    private val context: Context
) : (LazyListScope) -> Unit {
    /**
     * Each call forwards the same captured values, with the scope last.
     */
    override fun invoke(listScope: LazyListScope) {
        // The text/list/context order must match allowanceListContent. State slots share one type
        // and cannot be told apart by the compiler.
        allowanceListContent(controller, data, role, firstState, secondState, thirdState, fourthState, overview, text, list, context, listScope)
    }
}
