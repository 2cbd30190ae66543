package com.quaderia.esp32flasher

import com.google.gson.Gson
import com.quaderia.esp32flasher.TestRig.waitUntil
import com.quaderia.esp32flasher.data.local.SettingsPreferences
import com.quaderia.esp32flasher.data.model.FirmwareItem
import com.quaderia.esp32flasher.data.remote.FirmwareRepository
import com.quaderia.esp32flasher.ui.MainViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogJobsTest {
    private val server = TestRig.startServer()

    @After
    fun stopServer() = server.stop()

    private fun ids(model: MainViewModel) = model.catalogState.value.firmwares.map { it.id }

    @Test
    fun serverTestSavesTheAddressReportsCountsAndReloads() {
        val model = MainViewModel(TestRig.context)
        waitUntil { model.catalogState.value.errorMessage != null }

        model.testServerConnection(" 127.0.0.1:1/ ")
        assertEquals("https://127.0.0.1:1", model.settingsFlow.value.baseUrl)
        waitUntil { model.catalogState.value.statusMessage?.startsWith("❌") == true }

        model.testServerConnection(server.baseUrl + "/")
        assertEquals(server.baseUrl, SettingsPreferences(TestRig.context).settingsFlow.value.baseUrl)
        waitUntil { model.catalogState.value.statusMessage?.startsWith("✅") == true && ids(model).size == 2 }
        assertTrue(model.catalogState.value.statusMessage!!.contains("พบ 2 Firmware ใน 2 กลุ่มผลิตภัณฑ์"))
    }

    @Test
    fun catalogFiltersSearchAndSelection() {
        TestRig.pointAppAt(server)
        val model = MainViewModel(TestRig.context)
        waitUntil { ids(model).size == 2 }
        assertEquals(listOf("AIRPLUS_FIRMWARE", "SMART TRUCK"), model.catalogState.value.productGroups)
        assertEquals("airplus-2.4.1", model.catalogState.value.selectedFirmware?.id)

        model.selectProductGroup("SMART TRUCK")
        waitUntil { ids(model) == listOf("smart-truck-1.7.0") }
        assertEquals("smart-truck-1.7.0", model.catalogState.value.selectedFirmware?.id)

        model.selectProductGroup("ALL")
        model.selectOffsetFilter("0x8000")
        waitUntil { ids(model) == listOf("smart-truck-1.7.0") }
        model.selectOffsetFilter("ALL")
        model.updateSearchQuery("airplus")
        waitUntil { ids(model) == listOf("airplus-2.4.1") }
        model.updateSearchQuery(" ")
        waitUntil { ids(model).size == 2 }

        val truck = model.catalogState.value.firmwares.last()
        model.selectFirmware(truck)
        assertEquals(truck, model.catalogState.value.selectedFirmware)
        assertEquals(listOf(0x1000, 0x8000, 0x10000), truck.resolvedPartitions().map { it.offsetDecimal })
    }

    @Test
    fun anItemWithoutPartitionsIsOnePartitionAtItsOffset() {
        val item = Gson().fromJson("""{"id":"x","originalName":"x.bin","size":4}""", FirmwareItem::class.java)
        val partition = item.resolvedPartitions().single()
        assertEquals(listOf("x.bin", "0x0 (Merged)"), listOf(partition.originalName, partition.label))
    }

    @Test
    fun anOlderSearchFinishingLastDoesNotReplaceTheList() {
        val slowAsked = CountDownLatch(1)
        val slowServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange ->
                val search = exchange.requestURI.query?.substringAfter("search=", "all") ?: "all"
                if (search == "slow") slowAsked.countDown().also { Thread.sleep(1500) }
                val body = (if ("firmwares" in exchange.requestURI.path) """[{"id":"$search"}]""" else "[]").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        SettingsPreferences(TestRig.context).updateBaseUrl("http://127.0.0.1:${slowServer.address.port}")
        val model = MainViewModel(TestRig.context)
        waitUntil { ids(model) == listOf("all") }
        model.updateSearchQuery("slow")
        waitUntil { slowAsked.count == 0L }
        model.updateSearchQuery("fast")
        waitUntil { ids(model) == listOf("fast") }
        Thread.sleep(2000)
        waitUntil { !model.catalogState.value.isLoading }
        assertEquals(listOf("fast"), ids(model))
        slowServer.stop(0)
    }

    @Test
    fun downloadFailsOnChecksumMismatchAndHttpError() = runBlocking {
        TestRig.pointAppAt(server)
        val repository = FirmwareRepository(SettingsPreferences(TestRig.context))
        val item = repository.fetchFirmwares("AIRPLUS_FIRMWARE", "ALL", "").getOrThrow().single()
        val tampered = item.copy(md5 = "0".repeat(32))

        val refused = repository.downloadFirmwarePartitions(tampered, verifyChecksum = true) { _, _, _, _, _ -> }
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("MD5"))
        val unchecked = repository.downloadFirmwarePartitions(tampered, verifyChecksum = false) { _, _, _, _, _ -> }
        assertEquals(item.size, unchecked.getOrThrow().single().data.size.toLong())

        val missing = item.copy(downloadUrl = "${server.baseUrl}/files/missing.bin")
        val failed = repository.downloadFirmwarePartitions(missing, verifyChecksum = true) { _, _, _, _, _ -> }
        assertTrue(failed.exceptionOrNull()!!.message!!.contains("HTTP 404"))
    }

    @Test
    fun parseOffsetToIntReadsHexAndDecimal() {
        assertEquals(0x10000, FirmwareRepository.parseOffsetToInt("0x10000", 0))
        assertEquals(0x8000, FirmwareRepository.parseOffsetToInt(" 0X8000 ", 0))
        assertEquals(4096, FirmwareRepository.parseOffsetToInt("4096", 0))
        assertEquals(0x10000, FirmwareRepository.parseOffsetToInt("0xZZ", 0x10000))
        assertEquals(0x10000, FirmwareRepository.parseOffsetToInt("", 0x10000))
    }
}
