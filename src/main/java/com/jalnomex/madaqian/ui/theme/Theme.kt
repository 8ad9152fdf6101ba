/*
 * Wraps content in MaterialTheme with one fixed light color scheme built from the palette colors.
 */
package com.jalnomex.madaqian.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Only the listed slots are overridden; every other scheme slot keeps Material's light defaults.
 */
private val MaDaQianColors = lightColorScheme(
    primary = Red,
    onPrimary = Paper,
    secondary = Yellow,
    onSecondary = Wine,
    background = Cream,
    onBackground = Wine,
    surface = Paper,
    onSurface = Wine,
    outline = Wine
)

@Composable
fun MaDaQianTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MaDaQianColors, content = content)
}
