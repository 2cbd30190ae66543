/*
 * Declares the Retrofit HTTP endpoints that fetch a manifest, offsets, product groups and firmware
 * listings, and that stream firmware binaries. Each query parameter defaults to null, and Retrofit
 * leaves null queries out of the URL, so callers can filter by any subset.
 */
package com.quaderia.esp32flasher.data.remote

import com.quaderia.esp32flasher.data.model.FirmwareItem
import com.quaderia.esp32flasher.data.model.LatestFirmwareResponse
import com.quaderia.esp32flasher.data.model.MobileManifestResponse
import com.quaderia.esp32flasher.data.model.SupportedOffset
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FirmwareApiService {
    @GET("/api/mobile/manifest")
    suspend fun getMobileManifest(): MobileManifestResponse

    @GET("/api/offsets")
    suspend fun getSupportedOffsets(): List<SupportedOffset>

    @GET("/api/product-groups")
    suspend fun getProductGroups(): List<String>

    @GET("/api/firmwares/latest")
    suspend fun getLatestFirmware(
        @Query("productGroup") productGroup: String? = null,
        @Query("hardware") hardware: String? = null,
        @Query("offset") offset: String? = null
    ): LatestFirmwareResponse

    @GET("/api/firmwares")
    suspend fun getFirmwares(
        @Query("productGroup") productGroup: String? = null,
        @Query("offset") offset: String? = null,
        @Query("hardware") hardware: String? = null,
        @Query("search") search: String? = null
    ): List<FirmwareItem>

    @Streaming
    @GET("/api/firmwares/{id}/download")
    suspend fun downloadFirmwarePart(
        @Path("id") firmwareId: String,
        @Query("part") partIndex: Int? = null
    ): Response<ResponseBody>

    /**
     * An absolute fileUrl replaces the base URL, while a relative one resolves against it.
     */
    @Streaming
    @GET
    suspend fun downloadByUrl(@Url fileUrl: String): Response<ResponseBody>
}
