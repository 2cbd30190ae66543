/*
 * Sets up what surrounds the app in a test run: a FirmwareServer whose address is stored in
 * settings, an Esp32Board reached through a CP2102 UsbDevice, and the USB attach, detach and
 * permission broadcasts. It also provides a wait that drives the main looper. Plugging registers
 * the board first, then the device, and broadcasts last, so a receiver finds both already in
 * place.
 */
package com.quaderia.esp32flasher

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quaderia.esp32flasher.data.local.SettingsPreferences
import com.quaderia.esp32flasher.usb.UsbSerialManager
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import standin.Esp32Board
import standin.FirmwareServer
import standin.SerialDevices

/** What a run does around the app: the server stand-in, the board stand-in on the cable, the system's USB broadcasts. */
object TestRig {
    /**
     * Fetched on every use, since each test runs in a new Application.
     */
    val context: Application get() = ApplicationProvider.getApplicationContext()
    private val usbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    fun startServer(): FirmwareServer = FirmwareServer(File("stubs/firmware-sample")).start()

    fun pointAppAt(server: FirmwareServer) = SettingsPreferences(context).updateBaseUrl(server.baseUrl)

    /** Plugs the board in behind a CP2102 bridge, as the system would announce it. */
    fun plugBoard(board: Esp32Board, hasPermission: Boolean = true): UsbDevice {
        // Vendor 0x10C4 and product 0xEA60 are the pair the default prober maps to
        // Cp21xxSerialDriver. The device name is the key SerialDevices uses to find the board.
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs",
            "CP2102 USB to UART Bridge Controller", "1.0", arrayOf(), "0001", false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        SerialDevices.plug(device.deviceName, board)
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        return device
    }

    fun unplug(device: UsbDevice) {
        // Reverses plugBoard, removing both before the detach broadcast goes out.
        shadowOf(usbManager).removeUsbDevice(device)
        SerialDevices.unplug(device.deviceName)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The user's answer to the permission dialog, sent as the system sends it. */
    fun answerPermission(device: UsbDevice, granted: Boolean) {
        // Only a grant changes the shadow's permission; a refusal leaves the device as it was.
        if (granted) shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(
            Intent(UsbSerialManager.ACTION_USB_PERMISSION).setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        )
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper runs posted work and broadcast receivers on this thread. The
            // 10 ms sleep gives the board's timer and the server's threads time to run. After the
            // deadline the condition gets one last try before the assertion fails.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met within $timeoutMs ms", condition())
    }
}
