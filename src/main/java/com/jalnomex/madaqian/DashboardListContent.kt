package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** 列表内容回调：把捕获的数据连同 [LazyListScope] 交给 [dashboardListContent]。 */
class DashboardListContent(
    private val data: DashboardData,
    private val firstList: List<*>,
    private val secondList: List<*>,
    private val thirdList: List<*>,
    private val fourthList: List<*>,
    private val role: UserRole,
    private val controller: FamilyController,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Arguments go in constructor order with listScope last. Lists and states share
        // star-projected types, so a swapped pair would still compile.
        dashboardListContent(data, firstList, secondList, thirdList, fourthList, role, controller, firstState, secondState, thirdState, fourthState, listScope)
    }
}
