/*
 * Shows a prompt that a child's setup is unfinished, naming the child by the pair's second value,
 * and a continue button that selects that child through the controller.
 */
package com.jalnomex.madaqian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Wine as wine

@Composable
fun ColumnScope.ChildSetupContent(child: Pair<String, String>, controller: FamilyController) {
    Text("${child.second}的设置未完成", color = wine, fontSize = 20.sp, fontWeight = FontWeight.Black)
    Text("还需设置生活费规则", color = muted)
    Spacer(Modifier.height(12.dp))
    // Keyed on controller and child, so recompositions reuse the same lambda and a new one is
    // built only when either key changes.
    val onClick = remember(controller, child) { selectChildAction(controller, child) }
    PrimaryBrandButton("继续设置", onClick = onClick)
}
