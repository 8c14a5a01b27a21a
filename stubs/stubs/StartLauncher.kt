package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.mivivex.scanner3d.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher (README): Robolectric, the app's host, runs MainActivity against
 * the backend stand-in; the stand-in's address is typed into the app's own server field, and once
 * the health line shows, a screenshot of the screen is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StartLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = BackendStandIn().start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNode(hasSetTextAction()).performTextReplacement(backend.url)
            compose.onNodeWithText("Tallenna").performClick()
            Host.waitFor { Host.shows(compose, "Palvelin: ok") }
            val file = File("target/start-screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $file")
        }
        backend.stop()
    }
}
