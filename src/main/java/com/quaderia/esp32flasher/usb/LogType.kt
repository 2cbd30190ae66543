/*
 * Enumerates the kinds of serial log line: received, transmitted, system or error.
 */
package com.quaderia.esp32flasher.usb

enum class LogType {
    RX, TX, SYSTEM, ERROR
}
