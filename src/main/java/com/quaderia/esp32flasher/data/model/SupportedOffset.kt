/*
 * Describes one flash offset, given both as text and as an integer, with its type and label.
 */
package com.quaderia.esp32flasher.data.model

import com.google.gson.annotations.SerializedName

data class SupportedOffset(
    @SerializedName("offset") val offset: String,
    @SerializedName("offsetDecimal") val offsetDecimal: Int,
    @SerializedName("type") val type: String,
    @SerializedName("label") val label: String
)
