// Stand-in for the art-index server: builds a real index (format 1, as IndexStore reads it) from a
// folder holding cards.tsv and each row's card image <illustrationId>.png or .jpg, embedding
// each card's first art box with the app's own embedder, and serves it on 127.0.0.1.
package artindex

import com.sun.net.httpserver.HttpServer
import expo.modules.cardscanner.ArtEmbedder
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/** `embedArtBoxes` embeds an upright card image, as `ArtEmbedder.embedArtBoxes` does; port 0 takes any free one. */
class IndexServer(
  cards: File,
  embedArtBoxes: (Mat) -> List<FloatArray>,
  port: Int = 0,
) : Closeable {
  /** The served folder: manifest.json and the files it names. */
  val dir: File = Files.createTempDirectory("art-index").toFile()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val manifestUrl get() = "http://127.0.0.1:${server.address.port}/manifest.json"

  init {
    val lines = File(cards, "cards.tsv").readLines().filter { it.isNotBlank() }
    val vectors = lines.map { line ->
      val id = line.substringBefore('\t')
      val image = listOf("png", "jpg").map { File(cards, "$id.$it") }.first { it.isFile }
      val rgba = Mat()
      Imgproc.cvtColor(Imgcodecs.imread(image.path), rgba, Imgproc.COLOR_BGR2RGBA)
      unit(embedArtBoxes(rgba).first())
    }
    val count = vectors.size
    val inDim = vectors.first().size
    val data = Mat(count, inDim, CvType.CV_32F)
    vectors.forEachIndexed { i, v -> data.put(i, 0, v) }
    val mean = Mat()
    val comps = Mat()
    Core.PCACompute(data, mean, comps, 64)
    val projected = Mat()
    Core.PCAProject(data, mean, comps, projected)
    val dim = comps.rows()
    // Each row: its unit projection, quantised to int8 with a per-row scale.
    val units = List(count) { i -> unit(FloatArray(dim).also { projected.get(i, 0, it) }) }
    val scales = FloatArray(count) { i -> units[i].maxOf { Math.abs(it) } / 127f }
    val rows = ByteArray(count * dim) { Math.round(units[it / dim][it % dim] / scales[it / dim]).toByte() }
    // Hubness: the mean cosine of a row to its nearest other rows.
    val hub = FloatArray(count) { i ->
      units.indices.filter { it != i }.map { j -> units[i].indices.sumOf { (units[i][it] * units[j][it]).toDouble() } }
        .sortedDescending().take(10).ifEmpty { listOf(0.0) }.average().toFloat()
    }
    val vectorFile = ByteBuffer.allocate(20 + 4 * (inDim + dim * inDim + count) + count * dim).order(ByteOrder.LITTLE_ENDIAN)
      .put("AIDX".toByteArray()).putInt(1).putInt(count).putInt(inDim).putInt(dim)
    for (floats in listOf(floats(mean), floats(comps), scales)) {
      vectorFile.asFloatBuffer().put(floats)
      vectorFile.position(vectorFile.position() + 4 * floats.size)
    }
    vectorFile.put(rows)
    val hubFile = ByteBuffer.allocate(4 * count).order(ByteOrder.LITTLE_ENDIAN).apply { asFloatBuffer().put(hub) }
    val files = JSONObject()
    for ((name, bytes) in listOf("vectors.bin.gz" to vectorFile.array(),
        "cards.tsv.gz" to lines.joinToString("\n", postfix = "\n").toByteArray(), "hub.bin.gz" to hubFile.array())) {
      val file = File(dir, name)
      GZIPOutputStream(file.outputStream()).use { it.write(bytes) }
      val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
      files.put(name, JSONObject().put("size", file.length()).put("sha256", digest.joinToString("") { "%02x".format(it) }))
    }
    File(dir, "manifest.json").writeText(JSONObject().put("version", "1").put("format", 1)
      .put("model", ArtEmbedder.MODEL_ID).put("count", count).put("files", files).toString())
    server.createContext("/") { exchange ->
      val body = File(dir, exchange.requestURI.path.substringAfterLast('/')).takeIf { it.isFile }?.readBytes()
      exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    server.start()
  }

  private fun floats(m: Mat) = FloatArray(m.total().toInt()).also { m.get(0, 0, it) }

  private fun unit(v: FloatArray): FloatArray {
    val norm = Math.sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
    return FloatArray(v.size) { if (norm > 0) v[it] / norm else 0f }
  }

  override fun close() {
    server.stop(0)
    dir.deleteRecursively()
  }
}
