/*
 * Carries a USB device's ids, names and permission flag for display, and derives a hex VID/PID
 * label from the two ids.
 */
package com.quaderia.esp32flasher.usb

data class UsbDeviceUiItem(
    val deviceId: Int,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val chipDriverName: String,
    val manufacturerName: String,
    val productName: String,
    val hasPermission: Boolean
) {
    /**
     * Pads each id to at least four uppercase hex digits, so vendor 255 and product 4096 give
     * VID_00FF:PID_1000.
     */
    val vidPidHex: String
        get() = String.format("VID_%04X:PID_%04X", vendorId, productId)
}
