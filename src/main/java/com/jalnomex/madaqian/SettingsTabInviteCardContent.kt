/*
 * Fills a column with the family code, a hint line and a share button that builds an invite
 * message from the same code and hands it to the system share sheet.
 */
package com.jalnomex.madaqian

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Muted as muted
import com.jalnomex.madaqian.ui.theme.Red as red
import com.jalnomex.madaqian.ui.theme.Wine as wine

/**
 * The context is used only to launch the share chooser.
 */
internal class SettingsTabInviteCardContent(
    private val summary: FamilySummary,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("家庭码 ${summary.familyCode}", color = wine, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text("家人输入家庭码后选择自己的身份", color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                val shareText = "邀请你加入「妈打钱」家庭，家庭码：${summary.familyCode}。" +
                    "打开链接加入：https://invite.example/join/?code=${summary.familyCode}"
                val intent = Intent(Intent.ACTION_SEND).apply {
                    // Plain-text type with the text in EXTRA_TEXT lets any app that accepts shared
                    // text appear in the chooser.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                context.startActivity(Intent.createChooser(intent, "分享邀请"))
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = red),
        ) { Text("分享邀请") }
    }
}
