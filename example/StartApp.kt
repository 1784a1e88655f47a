// The start: does the Android host's part under Robolectric and no more. It launches
// MainActivity on the LAN stand-in, lets it settle, and saves a screenshot to target/start.png.
package example

import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import com.solnerio.client.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.LanStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        LanStandIn.connectWifi(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first scan listens for 2.5 s.
        settle(4_000) { false }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
