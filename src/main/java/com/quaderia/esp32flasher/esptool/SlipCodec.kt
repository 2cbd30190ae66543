package com.quaderia.esp32flasher.esptool

import java.io.ByteArrayOutputStream

/**
 * SLIP (Serial Line IP) framing encoder for the ESP32 ROM bootloader.
 *
 * Frame delimiter: 0xC0
 * Escape sequences:
 *   0xC0 → 0xDB 0xDC
 *   0xDB → 0xDB 0xDD
 */
object SlipCodec {
    const val END: Byte = 0xC0.toByte()
    const val ESC: Byte = 0xDB.toByte()
    const val ESC_END: Byte = 0xDC.toByte()
    const val ESC_ESC: Byte = 0xDD.toByte()

    /** Encode a payload into a SLIP frame (with leading/trailing 0xC0). */
    fun encode(payload: ByteArray): ByteArray {
        // Capacity is only a hint; the stream grows when many bytes need escaping.
        val out = ByteArrayOutputStream(payload.size + 16)
        out.write(END.toInt())
        for (b in payload) {
            when (b) {
                // Both delimiter and escape bytes are escaped so a payload byte never ends the
                // frame early, e.g. [0xC0] becomes C0 DB DC C0.
                END -> { out.write(ESC.toInt()); out.write(ESC_END.toInt()) }
                ESC -> { out.write(ESC.toInt()); out.write(ESC_ESC.toInt()) }
                else -> out.write(b.toInt() and 0xFF)
            }
        }
        out.write(END.toInt())
        return out.toByteArray()
    }
}
