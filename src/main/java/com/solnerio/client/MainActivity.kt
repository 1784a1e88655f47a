/*
 * Hosts the Compose print screen, bound to PrintViewModel state, and hands PDF receipts from a
 * custom intent action to the view model. A receipt from launch or onNewIntent is queued only if
 * it has a content URI typed as PDF; otherwise a toast is shown. Each resume asks the model to
 * refresh group results.
 */
package com.solnerio.client

import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solnerio.client.ui.PrintScreen
import com.solnerio.client.viewmodel.PrintViewModel

/** Entry point, wires the UI to the view model. */
class MainActivity : ComponentActivity() {

    private val model: PrintViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            PrintScreen(state, model)
        }
        // On recreation the retained view model already holds the launch receipt, so re-reading
        // the same intent would queue it twice.
        if (savedInstanceState == null) acceptReceipt(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent for later reads.
        setIntent(intent)
        acceptReceipt(intent)
    }

    private fun acceptReceipt(intent: Intent) {
        if (intent.action != "com.solnerio.client.QUEUE_PDF") return
        val uri = intent.data
        if (uri != null &&
            intent.type == "application/pdf" &&
            uri.scheme == ContentResolver.SCHEME_CONTENT
        ) {
            model.addSharedReceipt(uri)
        } else {
            Toast.makeText(this, "LAN Print needs a shared PDF receipt.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        model.refreshGroupResult()
    }
}
