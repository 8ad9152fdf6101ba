/*
 * Fixed opaque palette colors, written as ARGB hex with full alpha, used by the app's light color
 * scheme.
 */
package com.jalnomex.madaqian.ui.theme

import androidx.compose.ui.graphics.Color

val Cream = Color(0xFFFFF9EA)
val Paper = Color(0xFFFFFDF5)
val Wine = Color(0xFF580018)
val Red = Color(0xFFFF3B32)
val Yellow = Color(0xFFFFD83D)
val Green = Color(0xFF4F8A2F)
val Muted = Color(0xFF8C6B68)
val Line = Color(0xFFE6D9C0)
