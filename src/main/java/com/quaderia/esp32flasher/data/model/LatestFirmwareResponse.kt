/*
 * Gson-parsed reply carrying a success flag plus either an optional firmware item or an error
 * message.
 */
package com.quaderia.esp32flasher.data.model

import com.google.gson.annotations.SerializedName

data class LatestFirmwareResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("firmware") val firmware: FirmwareItem? = null,
    @SerializedName("error") val error: String? = null
)
