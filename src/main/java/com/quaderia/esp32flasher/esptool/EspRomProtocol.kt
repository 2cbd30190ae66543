package com.quaderia.esp32flasher.esptool

import com.quaderia.esp32flasher.data.model.FlashPartitionPayload
import com.quaderia.esp32flasher.usb.UsbSerialManager
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The ESP32 ROM serial bootloader protocol: SLIP-framed commands over the USB serial port.
 * Command packet: 0x00, op, data length (u16), checksum (u32), data. Response: 0x01, op, data
 * length, value (u32), data ending in the ROM's 4 status bytes (status, error, 0, 0).
 */
class EspRomProtocol(private val usbSerialManager: UsbSerialManager) {

    private val decoder = SlipFrameDecoder()
    private val readBuffer = ByteArray(1024)

    /**
     * Flashes each partition at its offset and reports every step; the model's download used
     * 0.01–0.1 of the bar, so the flash fills 0.1–1.0 over all partitions. Any failure ends in a
     * state with isFlashing false and errorMessage, with protocol mode off again.
     */
    suspend fun flashPartitions(
        partitions: List<FlashPartitionPayload>,
        targetFlashBaudRate: Int,
        restoreMonitorBaudRate: Int,
        autoReset: Boolean,
        onProgress: (FlashProgressState) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        var state = FlashProgressState(
            isFlashing = true,
            statusTitle = "กำลังเข้าสู่โหมด Bootloader...",
            statusSubtitle = "ส่งสัญญาณ DTR/RTS ไปยังบอร์ด ESP32",
            overallProgress = 0.1f,
            totalPartitions = partitions.size
        )
        onProgress(state)
        usbSerialManager.setProtocolMode(true)
        try {
            usbSerialManager.enterBootloaderMode()
            sync()
            val chip = chipName(command(READ_REG, le(CHIP_MAGIC_REG)))
            state = state.copy(detectedChip = chip, statusTitle = "ตรวจพบชิป $chip", statusSubtitle = "กำลังเตรียม SPI Flash...")
            onProgress(state)
            command(SPI_ATTACH, ByteArray(8))
            if (targetFlashBaudRate != usbSerialManager.currentBaudRate.value) {
                command(CHANGE_BAUDRATE, le(targetFlashBaudRate, 0))
                if (!usbSerialManager.changeBaudRate(targetFlashBaudRate)) throw IOException("เปลี่ยน Baud Rate เป็น $targetFlashBaudRate ไม่สำเร็จ")
                usbSerialManager.purgeBuffers()
                decoder.reset()
            }

            val totalBlocks = partitions.sumOf { blockCount(it) }.coerceAtLeast(1)
            var blocksDone = 0
            partitions.forEachIndexed { index, part ->
                val blocks = blockCount(part)
                val title = "กำลัง Flash Partition [${index + 1}/${partitions.size}]"
                command(FLASH_BEGIN, le(part.data.size, blocks, BLOCK_SIZE, part.offsetDecimal), timeoutMs = 3000L + part.data.size / 1024 * 30L)
                for (seq in 0 until blocks) {
                    // The last block is padded with 0xFF, the value of erased flash.
                    val end = minOf(part.data.size, (seq + 1) * BLOCK_SIZE)
                    val block = ByteArray(BLOCK_SIZE) { 0xFF.toByte() }
                    part.data.copyInto(block, 0, seq * BLOCK_SIZE, end)
                    command(FLASH_DATA, le(BLOCK_SIZE, seq, 0, 0) + block, checksum(block))
                    blocksDone++
                    state = state.copy(
                        statusTitle = title,
                        statusSubtitle = "${part.label} @ ${part.offsetHex} (${end / 1024} / ${part.data.size / 1024} KB)",
                        overallProgress = 0.1f + 0.9f * blocksDone / totalBlocks,
                        currentPartitionIndex = index + 1
                    )
                    onProgress(state)
                }
            }
            command(FLASH_END, le(1))

            usbSerialManager.changeBaudRate(restoreMonitorBaudRate)
            usbSerialManager.setProtocolMode(false)
            if (autoReset) usbSerialManager.hardResetDevice()
            usbSerialManager.emitSystemLog("Flash สำเร็จ ${partitions.size} Partition (${state.detectedChip})")
            onProgress(state.copy(isFlashing = false, isSuccess = true, statusTitle = "Flash สำเร็จ!", statusSubtitle = if (autoReset) "รีเซ็ตบอร์ดเรียบร้อยแล้ว" else "กรุณากดปุ่ม Reset บนบอร์ด", overallProgress = 1f))
        } catch (e: Exception) {
            val message = e.message ?: e.javaClass.simpleName
            usbSerialManager.changeBaudRate(restoreMonitorBaudRate)
            usbSerialManager.setProtocolMode(false)
            usbSerialManager.emitErrorLog("❌ Flash ล้มเหลว: $message")
            onProgress(state.copy(isFlashing = false, statusTitle = "Flash ล้มเหลว", statusSubtitle = message, errorMessage = message))
        }
    }

    private fun sync() {
        val payload = byteArrayOf(0x07, 0x07, 0x12, 0x20) + ByteArray(32) { 0x55 }
        repeat(SYNC_ATTEMPTS) {
            try {
                command(SYNC, payload, timeoutMs = 200)
                // The ROM answers one sync with several replies: drop the rest.
                usbSerialManager.purgeBuffers()
                decoder.reset()
                return
            } catch (e: IOException) {
                // try again
            }
        }
        throw IOException("บอร์ดไม่ตอบสนอง: Sync กับ ROM Bootloader ไม่สำเร็จ")
    }

    /** Sends one command and returns the value of its response; an error status throws. */
    private fun command(op: Int, data: ByteArray, checksum: Int = 0, timeoutMs: Long = 3000): Int {
        val packet = ByteBuffer.allocate(8 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(0).put(op.toByte()).putShort(data.size.toShort()).putInt(checksum).put(data).array()
        usbSerialManager.writeRaw(SlipCodec.encode(packet))
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val n = usbSerialManager.readRaw(readBuffer, 50)
            if (n <= 0) continue
            for (frame in decoder.feed(readBuffer, n)) {
                if (frame.size < 12 || frame[0].toInt() != 1 || frame[1].toInt() and 0xFF != op) continue
                val response = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
                val size = response.getShort(2).toInt() and 0xFFFF
                val status = frame[8 + size - 4].toInt()
                if (status != 0) {
                    throw RomErrorException(String.format("ROM ปฏิเสธคำสั่ง 0x%02X (error 0x%02X)", op, frame[8 + size - 3]))
                }
                return response.getInt(4)
            }
        }
        throw IOException(String.format("หมดเวลารอการตอบกลับคำสั่ง 0x%02X", op))
    }

    /** An answer with an error status: not retried as a lost answer is. */
    private class RomErrorException(message: String) : Exception(message)

    private fun blockCount(part: FlashPartitionPayload) = (part.data.size + BLOCK_SIZE - 1) / BLOCK_SIZE

    private fun checksum(block: ByteArray) = block.fold(0xEF) { sum, b -> sum xor (b.toInt() and 0xFF) }

    private fun le(vararg words: Int): ByteArray {
        val buffer = ByteBuffer.allocate(words.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        words.forEach { buffer.putInt(it) }
        return buffer.array()
    }

    private fun chipName(magic: Int) = when (magic) {
        0x00F01D83 -> "ESP32"
        0x000007C6 -> "ESP32-S2"
        0x00000009 -> "ESP32-S3"
        0x6921506F, 0x1B31506F -> "ESP32-C3"
        0x2CE0806F -> "ESP32-C6"
        0xFFF0C101.toInt() -> "ESP8266"
        else -> String.format("Unknown (0x%08X)", magic)
    }

    private companion object {
        const val FLASH_BEGIN = 0x02
        const val FLASH_DATA = 0x03
        const val FLASH_END = 0x04
        const val SYNC = 0x08
        const val READ_REG = 0x0A
        const val SPI_ATTACH = 0x0D
        const val CHANGE_BAUDRATE = 0x0F
        const val CHIP_MAGIC_REG = 0x40001000
        const val BLOCK_SIZE = 0x400
        const val SYNC_ATTEMPTS = 7
    }
}
