/*
 * Builds the settings tab as a lazy list of family cards, followed by the dialogs those cards
 * open. SettingsSection keeps five remembered Boolean flags and passes them, with the controller
 * and a coroutine scope, to the list content. A list item sets a flag to true (the usage-help
 * button does so directly), and the code below the list reads each flag to show its dialog or
 * start its effect, then resets it to false. The dialog actions here go through runAction, so on a
 * FamilyApiException the dialog stays open or the error is dropped.
 */
package com.jalnomex.madaqian

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Line as line
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Paper as paper
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tab 我的 (section 4): familyListContent, and the dialogs its buttons open. */
@Composable
fun SettingsSection(controller: FamilyController, data: DashboardData) {
    // Without a role or a family summary the whole tab renders nothing; both are read again on
    // each recomposition, so the tab appears once they exist.
    val role = controller.role ?: return
    val summary = controller.summary() ?: return
    val scope = rememberCoroutineScope()
    // Each flag survives recomposition and stands for one dialog or effect, where true means shown
    // or running.
    val showRecovery = remember { mutableStateOf(false) }
    val regenerateRecovery = remember { mutableStateOf(false) }
    val rename = remember { mutableStateOf(false) }
    val addStudent = remember { mutableStateOf(false) }
    val help = remember { mutableStateOf(false) }
    // guardianCount is the number of guardians followed by 位, so three guardians give "3位".
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = FamilyListContent(
            controller, role, data, data.studentName, "${data.guardians.size}位", controller.managerRequest(), scope,
            showRecovery, regenerateRecovery, summary, LocalContext.current, rename, addStudent, help, controller::signOutLocal,
        ),
    )
    // The flag is cleared only after runAction returns, so the effect stays in composition for the
    // whole request.
    if (regenerateRecovery.value) {
        // Keyed on Unit, the effect runs once each time this branch enters composition; clearing
        // the flag removes it, so setting the flag again starts a new run.
        LaunchedEffect(Unit) {
            // On failure the card stays as it was and the button offers it again.
            runAction({ settingsTabGenerateRecovery(controller, showRecovery) }, {}) {}
            // This runs after success and after a FamilyApiException, whose message the empty
            // setError drops.
            regenerateRecovery.value = false
        }
    }
    if (showRecovery.value) {
        AlertDialog(
            onDismissRequest = { showRecovery.value = false },
            title = { Text("家庭恢复卡") },
            text = {
                Column {
                    // An empty line shows while the controller has no current recovery code.
                    Text(controller.currentRecoveryCode.orEmpty(), color = wine, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Text("请抄下或截图保存。换手机时，用家庭码和这张恢复卡找回生活费负责人身份。", color = muted, fontSize = 13.sp)
                }
            },
            confirmButton = {
                TextButton({
                    // The click does one of two things. If the server already records the card as
                    // saved, it regenerates the card. Otherwise it marks the card saved and closes
                    // the dialog.
                    scope.launch {
                        // The dialog stays open when the server can't be reached.
                        if (controller.familySecurity?.recoverySaved == true) {
                            runAction({ settingsTabGenerateRecovery(controller, showRecovery) }, {}) {}
                        } else {
                            // The dialog closes only when marking the card saved succeeds.
                            runAction({ controller.markRecoveryCardSaved() }, {}) { showRecovery.value = false }
                        }
                    }
                }) { SettingsTabRecoveryButtonLabel(controller).run { invoke() } }
            },
            dismissButton = { TextButton({ showRecovery.value = false }) { Text("稍后") } },
        )
    }
    // Rename starts from the current name and adding starts blank; each dialog closes itself
    // through onDismiss after a successful save.
    if (rename.value) NameDialog("重命名", data.studentName, { controller.updateStudentName(it) }) { rename.value = false }
    if (addStudent.value) NameDialog("添加学生", "", { controller.addStudent(it) }) { addStudent.value = false }
    if (help.value) UsageHelpDialog { help.value = false }
}

/**
 * Invite card, family requests, guardians and the manager handover, the recovery card, the child,
 * usage help, reset and delete. The states are, in order: recovery card shown, regenerate it,
 * rename dialog, add-student dialog, usage help; onSignOut resets this device.
 */
internal fun familyListContent(
    controller: FamilyController,
    role: UserRole,
    data: DashboardData,
    studentName: String,
    guardianCount: String,
    requestInfo: ManagerRequestInfo?,
    scope: CoroutineScope,
    showRecovery: MutableState<Boolean>,
    regenerateRecovery: MutableState<Boolean>,
    summary: FamilySummary,
    context: Context,
    rename: MutableState<Boolean>,
    addStudent: MutableState<Boolean>,
    help: MutableState<Boolean>,
    onSignOut: () -> Unit,
    listScope: LazyListScope,
): Unit = with(listScope) {
    item { SettingsTabInviteCardItem(summary, context).run { invoke() } }
    item { FamilyRequestsItem(controller) }
    item { SectionHeading("家长", guardianCount) }
    item { SettingsTabSoftCardItem(data, requestInfo, scope, controller).run { invoke() } }
    item { with(SettingsTabItem(data, controller, showRecovery, regenerateRecovery)) { Item() } }
    // The child heading and the rename and add-student buttons appear only when data.canManage is
    // true.
    if (data.canManage) {
        item { SectionHeading("孩子", studentName) }
        item { SettingsTabRenameButton(rename).run { invoke() } }
        item { SettingsTabAddStudentButton(addStudent).run { invoke() } }
    }
    // Only a parent sees the usage-help button, which sets the help flag read by SettingsSection.
    if (role == UserRole.Parent) {
        item { TextButton({ help.value = true }, Modifier.fillMaxWidth()) { Text("怎么用", color = wine) } }
    }
    item { FamilyResetAction(onSignOut) }
    // The delete action is added only when the controller allows deleting the family; the reset
    // action is always present.
    if (controller.canDeleteFamily) item { FamilyDeleteAction(controller) }
}

/** The family's open join and recovery requests, each to accept or decline. */
@Composable
fun FamilyRequestsPanel(controller: FamilyController) {
    val scope = rememberCoroutineScope()
    // Nothing is drawn when there are no requests, so no heading with a count of zero appears.
    if (controller.pendingFamilyRequests.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading shows the count followed by 条, so two requests give "2条".
        SectionHeading("家人申请", "${controller.pendingFamilyRequests.size}条")
        controller.pendingFamilyRequests.forEach { request ->
            Card(border = BorderStroke(1.dp, line), colors = CardDefaults.cardColors(containerColor = paper)) {
                RecoveryRequestCardContent(request, scope, controller).run { invoke() }
            }
        }
    }
}

/**
 * Returns the accept action as a suspend lambda instead of running it, so a caller can launch it
 * in its own scope; true means accept.
 */
internal fun AcceptFamilyRequest(controller: FamilyController, request: FamilyAccessRequest): suspend CoroutineScope.() -> Unit =
    { controller.respondToAccessRequest(request, true) }

/**
 * Same as the accept helper, but passes false to decline the request.
 */
internal fun DeclineFamilyRequest(controller: FamilyController, request: FamilyAccessRequest): suspend CoroutineScope.() -> Unit =
    { controller.respondToAccessRequest(request, false) }

@Composable
internal fun AcceptLabel() = Text("同意", fontWeight = FontWeight.Bold)

@Composable
internal fun DeclineLabel() = Text("拒绝", color = wine)

/** Asks for a child's name, then saves it. */
@Composable
private fun NameDialog(title: String, initial: String, save: suspend (String) -> Unit, onDismiss: () -> Unit) {
    // The typed name lives only while the dialog is composed, so reopening the dialog starts again
    // from initial.
    val name = remember { mutableStateOf(initial) }
    // An empty string means no error. runAction fills it with the server's message when save
    // throws FamilyApiException, and the dialog stays open.
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("孩子的称呼") }, singleLine = true)
                if (error.value.isNotEmpty()) Text(error.value, color = red, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton({ scope.launch { runAction({ save(name.value) }, { error.value = it }, onDismiss) } }) { Text("保存") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}
