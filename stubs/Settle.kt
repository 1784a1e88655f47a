// Part of the Android host's stand-in: Robolectric's main looper and clock move only when told,
// so settle runs the app's main-thread work and moves the clock with real time until a condition
// holds, while the app's IO threads do their real work.
package stubs

import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Shadows.shadowOf

/**
 * settle alternates 20 ms of looper time with 20 ms of real sleep, returning true once done holds
 * and false after timeoutMs of wall time; startActivityHost rewires library statics by reflection.
 */
fun settle(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/**
 * Prepares this test for an activity start, as a new process would be on a device. Robolectric
 * gives every test a new Application and Choreographer, but library statics keep the first
 * test's: the view model factory its Application, and Compose's AndroidUiDispatcher.Main its
 * Choreographer, with a frame maybe still pending there. They are pointed at this test's. And
 * since Robolectric serves each vsync at once, an endless animation, such as a busy indicator,
 * would keep the main looper from ever going idle: such animations are held still, as on a device
 * with animations off.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
fun startActivityHost() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    fun Any.set(field: String, value: Any) = javaClass.getDeclaredField(field).apply { isAccessible = true }.set(this, value)
    dispatcher.set("choreographer", choreographer)
    dispatcher.set("scheduledFrameDispatch", false)
    dispatcher.set("scheduledTrampolineDispatch", false)
    dispatcher.frameClock.set("choreographer", choreographer)
    WindowRecomposerPolicy.setFactory { view ->
        view.createLifecycleAwareWindowRecomposer(
            object : InfiniteAnimationPolicy {
                // The block never runs, since awaitCancellation suspends until the recomposer's
                // scope is cancelled.
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            },
        )
    }
}
