package com.jalnomex.madaqian

import java.util.Locale

/** An amount of money as every tab shows it, e.g. ¥12.50. */
fun money(value: Double): String = String.format(Locale.ROOT, "¥%.2f", value)
