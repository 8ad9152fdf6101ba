/*
 * Submits the family form in one of three ways: it creates a family, joins with an already chosen
 * member, or first discovers join candidates for the code. A parent joins the first discovered
 * member at once. Other roles have the candidates stored so that a member can be picked and the
 * form submitted again.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState

internal suspend fun familyFormSubmit(
    isCreate: Boolean,
    controller: FamilyController,
    role: UserRole,
    resolvedParentName: String,
    counterpartNames: MutableState<List<String>>,
    creatorName: MutableState<String>,
    candidates: MutableState<List<JoinCandidate>?>,
    code: MutableState<String>,
    errorText: MutableState<String>,
    selectedMemberId: MutableState<String?>,
) {
    try {
        if (isCreate) {
            val counterpartNames = counterpartNames.value
                .map(String::trim)
            controller.createFamily(
                selectedRole = role,
                parentNames = if (role == UserRole.Parent) listOf(resolvedParentName) else emptyList(),
                studentNames = if (role == UserRole.Student) {
                    listOf(creatorName.value.trim())
                } else {
                    counterpartNames
                },
            )
            return
        }
        // Non-null candidates mean discovery has already run, so this submission joins with the
        // selected member, passing an empty id if none is selected.
        if (candidates.value != null) {
            controller.joinFamily(
                selectedRole = role,
                code = code.value,
                memberId = selectedMemberId.value.orEmpty(),
                guardianName = resolvedParentName,
            )
            return
        }
        val discovered = controller.discoverJoinCandidates(
            selectedRole = role,
            code = code.value,
        )
        if (discovered.isEmpty()) {
            errorText.value = "这个家庭里没有可以绑定的身份，请让创建者先添加你的名字。"
            return
        }
        if (role == UserRole.Parent) {
            controller.joinFamily(
                selectedRole = role,
                code = code.value,
                memberId = discovered.first().id,
                guardianName = resolvedParentName,
            )
        } else {
            candidates.value = discovered
        }
    } catch (error: FamilyApiException) {
        errorText.value = error.userMessage
    }
}
