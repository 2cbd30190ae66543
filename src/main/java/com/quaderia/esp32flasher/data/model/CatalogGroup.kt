/*
 * Gson-mapped catalog entry that groups firmware items under one product group, with a count and a
 * nullable latest version.
 */
package com.quaderia.esp32flasher.data.model

import com.google.gson.annotations.SerializedName

data class CatalogGroup(
    @SerializedName("productGroup") val productGroup: String,
    @SerializedName("count") val count: Int,
    @SerializedName("latestVersion") val latestVersion: String?,
    @SerializedName("firmwares") val firmwares: List<FirmwareItem>
)
