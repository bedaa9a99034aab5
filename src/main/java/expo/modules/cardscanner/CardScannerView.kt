/*
 * Owns a Camera preview and turns its newest NV21 frame into scan results. setActive opens the
 * camera, and the camera's preview callback overwrites a single latest frame. scan converts that
 * frame to RGBA, then finds and warps the card with CardDetector, embeds its art boxes and merges
 * the IndexStore hits. A tone signals the outcome: low for no frame or no card, mid for no index
 * or no match, high for rows. release frees both the camera and the SoundPool.
 */
package expo.modules.cardscanner

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.media.SoundPool
import android.view.SurfaceHolder
import android.view.SurfaceView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * The scanner: a camera preview that keeps the latest NV21 frame, and the
 * functions that find, embed and look up the card in it.
 */
@Suppress("DEPRECATION")
class CardScannerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private class Frame(val nv21: ByteArray, val width: Int, val height: Int)

    private val onIndexProgress by EventDispatcher()
    private val preview = SurfaceView(context)
    internal var camera: Camera? = null
        private set

    /**
     * Written on the camera's callback thread and read by scan on a worker thread, hence volatile;
     * only the newest frame is kept.
     */
    @Volatile
    private var frame: Frame? = null
    internal val sounds = SoundPool.Builder().setMaxStreams(1).build()
    /**
     * Maps each raw resource id to the SoundPool id that load returns; played looks tones up by
     * resource id.
     */
    private val tones = listOf(R.raw.card_scanner_tone_high, R.raw.card_scanner_tone_mid, R.raw.card_scanner_tone_low)
        .associateWith { sounds.load(context, it, 1) }

    var sound = true
    var manifestUrl = ""

    init {
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Attaches the camera once the surface exists, in case setActive ran before the
                // surface was created.
                camera?.setPreviewDisplay(holder)
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
    }

    /** Camera preview and frame capture on or off. */
    fun setActive(active: Boolean) {
        if (!active) return stopCamera()
        if (camera != null) return
        // Camera.open gives null when there is no back camera, and the view then stays inactive.
        val cam = Camera.open() ?: return
        val params = cam.parameters
        // Takes the largest area no wider than 1280: of 1920x1080, 1280x720 and 640x480 it takes
        // 1280x720.
        val size = params.supportedPreviewSizes.filter { it.width <= 1280 }.maxBy { it.width * it.height }
        params.setPreviewSize(size.width, size.height)
        params.previewFormat = ImageFormat.NV21
        cam.parameters = params
        cam.setPreviewCallback { data, _ -> frame = Frame(data, size.width, size.height) }
        cam.setPreviewDisplay(preview.holder)
        cam.startPreview()
        camera = cam
    }

    private fun stopCamera() {
        camera?.run {
            // The callback is cleared first so that no frame lands after the release. frame is
            // dropped so that a later scan finds nothing.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        frame = null
    }

    fun updateIndex(): Map<String, Any> =
        IndexStore.update(context, manifestUrl) { onIndexProgress(it) }

    /** The top `k` index rows for the card in the latest frame, best first. */
    fun scan(k: Int): List<Map<String, Any>> {
        val rgba = frame?.let { toRgba(it) }
        try {
            val corners = rgba?.let { CardDetector.find(it) } ?: return played(R.raw.card_scanner_tone_low)
            val idx = (if (IndexStore.ensureLoaded(context)) IndexStore.current else null)
                ?: return played(R.raw.card_scanner_tone_mid)
            val card = CardDetector.warp(rgba, corners)
            val best = HashMap<Int, Float>()
            try {
                for (vec in ArtEmbedder.get(context).embedArtBoxes(card)) {
                    // A row found by several art boxes keeps its highest score: 0.8 and 0.9 give
                    // 0.9.
                    for (hit in IndexStore.search(idx, vec, k)) best.merge(hit.row, hit.score, ::maxOf)
                }
            } finally {
                card.release()
            }
            val rows = best.entries.sortedByDescending { it.value }.take(k)
                .map { IndexStore.describe(idx, it.key) + ("score" to it.value.toDouble()) }
            return played(if (rows.isEmpty()) R.raw.card_scanner_tone_mid else R.raw.card_scanner_tone_high, rows)
        } finally {
            rgba?.release()
        }
    }

    /** Focus on (x, y) in view pixels: a focus area around it, then autofocus. */
    fun focus(x: Float, y: Float): Boolean {
        val cam = camera ?: return false
        val params = cam.parameters
        // Without focus-area support, only autofocus is requested. An x a quarter of the way
        // across maps to -500, giving the box -600..-400; the clamp to ±900 keeps the 200-wide box
        // inside ±1000.
        if (params.maxNumFocusAreas > 0) {
            // Camera areas run from -1000 to 1000 across the preview.
            val cx = (x / width.coerceAtLeast(1) * 2000 - 1000).toInt().coerceIn(-900, 900)
            val cy = (y / height.coerceAtLeast(1) * 2000 - 1000).toInt().coerceIn(-900, 900)
            params.focusAreas = listOf(Camera.Area(Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000))
        }
        if (Camera.Parameters.FOCUS_MODE_AUTO in params.supportedFocusModes.orEmpty()) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }
        cam.parameters = params
        // Cancelling first restarts a focus that is already running; the result callback is
        // ignored.
        cam.cancelAutoFocus()
        cam.autoFocus { _, _ -> }
        return true
    }

    /** Release the camera and the sounds. */
    fun release() {
        stopCamera()
        sounds.release()
    }

    /**
     * Returns its rows so that callers can return through it; with sound off the rows still come
     * back.
     */
    private fun played(tone: Int, rows: List<Map<String, Any>> = emptyList()): List<Map<String, Any>> {
        if (sound) sounds.play(tones.getValue(tone), 1f, 1f, 1, 0, 1f)
        return rows
    }

    private fun toRgba(frame: Frame): Mat {
        CardDetector.ensureOpenCv()
        // NV21 is a full Y plane followed by interleaved VU at half resolution, so 640x480 takes
        // 720 rows of 640 bytes. The caller releases the result.
        val yuv = Mat(frame.height * 3 / 2, frame.width, CvType.CV_8UC1)
        yuv.put(0, 0, frame.nv21)
        val rgba = Mat()
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21)
        yuv.release()
        return rgba
    }
}
