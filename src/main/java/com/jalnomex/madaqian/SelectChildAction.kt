/*
 * Builds a click callback that passes the pair's first value to controller.selectStudent.
 */
package com.jalnomex.madaqian

internal fun selectChildAction(controller: FamilyController, child: Pair<String, String>): () -> Unit = { controller.selectStudent(child.first) }
