/*
 * Launches MainActivity through ActivityScenario under Robolectric and inspects the Compose tree.
 * It checks the catalog and board shown when a server and a board are set up, the catalog error at
 * the default address, and settings stored by taps. Native graphics mode gives real drawing, which
 * lets the first test save a screenshot.
 */
package com.quaderia.esp32flasher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quaderia.esp32flasher.data.local.SettingsPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import standin.Esp32Board

/** Starts the app in its host; the start test saves target/screenshots/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * An empty rule starts no activity of its own; it attaches to the one each ActivityScenario
     * launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Each test has a new Application in one JVM: drop the factory that lifecycle keeps from an earlier one. */
    @Before
    fun forgetEarlierApplication() =
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    /**
     * Each poll first lets Compose settle, then looks for any node whose text contains the given
     * text. It fails after TestRig's default 10 s.
     */
    private fun waitForText(text: String) = TestRig.waitUntil {
        compose.waitForIdle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheServerCatalogAndTheBoard() {
        val server = TestRig.startServer()
        // The finally stops the server even when an assertion fails.
        try {
            TestRig.pointAppAt(server)
            TestRig.plugBoard(Esp32Board())
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                waitForText("AIRPLUS_FIRMWARE 2.4.1")
                compose.onNodeWithText("SMART TRUCK 1.7.0", substring = true).assertExists()
                compose.onNodeWithText("ESP32 USB Flasher").assertExists()
                compose.onNodeWithText("CP2102 USB to UART Bridge Controller").assertExists()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // Draws the decor view into a bitmap of its own size. The PNG is written under
                    // target, relative to the working directory.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/screenshots").mkdirs()
                    File("target/screenshots/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun startWithTheDefaultAddressShowsTheCatalogError() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // No pointAppAt here, so the app stays on its default address. Because the expected
            // text is built from DEFAULT_BASE_URL, the error must name that address.
            waitForText("ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ (${SettingsPreferences.DEFAULT_BASE_URL})")
        }
    }

    @Test
    fun settingsFromTheScreenAreStored() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // performScrollTo brings each node into view before the click. One tap on the checksum
            // item must leave verifyChecksum false.
            compose.onNodeWithText("ตรวจสอบ Checksum").performScrollTo().performClick()
            compose.onNodeWithText("921600").performScrollTo().performClick()
            compose.waitForIdle()
            // Read through a fresh SettingsPreferences, so the values must have reached storage
            // and not only the screen.
            val settings = SettingsPreferences(TestRig.context).settingsFlow.value
            assertFalse(settings.verifyChecksum)
            assertEquals(921600, settings.flashBaudRate)
        }
    }
}
