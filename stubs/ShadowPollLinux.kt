// Stand-in for libcore.io.Linux.poll, which Robolectric leaves returning 0 so that no descriptor
// ever turns ready. It reports every descriptor ready for what it asks, as poll does for a file;
// on a pipe the read that follows blocks as usual.
package stubs

import android.system.StructPollfd
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Unlike poll, this ignores timeoutMs and never waits.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowPollLinux : ShadowLinux() {
    @Implementation
    fun poll(fds: Array<StructPollfd>, @Suppress("UNUSED_PARAMETER") timeoutMs: Int): Int {
        fds.forEach { it.revents = it.events }
        return fds.size
    }
}
