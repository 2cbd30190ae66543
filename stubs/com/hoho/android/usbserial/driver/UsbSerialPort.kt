/*
 * Ports here open by finding a registered board by device name, ignoring the connection.
 * setParameters keeps only the baud rate and drops the data bits, stop bits and parity that the
 * library programs into the chip.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.IOException
import standin.SerialDevice
import standin.SerialDevices

/**
 * Stand-in for the usb-serial-for-android library, which no registry here serves: only the
 * members UsbSerialManager calls. A port carries bytes and the DTR/RTS lines to the stand-in
 * device plugged in under its UsbDevice's name (standin.SerialDevices).
 */
interface UsbSerialPort {
    var dtr: Boolean
    var rts: Boolean

    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    /** Returns 0 when nothing came within timeout ms. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
    fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean)
    fun close()

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

internal class CablePort(private val device: UsbDevice) : UsbSerialPort {
    private var far: SerialDevice? = null

    private fun far(): SerialDevice = far ?: throw IOException("Port not open")

    override var dtr = false
        set(value) { field = value; far().setLines(value, rts) }
    override var rts = false
        set(value) { field = value; far().setLines(dtr, value) }

    override fun open(connection: UsbDeviceConnection) {
        far = SerialDevices.find(device.deviceName) ?: throw IOException("No device answers on ${device.deviceName}")
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) = far().setBaudRate(baudRate)

    override fun read(dest: ByteArray, timeout: Int): Int = far().transmit(dest, timeout)

    override fun write(src: ByteArray, timeout: Int) = far().receive(src)

    override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
        if (purgeReadBuffers) far().purge()
    }

    override fun close() {
        far = null
    }
}
