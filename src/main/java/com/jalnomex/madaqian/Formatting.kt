package com.jalnomex.madaqian

import java.util.Locale

/** Amounts as shown across the tabs, e.g. ¥12.50. */
fun money(value: Double): String = "¥" + String.format(Locale.ROOT, "%.2f", value)
