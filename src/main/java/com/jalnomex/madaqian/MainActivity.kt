/*
 * Hosts the Compose UI and passes it any invite parsed from the launching intent's data or a later
 * intent's data. The pending invite is kept in Compose state, so reassigning it in onNewIntent
 * recomposes the app, and the callback given to MaDaQianApp resets it to null.
 */
package com.jalnomex.madaqian

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalnomex.madaqian.ui.theme.MaDaQianTheme

class MainActivity : ComponentActivity() {
    private var incomingInvite by mutableStateOf<Pair<String, UserRole?>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingInvite = FamilyController.parseInvite(intent.data)
        enableEdgeToEdge()
        setContent {
            MaDaQianTheme {
                MaDaQianApp(incomingInvite) { incomingInvite = null }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent makes getIntent return this newer intent instead of the one that
        // launched the activity.
        setIntent(intent)
        incomingInvite = FamilyController.parseInvite(intent.data)
    }
}
