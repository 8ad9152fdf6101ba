package com.jalnomex.madaqian

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FamilyDeleteActionButton(
    controller: FamilyController,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    confirming: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Keeps one click handler across recompositions, rebuilt only when scope or controller
    // changes.
    val onClick = remember(scope, controller) {
        {
            scope.launch {
                FamilyDeleteActionRun(controller, busy, code, confirming, error)
            }
            // Ends with Unit so the lambda is () -> Unit, as onClick requires, instead of
            // returning the launched Job.
            Unit
        }
    }
    TextButton(
        onClick = onClick,
        // Enabled only while idle and once the typed code matches the family's code
        enabled = !busy.value && code.value == controller.summary()?.familyCode,
    ) {
        FamilyDeleteActionLabel(busy)
    }
}
