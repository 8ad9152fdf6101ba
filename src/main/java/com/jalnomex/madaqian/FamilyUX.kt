/*
 * Provides the Compose building blocks for the family setup flow: a reset button with a
 * confirmation dialog, a delete button whose dialog demands the family code, a static usage help
 * dialog, and the screen shown after a child's setup finishes. Each widget keeps its dialog
 * visibility, input text, error message and busy flag in remembered state, so these values are
 * lost when the widget leaves composition. The delete and add-child paths run controller calls in
 * a coroutine from rememberCoroutineScope, setting busy before the call and clearing it in
 * finally. A FamilyApiException with status 403 becomes a creator-only message, and any other
 * status becomes an HTTP error text.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnomex.madaqian.ui.theme.Cream as cream
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine
import kotlinx.coroutines.launch

/**
 * The reset is two steps: the button only opens the dialog, and onReset runs solely from the
 * dialog's confirm button.
 */
@Composable
fun FamilyResetAction(onReset: () -> Unit) {
    val confirming = remember { mutableStateOf(false) }
    TextButton(
        onClick = { confirming.value = true },
        modifier = Modifier.fillMaxWidth(),
        content = { Text("重新设置") },
    )
    // Confirm clears confirming before calling onReset, so the dialog stays closed even if onReset
    // throws.
    if (confirming.value) {
        AlertDialog(
            onDismissRequest = { confirming.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming.value = false
                        onReset()
                    },
                    content = { Text("重置") },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirming.value = false },
                    content = { Text("取消") },
                )
            },
            title = { Text("重新设置家庭") },
            text = { Text("这台设备会离开当前家庭。云端已有家庭数据不会被删除。") },
        )
    }
}

/**
 * Nothing reaches controller.deleteFamily unless the typed code, uppercased, equals
 * summary()?.familyCode.
 */
@Composable
fun FamilyDeleteAction(controller: FamilyController) {
    val confirming = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Opening the dialog clears the previous code and error, so a reopened dialog starts empty.
    TextButton(
        onClick = {
            code.value = ""
            error.value = null
            confirming.value = true
        },
        modifier = Modifier.fillMaxWidth(),
        content = { Text("删除家庭", color = red) },
    )
    if (confirming.value) {
        AlertDialog(
            // The dialog stays open while a deletion is in progress.
            onDismissRequest = { if (!busy.value) confirming.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // Deletion requires typing the family code.
                            if (code.value.uppercase() != controller.summary()?.familyCode) {
                                // This branch is also taken when summary() is null, because a
                                // String never equals null. For example, typing "ab12" passes only
                                // when familyCode is exactly "AB12", so the match ignores case
                                // only on the typed side.
                                error.value = "家庭码不匹配"
                                return@launch
                            }
                            // While busy is set, the input field, both buttons and outside
                            // dismissal are disabled, and the confirm label becomes a spinner.
                            busy.value = true
                            error.value = null
                            try {
                                // The same uppercased value that passed the check is sent, and the
                                // dialog closes only after the call returns without throwing.
                                controller.deleteFamily(code.value.uppercase())
                                confirming.value = false
                            } catch (e: FamilyApiException) {
                                // A 403 is shown as a creator-only message, and any other status
                                // is shown with its HTTP code.
                                error.value = if (e.status == 403) "只有创建者可以删除家庭" else "删除失败：HTTP ${e.status}"
                            } catch (e: Exception) {
                                // Other failures show the exception message, falling back to
                                // toString() when the message is null.
                                error.value = "删除失败：${e.message ?: e.toString()}"
                            } finally {
                                // This runs on success and failure alike and re-enables the
                                // controls; on success confirming is already false, so the dialog
                                // is gone.
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value && code.value.isNotEmpty(),
                    content = {
                        if (busy.value) CircularProgressIndicator(modifier = Modifier.height(18.dp))
                        else Text("删除", color = red)
                    },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirming.value = false },
                    enabled = !busy.value,
                    content = { Text("取消") },
                )
            },
            title = { Text("删除家庭？") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("所有孩子的账本、报到、任务和规则将从云端删除，家庭码与恢复卡失效，所有家人将失去此家庭的访问权限。此操作不可撤销。")
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it },
                        enabled = !busy.value,
                        label = { Text("输入家庭码确认") },
                        singleLine = true,
                    )
                    // The error line appears under the field only while error holds a value, and
                    // typing does not clear it. It is cleared on reopen or when the next attempt
                    // passes the code check.
                    error.value?.let { Text(it, color = red) }
                }
            },
        )
    }
}

/**
 * The dialog is stateless: the caller owns its visibility and must stop composing it when
 * onDismiss fires, which both an outside tap and the single button trigger.
 */
@Composable
fun UsageHelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = { Text("知道了") }) },
        title = { Text("怎么用") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Four numbered steps cover per-child setup: add a child with a nickname and a
                // four-digit password, add rules and tasks, repeat for the next child, then hand
                // over the phone.
                Text("1. 增加孩子：点击「增加孩子」，输入昵称与 4 位密码。")
                Text("2. 完成布置：给该孩子添加规则和任务，然后点击「完成布置」。")
                Text("3. 重复以上步骤添加下一个孩子。")
                Text("4. 全部完成后，把手机交给孩子使用。")
            }
        },
    )
}

/**
 * Both the finish button and a successful add clear controller.setupFinishedChild; these are the
 * only writes this screen makes to that value.
 */
@Composable
fun ChildSetupFinishedScreen(controller: FamilyController) {
    val adding = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cream)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(60.dp))
        // The title falls back to a generic word for child when setupFinishedChild is null.
        Text(
            "${controller.setupFinishedChild ?: "孩子"}已设置完成",
            color = wine,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "每个孩子的规则、任务和账本各自独立。",
            color = muted,
        )
        OutlinedButton(
            onClick = { adding.value = true },
            content = { Text("增加孩子") },
        )
        Button(
            onClick = { controller.setupFinishedChild = null },
            content = { Text("完成设置") },
        )
        // Invite actions appear only when a summary exists and carries a family code.
        controller.summary()?.familyCode?.let { code ->
            FamilyInviteActions(code)
        }
    }
    if (adding.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) adding.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            try {
                                // Confirm is gated only on busy, so the name is passed to addStudent
                                // exactly as typed, empty or not.
                                busy.value = true
                                error.value = null
                                // The name is passed through untrimmed, exactly as the text field
                                // holds it.
                                controller.addStudent(name.value)
                                // This line runs only when addStudent returns without throwing, so
                                // a failed add leaves the dialog open and setupFinishedChild
                                // unchanged.
                                controller.setupFinishedChild = null
                            } catch (e: FamilyApiException) {
                                // Adding uses the same 403-versus-other-status split as deletion,
                                // with creator-only wording for adding children.
                                error.value =
                                    if (e.status == 403) "只有创建者可以增加孩子"
                                    else "增加失败：HTTP ${e.status}"
                            } catch (e: Exception) {
                                error.value = "增加失败：${e.message ?: e.toString()}"
                            } finally {
                                // busy is cleared on every path, so the field and buttons become
                                // usable again after an error.
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value,
                    content = {
                        if (busy.value) {
                            CircularProgressIndicator(modifier = Modifier.height(18.dp))
                        } else {
                            Text("增加")
                        }
                    },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { adding.value = false },
                    enabled = !busy.value,
                    content = { Text("取消") },
                )
            },
            title = { Text("增加孩子") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        enabled = !busy.value,
                        label = { Text("昵称") },
                        singleLine = true,
                    )
                    // The error from the last attempt stays visible until the next attempt clears
                    // it at its start.
                    error.value?.let { Text(it, color = red) }
                }
            },
        )
    }
}
