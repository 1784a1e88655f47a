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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.LanStandIn
import stubs.startActivityHost
import stubs.settle

/** Starts MainActivity on the LAN stand-in and waits for its first load and scan to end. */
fun launch(): MainActivity {
    // The link must exist before the activity starts, since its first scan runs during setup.
    LanStandIn.connectWifi(RuntimeEnvironment.getApplication())
    startActivityHost()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // check throws if settle gives up before both busy flags clear.
    check(settle { !activity.state.busy && !activity.state.groupBusy })
    return activity
}

/**
 * ViewModelProvider on the activity hands back the same PrintViewModel the activity uses.
 */
val MainActivity.model: PrintViewModel get() = androidx.lifecycle.ViewModelProvider(this)[PrintViewModel::class.java]
/**
 * A snapshot taken at each read, so tests read it again after settle rather than keep it.
 */
val MainActivity.state: PrintState get() = model.state.value

/** Lets a few frames pass on Robolectric's clock. */
fun frames() = repeat(6) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)) }

/**
 * Depth-first search of the view tree for the first view that is a Compose root.
 */
private fun View.root(): RootForTest? =
    this as? RootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).root() } }

/**
 * Pre-order, so nodes come out in tree order, which the order checks in the tests rely on.
 */
private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/**
 * Joins all text parts of a node; a node with no text gives an empty string.
 */
private fun SemanticsNode.text(): String =
    config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

fun Activity.nodes(): List<SemanticsNode> {
    frames()
    // The !! fails the test if the window holds no Compose content.
    return window.decorView.root()!!.semanticsOwner.rootSemanticsNode.all()
}

/**
 * Empty texts are dropped, so nodes without text do not show up.
 */
fun Activity.texts(): List<String> = nodes().map { it.text() }.filter(String::isNotEmpty)

/** Clicks the first control whose merged text is the given text. */
fun Activity.click(text: String) {
    // first throws if no clickable node has exactly this text.
    nodes().first { it.text() == text && SemanticsActions.OnClick in it.config }.click()
    frames()
}

/** The checkboxes on the screen, in order. */
fun Activity.checkboxes(): List<SemanticsNode> = nodes().filter { SemanticsProperties.ToggleableState in it.config }

/**
 * Runs the node's click action directly, with no touch event.
 */
fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!.invoke()

/** Answers the document picker that the activity started last with the given files. */
fun MainActivity.pick(vararg files: File) {
    // Takes the last activity started for a result, so each pick needs its own request.
    val request = shadowOf(this).nextStartedActivityForResult.intent
    // At least one file is needed: files[0] throws on an empty call.
    val clip = android.content.ClipData.newRawUri(null, android.net.Uri.fromFile(files[0]))
    files.drop(1).forEach { clip.addItem(android.content.ClipData.Item(android.net.Uri.fromFile(it))) }
    // Delivers RESULT_OK with every file as a clip item, as a multi-select picker does.
    shadowOf(this).receiveResult(request, Activity.RESULT_OK, android.content.Intent().apply { clipData = clip })
    settle { !state.readingFiles }
}

/** Where the stand-ins listen inside scripts/lan's namespace (the localprint.host setting). */
val host: String get() = System.getProperty("localprint.host")

fun Activity.setText(label: String, value: String) {
    val node = nodes().first { it.text() == label && SemanticsActions.SetText in it.config }
    // Replaces the field's whole text through its SetText action.
    node.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
    frames()
}

/** Runs suspending app code off the main thread while the main looper and clock move on. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    // Runs on Dispatchers.IO so the app's suspending work never waits on the main looper that
    // settle drives.
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    // check throws if the work does not finish within settle's time.
    check(settle { result.isCompleted })
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return result.getCompletionExceptionOrNull()?.let { throw it } ?: result.getCompleted()
}

fun png(file: File, width: Int = 40, height: Int = 20): File {
    val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(android.graphics.Color.WHITE)
    // The default Paint fills the left half black and the right half stays white.
    android.graphics.Canvas(bitmap).drawRect(0f, 0f, width / 2f, height.toFloat(), android.graphics.Paint())
    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** A PDF whose pages are the given width in points, each with a black bar. */
fun pdf(file: File, widthPt: Float = 595f, pages: Int = 1): File {
    PDDocument().use { document ->
        repeat(pages) {
            // Each page is 400 points tall; 595 points is the width of A4.
            val page = PDPage(PDRectangle(widthPt, 400f))
            document.addPage(page)
            // The bar runs from x 10 to 10 plus half the width, 100 points tall, so from 10 to
            // 307.5 on the default page.
            PDPageContentStream(document, page).use { it.addRect(10f, 10f, widthPt / 2, 100f); it.fill() }
        }
        document.save(file)
    }
    return file
}
