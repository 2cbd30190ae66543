/*
 * Describes one firmware asset as Gson-mapped JSON fields, including its integrity hashes and
 * download link. The resolvedPartitions method turns it into a list of FirmwarePartition entries,
 * so callers can handle single-image and multi-partition firmware the same way.
 */
package com.quaderia.esp32flasher.data.model

import com.google.gson.annotations.SerializedName

/**
 * 单个固件资产条目
 * partitions 为空时自动包装为单一分区
 */
data class FirmwareItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("productGroup") val productGroup: String = "General",
    @SerializedName("version") val version: String = "",
    @SerializedName("hardware") val hardware: String = "ESP32",
    @SerializedName("description") val description: String = "",
    @SerializedName("offset") val offset: String = "0x0",
    @SerializedName("offsetDecimal") val offsetDecimal: Int = 0,
    @SerializedName("offsetLabel") val offsetLabel: String = "0x0 (Merged)",
    @SerializedName("isMultiPart") val isMultiPart: Boolean = false,
    @SerializedName("originalName") val originalName: String = "",
    @SerializedName("size") val size: Long = 0,
    @SerializedName("md5") val md5: String = "",
    @SerializedName("sha256") val sha256: String = "",
    @SerializedName("createdAt") val createdAt: String = "",
    @SerializedName("downloadUrl") val downloadUrl: String = "",
    @SerializedName("metadataUrl") val metadataUrl: String = "",
    @SerializedName("partitions") val partitions: List<FirmwarePartition> = emptyList()
) {
    /** 统一返回按偏移排序的分区列表，无分区时按单分区返回 */
    fun resolvedPartitions(): List<FirmwarePartition> {
        // Whether the list is non-empty is the only test here; isMultiPart is not consulted.
        // sortedBy returns a new stable-sorted list, so offsets 0x10000, 0x1000, 0x8000 come back
        // as 0x1000, 0x8000, 0x10000.
        if (partitions.isNotEmpty()) return partitions.sortedBy { it.offsetDecimal }
        // The fallback copies the item's own top-level fields into one partition with index 0.
        // With every default left in place, that partition is at "0x0" (decimal 0) with label "0x0
        // (Merged)".
        return listOf(
            FirmwarePartition(
                index = 0,
                offset = offset,
                offsetDecimal = offsetDecimal,
                label = offsetLabel,
                originalName = originalName,
                size = size,
                md5 = md5,
                sha256 = sha256,
                downloadUrl = downloadUrl
            )
        )
    }
}
