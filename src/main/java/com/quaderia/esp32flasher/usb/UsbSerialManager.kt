/*
 * Finds USB serial adapters, tracks their permission and connection state, and publishes the
 * device list, connected device, baud rate and a log stream as flows. A broadcast receiver
 * registered in init handles permission results and attach/detach events: it refreshes the list,
 * connects once permission is granted, or disconnects. connectToDevice opens the matched driver's
 * first port and starts a coroutine loop that decodes incoming bytes into line log entries.
 * setProtocolMode pauses that loop so writeRaw/readRaw can use the port alone, and
 * enterBootloaderMode/hardResetDevice toggle the DTR/RTS lines. activePort is the shared state
 * every I/O method checks; release must be called to unregister the receiver.
 */
package com.quaderia.esp32flasher.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each instance registers its own receiver on the given context, so each instance needs its own
 * release call.
 */
class UsbSerialManager(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; IO is used
     * because port reads block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var activeDriver: UsbSerialDriver? = null
    /**
     * Non-null only between a successful connect and disconnect. The monitor loop exits once it
     * turns null, and every I/O method below checks it first.
     */
    private var activePort: UsbSerialPort? = null
    private var monitorJob: Job? = null

    // Protocol mode flag: pauses the monitor loop so raw protocol reads are not interleaved with it
    private val isProtocolMode = AtomicBoolean(false)

    private val _availableDevices = MutableStateFlow<List<UsbDeviceUiItem>>(emptyList())
    val availableDevices: StateFlow<List<UsbDeviceUiItem>> = _availableDevices.asStateFlow()

    private val _connectedDevice = MutableStateFlow<UsbDeviceUiItem?>(null)
    val connectedDevice: StateFlow<UsbDeviceUiItem?> = _connectedDevice.asStateFlow()

    /**
     * The starting value is also the rate used when a permission grant triggers an automatic
     * connect.
     */
    private val _currentBaudRate = MutableStateFlow(115200)
    val currentBaudRate: StateFlow<Int> = _currentBaudRate.asStateFlow()

    /**
     * With no replay, entries emitted while nobody collects are not kept. The extra buffer lets
     * tryEmit succeed while collectors lag; once 512 entries are waiting, tryEmit returns false
     * and that entry is lost.
     */
    private val _serialLogs = MutableSharedFlow<SerialLogEntry>(extraBufferCapacity = 512)
    val serialLogs: SharedFlow<SerialLogEntry> = _serialLogs.asSharedFlow()

    // A new formatter for each entry: SimpleDateFormat is not thread-safe and logs come from several threads.
    private val timeFormat: SimpleDateFormat get() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    // Receives USB permission results and attach/detach events
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    // On API 33 and above the typed getParcelableExtra overload is used; older
                    // versions fall back to the untyped call.
                    val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    }
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // Refreshing first updates each item's hasPermission flag, whether the user
                    // granted or denied.
                    refreshDevices()
                    if (granted && device != null) {
                        emitSystemLog("ได้รับสิทธิ์การเข้าถึง USB: ${device.productName ?: device.deviceName}")
                        // onReceive cannot suspend, so the connect runs in the IO scope. It reuses
                        // the last recorded baud rate, so a reconnect after a grant keeps any rate
                        // set earlier.
                        scope.launch {
                            connectToDevice(device.deviceId, _currentBaudRate.value)
                        }
                    } else {
                        emitErrorLog("ผู้ใช้ปฏิเสธสิทธิ์การเข้าถึงอุปกรณ์ USB OTG")
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    emitSystemLog("ตรวจพบการเสียบสาย USB OTG")
                    refreshDevices()
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    emitSystemLog("ถอดสาย USB OTG แล้ว")
                    // Closes whatever port is open without comparing it to the device named in the
                    // detach intent.
                    disconnect()
                    refreshDevices()
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Registration happens in the constructor; release is the matching unregister.
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        refreshDevices()
    }

    /**
     * Merges the library's default prober results with a custom probe table, keyed by deviceId. A
     * device both probers recognise keeps its default driver. The custom table only adds devices
     * the default prober does not claim.
     */
    private fun findAllDrivers(): List<UsbSerialDriver> {
        val defaultDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        
        val customTable = ProbeTable()
        // QinHeng CH9102 / CH343 USB-Serial converters
        customTable.addProduct(0x1a86, 0x55d4, CdcAcmSerialDriver::class.java)
        customTable.addProduct(0x1a86, 0x55d3, CdcAcmSerialDriver::class.java)
        // Espressif Native CDC
        customTable.addProduct(0x303a, 0x1001, CdcAcmSerialDriver::class.java)
        customTable.addProduct(0x303a, 0x0002, CdcAcmSerialDriver::class.java)
        val customProber = UsbSerialProber(customTable)
        val customDrivers = customProber.findAllDrivers(usbManager)

        // Merge & distinct by device id
        val map = linkedMapOf<Int, UsbSerialDriver>()
        // Default drivers go in first, so the linked map lists them before any custom-only
        // matches.
        defaultDrivers.forEach { map[it.device.deviceId] = it }
        // putIfAbsent keeps an existing default entry; for example, a device already mapped to a
        // vendor driver is not replaced by the CDC driver.
        customDrivers.forEach { map.putIfAbsent(it.device.deviceId, it) }
        return map.values.toList()
    }

    /**
     * Rebuilds the whole list from a fresh probe on each call. It publishes the list to
     * availableDevices and also returns it, so connectToDevice can look up the new item at once.
     */
    fun refreshDevices(): List<UsbDeviceUiItem> {
        val drivers = findAllDrivers()
        val items = drivers.map { drv ->
            val dev = drv.device
            // The label comes from the driver class. For CDC drivers it also depends on the vendor
            // ID, so a CDC device with vendor 0x303A gets the first CDC label.
            val defaultName = when {
                drv is Cp21xxSerialDriver -> "Silicon Labs CP210x"
                drv is Ch34xSerialDriver -> "QinHeng CH340/CH341"
                drv is FtdiSerialDriver -> "FTDI FT232/FT231X"
                drv is CdcAcmSerialDriver -> {
                    if (dev.vendorId == 0x303A) "Espressif Native USB CDC/JTAG"
                    else if (dev.vendorId == 0x1A86) "QinHeng CH9102/CH343 (CDC)"
                    else "USB CDC/ACM Serial"
                }
                else -> drv.javaClass.simpleName.removeSuffix("SerialDriver")
            }
            UsbDeviceUiItem(
                deviceId = dev.deviceId,
                deviceName = dev.deviceName,
                vendorId = dev.vendorId,
                productId = dev.productId,
                chipDriverName = defaultName,
                manufacturerName = dev.manufacturerName ?: "Unknown Manufacturer",
                productName = dev.productName ?: defaultName,
                hasPermission = usbManager.hasPermission(dev)
            )
        }
        _availableDevices.value = items
        return items
    }

    /**
     * Returns silently when no driver matches the id; the result arrives later as an
     * ACTION_USB_PERMISSION broadcast.
     */
    fun requestPermission(deviceId: Int) {
        val drivers = findAllDrivers()
        val driver = drivers.find { it.device.deviceId == deviceId } ?: return
        val device = driver.device
        // On API 31 and above the PendingIntent must be mutable, because the system adds the
        // device and granted extras to it.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Setting the package keeps the broadcast inside this app, matching the non-exported
        // receiver.
        val intent = Intent(ACTION_USB_PERMISSION).apply { `package` = context.packageName }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every device.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
        usbManager.requestPermission(device, pendingIntent)
    }

    /**
     * Re-probes instead of caching drivers, so a deviceId from a stale list still fails cleanly.
     * It returns false both when the device is missing and when permission must first be asked
     * for.
     */
    suspend fun connectToDevice(deviceId: Int, baudRate: Int = 115200): Boolean = withContext(Dispatchers.IO) {
        val drivers = findAllDrivers()
        val driver = drivers.find { it.device.deviceId == deviceId }
        if (driver == null) {
            emitErrorLog("ไม่พบอุปกรณ์ USB ที่เลือก กรุณาตรวจสอบสาย OTG")
            return@withContext false
        }

        val device = driver.device
        if (!usbManager.hasPermission(device)) {
            emitSystemLog("กำลังขอสิทธิ์เชื่อมต่อ USB สำหรับ ${device.productName ?: device.deviceName}...")
            requestPermission(deviceId)
            // Without permission nothing opens now; the receiver calls back into this method after
            // a grant.
            return@withContext false
        }

        // Closes any earlier port and cancels its monitor loop before the new device is opened.
        disconnect() // ensure clean state

        val connection = usbManager.openDevice(device)
        if (connection == null) {
            emitErrorLog("ไม่สามารถเปิดการเชื่อมต่อ USB Host ได้")
            return@withContext false
        }

        try {
            // Only the first port is used; any further ports on multi-port adapters stay unopened.
            val port = driver.ports.firstOrNull() ?: throw IOException("ไม่พบพอร์ต Serial บนอุปกรณ์นี้")
            port.open(connection)
            // Always 8 data bits, 1 stop bit, no parity; only the rate varies.
            port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)

            // Set default Modem lines
            try {
                // Both modem lines are driven low right after opening. Adapters that cannot set
                // them throw, and that is tolerated.
                port.dtr = false
                port.rts = false
            } catch (e: Throwable) {
                // ignore
            }

            activeDriver = driver
            activePort = port
            // The baud flow changes only after the port accepted it, so a failed open leaves the
            // previous value.
            _currentBaudRate.value = baudRate

            val refreshed = refreshDevices()
            _connectedDevice.value = refreshed.find { it.deviceId == deviceId }

            emitSystemLog("เชื่อมต่อสำเร็จ: ${_connectedDevice.value?.chipDriverName ?: device.deviceName} @ $baudRate bps")
            // Must come after activePort is set, since the loop exits immediately while the port
            // is null.
            startMonitorLoop()
            true
        } catch (e: Exception) {
            emitErrorLog("เชื่อมต่อพอร์ต USB ล้มเหลว: ${e.message}")
            // Closes the raw connection and clears any fields, so a half-opened port is not left
            // published.
            connection.close()
            disconnect()
            false
        }
    }

    /**
     * Works with nothing connected, since every step tolerates null. The log line appears only
     * when a device was marked connected.
     */
    fun disconnect() {
        monitorJob?.cancel()
        monitorJob = null
        // Reset here so the next connection's monitor loop does not start paused.
        isProtocolMode.set(false)
        try {
            activePort?.close()
        } catch (e: Exception) {
            // ignore
        }
        activePort = null
        activeDriver = null
        if (_connectedDevice.value != null) {
            emitSystemLog("ตัดการเชื่อมต่อพอร์ต USB แล้ว")
        }
        _connectedDevice.value = null
    }

    /**
     * Keeps the 8N1 framing. On failure the flow still holds the old rate; returns false when not
     * connected.
     */
    suspend fun changeBaudRate(newBaudRate: Int): Boolean = withContext(Dispatchers.IO) {
        val port = activePort ?: return@withContext false
        try {
            port.setParameters(newBaudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            _currentBaudRate.value = newBaudRate
            emitSystemLog("เปลี่ยน Baud Rate เป็น $newBaudRate bps เรียบร้อยแล้ว")
            true
        } catch (e: Exception) {
            emitErrorLog("ไม่สามารถเปลี่ยน Baud Rate เป็น $newBaudRate ได้: ${e.message}")
            false
        }
    }

    /**
     * The monitor loop checks the flag between reads, so a read already under way (up to 100 ms)
     * can still take bytes. Enabling also purges, so leftover monitor-side data does not reach
     * protocol reads.
     */
    fun setProtocolMode(enabled: Boolean) {
        isProtocolMode.set(enabled)
        if (enabled) {
            purgeBuffers()
        }
    }

    /**
     * Clears the hardware buffers, then reads until one 20 ms read comes back empty. The wait
     * grows with how long the device keeps sending, and all errors are ignored.
     */
    fun purgeBuffers() {
        val port = activePort ?: return
        try {
            port.purgeHwBuffers(true, true)
        } catch (e: Throwable) {
            // ignore
        }
        val drainBuf = ByteArray(1024)
        try {
            while (port.read(drainBuf, 20) > 0) {
                // loop until a 20ms read returns nothing
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Throws when not connected, unlike hardResetDevice, which just returns.
     */
    suspend fun enterBootloaderMode() = withContext(Dispatchers.IO) {
        val port = activePort ?: throw IllegalStateException("ยังไม่ได้เชื่อมต่อพอร์ต USB")
        val vid = activeDriver?.device?.vendorId ?: 0
        emitSystemLog("กำลังส่งสัญญาณ DTR/RTS เพื่อนำ ESP32 เข้าสู่โหมด Bootloader...")
        
        // For vendor 0x303A, line errors are swallowed. In the other branch, errors from setting
        // lines reach the caller.
        if (vid == 0x303A) {
            // Native USB CDC bootloader activation sequence
            try {
                port.rts = false; port.dtr = false
                delay(100)
                port.dtr = true; port.rts = false
                delay(100)
                port.rts = true; port.dtr = false
                port.rts = true
                delay(100)
                port.dtr = false; port.rts = false
            } catch (e: Throwable) {}
        } else {
            // Standard external serial connection (CP210x / CH340 / FTDI / others)
            port.dtr = false
            // Timeline here: DTR low and RTS high for 100 ms, then DTR high and RTS low for 50 ms,
            // then DTR low.
            port.rts = true
            delay(100)
            port.dtr = true
            port.rts = false
            delay(50)
            port.dtr = false
        }
        // The short pause lets the device settle before the purge drops bytes received while the
        // lines toggled.
        delay(60)
        purgeBuffers()
    }

    /**
     * Returns silently when not connected.
     */
    suspend fun hardResetDevice(): Unit = withContext(Dispatchers.IO) {
        val port = activePort ?: return@withContext
        emitSystemLog("กำลังสั่ง Hard Reset บอร์ด ESP32 ผ่านสัญญาณ RTS...")
        try {
            port.dtr = false
            // RTS is held high for 120 ms with DTR low, then both end low; errors are swallowed.
            port.rts = true
            delay(120)
            port.rts = false
            port.dtr = false
        } catch (e: Throwable) {
            // ignore
        }
    }

    // Writes raw bytes to the port in chunks of up to 4096 bytes
    @Throws(IOException::class)
    fun writeRaw(data: ByteArray, timeoutMs: Int = 2000) {
        // Each chunk gets its own timeout. For example, 10000 bytes go out as 4096, 4096 and 1808.
        // Data of 4096 bytes or less is passed through as-is, without a copy.
        val port = activePort ?: throw IOException("USB Serial port is not connected")
        var pos = 0
        val chunkSize = 4096
        while (pos < data.size) {
            val count = minOf(chunkSize, data.size - pos)
            port.write(if (pos == 0 && count == data.size) data else data.copyOfRange(pos, pos + count), timeoutMs)
            pos += count
        }
    }

    // Reads raw bytes from link
    @Throws(IOException::class)
    fun readRaw(dest: ByteArray, timeoutMs: Int = 250): Int {
        // Returns the count from the port read: 0 when the timeout passes with no data, or however
        // many bytes arrived, up to dest.size.
        val port = activePort ?: throw IOException("USB Serial port is not connected")
        return port.read(dest, timeoutMs)
    }

    /**
     * The TX log entry holds the text without the line ending; the write times out after 1000 ms.
     */
    suspend fun sendSerialText(text: String, lineEnding: String = "\r\n"): Unit = withContext(Dispatchers.IO) {
        val port = activePort
        if (port == null) {
            emitErrorLog("ไม่สามารถส่งข้อมูลได้: ยังไม่ได้เชื่อมต่อ USB")
            return@withContext
        }
        try {
            port.write((text + lineEnding).toByteArray(Charsets.UTF_8), 1000)
            _serialLogs.tryEmit(SerialLogEntry(timeFormat.format(Date()), text, LogType.TX))
        } catch (e: Exception) {
            emitErrorLog("ส่งข้อมูลล้มเหลว: ${e.message}")
        }
    }

    private fun startMonitorLoop() {
        monitorJob?.cancel()
        monitorJob = scope.launch {
            val rxBuffer = ByteArray(1024)
            val lineBuilder = StringBuilder()
            // Bytes of a character that a read split stay pending until the next read completes it.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
            var pending = ByteArray(0)
            // Ends when the job is cancelled or disconnect clears the port.
            while (isActive && activePort != null) {
                if (isProtocolMode.get()) {
                    // While paused the loop only polls the flag every 40 ms and never touches the
                    // port.
                    delay(40)
                    continue
                }
                try {
                    // The 100 ms read wait bounds how long a cancel or pause takes to be noticed.
                    val numBytesRead = activePort?.read(rxBuffer, READ_WAIT_MS) ?: 0
                    if (numBytesRead > 0) {
                        // Leftover bytes from the last read are prepended. A 3-byte character
                        // split 2+1 decodes whole once the third byte arrives.
                        val input = ByteBuffer.wrap(pending + rxBuffer.copyOf(numBytesRead))
                        // UTF-8 never yields more chars than input bytes, so this buffer is always
                        // large enough.
                        val chars = CharBuffer.allocate(input.remaining())
                        // endOfInput false leaves an incomplete trailing sequence in the buffer
                        // instead of replacing it.
                        decoder.decode(input, chars, false)
                        pending = ByteArray(input.remaining()).also { input.get(it) }
                        val chunkStr = String(chars.array(), 0, chars.position())
                        // Parse stream chunks into line strings
                        for (c in chunkStr) {
                            if (c == '\n') {
                                // Trimming '\r' makes CRLF and LF line endings produce the same
                                // line.
                                val line = lineBuilder.toString().trimEnd('\r')
                                lineBuilder.clear()
                                _serialLogs.tryEmit(SerialLogEntry(timeFormat.format(Date()), line, LogType.RX))
                            } else {
                                lineBuilder.append(c)
                                // Lines are flushed every 256 chars, so a 300-char line without a
                                // newline logs as 256 chars, then 44 once its newline arrives.
                                if (lineBuilder.length >= 256) {
                                    _serialLogs.tryEmit(SerialLogEntry(timeFormat.format(Date()), lineBuilder.toString(), LogType.RX))
                                    lineBuilder.clear()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Errors during cancellation or protocol mode stop the loop without logging or
                    // disconnecting.
                    if (isActive && !isProtocolMode.get()) {
                        emitErrorLog("การเชื่อมต่อ USB ขัดข้อง: ${e.message}")
                        disconnect()
                    }
                    break
                }
            }
        }
    }

    /**
     * tryEmit never suspends, so these helpers can be called from the receiver on the main thread.
     */
    fun emitSystemLog(msg: String) {
        _serialLogs.tryEmit(SerialLogEntry(timeFormat.format(Date()), msg, LogType.SYSTEM))
    }

    fun emitErrorLog(msg: String) {
        _serialLogs.tryEmit(SerialLogEntry(timeFormat.format(Date()), msg, LogType.ERROR))
    }

    /**
     * Disconnects first, then unregisters.
     */
    fun release() {
        disconnect()
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // such as on a second release; that is ignored here.
            context.unregisterReceiver(usbReceiver)
        } catch (ex: Throwable) {
            // ignore
        }
    }

    companion object {
        /**
         * Shared by the intent filter and the permission PendingIntent, so the two must match.
         */
        const val ACTION_USB_PERMISSION = "com.quaderia.esp32flasher.USB_PERMISSION"
        private const val READ_WAIT_MS = 100
    }
}
