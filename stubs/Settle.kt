// Part of the Android host's stand-in: Robolectric's main looper and clock move only when told,
// so this runs the app's main-thread work and moves the clock with real time until a condition
// holds, while the app's IO threads do their real work.
package stubs

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

fun settle(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
