/*
 * Each driver here gives one CablePort that relays to a board found by device name, whereas the
 * library's drivers talk to the bridge chip. The default table lists five IDs, fewer than the
 * library's.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Stand-in for the usb-serial-for-android library's drivers and prober (see UsbSerialPort.kt). */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

open class CommonUsbSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CablePort(device))
}

class CdcAcmSerialDriver(device: UsbDevice) : CommonUsbSerialDriver(device)
class Ch34xSerialDriver(device: UsbDevice) : CommonUsbSerialDriver(device)
class Cp21xxSerialDriver(device: UsbDevice) : CommonUsbSerialDriver(device)
class FtdiSerialDriver(device: UsbDevice) : CommonUsbSerialDriver(device)

class ProbeTable {
    private val products = mutableMapOf<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}

class UsbSerialProber(private val probeTable: ProbeTable) {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { device ->
            probeTable.findDriver(device.vendorId, device.productId)
                ?.getConstructor(UsbDevice::class.java)?.newInstance(device)
        }

    companion object {
        fun getDefaultProber() = UsbSerialProber(
            ProbeTable()
                .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver::class.java) // CP2102/CP2109
                .addProduct(0x1A86, 0x7523, Ch34xSerialDriver::class.java) // CH340
                .addProduct(0x1A86, 0x5523, Ch34xSerialDriver::class.java) // CH341
                .addProduct(0x0403, 0x6001, FtdiSerialDriver::class.java) // FT232R
                .addProduct(0x0403, 0x6015, FtdiSerialDriver::class.java) // FT231X
        )
    }
}
