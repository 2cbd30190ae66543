package standin

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in glue, not part of any library: the far end of a USB-serial cable. A run plugs a
 * stand-in device in under a UsbDevice's name; the usb-serial stand-in's ports carry bytes and
 * the DTR/RTS lines to it.
 */
interface SerialDevice {
    fun setBaudRate(baudRate: Int)
    fun setLines(dtr: Boolean, rts: Boolean)
    /** Bytes from the host. */
    fun receive(data: ByteArray)
    /** Bytes to the host: waits up to timeoutMs for the first one, returns 0 when none came. */
    fun transmit(dest: ByteArray, timeoutMs: Int): Int
    /** Drops what waits for the host, as a purge of the bridge chip's buffers does. */
    fun purge()
}

object SerialDevices {
    private val plugged = ConcurrentHashMap<String, SerialDevice>()

    fun plug(deviceName: String, device: SerialDevice) {
        plugged[deviceName] = device
    }

    fun unplug(deviceName: String) {
        plugged.remove(deviceName)
    }

    fun find(deviceName: String): SerialDevice? = plugged[deviceName]
}
