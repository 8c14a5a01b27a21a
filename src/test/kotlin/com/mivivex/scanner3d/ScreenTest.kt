/*
 * Base class for Robolectric screen tests: each test gets a newly started backend, resets the
 * stored settings, opens MainActivity through ActivityScenario, and then acts through the Compose
 * rule and the activity's ScannerViewModel. open has to come before vm, photo or click, because
 * they all need the launched scenario.
 */
package com.mivivex.scanner3d

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mivivex.scanner3d.data.Settings
import com.mivivex.scanner3d.data.dataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStandIn
import stubs.Host

/** Drives MainActivity's screen against the backend stand-in, as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ScreenTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val settings = Settings(app)
    val backend = BackendStandIn().start()
    lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() {
        // A test may fail before open, leaving scenario unset, and the backend is stopped in every
        // case.
        if (::scenario.isInitialized) scenario.close()
        backend.stop()
    }

    /** Clears the stored settings, stores [url] (and a [session]) and opens the app. */
    fun open(url: String = backend.url, objectMode: Boolean = true, session: String? = null) {
        // Robolectric's native graphics set up their JNI constants racily: do it first, here.
        BitmapFactory.decodeFile(File(app.cacheDir, "none.jpg").path)
        // Each test is a new process: lifecycle's factory would keep the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // runBlocking makes the stored values land before the activity starts and reads them.
        runBlocking {
            app.dataStore.edit { it.clear() }
            settings.setBaseUrl(url)
            settings.setObjectMode(objectMode)
            session?.let { settings.setSession(it, "vanha@example.com") }
        }
        relaunch()
    }

    fun relaunch() {
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waiting for a non-empty baseUrl makes sure the view model has loaded the settings before
        // the test acts.
        waitFor { vm.state.value.baseUrl.isNotEmpty() }
    }

    val vm: ScannerViewModel
        get() {
            // onActivity runs the block on the main thread and returns afterwards, so vm is set by
            // the time it is read; doing the lookup fresh each time follows relaunches.
            lateinit var vm: ScannerViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[ScannerViewModel::class.java] }
            return vm
        }

    fun waitFor(done: () -> Boolean) = Host.waitFor(done)

    fun waitForText(text: String) = waitFor { Host.shows(compose, text) }

    fun shows(text: String) = Host.shows(compose, text)

    fun click(text: String) {
        // performScrollTo comes first because lower controls sit outside the visible part of the
        // scrolling column.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** A JPEG as the camera would write it, handed to the view model. */
    fun photo(width: Int = 64, height: Int = 48): File = vm.nextPhotoFile().also { file ->
        file.outputStream().use {
            // The file is written before onPhotoCaptured, in the order a camera would write a
            // photo and then report it.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        vm.onPhotoCaptured(file)
    }
}
