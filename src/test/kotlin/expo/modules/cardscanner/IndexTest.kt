/*
 * Tests the art-index life cycle through the scanner view. It covers a fresh install from a local
 * IndexServer with progress events, and updates that fail while the installed index stays. It also
 * covers wiping an installed index that cannot be read, and IndexStore's search ranking and row
 * decoding. Every test starts from resetIndexStore and a newly mounted view.
 */
package expo.modules.cardscanner

import artindex.IndexServer
import com.taltarex.mtgscanner.awaitMain
import com.taltarex.mtgscanner.launchScanner
import expo.modules.kotlin.AppContext
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Drops the index that an earlier test left loaded. */
fun resetIndexStore() {
  ReflectionHelpers.setStaticField(IndexStore::class.java, "current", null)
  // Back to 0.75, so a test that changed the shared hubLambda does not affect the next one.
  IndexStore.hubLambda = 0.75f
}

/**
 * Embeds the test cards with the app's own embedder, so the served vectors compare directly with
 * those that scan computes.
 */
fun indexServer(view: CardScannerView) =
  IndexServer(File("src/test/resources/cards"), ArtEmbedder.get(view.context)::embedArtBoxes)

fun AppContext.update(view: CardScannerView, manifestUrl: String): Map<*, *> {
  setViewProp(view, "manifestUrl", manifestUrl)
  return callViewFunction(view, "updateIndex").awaitMain() as Map<*, *>
}

@RunWith(RobolectricTestRunner::class)
class IndexTest {
  private lateinit var js: AppContext
  private lateinit var view: CardScannerView

  @Before
  fun setUp() {
    resetIndexStore()
    launchScanner().let { (appContext, scanner) -> js = appContext; view = scanner }
  }

  private fun status() = js.callFunction("CardScanner", "getIndexStatus").awaitMain() as Map<*, *>

  @Test
  fun updateInstallsTheServedIndex() {
    assertEquals(mapOf("installed" to false, "version" to "", "count" to 0, "loaded" to false, "model" to ""), status())
    // A leftover version folder, which installing version 1 must remove.
    val older = File(view.context.filesDir, "art-index/0").apply { mkdirs() }
    val events = mutableListOf<Map<String, Any?>>()
    js.onViewEvent = { _, name, payload -> if (name == "onIndexProgress") events += payload }
    val installed = mapOf("installed" to true, "version" to "1", "count" to 6, "loaded" to true, "model" to "art_embed_v1")
    indexServer(view).use { assertEquals(installed, js.update(view, it.manifestUrl)) }
    assertEquals(installed, status())
    // distinct collapses the repeated events, leaving the phases in order.
    assertEquals(listOf("download", "load"), events.map { it["phase"] }.distinct())
    assertEquals(events.last()["total"], events.last()["received"])
    assertFalse(older.exists())
  }

  @Test
  fun failedUpdatesReportTheErrorAndKeepTheInstalledIndex() {
    indexServer(view).use { server ->
      val installed = js.update(view, server.manifestUrl)
      val manifest = File(server.dir, "manifest.json")
      val served = manifest.readText()
      // Each failure must return the installed status plus an error, which shows that the
      // installed index is kept.
      fun failsWith(error: String, change: JSONObject.() -> Unit) {
        manifest.writeText(JSONObject(served).apply(change).toString())
        assertEquals(installed + ("error" to error), js.update(view, server.manifestUrl))
      }
      // A different format or model, or a version that is not a plain folder name, is refused as
      // incompatible.
      failsWith("incompatible") { put("format", 2) }
      failsWith("incompatible") { put("model", "art_embed_v0") }
      failsWith("incompatible") { put("version", "../x") }
      failsWith("checksum mismatch for vectors.bin.gz") {
        // With the version raised to 2, the files are fetched and checked and the zero checksum
        // fails; no folder for version 2 is left behind.
        put("version", "2")
        getJSONObject("files").getJSONObject("vectors.bin.gz").put("sha256", "0".repeat(64))
      }
      assertFalse(File(view.context.filesDir, "art-index/2").exists())
      // A manifest the server lacks gives its 404 as the error.
      val missing = server.manifestUrl + ".old"
      assertEquals(installed + ("error" to "HTTP 404 for $missing"), js.update(view, missing))
    }
  }

  @Test
  fun anUnreadableInstalledIndexIsWiped() {
    indexServer(view).use { js.update(view, it.manifestUrl) }
    val vectors = File(view.context.filesDir, "art-index/1/vectors.bin.gz")
    vectors.writeText("corrupt")
    assertTrue(IndexStore.ensureLoaded(view.context)) // the loaded version is not read again
    resetIndexStore()
    // With the in-memory copy dropped, loading reads the corrupt file, fails and removes it.
    assertFalse(IndexStore.ensureLoaded(view.context))
    assertFalse(vectors.exists())
    assertEquals(false, status()["installed"])
  }

  @Test
  fun searchRanksByCosineLessTheHubPriorAndDescribeDecodesARow() {
    val idx = IndexStore.Loaded("t", 3, 2, 2, floatArrayOf(0f, 0f), floatArrayOf(1f, 0f, 0f, 1f),
      FloatArray(3) { 1 / 127f }, byteArrayOf(127, 0, 90, 90, 0, 127),
      arrayOf("ill\tName\tsid\tset\t7\ten\tset:7:sid,plst:SET-7:sid2\tnormal", "", ""), floatArrayOf(0.5f, 0f, 0f))
    IndexStore.hubLambda = 0f
    // With hubLambda 0, row 0 (bytes 127,0) has a cosine of 1 with the query, and row 1 (bytes
    // 90,90) about 0.71.
    assertEquals(listOf(0, 1), IndexStore.search(idx, floatArrayOf(2f, 0f), 2).map { it.row })
    IndexStore.hubLambda = 0.75f
    // At 0.75, row 0's hub value of 0.5 costs it 0.375, leaving 0.625, so row 1 now leads.
    assertEquals(listOf(1, 0), IndexStore.search(idx, floatArrayOf(2f, 0f), 2).map { it.row })
    // A query of the wrong length yields no hits rather than an error.
    assertEquals(emptyList<Any>(), IndexStore.search(idx, floatArrayOf(1f), 2))
    // The tab fields map in order to the named keys, and each comma-separated set:number:id triple
    // becomes one printing.
    assertEquals(mapOf("illustrationId" to "ill", "name" to "Name", "scryfallId" to "sid", "set" to "set",
      "collectorNumber" to "7", "lang" to "en", "kind" to "normal", "printings" to listOf(
        mapOf("set" to "set", "collectorNumber" to "7", "scryfallId" to "sid"),
        mapOf("set" to "plst", "collectorNumber" to "SET-7", "scryfallId" to "sid2"))), IndexStore.describe(idx, 0))
  }
}
