// The start: does the Android host's part under Robolectric and no more. With the PC agent
// stand-in (two printers, one the default) and a RAW printer stand-in up on the LAN stand-in, it
// launches MainActivity, lets its first scan settle, and saves a screenshot to target/start.png.
package example

import android.graphics.Bitmap
import android.graphics.Canvas
import com.solnerio.client.MainActivity
import com.solnerio.client.model.Printer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AgentStandIn
import stubs.LanStandIn
import stubs.RawPrinterStandIn
import stubs.startActivityHost
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = System.getProperty("localprint.host")
        // Only Office Laser has the first flag set, which makes it the printer MainActivity
        // selects as the PC's default.
        val printers = listOf(Printer("Office Laser", true, true, false), Printer("Front Desk", false, false, true))
        // The nested use blocks close RawPrinterStandIn, then AgentStandIn, before the summary
        // lines print, even when launching or drawing throws.
        AgentStandIn("OFFICE-PC", host, printers, File("target/agent")).use {
            RawPrinterStandIn(9100, File("target/raw")).use {
                // The network comes up before MainActivity is built, since setup() runs the
                // lifecycle that starts the first scan.
                LanStandIn.connectWifi(RuntimeEnvironment.getApplication())
                startActivityHost()
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                // The first scan listens for 2.5 s.
                settle(4_000) { false }
                val view = activity.window.decorView
                // The bitmap takes the decor view's size as laid out by setup(), and draw()
                // renders the whole window into it.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality argument of 100 has no effect; use closes the
                // file after compress writes it.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("PC agent stand-in: OFFICE-PC at $host, jobs in target/agent; RAW printer stand-in: $host:9100, jobs in target/raw")
        println("Screenshot: target/start.png")
    }
}
