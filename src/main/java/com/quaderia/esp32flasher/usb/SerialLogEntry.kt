/*
 * Holds one serial log line with its timestamp text and kind, which defaults to received.
 */
package com.quaderia.esp32flasher.usb

data class SerialLogEntry(
    val timestamp: String,
    val message: String,
    val type: LogType = LogType.RX
)
