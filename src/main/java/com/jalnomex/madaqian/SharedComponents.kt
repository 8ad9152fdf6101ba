package com.jalnomex.madaqian

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnomex.madaqian.ui.theme.Cream
import com.jalnomex.madaqian.ui.theme.Line
import com.jalnomex.madaqian.ui.theme.Muted
import com.jalnomex.madaqian.ui.theme.Paper
import com.jalnomex.madaqian.ui.theme.Red
import com.jalnomex.madaqian.ui.theme.Wine
import com.jalnomex.madaqian.ui.theme.Yellow

/** The key of what the first-run guide points at now; null while no guide shows. */
val LocalGuideTarget = compositionLocalOf<String?> { null }

/** Marks what the main guide points at: framed while the guide's current step names this key. */
fun Modifier.guideFocus(key: String): Modifier = composed {
    if (LocalGuideTarget.current == key) border(3.dp, Yellow, RoundedCornerShape(18.dp)) else this
}

@Composable
fun PrimaryBrandButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Red, contentColor = Paper),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** The highlighted card at the top of a tab: the yellow tint laid over Cream, so nothing shows through it. */
@Composable
fun AccentCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Yellow.copy(alpha = .35f).compositeOver(Cream), contentColor = Wine),
    ) { Column(Modifier.padding(18.dp), content = content) }
}

@Composable
fun SoftCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, Line),
        colors = CardDefaults.cardColors(containerColor = Paper, contentColor = Wine),
    ) { Column(Modifier.padding(16.dp), content = content) }
}

@Composable
fun EmptyCard(title: String, detail: String) {
    SoftCard {
        Text(title, color = Wine, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = Muted, fontSize = 13.sp)
    }
}

@Composable
fun SectionHeading(title: String, trailing: String?) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Wine, fontSize = 18.sp, fontWeight = FontWeight.Black)
        trailing?.let { Text(it, color = Muted, fontSize = 12.sp) }
    }
}

/** The invite action: shares the family code and the invite link, as the settings invite card does. */
@Composable
fun FamilyInviteActions(code: String) {
    val context = LocalContext.current
    PrimaryBrandButton("分享邀请", onClick = {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "邀请你加入「妈打钱」家庭，家庭码：$code。打开链接加入：https://invite.example/join/?code=$code")
        context.startActivity(Intent.createChooser(intent, "分享邀请").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    })
}

/** Runs a dialog's action: closes the dialog when it succeeds, shows the server's message when not. */
suspend fun runAction(action: suspend () -> Unit, setError: (String) -> Unit, onDismiss: () -> Unit) {
    try {
        action()
        onDismiss()
    } catch (error: FamilyApiException) {
        setError(error.userMessage)
    }
}
