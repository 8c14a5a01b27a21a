/*
 * Advances Robolectric's paused main looper until a condition holds, and finds on-screen text.
 */
package stubs

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The host's clock for the launcher and the tests: Robolectric's main looper moves on only when told. */
object Host {
    /** Lets the app run, its clock moving 100 ms a step, until [done] or 20 s of real time. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    fun shows(compose: ComposeTestRule, text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
