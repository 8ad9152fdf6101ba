/*
 * Draws a full-width outlined button in the wine theme colour whose tap only sets a caller-owned
 * boolean state to true, which the caller reads to decide what to show next.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnomex.madaqian.ui.theme.Wine as wine

internal class SettingsTabAddStudentButton(
    private val addStudent: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedButton(
            onClick = { addStudent.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = wine),
            border = BorderStroke(1.dp, wine),
        ) { Text("添加学生") }
    }
}
