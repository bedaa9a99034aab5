/*
 * Drives the scanner from outside the view, the way the JS side would. launchScanner mounts a
 * view, nv21 turns a photo into a camera frame, and awaitMain waits on promises while main-thread
 * work keeps running. run serves an index built from a card folder, then updates, scans a photo,
 * focuses and destroys the view, printing each result.
 */
package com.taltarex.mtgscanner

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import artindex.IndexServer
import expo.modules.ExpoReactHost
import expo.modules.cardscanner.ArtEmbedder
import expo.modules.cardscanner.CardScannerView
import expo.modules.cardscanner.R
import expo.modules.kotlin.AppContext
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The JS side awaits a promise; the main looper runs meanwhile (focus runs on it). */
fun <T> Deferred<T>.awaitMain(): T {
  // Idling the main looper on each turn lets main-dispatched work such as focus finish; without it
  // the deferred would never complete.
  while (!isCompleted) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(2)
  }
  // The deferred is already complete, so this returns at once, rethrowing the failure if there was
  // one.
  return runBlocking { await() }
}

/** Launches the app's activity and mounts a scanner view in its root view, as JS would. */
fun launchScanner(): Pair<AppContext, CardScannerView> {
  val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val js = ((activity.application as MainApplication).reactHost as ExpoReactHost).appContext
  // "CardScanner" is the name that CardScannerModule registers.
  val view = js.createView("CardScanner", activity) as CardScannerView
  (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).addView(view)
  shadowOf(Looper.getMainLooper()).idle()
  return js to view
}

/** A camera frame (NV21) made from a photo, at the preview size. */
fun nv21(photo: File, width: Int = 640, height: Int = 480): ByteArray {
  val sized = Mat()
  Imgproc.resize(Imgcodecs.imread(photo.path), sized, Size(width.toDouble(), height.toDouble()))
  val i420 = Mat()
  Imgproc.cvtColor(sized, i420, Imgproc.COLOR_BGR2YUV_I420)
  val yuv = ByteArray(width * height * 3 / 2).also { i420.get(0, 0, it) }
  // y is the luma size, 307200 for 640x480. Output byte y takes V[0] from index y+76800, byte y+1
  // takes U[0] from index y, and byte y+2 takes V[1].
  val y = width * height
  // I420 holds all U then all V; NV21 interleaves V and U.
  return ByteArray(yuv.size) { i -> if (i < y) yuv[i] else yuv[y + (i - y) / 2 + if ((i - y) % 2 == 0) y / 4 else 0] }
}

/** The README's start command: plays the JS side of the app under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class ScannerExample {
  @Test
  fun run() {
    val cards = File(System.getProperty("cards", "src/test/resources/cards"))
    val photo = File(System.getProperty("photo", "src/test/resources/photo.jpg"))
    val k = System.getProperty("k", "3").toInt()
    val (js, view) = launchScanner()
    // The port is 0 unless the port property is set; use closes the server when the run ends.
    IndexServer(cards, ArtEmbedder.get(view.context)::embedArtBoxes, port = Integer.getInteger("port", 0)).use { server ->
      js.onViewEvent = { _, name, payload -> println("$name $payload") }
      js.setViewProp(view, "manifestUrl", server.manifestUrl)
      // active opens the camera, which view.camera needs below.
      js.setViewProp(view, "active", true)
      js.setViewProp(view, "sound", true)
      js.setViewProp(view, "hubLambda", 0.75)
      println("updateIndex() -> " + js.callViewFunction(view, "updateIndex").awaitMain())
      val camera = shadowOf(view.camera)
      // Robolectric's shadow camera delivers the frame through the callback that setActive
      // installed.
      camera.invokePreviewCallback(nv21(photo))
      // k is sent as a Double, as numbers arrive from JS.
      println("scan($k) ->")
      (js.callViewFunction(view, "scan", k.toDouble()).awaitMain() as List<*>).forEach { println("  $it") }
      val tones = mapOf("high" to R.raw.card_scanner_tone_high, "mid" to R.raw.card_scanner_tone_mid,
        "low" to R.raw.card_scanner_tone_low)
      println("tone: " + tones.filterValues { shadowOf(view.sounds).wasResourcePlayed(it) }.keys)
      val (x, y) = view.width / 2.0 to view.height / 3.0
      // focus-areas is the raw parameter string that the camera holds.
      println("focus($x, $y) -> " + js.callViewFunction(view, "focus", x, y).awaitMain() +
        ", focus areas " + view.camera!!.parameters.get("focus-areas") + ", autofocus " + camera.hasRequestedAutoFocus())
      js.destroyView(view)
      println("destroyed: camera released " + camera.isReleased)
    }
  }
}
