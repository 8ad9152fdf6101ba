/*
 * Shows the delete button of a family-deletion confirmation and runs the deletion. A tap launches
 * FamilyDeleteActionRun in the caller's scope, which holds the shared busy flag around
 * controller.deleteFamily, while the label reads that flag to swap its text for a spinner.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnomex.madaqian.ui.theme.Red as red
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
    // Keyed on scope and controller, the lambda survives recomposition; it captures the state
    // holders, so reads stay current.
    val onClick = remember(scope, controller) {
        {
            scope.launch {
                FamilyDeleteActionRun(controller, busy, code, confirming, error)
            }
            // Makes the lambda return Unit instead of launch's Job, matching onClick's type.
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

/** Deletes the family with the typed code; the dialog closes on success, else shows the error. */
internal suspend fun FamilyDeleteActionRun(
    controller: FamilyController,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    confirming: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Setting busy first disables the button, blocking repeat taps mid-request.
    busy.value = true
    try {
        controller.deleteFamily(code.value)
        confirming.value = false
    } catch (e: FamilyApiException) {
        error.value = e.userMessage
    } finally {
        // Runs on success, API error or any other propagating exception, including cancellation.
        busy.value = false
    }
}

@Composable
internal fun FamilyDeleteActionLabel(busy: MutableState<Boolean>) {
    if (busy.value) CircularProgressIndicator(modifier = Modifier.height(18.dp)) else Text("删除", color = red)
}
