package com.quaderia.esp32flasher.data.model

import com.google.gson.annotations.SerializedName

/**
 * 固件中的单个分区
 */
data class FirmwarePartition(
    @SerializedName("index") val index: Int = 0,
    @SerializedName("offset") val offset: String = "0x10000",
    @SerializedName("offsetDecimal") val offsetDecimal: Int = 0x10000,
    @SerializedName("label") val label: String = "0x10000 (App)",
    @SerializedName("originalName") val originalName: String = "",
    @SerializedName("size") val size: Long = 0,
    @SerializedName("md5") val md5: String = "",
    @SerializedName("sha256") val sha256: String = "",
    @SerializedName("downloadUrl") val downloadUrl: String = ""
)
