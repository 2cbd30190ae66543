package com.quaderia.esp32flasher.esptool

import java.io.ByteArrayOutputStream

/**
 * Incremental SLIP stream decoder.
 * Feed raw USB bytes into [feed]; complete frames are returned as a list.
 */
class SlipFrameDecoder {

    /**
     * Held across feed calls, so a frame split over several USB reads is completed later.
     */
    private val buffer = ByteArrayOutputStream(1024)
    private var inFrame = false
    private var isEscaped = false

    fun reset() {
        buffer.reset()
        inFrame = false
        isEscaped = false
    }

    /**
     * Feed arbitrary byte chunks (e.g. from a USB read) and return all
     * complete decoded frames found so far.
     */
    fun feed(data: ByteArray, length: Int = data.size): MutableList<ByteArray> {
        val frames = mutableListOf<ByteArray>()

        // Only the first length bytes are read; length above data.size throws.
        for (i in 0 until length) {
            val b = data[i]
            // Bytes before the first 0xC0 are dropped as line noise.
            if (!inFrame) {
                if (b == SlipCodec.END) {
                    inFrame = true
                    isEscaped = false
                    buffer.reset()
                }
                continue
            }

            if (isEscaped) {
                isEscaped = false
                when (b) {
                    SlipCodec.ESC_END -> buffer.write(SlipCodec.END.toInt())
                    SlipCodec.ESC_ESC -> buffer.write(SlipCodec.ESC.toInt())
                    else -> buffer.write(b.toInt() and 0xFF)
                }
            } else {
                when (b) {
                    SlipCodec.END -> {
                        // Back-to-back 0xC0 bytes yield no empty frame.
                        if (buffer.size() > 0) {
                            frames.add(buffer.toByteArray())
                            buffer.reset()
                        }
                        inFrame = true // the same 0xC0 may also open the next frame
                    }
                    SlipCodec.ESC -> isEscaped = true
                    else -> buffer.write(b.toInt() and 0xFF)
                }
            }
        }
        return frames
    }
}
