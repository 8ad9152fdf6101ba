/*
 * Runs one recovery step, chosen from shared Compose states, then writes any API error message to
 * the error state and clears loading.
 */
package com.jalnomex.madaqian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RecoveryEntryAction(
    private val controller: FamilyController,
    private val useCard: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val recoveryCode: MutableState<String>,
    private val selected: MutableState<RecoverableIdentity?>,
    private val candidates: MutableState<List<RecoverableIdentity>>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Card recovery takes priority; identity recovery runs only with a selection;
            // otherwise candidates are fetched for the user to pick from.
            when {
                useCard.value -> controller.recoverFamily(code.value, recoveryCode.value)
                selected.value != null -> controller.requestIdentityRecovery(code.value, selected.value!!)
                else -> candidates.value = controller.discoverRecoveryCandidates(code.value)
            }
        } catch (exception: FamilyApiException) {
            error.value = exception.userMessage
        }
        // Reached after success or a caught FamilyApiException, so loading is cleared in both
        // cases; any other exception skips it.
        loading.value = false
    }
}
