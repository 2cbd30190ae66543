/*
 * Connects the catalog screen, local file picker, serial monitor and flasher to shared settings, a
 * firmware repository, one USB serial manager and the ESP ROM protocol, and exposes each result as
 * a StateFlow. Catalog refreshes write catalogState, and a generation counter keeps a late result
 * from overwriting a newer one. A flash starts from a catalog item or from the picked local file,
 * becomes a list of partition payloads, and passes to espRomProtocol, whose progress callback
 * replaces flashState. The isFlashing flag in flashState stops a second flash from starting while
 * one runs. Serial log entries from the USB manager are copied into a capped list until the
 * ViewModel is cleared, and the USB manager is then released.
 */
package com.quaderia.esp32flasher.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaderia.esp32flasher.data.local.SettingsPreferences
import com.quaderia.esp32flasher.data.model.FirmwareItem
import com.quaderia.esp32flasher.data.model.FlashPartitionPayload
import com.quaderia.esp32flasher.data.remote.FirmwareRepository
import com.quaderia.esp32flasher.esptool.EspRomProtocol
import com.quaderia.esp32flasher.esptool.FlashProgressState
import com.quaderia.esp32flasher.usb.SerialLogEntry
import com.quaderia.esp32flasher.usb.UsbSerialManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val settingsPreferences = SettingsPreferences(application)
    private val repository = FirmwareRepository(settingsPreferences)
    val usbSerialManager = UsbSerialManager(application)
    /**
     * The protocol is built on the same usbSerialManager used for monitoring, so flashing and the
     * serial monitor share one port and one baud-rate state.
     */
    private val espRomProtocol = EspRomProtocol(usbSerialManager)

    // --- State Flows ---
    val settingsFlow = settingsPreferences.settingsFlow
    val availableUsbDevices = usbSerialManager.availableDevices
    val connectedUsbDevice = usbSerialManager.connectedDevice

    /**
     * Holds filters, the fetched lists, the current selection and the loading, error and status
     * texts, and is changed only through copy() inside update.
     */
    private val _catalogState = MutableStateFlow(CatalogUiState())
    val catalogState = _catalogState.asStateFlow()

    /**
     * Written during the download phase by this class and during flashing by the protocol
     * callback, each time as a whole new FlashProgressState object.
     */
    private val _flashState = MutableStateFlow(FlashProgressState())
    val flashState = _flashState.asStateFlow()

    // Local .bin file selection state
    private val _localFileSelection = MutableStateFlow<LocalFileSelection?>(null)
    /**
     * Stays null until a file is picked, and flashSelectedLocalFile does nothing while it is null.
     */
    val localFileSelection = _localFileSelection.asStateFlow()

    // Active serial monitor logs aggregator (Memory bounded for stable performance)
    private val _serialLogs = MutableStateFlow<List<SerialLogEntry>>(emptyList())
    val serialLogs = _serialLogs.asStateFlow()

    val currentBaudRate = usbSerialManager.currentBaudRate

    init {
        // Observe new logs from the USB serial manager directly
        viewModelScope.launch {
            // Runs for the lifetime of viewModelScope, adding each new entry at the end of the
            // list.
            usbSerialManager.serialLogs.collect { newLog ->
                _serialLogs.update { currentLogs ->
                    val updated = currentLogs + newLog
                    // Caps memory use: with 800 entries stored, a new one gives 801, and takeLast
                    // keeps the newest 800 by dropping the oldest. Each entry copies the whole
                    // list.
                    if (updated.size > 800) {
                        updated.takeLast(800) // Keep performance stable, max 800 lines in RAM
                    } else updated
                }
            }
        }

        // Initial fetch on startup
        refreshCatalogData()
    }

    /**
     * Each refresh takes the next number, and a firmware result is applied only if no later
     * refresh has started since that number was taken.
     */
    private var refreshGeneration = 0

    // Catalog & Firmwares refresh fetching
    fun refreshCatalogData() {
        // Captured before launching, so the check inside the coroutine compares against any
        // refresh that starts while this one is suspended.
        val generation = ++refreshGeneration
        viewModelScope.launch {
            _catalogState.update { it.copy(isLoading = true, errorMessage = null) }
            
            // Fetch Product Groups
            repository.fetchProductGroups().onSuccess { groups ->
                if (groups.isNotEmpty()) {
                    // An empty or failed group fetch keeps the groups already shown. The
                    // generation is not checked here, so an older refresh can still set the
                    // groups.
                    _catalogState.update { it.copy(productGroups = groups) }
                }
            }
            
            // Filters are read after the group fetch suspends, so any filter change made during
            // that wait is already included.
            val currentState = _catalogState.value
            // Fetch Firmwares matching search criteria & offset filter
            repository.fetchFirmwares(
                productGroup = currentState.selectedProductGroup,
                offsetFilter = currentState.selectedOffsetFilter,
                searchQuery = currentState.searchQuery
            ).onSuccess { list ->
                if (generation != refreshGeneration) return@onSuccess
                // Keeps the chosen firmware if its id is still in the new list, otherwise picks
                // the first item. For example, if the selected id 7 is missing from [3, 5], item 3
                // is selected, and an empty list gives null.
                _catalogState.update { current ->
                    val matchingSelection = current.selectedFirmware?.let { selected ->
                        list.find { it.id == selected.id } ?: list.firstOrNull()
                    } ?: list.firstOrNull()

                    current.copy(
                        isLoading = false,
                        firmwares = list,
                        selectedFirmware = matchingSelection,
                        errorMessage = null
                    )
                }
            }.onFailure { error ->
                if (generation != refreshGeneration) return@onFailure
                // The previous firmwares list and selection are kept, and the message includes the
                // base URL in use at the time of failure.
                _catalogState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ (${settingsFlow.value.baseUrl}): ${error.localizedMessage}"
                    )
                }
            }
        }
    }

    /**
     * Each filter change starts its own refresh; only the latest one started may set the list, so
     * an older one that completes later is dropped.
     */
    fun selectProductGroup(group: String) {
        _catalogState.update { it.copy(selectedProductGroup = group) }
        refreshCatalogData()
    }

    fun selectOffsetFilter(offset: String) {
        _catalogState.update { it.copy(selectedOffsetFilter = offset) }
        refreshCatalogData()
    }

    /**
     * Every call starts a network refresh. The generation check drops stale results, but it does
     * not stop the requests from being sent.
     */
    fun updateSearchQuery(query: String) {
        _catalogState.update { it.copy(searchQuery = query) }
        refreshCatalogData()
    }

    /**
     * Changes only the selection and does not start a refresh.
     */
    fun selectFirmware(firmware: FirmwareItem) {
        _catalogState.update { it.copy(selectedFirmware = firmware) }
    }

    // Connection configuration controls
    fun testServerConnection(customBaseUrl: String) {
        // The new base URL is saved before the test runs, so it stays in effect even when the test
        // fails.
        settingsPreferences.updateBaseUrl(customBaseUrl)
        viewModelScope.launch {
            _catalogState.update { it.copy(statusMessage = "กำลังทดสอบการเชื่อมต่อ...") }
            // Only a successful manifest fetch starts a catalog refresh, which then uses the new
            // URL.
            repository.fetchMobileManifest()
                .onSuccess { manifest ->
                    _catalogState.update {
                        it.copy(
                            statusMessage = "✅ เชื่อมต่อสำเร็จ! พบ ${manifest.totalFirmwares} Firmware ใน ${manifest.catalog.size} กลุ่มผลิตภัณฑ์"
                        )
                    }
                    refreshCatalogData()
                }
                .onFailure { error ->
                    _catalogState.update {
                        it.copy(
                            statusMessage = "❌ เชื่อมต่อล้มเหลว: ${error.localizedMessage}"
                        )
                    }
                }
        }
    }

    // Local File Selection & Address Configuration
    fun onLocalBinFilePicked(uri: Uri, currentOffsetHex: String = "0x10000") {
        // Runs on IO because the content resolver query can block.
        viewModelScope.launch(Dispatchers.IO) {
            val contentResolver = getApplication<Application>().contentResolver
            // Used when the provider gives no name. The size then stays 0 and shows as 0 KB.
            var displayName = "local_firmware.bin"
            var fileSize = 0L

            // query may return null, which skips the block. use closes the cursor in every case.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                // Only the first row is read, and a missing column index of -1 leaves the default
                // value.
                if (cursor.moveToFirst()) {
                    if (nameColumn >= 0) {
                        displayName = cursor.getString(nameColumn) ?: displayName
                    }
                    if (sizeColumn >= 0) {
                        fileSize = cursor.getLong(sizeColumn)
                    }
                }
            }

            // Replaces any earlier selection. The offset is the caller's value, or 0x10000 when
            // none is passed.
            _localFileSelection.value = LocalFileSelection(
                uri = uri,
                fileName = displayName,
                sizeBytes = fileSize,
                offsetHex = currentOffsetHex
            )

            // Uses integer division, so 1,500,000 bytes shows as 1464 KB.
            usbSerialManager.emitSystemLog("เลือกไฟล์ในเครื่อง: $displayName (${fileSize / 1024} KB)")
        }
    }

    fun updateLocalFileOffset(offsetHex: String) {
        // Does nothing when no file has been picked.
        _localFileSelection.update { it?.copy(offsetHex = offsetHex) }
    }

    // Main Flashing procedures for Server Catalog firmware
    fun downloadAndFlashServerFirmware(firmware: FirmwareItem) {
        // Ignores the call while a flash is already running.
        if (_flashState.value.isFlashing) return

        // Reports the missing connection through flashState with isFlashing false, so nothing
        // starts and the user can retry.
        if (connectedUsbDevice.value == null) {
            _flashState.value = FlashProgressState(
                isFlashing = false,
                statusTitle = "ยังไม่ได้เชื่อมต่อพอร์ต USB OTG",
                errorMessage = "ยังไม่ได้เชื่อมต่อพอร์ต USB OTG",
                statusSubtitle = "กรุณาเสียบสาย USB OTG เข้ากับบอร์ด ESP32 และกดปุ่ม Connect ด้านบนก่อน"
            )
            return
        }

        // Settings are read once before launching, so changes made during download or flash do not
        // take effect until the next flash.
        val settings = settingsFlow.value
        viewModelScope.launch {
            // The download fills only the 0.01–0.1 band of overall progress, and the fraction
            // restarts for each partition. For example, 300 of 600 KB gives 0.5, so 50% and
            // overall 0.05. An unknown total of 0 counts as 0.5, and the KB total is raised to
            // bytesRead when it would be smaller.
            _flashState.value = FlashProgressState(
                isFlashing = true,
                statusTitle = "กำลังดาวน์โหลด Firmware จากเซิร์ฟเวอร์...",
                statusSubtitle = "${firmware.productGroup} ${firmware.version} (${firmware.offsetLabel})",
                overallProgress = 0.01f
            )

            // Download payloads
            val downloadResult = repository.downloadFirmwarePartitions(
                firmware = firmware,
                verifyChecksum = settings.verifyChecksum,
                onProgress = { partIdx, partTotal, partName, bytesRead, totalBytes ->
                    val partFraction = if (totalBytes > 0) bytesRead.toFloat() / totalBytes.toFloat() else 0.5f
                    val partPercent = (partFraction * 100).toInt().coerceIn(0, 100)
                    _flashState.value = FlashProgressState(
                        isFlashing = true,
                        statusTitle = "กำลังดาวน์โหลด Partition [$partIdx/$partTotal] ($partPercent%)",
                        statusSubtitle = "$partName (${bytesRead / 1024} / ${totalBytes.coerceAtLeast(bytesRead) / 1024} KB)",
                        overallProgress = (partFraction * 0.1f).coerceIn(0.01f, 0.1f),
                        currentPartitionIndex = partIdx,
                        totalPartitions = partTotal
                    )
                }
            )

            // On failure the error is logged and shown, and return@launch ends the coroutine. On
            // success the payloads go to the protocol, which handles all progress from then on.
            downloadResult.onFailure { error ->
                val errorMsg = error.localizedMessage ?: "ดาวน์โหลดไฟล์ Firmware ล้มเหลว"
                usbSerialManager.emitErrorLog("❌ $errorMsg")
                // Setting isFlashing to false here clears the guard, so a new flash can start.
                _flashState.value = FlashProgressState(
                    isFlashing = false,
                    statusTitle = "ดาวน์โหลด Firmware ล้มเหลว",
                    statusSubtitle = errorMsg,
                    errorMessage = errorMsg
                )
                return@launch
            }.onSuccess { payloads ->
                usbSerialManager.emitSystemLog("ดาวน์โหลดและตรวจสอบ Checksum สำเร็จ (${payloads.size} Partition) เริ่มเข้าสู่ขั้นตอนการ Flash...")
                
                // Trigger Flash Transport protocol
                espRomProtocol.flashPartitions(
                    partitions = payloads,
                    targetFlashBaudRate = settings.flashBaudRate,
                    restoreMonitorBaudRate = settings.monitorBaudRate,
                    autoReset = settings.autoResetAfterFlash,
                    onProgress = { flashUiState ->
                        _flashState.value = flashUiState
                    }
                )
            }
        }
    }

    // Flash Local Selected File Action
    fun flashSelectedLocalFile() {
        // Uses the same guard as the server flash, which also covers a local flash started during
        // a server flash.
        if (_flashState.value.isFlashing) return

        val localSelection = _localFileSelection.value ?: return
        if (connectedUsbDevice.value == null) {
            _flashState.value = FlashProgressState(
                isFlashing = false,
                statusTitle = "ยังไม่ได้เชื่อมต่อพอร์ต USB OTG",
                errorMessage = "ยังไม่ได้เชื่อมต่อพอร์ต USB OTG",
                statusSubtitle = "กรุณาเชื่อมต่อสาย USB OTG เข้ากับบอร์ด ESP32 ก่อนเริ่ม Flash"
            )
            return
        }

        val settings = settingsFlow.value
        viewModelScope.launch {
            // The whole file is read into memory on IO before flashing starts.
            val payloadResult = withContext(Dispatchers.IO) {
                runCatching {
                    val inputStream = getApplication<Application>().contentResolver.openInputStream(localSelection.uri)
                    // A null stream becomes an exception, so it goes through the same failure path
                    // as a read error.
                    inputStream?.use { it.readBytes() }
                        ?: throw IllegalStateException("ไม่สามารถเปิดอ่านไฟล์ ${localSelection.fileName} ได้")
                }
            }

            payloadResult.onFailure { error ->
                _flashState.value = FlashProgressState(
                    isFlashing = false,
                    statusTitle = "อ่านไฟล์ .bin ล้มเหลว",
                    statusSubtitle = error.localizedMessage ?: "เกิดข้อผิดพลาดในการอ่านไฟล์",
                    errorMessage = error.localizedMessage
                )
                return@launch
            }.onSuccess { fileBytes ->
                val parsedOffset = FirmwareRepository.parseOffsetToInt(localSelection.offsetHex, 0x10000)
                val partition = FlashPartitionPayload(
                    label = "${localSelection.offsetHex} (Local)",
                    fileName = localSelection.fileName,
                    offsetHex = localSelection.offsetHex,
                    offsetDecimal = parsedOffset,
                    data = fileBytes
                )

                // A local file is always flashed as a single partition at the chosen offset.
                espRomProtocol.flashPartitions(
                    partitions = listOf(partition),
                    targetFlashBaudRate = settings.flashBaudRate,
                    restoreMonitorBaudRate = settings.monitorBaudRate,
                    autoReset = settings.autoResetAfterFlash,
                    onProgress = { flashUiState ->
                        _flashState.value = flashUiState
                    }
                )
            }
        }
    }

    // Hardware controls & Serial monitoring bindings
    fun scanAndConnectUsb() {
        // Connects to the first device returned by the refresh and logs an error when the list is
        // empty.
        val devices = usbSerialManager.refreshDevices()
        if (devices.isNotEmpty()) {
            connectUsbDevice(devices.first().deviceId)
        } else {
            usbSerialManager.emitErrorLog("ไม่พบอุปกรณ์ USB OTG Serial ที่เชื่อมต่ออยู่")
        }
    }

    fun connectUsbDevice(deviceId: Int) {
        viewModelScope.launch {
            // Uses the monitor baud rate from settings as it is at the time of the call.
            usbSerialManager.connectToDevice(deviceId, settingsFlow.value.monitorBaudRate)
        }
    }

    fun disconnectUsb() {
        usbSerialManager.disconnect()
    }

    fun changeMonitorBaudRate(baudRate: Int) {
        // The rate is saved at once, and the port change runs afterwards in a coroutine.
        settingsPreferences.updateMonitorBaudRate(baudRate)
        viewModelScope.launch {
            usbSerialManager.changeBaudRate(baudRate)
        }
    }

    fun triggerBootloaderMode() {
        viewModelScope.launch {
            // A failure is written to the serial log instead of escaping the coroutine.
            runCatching {
                usbSerialManager.enterBootloaderMode()
            }.onFailure { error ->
                usbSerialManager.emitErrorLog("สั่งเข้า Bootloader ล้มเหลว: ${error.message}")
            }
        }
    }

    fun triggerHardReset() {
        viewModelScope.launch {
            usbSerialManager.hardResetDevice()
        }
    }

    fun sendSerialCommand(command: String, lineEnding: String) {
        // An empty command is ignored, so no line ending is sent by itself.
        if (command.isEmpty()) return
        viewModelScope.launch {
            usbSerialManager.sendSerialText(command, lineEnding)
        }
    }

    fun clearSerialLogs() {
        // Clears only this list. Entries collected afterwards are added starting from empty.
        _serialLogs.value = emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the USB manager when the ViewModel is cleared.
        usbSerialManager.release()
    }
}
