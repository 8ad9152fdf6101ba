/*
 * Shows a cadence as short text by removing a trailing "目标" and then a trailing "习惯".
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CadenceLabel(cadence: String) {
    Text(
        text = cadence.removeSuffix("目标").removeSuffix("习惯"),
        fontSize = 13.sp,
    )
}
