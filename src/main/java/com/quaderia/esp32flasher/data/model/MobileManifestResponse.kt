/*
 * Gson-parsed manifest listing supported flash offsets, a generation stamp, a firmware count and
 * catalog groups.
 */
package com.quaderia.esp32flasher.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys absent from the JSON keep these values.
 */
data class MobileManifestResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("supportedOffsets") val supportedOffsets: List<SupportedOffset> = emptyList(),
    @SerializedName("generatedAt") val generatedAt: String = "",
    @SerializedName("totalFirmwares") val totalFirmwares: Int = 0,
    @SerializedName("catalog") val catalog: List<CatalogGroup> = emptyList()
)
