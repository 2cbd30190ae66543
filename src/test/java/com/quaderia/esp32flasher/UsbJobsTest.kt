/*
 * Checks MainViewModel's USB listing, connecting, permission handling and disconnecting, and the
 * serial monitor, against an Esp32Board. JUnit builds model and board anew for each test, before
 * any board is plugged. The first test therefore expects the list to fill from the attach
 * broadcast alone, with no scan.
 */
package com.quaderia.esp32flasher

import com.quaderia.esp32flasher.TestRig.waitUntil
import com.quaderia.esp32flasher.ui.MainViewModel
import com.quaderia.esp32flasher.usb.LogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Esp32Board

@RunWith(RobolectricTestRunner::class)
class UsbJobsTest {
    private val model = MainViewModel(TestRig.context)
    private val board = Esp32Board()

    private fun logs(type: LogType) = model.serialLogs.value.filter { it.type == type }.map { it.message }

    private fun connect() {
        TestRig.plugBoard(board)
        model.scanAndConnectUsb()
        waitUntil { model.connectedUsbDevice.value != null }
    }

    @Test
    fun usbListsConnectsAndDisconnectsTheBoard() {
        TestRig.plugBoard(board)
        waitUntil { model.availableUsbDevices.value.size == 1 }
        val item = model.availableUsbDevices.value.single()
        // These texts derive from what plugBoard gives: the CP210x driver chosen for 0x10C4 and
        // 0xEA60, those IDs as upper-case hex, and the product string.
        assertEquals("Silicon Labs CP210x", item.chipDriverName)
        assertEquals("VID_10C4:PID_EA60", item.vidPidHex)
        assertEquals("CP2102 USB to UART Bridge Controller", item.productName)

        model.scanAndConnectUsb()
        waitUntil { model.connectedUsbDevice.value != null }
        assertEquals(item.deviceId, model.connectedUsbDevice.value!!.deviceId)

        model.disconnectUsb()
        // Checked with no wait, so disconnecting must clear the connection at once.
        assertNull(model.connectedUsbDevice.value)
    }

    @Test
    fun connectAsksPermissionAndConnectsWhenGranted() {
        val device = TestRig.plugBoard(board, hasPermission = false)
        waitUntil { model.availableUsbDevices.value.size == 1 }
        assertFalse(model.availableUsbDevices.value.single().hasPermission)

        model.connectUsbDevice(model.availableUsbDevices.value.single().deviceId)
        // Without permission, connecting must log the request and stay unconnected until
        // answerPermission delivers the answer.
        waitUntil { logs(LogType.SYSTEM).any { "กำลังขอสิทธิ์" in it } }
        assertNull(model.connectedUsbDevice.value)

        TestRig.answerPermission(device, granted = true)
        waitUntil { model.connectedUsbDevice.value?.hasPermission == true }
    }

    @Test
    fun refusedPermissionLeavesTheBoardUnconnected() {
        val device = TestRig.plugBoard(board, hasPermission = false)
        model.scanAndConnectUsb()
        waitUntil { logs(LogType.SYSTEM).any { "กำลังขอสิทธิ์" in it } }

        TestRig.answerPermission(device, granted = false)
        waitUntil { logs(LogType.ERROR).any { "ปฏิเสธสิทธิ์" in it } }
        assertNull(model.connectedUsbDevice.value)
    }

    @Test
    fun scanWithoutBoardLogsTheErrorAndDetachDisconnects() {
        model.scanAndConnectUsb()
        waitUntil { logs(LogType.ERROR).any { "ไม่พบอุปกรณ์" in it } }

        val device = TestRig.plugBoard(board)
        model.scanAndConnectUsb()
        waitUntil { model.connectedUsbDevice.value != null }
        TestRig.unplug(device)
        // The detach must clear both the connection and the device list.
        waitUntil { model.connectedUsbDevice.value == null && model.availableUsbDevices.value.isEmpty() }
    }

    @Test
    fun serialMonitorShowsBoardLinesSendsCommandsAndChangesBaudRate() {
        // A rate chosen before connecting must be used on connect. The board's console runs at
        // 115200 and Esp32Board drops bytes in both directions while the rates differ, so nothing
        // is echoed until the switch to 115200. That rate must also be saved in settings.
        model.changeMonitorBaudRate(57600)
        connect()
        assertEquals(57600, model.currentBaudRate.value)
        model.changeMonitorBaudRate(115200)
        waitUntil { model.currentBaudRate.value == 115200 }
        assertEquals(115200, model.settingsFlow.value.monitorBaudRate)

        model.sendSerialCommand("status", "\r\n")
        // The empty command must send nothing, so TX holds only status. The board echoes status
        // once its newline arrives, with the carriage return trimmed.
        model.sendSerialCommand("", "\r\n")
        waitUntil { "echo: status" in logs(LogType.RX) }
        assertEquals(listOf("status"), logs(LogType.TX))

        model.clearSerialLogs()
        assertTrue(model.serialLogs.value.isEmpty())
    }

    @Test
    fun boardControlEntersBootloaderAndResets() {
        model.triggerBootloaderMode()
        // With no board connected, the bootloader command must fail with a logged error.
        waitUntil { logs(LogType.ERROR).any { "สั่งเข้า Bootloader ล้มเหลว" in it } }

        connect()
        model.triggerBootloaderMode()
        // The board samples IO0 10 ms after EN rises, so download mode is waited for rather than
        // asserted at once.
        waitUntil { board.inDownloadMode }

        model.triggerHardReset()
        // The hard reset boots the console, and its ready line must come back over RX.
        waitUntil { "ESP32 console ready" in logs(LogType.RX) }
        assertFalse(board.inDownloadMode)
    }
}
