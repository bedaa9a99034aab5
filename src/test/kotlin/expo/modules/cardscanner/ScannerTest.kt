/*
 * Exercises the scanner view end to end under Robolectric. Each test mounts a fresh view with its
 * camera active, feeds a frame through the shadow camera's preview callback, and calls scan as JS
 * would. The tests check the rows and the tone for a found card, for no card and for no index, and
 * silence with sound off. They also check camera and SoundPool release, the focus area, and
 * ArtEmbedder's model copy and embedding.
 */
package expo.modules.cardscanner

import android.graphics.Rect
import com.taltarex.mtgscanner.awaitMain
import com.taltarex.mtgscanner.launchScanner
import com.taltarex.mtgscanner.nv21
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
  private lateinit var js: AppContext
  private lateinit var view: CardScannerView
  /**
   * Lazy, so tests that never scan the photo skip the conversion.
   */
  private val photo by lazy { nv21(File("src/test/resources/photo.jpg")) }
  private val high = R.raw.card_scanner_tone_high
  private val mid = R.raw.card_scanner_tone_mid
  private val low = R.raw.card_scanner_tone_low

  @Before
  fun setUp() {
    resetIndexStore()
    launchScanner().let { (appContext, scanner) -> js = appContext; view = scanner }
    js.setViewProp(view, "active", true)
  }

  /**
   * k is sent as 3.0, a Double, as numbers arrive from JS.
   */
  private fun scan(frame: ByteArray): List<*> {
    shadowOf(view.camera).invokePreviewCallback(frame)
    return js.callViewFunction(view, "scan", 3.0).awaitMain() as List<*>
  }

  private fun played() = listOf(high, mid, low).filter { shadowOf(view.sounds).wasResourcePlayed(it) }

  @Test
  fun scanFindsTheCardPhotographedAtAnAngle() {
    indexServer(view).use { js.update(view, it.manifestUrl) }
    // search reads hubLambda on each call, so this setting takes effect for the scan below.
    js.setViewProp(view, "hubLambda", 0.0)
    val rows = scan(photo).map { it as Map<*, *> }
    assertEquals("Grove Warden", rows.first()["name"])
    val scores = rows.map { it["score"] as Double }
    assertEquals(3, rows.size)
    assertEquals(scores.sortedDescending(), scores)
    assertTrue(scores.first() in 0.9..1.0001) // a cosine, with no hubness prior
    assertEquals(listOf(high), played())
  }

  @Test
  fun aFrameWithoutACardGivesNoRowsAndTheLowTone() {
    // A flat frame of 640x480 NV21 bytes has no edges, so no card is found.
    assertEquals(emptyList<Any>(), scan(ByteArray(640 * 480 * 3 / 2) { 120 }))
    assertEquals(listOf(low), played())
  }

  @Test
  fun aCardWithNoIndexGivesNoRowsAndTheMidTone() {
    // No index was installed, so scan finds the card but stops at the mid tone.
    assertEquals(emptyList<Any>(), scan(photo))
    assertEquals(listOf(mid), played())
  }

  @Test
  fun soundOffPlaysNothing() {
    js.setViewProp(view, "sound", false)
    // The scan still runs; only the tone is skipped.
    scan(photo)
    assertEquals(emptyList<Int>(), played())
  }

  @Test
  fun inactiveReleasesTheCamera() {
    val camera = view.camera!!
    assertTrue(shadowOf(camera).isPreviewing)
    js.setViewProp(view, "active", false)
    assertNull(view.camera)
    assertTrue(shadowOf(camera).isReleased)
  }

  @Test
  fun focusSetsAnAreaAroundThePointAndStartsAutofocus() {
    // A quarter of the way across and halfway down maps to (-500, 0), so the area is the 200-wide
    // box around that point.
    assertEquals(true, js.callViewFunction(view, "focus", view.width / 4.0, view.height / 2.0).awaitMain())
    assertEquals(Rect(-600, -100, -400, 100), view.camera!!.parameters.focusAreas!!.single().rect)
    assertTrue(shadowOf(view.camera).hasRequestedAutoFocus())
  }

  @Test
  fun destroyingTheViewReleasesCameraAndSounds() {
    val camera = view.camera!!
    js.destroyView(view)
    assertTrue(shadowOf(camera).isReleased)
    assertEquals(0 /* PLAYER_STATE_RELEASED */, ReflectionHelpers.getField<Int>(view.sounds, "mState"))
  }

  @Test
  fun theModelIsCopiedOnceAndStaleCopiesRemoved() {
    val context = view.context
    val models = File(context.filesDir, "models").apply { mkdirs() }
    // A copy under an older version's name, which get must delete.
    File(models, "art_embed_v1_1.onnx").writeText("stale")
    // Clearing the singleton by reflection makes the next get set up again.
    ReflectionHelpers.setStaticField(ArtEmbedder::class.java, "instance", null)
    val embedder = ArtEmbedder.get(context)
    val version = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    val copy = File(models, "art_embed_v1_$version.onnx")
    assertEquals(listOf(copy.name), models.list()!!.toList())
    copy.setLastModified(0)
    ReflectionHelpers.setStaticField(ArtEmbedder::class.java, "instance", null)
    ArtEmbedder.get(context)
    // The unchanged time shows that an existing copy is not written again.
    assertEquals(0L, copy.lastModified())
    // 192 values: the means of 8x8 blocks of each RGB channel, scaled to 0..1.
    val embedding = embedder.embed(Mat(70, 50, CvType.CV_8UC4, Scalar(255.0, 51.0, 0.0, 255.0)))
    assertEquals(192, embedding.size)
    // The channels 255, 51 and 0 scale to 1, 0.2 and 0. Index 0 lies in the first channel's 64
    // values, 64 starts the second channel and 191 ends the third.
    assertEquals(listOf(1f, 0.2f, 0f), listOf(embedding[0], embedding[64], embedding[191]).map { Math.round(it * 100) / 100f })
  }
}
