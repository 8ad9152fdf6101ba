/*
 * Draws one review card in a lazy list item by taking the task and submission pair at the given
 * index and passing both, with the controller, to TaskReviewCard. Skipping uses the same dirty
 * mask built from the scope and index flags.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class TasksTabReviewItem(
    private val items: List<Pair<TaskItem, TaskSubmissionItem>>,
    private val controller: FamilyController
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // For example, changed = 128 with scope and index unchanged gives 128|2|16 = 146, which
        // matches the skip check. A changed of 0 gives 18 and recomposes.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or
                (if (composer.changed(scope)) 4
                else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or
                (if (composer.changed(index)) 32
                else 16)
        }
        // Skip when neither the scope nor the index has changed
        if ((dirty and 0b10010011) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // List.get throws if index lies outside items.
            val pair = this.items[index]
            composer.startReplaceGroup(1695757887)
            // The first element is the task and the second is its submission.
            val (task, submission) = pair
            TaskReviewCard(
                this.controller,
                task,
                submission,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reuses this item's previous output.
            composer.skipToGroupEnd()
        }
    }
}
