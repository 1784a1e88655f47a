package com.solnerio.client

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.solnerio.client.viewmodel.PrintState
import com.solnerio.client.viewmodel.PrintViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.LanStandIn
import stubs.settle

/** Starts MainActivity on the LAN stand-in and waits for its first load and scan to end. */
fun launch(): MainActivity {
    LanStandIn.connectWifi(RuntimeEnvironment.getApplication())
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    check(settle { !activity.state.busy && !activity.state.groupBusy })
    return activity
}

val MainActivity.model: PrintViewModel get() = androidx.lifecycle.ViewModelProvider(this)[PrintViewModel::class.java]
val MainActivity.state: PrintState get() = model.state.value

private fun View.root(): RootForTest? =
    this as? RootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).root() } }

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun SemanticsNode.text(): String =
    config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

fun Activity.nodes(): List<SemanticsNode> {
    settle { true }
    return window.decorView.root()!!.semanticsOwner.rootSemanticsNode.all()
}

fun Activity.texts(): List<String> = nodes().map { it.text() }.filter(String::isNotEmpty)

/** Clicks the control whose merged text starts with the given text. */
fun Activity.click(text: String) {
    val node = nodes().first { it.text().startsWith(text) && SemanticsActions.OnClick in it.config }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle { true }
}
