/*
 * Lists the app's tabs in declaration order, each with its display title.
 */
package com.jalnomex.madaqian

enum class AppTab(val title: String) {
    Home("首页"),
    Tasks("任务"),
    Ledger("账本"),
    Allowance("下月"),
    Settings("我的")
}
