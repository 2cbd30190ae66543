/*
 * Drives MainViewModel's flash jobs end to end against a FirmwareServer on the sample folder and
 * an Esp32Board plugged in through TestRig, then checks the board's flash array, flashState and
 * the serial log. Each test gets a connected model from connectedModel, starts one flash and
 * blocks in waitForFlashEnd while the main looper is pumped. PickedFileProvider serves the
 * local-file path from the same folder, so the expected bytes and the flashed bytes come from the
 * same files.
 */
package com.quaderia.esp32flasher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.quaderia.esp32flasher.TestRig.waitUntil
import com.quaderia.esp32flasher.ui.MainViewModel
import com.quaderia.esp32flasher.usb.LogType
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.Esp32Board

/** Hands out the sample files as the system's document picker hands out a picked file. */
class PickedFileProvider : ContentProvider() {
    /**
     * Only the URI's last path segment counts, and it is resolved in the sample folder relative to
     * the working directory; a URI with no path segment throws on the !!.
     */
    private fun file(uri: Uri) = File("stubs/firmware-sample", uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Ignores projection, selection and sort and always returns one row; the file's length here is
     * the 6000 that the local-file test expects as sizeBytes.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class FlashJobsTest {
    /**
     * JUnit makes a new instance per test, so each test has its own server on a free port, and
     * stopServer shuts it after that test.
     */
    private val server = TestRig.startServer()

    @After
    fun stopServer() = server.stop()

    private fun sample(name: String) = File("stubs/firmware-sample", name).readBytes()

    /**
     * The address is stored before the model is built, and the board is plugged before the scan.
     * Returns only once the model is connected and the catalog holds both sample firmwares, so no
     * flash starts against a half-loaded catalog.
     */
    private fun connectedModel(board: Esp32Board): MainViewModel {
        TestRig.pointAppAt(server)
        val model = MainViewModel(TestRig.context)
        TestRig.plugBoard(board)
        model.scanAndConnectUsb()
        waitUntil { model.connectedUsbDevice.value != null && model.catalogState.value.firmwares.size == 2 }
        return model
    }

    /**
     * Waits up to 20 s, twice TestRig's default. Either outcome ends the wait, so a failing flash
     * does not sit out the deadline.
     */
    private fun MainViewModel.waitForFlashEnd() = waitUntil(20_000) { flashState.value.isSuccess || flashState.value.errorMessage != null }

    private fun MainViewModel.rxLines() = serialLogs.value.filter { it.type == LogType.RX }.map { it.message }

    @Test
    fun flashFromServerWritesEveryPartitionAtItsOffset() {
        val board = Esp32Board()
        val model = connectedModel(board)
        model.settingsPreferences.updateFlashBaudRate(921600)

        model.downloadAndFlashServerFirmware(model.catalogState.value.firmwares.single { it.isMultiPart })
        model.waitForFlashEnd()
        val state = model.flashState.value
        assertTrue(state.errorMessage, state.isSuccess)
        assertEquals("ESP32", state.detectedChip)
        assertEquals(3, state.totalPartitions)
        for ((offset, name) in listOf(0x1000 to "bootloader", 0x8000 to "partitions", 0x10000 to "app")) {
            val data = sample("smart-truck-1.7.0-$name.bin")
            assertArrayEquals(name, data, board.flash.copyOfRange(offset, offset + data.size))
        }
        assertTrue(model.serialLogs.value.any { "921600" in it.message })
        // Esp32Board.send drops bytes while the port and board rates differ, so this boot line
        // arrives only once the port is back at 115200 after flashing at 921600.
        waitUntil { "ESP32 console ready" in model.rxLines() }
    }

    @Test
    fun flashLocalBinAtTheOffsetTheUserSets() {
        Robolectric.setupContentProvider(PickedFileProvider::class.java, "picked.files")
        val board = Esp32Board()
        val model = connectedModel(board)
        // With no reset after FLASH_END the board stays in download mode, which the last assertion
        // checks.
        model.settingsPreferences.updateAutoResetAfterFlash(false)

        model.onLocalBinFilePicked(Uri.parse("content://picked.files/airplus-2.4.1-merged.bin"))
        waitUntil { model.localFileSelection.value != null }
        assertEquals("airplus-2.4.1-merged.bin", model.localFileSelection.value!!.fileName)
        assertEquals(6000L, model.localFileSelection.value!!.sizeBytes)
        model.updateLocalFileOffset("0x20000")
        model.flashSelectedLocalFile()
        model.waitForFlashEnd()

        assertTrue(model.flashState.value.errorMessage, model.flashState.value.isSuccess)
        val data = sample("airplus-2.4.1-merged.bin")
        assertArrayEquals(data, board.flash.copyOfRange(0x20000, 0x20000 + data.size))
        assertTrue(board.inDownloadMode)
    }

    @Test
    fun flashWithoutBoardShowsNotConnected() {
        TestRig.pointAppAt(server)
        val model = MainViewModel(TestRig.context)
        waitUntil { model.catalogState.value.firmwares.size == 2 }
        model.downloadAndFlashServerFirmware(model.catalogState.value.firmwares.first())
        // Asserted with no wait, so the message must already be set when the call returns.
        assertEquals("ยังไม่ได้เชื่อมต่อพอร์ต USB OTG", model.flashState.value.errorMessage)
    }

    @Test
    fun boardThatDoesNotAnswerEndsInErrorWithTheMonitorBack() {
        // Without the circuit, setLines only records DTR and RTS, so the board stays in its
        // console and takes the sync frames as text.
        val model = connectedModel(Esp32Board(hasAutoResetCircuit = false))
        model.downloadAndFlashServerFirmware(model.catalogState.value.firmwares.first())
        model.waitForFlashEnd()
        assertTrue(model.flashState.value.errorMessage!!.contains("Sync"))

        // The console took the sync frames as text too: its echo, split into 256-character lines, ends with the command.
        model.sendSerialCommand("ping", "\n")
        waitUntil { model.rxLines().lastOrNull()?.endsWith("ping") == true }
    }

    @Test
    fun commandRefusedByTheBoardEndsInError() {
        // 16 KB of flash: the bootloader at 0x1000 fits, the partition table at 0x8000 does not.
        val model = connectedModel(Esp32Board(flashSize = 0x4000))
        // FLASH_BEGIN is opcode 0x02. At 0x8000 the board's check of offset plus erase size
        // against 0x4000 fails with error 0x06, so the job must stop at partition index 1,
        // counting from zero.
        model.downloadAndFlashServerFirmware(model.catalogState.value.firmwares.single { it.isMultiPart })
        model.waitForFlashEnd()
        assertTrue(model.flashState.value.errorMessage!!.contains("0x02"))
        assertEquals(1, model.flashState.value.currentPartitionIndex)
    }
}
