/*
 * Download mode here answers only sync, register read, SPI attach, baud change and flash begin,
 * data and end. Any other opcode, including the flash MD5 command the ESP32 ROM supports, gets
 * error 0x05.
 */
package standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule

/**
 * Stand-in for an ESP32 dev board behind a USB-serial bridge: a device, which no machine here has.
 * DTR and RTS drive EN and IO0 through the usual two-transistor auto-reset circuit (when the board
 * has it); IO0 is sampled shortly after EN rises. Booted normally the board runs a serial console
 * at 115200 bps that prints a boot line and answers each line; booted with IO0 low it runs the ROM
 * download mode: SLIP-framed commands answered from its own state, writing into [flash].
 * Bytes sent at a baud rate other than the board's are lost, as on a real UART.
 */
class Esp32Board(
    flashSize: Int = 4 * 1024 * 1024,
    private val hasAutoResetCircuit: Boolean = true
) : SerialDevice {

    val flash = ByteArray(flashSize) { 0xFF.toByte() }

    val inDownloadMode: Boolean
        @Synchronized get() = mode == Mode.DOWNLOAD

    private enum class Mode { RESET, APP, DOWNLOAD }

    private var mode = Mode.APP
    private var dtr = false
    private var rts = false
    private var enHigh = true
    private var bootGeneration = 0
    private var hostBaud = CONSOLE_BAUD
    private var boardBaud: Int? = CONSOLE_BAUD // null: the ROM takes the rate of the first frame
    private val timer = Timer("esp32-board", true)
    private val toHost = LinkedBlockingQueue<Byte>()
    private val line = ByteArrayOutputStream()
    private val frame = ByteArrayOutputStream()
    private var inFrame = false
    private var escaped = false
    private var flashOffset = 0
    private var blockSize = 0
    private var nextSeq = -1

    @Synchronized
    override fun setBaudRate(baudRate: Int) {
        hostBaud = baudRate
    }

    @Synchronized
    override fun setLines(dtr: Boolean, rts: Boolean) {
        this.dtr = dtr
        this.rts = rts
        if (!hasAutoResetCircuit) return
        val en = !(rts && !dtr)
        if (!en) {
            mode = Mode.RESET
        } else if (!enHigh) {
            val generation = ++bootGeneration
            timer.schedule(STRAP_SAMPLE_MS) { boot(generation) }
        }
        enHigh = en
    }

    @Synchronized
    private fun boot(generation: Int) {
        if (generation != bootGeneration || !enHigh) return
        val io0Low = dtr && !rts
        if (io0Low) {
            mode = Mode.DOWNLOAD
            boardBaud = null
            inFrame = false
            printText("rst:0x1 (POWERON_RESET),boot:0x3 (DOWNLOAD_BOOT(UART0/UART1/SDIO_REI_REO_V2))\r\nwaiting for download\r\n")
        } else {
            mode = Mode.APP
            boardBaud = CONSOLE_BAUD
            line.reset()
            printText("rst:0x1 (POWERON_RESET),boot:0x13 (SPI_FAST_FLASH_BOOT)\r\nESP32 console ready\r\n")
        }
    }

    @Synchronized
    override fun receive(data: ByteArray) {
        if (mode == Mode.RESET) return
        if (mode == Mode.DOWNLOAD && boardBaud == null) boardBaud = hostBaud
        if (hostBaud != boardBaud) return
        for (b in data) if (mode == Mode.APP) consoleByte(b) else slipByte(b)
    }

    override fun transmit(dest: ByteArray, timeoutMs: Int): Int {
        if (dest.isEmpty()) return 0
        dest[0] = toHost.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        var n = 1
        while (n < dest.size) dest[n++] = toHost.poll() ?: return n - 1
        return n
    }

    override fun purge() = toHost.clear()

    private fun send(bytes: ByteArray) {
        if (hostBaud == boardBaud) bytes.forEach { toHost.put(it) }
    }

    private fun printText(text: String) = send(text.toByteArray())

    private fun consoleByte(b: Byte) {
        if (b.toInt() != '\n'.code) return line.write(b.toInt())
        printText("echo: ${line.toString(Charsets.UTF_8).trimEnd('\r')}\r\n")
        line.reset()
    }

    private fun slipByte(b: Byte) {
        val v = b.toInt() and 0xFF
        when {
            v == 0xC0 && inFrame && frame.size() > 0 -> { command(frame.toByteArray()); frame.reset() }
            v == 0xC0 -> { inFrame = true; frame.reset() }
            !inFrame -> {}
            escaped -> { frame.write(if (v == 0xDC) 0xC0 else if (v == 0xDD) 0xDB else v); escaped = false }
            v == 0xDB -> escaped = true
            else -> frame.write(v)
        }
    }

    private fun command(packet: ByteArray) {
        if (packet.size < 8 || packet[0].toInt() != 0) return
        val header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val op = packet[1].toInt() and 0xFF
        val size = header.getShort(2).toInt() and 0xFFFF
        val checksum = header.getInt(4)
        if (packet.size != 8 + size) return reply(op, error = ERR_INVALID)
        val data = ByteBuffer.wrap(packet, 8, size).slice().order(ByteOrder.LITTLE_ENDIAN)
        when (op) {
            // Sends one reply per sync, whereas the ESP32 ROM sends several, which esptool reads
            // and discards.
            SYNC -> reply(op)
            // Only the chip-detect magic register reads back a value and every other address gives
            // 0, whereas a real chip returns the register's contents.
            READ_REG -> reply(op, value = if (data.getInt(0) == CHIP_MAGIC_REG) ESP32_MAGIC else 0)
            SPI_ATTACH -> reply(op)
            CHANGE_BAUDRATE -> { reply(op); boardBaud = data.getInt(0) }
            FLASH_BEGIN -> {
                val eraseSize = data.getInt(0)
                val offset = data.getInt(12)
                if (offset < 0 || eraseSize < 0 || offset.toLong() + eraseSize > flash.size) return reply(op, error = ERR_FAILED)
                flashOffset = offset
                blockSize = data.getInt(8)
                nextSeq = 0
                flash.fill(0xFF.toByte(), offset, (offset + eraseSize + 0xFFF and 0xFFF.inv()).coerceAtMost(flash.size))
                reply(op)
            }
            FLASH_DATA -> {
                val length = data.getInt(0)
                val seq = data.getInt(4)
                if (length != size - 16) return reply(op, error = ERR_INVALID)
                var sum = 0xEF
                for (i in 16 until size) sum = sum xor (data.get(i).toInt() and 0xFF)
                if (sum != checksum) return reply(op, error = ERR_BAD_CHECKSUM)
                if (seq != nextSeq) return reply(op, error = ERR_FAILED)
                val at = flashOffset + seq * blockSize
                System.arraycopy(packet, 8 + 16, flash, at, minOf(length, flash.size - at))
                nextSeq++
                reply(op)
            }
            // The word that tells the ROM whether to leave the loader is not read, so the board
            // stays in download mode until DTR and RTS reset it.
            FLASH_END -> { reply(op); nextSeq = -1 }
            else -> reply(op, error = ERR_INVALID)
        }
    }

    private fun reply(op: Int, value: Int = 0, error: Int = 0) {
        val packet = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put(1).put(op.toByte()).putShort(4).putInt(value)
            .put(if (error == 0) 0 else 1).put(error.toByte()).putShort(0).array()
        val out = ByteArrayOutputStream().apply { write(0xC0) }
        for (b in packet) when (b.toInt() and 0xFF) {
            0xC0 -> { out.write(0xDB); out.write(0xDC) }
            0xDB -> { out.write(0xDB); out.write(0xDD) }
            else -> out.write(b.toInt())
        }
        out.write(0xC0)
        send(out.toByteArray())
    }

    private companion object {
        const val CONSOLE_BAUD = 115200
        const val STRAP_SAMPLE_MS = 10L
        const val FLASH_BEGIN = 0x02
        const val FLASH_DATA = 0x03
        const val FLASH_END = 0x04
        const val SYNC = 0x08
        const val READ_REG = 0x0A
        const val SPI_ATTACH = 0x0D
        const val CHANGE_BAUDRATE = 0x0F
        const val CHIP_MAGIC_REG = 0x40001000
        const val ESP32_MAGIC = 0x00F01D83
        const val ERR_INVALID = 0x05
        const val ERR_FAILED = 0x06
        const val ERR_BAD_CHECKSUM = 0x07
    }
}
