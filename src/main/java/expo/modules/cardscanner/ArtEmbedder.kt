package expo.modules.cardscanner

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.dnn.Dnn
import org.opencv.dnn.Net
import org.opencv.imgproc.Imgproc

/**
 * Turns a card's art region into an embedding using an ONNX model
 * executed by OpenCV's dnn module.
 */
class ArtEmbedder private constructor(private val net: Net) {

    /**
     * Embed an art-region crop. Synchronized because the single shared
     * net is reused across calls.
     */
    @Synchronized
    fun embed(rgba: Mat): FloatArray {
        val rgb = Mat()
        val blob = try {
            Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB)
            // Scales pixel values from 0–255 to 0–1 and stretches the crop to 256x256 with no mean
            // subtraction; channels are already RGB, so no swap.
            Dnn.blobFromImage(
                rgb,
                1.0 / 255.0,
                Size(INPUT, INPUT),
                Scalar(0.0, 0.0, 0.0),
                /* swapRB = */ false,
                /* crop = */ false
            )
        } finally {
            // rgb is freed even if conversion or blob creation throws; the blob is released
            // separately below.
            rgb.release()
        }
        try {
            net.setInput(blob)
            val out = net.forward()
            val vec = FloatArray(out.total().toInt())
            // Flattening to one channel and one row lets get(0, 0) copy every output value in
            // order, so a 1xN output yields N floats.
            out.reshape(1, 1).get(0, 0, vec)
            out.release()
            return vec
        } finally {
            blob.release()
        }
    }

    /**
     * Embed each of the fixed art boxes of the warped card image,
     * returning one vector per box.
     */
    fun embedArtBoxes(warpedRgba: Mat): List<FloatArray> {
        val w = warpedRgba.cols()
        val h = warpedRgba.rows()
        // Example: on a 1000x1400 card the first box is Rect(80, 154, 840, 616); every box ends
        // inside the image.
        return ART_BOXES.map { (x, y, bw, bh) ->
            val crop = warpedRgba.submat(
                Rect(
                    (w * x).toInt(), (h * y).toInt(),
                    (w * bw).toInt(), (h * bh).toInt()
                )
            )
            try {
                embed(crop)
            } finally {
                crop.release()
            }
        }
    }

    companion object {
        // Model id; also the prefix of the cached model files.
        const val MODEL_ID = "art_embed_v1"
        private const val ASSET = "$MODEL_ID.onnx"
        private const val INPUT = 256.0

        // Fixed art boxes as fractions of the warped card, [x, y, w, h].
        val ART_BOXES = arrayOf(
            doubleArrayOf(0.08, 0.11, 0.84, 0.44),
            doubleArrayOf(0.12, 0.10, 0.76, 0.42),
            doubleArrayOf(0.06, 0.09, 0.88, 0.48)
        )

        @Volatile
        private var instance: ArtEmbedder? = null

        fun get(context: Context): ArtEmbedder =
            instance ?: synchronized(this) {
                // Second check under the lock, with the @Volatile field, keeps the net from being
                // loaded twice by racing threads.
                instance ?: run {
                    // OpenCV native code must be loaded before Dnn is used.
                    CardDetector.ensureOpenCv()
                    val model = modelPath(context)
                    ArtEmbedder(Dnn.readNetFromONNX(model.absolutePath)).also { instance = it }
                }
            }

        /**
         * Copy the bundled model into app-private storage once and return
         * its path. The file name carries the package's lastUpdateTime, so
         * an app update writes a fresh copy.
         */
        private fun modelPath(context: Context): File {
            val version = context.packageManager
                .getPackageInfo(context.packageName, 0).lastUpdateTime
            val dir = File(context.filesDir, "models")
            val out = File(dir, "${MODEL_ID}_$version.onnx")
            // A zero-length file counts as missing and is copied again.
            if (!out.exists() || out.length() == 0L) {
                dir.mkdirs()
                // Drop stale model versions so storage doesn't accumulate.
                dir.listFiles()?.forEach {
                    // The prefix also matches leftover .tmp files.
                    if (it.name.startsWith(MODEL_ID)) it.delete()
                }
                // Copying to .tmp and then renaming keeps a half-written file from carrying the
                // final name.
                val tmp = File(out.path + ".tmp")
                context.assets.open(ASSET).use { input ->
                    FileOutputStream(tmp).use { input.copyTo(it) }
                }
                tmp.renameTo(out)
            }
            return out
        }
    }
}
