package com.quaderia.esp32flasher.data.remote

import com.quaderia.esp32flasher.data.local.SettingsPreferences
import com.quaderia.esp32flasher.data.model.FirmwareItem
import com.quaderia.esp32flasher.data.model.FlashPartitionPayload
import com.quaderia.esp32flasher.data.model.MobileManifestResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Calls the firmware server at the base URL that SettingsPreferences holds; a changed address is
 * used by the next call.
 */
class FirmwareRepository(private val settingsPreferences: SettingsPreferences) {

    private var apiBaseUrl: String? = null
    private var api: FirmwareApiService? = null

    @Synchronized
    private fun api(): FirmwareApiService {
        val baseUrl = settingsPreferences.settingsFlow.value.baseUrl
        if (baseUrl != apiBaseUrl || api == null) {
            api = Retrofit.Builder()
                .baseUrl("$baseUrl/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(FirmwareApiService::class.java)
            apiBaseUrl = baseUrl
        }
        return api!!
    }

    suspend fun fetchProductGroups(): Result<List<String>> = runCatching { api().getProductGroups() }

    /** "ALL" and a blank search send no filter. */
    suspend fun fetchFirmwares(productGroup: String, offsetFilter: String, searchQuery: String): Result<List<FirmwareItem>> =
        runCatching {
            api().getFirmwares(
                productGroup = productGroup.takeIf { it != "ALL" },
                offset = offsetFilter.takeIf { it != "ALL" },
                search = searchQuery.trim().ifBlank { null }
            )
        }

    suspend fun fetchMobileManifest(): Result<MobileManifestResponse> = runCatching { api().getMobileManifest() }

    /**
     * Downloads every partition in offset order; onProgress gets the 1-based partition number.
     * With verifyChecksum on, a given md5 or sha256 that does not match fails the whole download.
     */
    suspend fun downloadFirmwarePartitions(
        firmware: FirmwareItem,
        verifyChecksum: Boolean,
        onProgress: (partIdx: Int, partTotal: Int, partName: String, bytesRead: Long, totalBytes: Long) -> Unit
    ): Result<List<FlashPartitionPayload>> = runCatching {
        val partitions = firmware.resolvedPartitions()
        partitions.mapIndexed { i, part ->
            val name = part.originalName.ifBlank { part.label }
            val response = if (part.downloadUrl.isNotBlank()) api().downloadByUrl(part.downloadUrl)
            else api().downloadFirmwarePart(firmware.id, part.index)
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                response.errorBody()?.close()
                throw IOException("ดาวน์โหลด $name ล้มเหลว: HTTP ${response.code()}")
            }
            val totalBytes = body.contentLength().takeIf { it > 0 } ?: part.size
            val data = withContext(Dispatchers.IO) {
                body.byteStream().use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    var read = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        read += n
                        onProgress(i + 1, partitions.size, name, read, totalBytes)
                    }
                    out.toByteArray()
                }
            }
            if (verifyChecksum) {
                verify(name, "MD5", part.md5, data)
                verify(name, "SHA-256", part.sha256, data)
            }
            FlashPartitionPayload(
                label = part.label,
                fileName = name,
                offsetHex = part.offset,
                offsetDecimal = part.offsetDecimal,
                data = data,
                expectedMd5 = part.md5,
                expectedSha256 = part.sha256
            )
        }
    }

    private fun verify(name: String, algorithm: String, expected: String, data: ByteArray) {
        if (expected.isBlank()) return
        val actual = MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }
        if (!actual.equals(expected.trim(), ignoreCase = true)) {
            throw IOException("Checksum $algorithm ของ $name ไม่ตรงกัน (ได้ $actual)")
        }
    }

    companion object {
        /** "0x10000" is hex, plain digits are decimal; anything else gives defaultValue. */
        fun parseOffsetToInt(text: String, defaultValue: Int): Int {
            val trimmed = text.trim()
            return if (trimmed.startsWith("0x", ignoreCase = true)) {
                trimmed.substring(2).toIntOrNull(16) ?: defaultValue
            } else {
                trimmed.toIntOrNull() ?: defaultValue
            }
        }
    }
}
