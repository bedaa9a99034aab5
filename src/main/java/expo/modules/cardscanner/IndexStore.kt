/*
 * Keeps a downloadable image-similarity index on disk under the app's files folder and in memory,
 * and answers nearest-row queries against it. update fetches a remote manifest, downloads each
 * listed file into a per-version folder, checks size and SHA-256, test-loads the data and only
 * then writes the installed manifest and deletes other version folders. ensureLoaded rebuilds the
 * in-memory index from the installed manifest and wipes the install when it cannot be read. search
 * projects a query embedding into the index space and keeps the best k rows, and describe turns a
 * row number into its tab-separated metadata fields.
 */
package expo.modules.cardscanner

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * The art-recognition index, Android side. `vectors.bin.gz` holds the
 * projection (mean + principal components), per-row scales and the
 * quantised rows; `cards.tsv.gz` holds one metadata line per row. The
 * whole index is loaded into memory and scanned there.
 */
internal object IndexStore {
    private const val TAG = "IndexStore"
    /**
     * Checked twice: against the remote manifest's "format" in update and against the int after
     * the magic in the vectors file.
     */
    private const val FORMAT = 1
    private const val HUB = "hub.bin.gz"
    /**
     * Files every install needs; the hub file is fetched only when the manifest lists it.
     */
    private val REQUIRED = listOf("vectors.bin.gz", "cards.tsv.gz")

    private fun root(ctx: Context): File =
        File(ctx.filesDir, "art-index")
    private fun installedManifest(ctx: Context): File =
        File(root(ctx), "manifest.json")

    /** The folder for `version`, which must name a direct child of the index root. */
    private fun versionDir(ctx: Context, version: String): File {
        val base = root(ctx).canonicalFile
        val dir = File(base, version).canonicalFile
        // Comparing canonical paths rejects any version that escapes or nests: "../x" resolves
        // outside the root, "a/../b" resolves to "b" whose name differs, and an empty version
        // resolves to the root itself.
        if (dir.parentFile != base || dir.name != version) {
            throw IOException("invalid index version $version")
        }
        return dir
    }

    /** A loaded, searchable index. Rows hold one byte per dimension, with a per-row scale. */
    class Loaded(
        val version: String,
        val count: Int,
        val inDim: Int,
        val dim: Int,
        val mean: FloatArray,
        val comps: FloatArray,
        val scales: FloatArray,
        val rows: ByteArray,
        val lines: Array<String>,
        val hub: FloatArray
    )

    class Hit(val row: Int, val score: Float)

    /**
     * Volatile so a Loaded published by update or ensureLoaded on one thread is seen whole by
     * searches on another; only this object can replace it.
     */
    @Volatile
    var current: Loaded? = null
        private set

    /**
     * HUBNESS CORRECTION. Image-to-image cosine similarity has "hub" rows
     * — vectors that read as similar to everything. Subtracting
     * `lambda * hubScore` discounts such a row on its own merit.
     * 0 disables.
     */
    @Volatile
    var hubLambda = 0.75f

    /** Installed manifest and load state, for reporting. */
    fun status(ctx: Context): Map<String, Any> {
        val manifest = readJson(installedManifest(ctx))
        // "loaded" only says some index is in memory; it is not compared with the manifest's
        // version.
        val idx = current
        return mapOf(
            "installed" to (manifest != null),
            "version" to (manifest?.optString("version") ?: ""),
            "count" to (manifest?.optInt("count") ?: 0),
            "loaded" to (idx != null),
            "model" to (manifest?.optString("model") ?: "")
        )
    }

    /** Load the installed index unless it is already loaded. */
    @Synchronized
    fun ensureLoaded(ctx: Context): Boolean {
        val manifest = readJson(installedManifest(ctx)) ?: return false
        val version = manifest.optString("version")
        if (version.isEmpty()) {
            wipeInstalled(ctx); return false
        }
        // A matching in-memory version short-circuits before the model check and without touching
        // disk.
        current?.takeIf { it.version == version }?.let { return true }
        if (manifest.optString("model") != ArtEmbedder.MODEL_ID) {
            Log.w(TAG, "installed index built for another model: " +
                manifest.optString("model"))
            return false
        }
        return try {
            current = load(version, versionDir(ctx, version))
            true
        } catch (error: Throwable) {
            // The stored index is unreadable: drop it, otherwise every launch
            // re-tries this throw. Catch Throwable, not Exception: a corrupt
            // file can raise an Error as well.
            Log.e(TAG, "installed index $version is unreadable; removing it", error)
            wipeInstalled(ctx)
            false
        }
    }

    /** Remove the installed manifest and any cached index data. Best-effort. */
    private fun wipeInstalled(ctx: Context) {
        installedManifest(ctx).delete()
        root(ctx).listFiles()?.forEach {
            // The folder of the index still held in memory is spared, so a running index keeps its
            // files.
            if (it.isDirectory && it.name != current?.version) it.deleteRecursively()
        }
    }

    /** Download + verify + install a newer index. Synchronous — call off
     *  the UI thread. Progress arrives through `onProgress` as a map with
     *  `received`, `total` and `phase` ("download", "load"). */
    @Synchronized
    fun update(ctx: Context, manifestUrl: String, onProgress: (Map<String, Any>) -> Unit): Map<String, Any> {
        // On a failed fetch the installed index is still brought into memory, so callers get a
        // usable status with the error attached.
        val manifest = try {
            JSONObject(httpGetString(manifestUrl))
        } catch (error: Exception) {
            Log.w(TAG, "manifest fetch failed", error)
            ensureLoaded(ctx)
            return status(ctx) + ("error" to (error.message ?: "manifest"))
        }
        val installed = readJson(installedManifest(ctx))
        val version = manifest.getString("version")
        if (manifest.optInt("format") != FORMAT ||
            manifest.optString("model") != ArtEmbedder.MODEL_ID) {
            // A manifest this build cannot decode: keep what is installed.
            ensureLoaded(ctx); return status(ctx) + ("error" to "incompatible")
        }
        // The download is skipped only when the version matches and loads; a same-version install
        // that fails to load is fetched again.
        if (installed?.optString("version") == version && ensureLoaded(ctx)) {
            return status(ctx) // already current and loadable
        }
        // File URLs are resolved next to the manifest, e.g. ".../idx/manifest.json" gives
        // ".../idx/vectors.bin.gz".
        val base = manifestUrl.substringBeforeLast('/')
        val dir = try {
            versionDir(ctx, version)
        } catch (error: IOException) {
            Log.w(TAG, "manifest names an unusable version", error)
            ensureLoaded(ctx); return status(ctx) + ("error" to "incompatible")
        }
        dir.mkdirs()
        val files = manifest.getJSONObject("files")
        val needed = REQUIRED + listOf(HUB).filter { files.has(it) }
        // The total combines the listed sizes of all needed files, so the progress bar spans every
        // download rather than restarting per file.
        val total = needed.sumOf { files.getJSONObject(it).getLong("size") }
        var received = 0L
        try {
            for (name in needed) {
                val meta = files.getJSONObject(name)
                val target = File(dir, name)
                // Progress adds bytes from files already finished, held in received, to the
                // current file's count.
                download(base + "/" + name, target) { got ->
                    onProgress(mapOf("phase" to "download",
                        "received" to (received + got).toDouble(), "total" to total.toDouble()))
                }
                // A file is accepted only if both its length and lowercase hex SHA-256 equal the
                // manifest's values exactly.
                if (target.length() != meta.getLong("size") ||
                    sha256(target) != meta.getString("sha256")) {
                    throw IOException("checksum mismatch for $name")
                }
                received += target.length()
            }
            onProgress(mapOf("phase" to "load", "received" to total.toDouble(), "total" to total.toDouble()))
            // Loading before the manifest is written means a bad download throws while the old
            // manifest still names the previous version, which the catch branch then reloads.
            current = load(version, dir) // verify-by-load before committing
            writeAtomically(installedManifest(ctx), manifest.toString())
            // Old version folders are removed only after the new manifest is committed.
            root(ctx).listFiles()?.forEach {
                if (it.isDirectory && it.name != version) it.deleteRecursively()
            }
        } catch (error: Exception) {
            Log.e(TAG, "index update failed", error)
            dir.deleteRecursively()
            ensureLoaded(ctx)
            return status(ctx) + ("error" to (error.message ?: "download"))
        }
        return status(ctx)
    }

    // -- Search ---------------------------------------------------------

    /** Top-`k` rows by cosine score for a full-dim embedding from the model. */
    fun search(idx: Loaded, raw: FloatArray, k: Int): List<Hit> {
        // An embedding of the wrong length yields no hits rather than an error.
        if (raw.size != idx.inDim) return emptyList()
        val qIn = normalized(raw)
        // Centre, then project:  q = (qIn - mean) @ comps.T, normalised.
        val centred = FloatArray(idx.inDim) { qIn[it] - idx.mean[it] }
        val q = FloatArray(idx.dim)
        for (i in 0 until idx.dim) {
            var s = 0f
            val off = i * idx.inDim
            for (j in 0 until idx.inDim) s += idx.comps[off + j] * centred[j]
            q[i] = s
        }
        val qn = normalized(q)
        // Two parallel arrays hold the best k so far in descending score order; -1 marks a slot
        // not yet filled.
        val topRow = IntArray(k) { -1 }
        val topScore = FloatArray(k) { -Float.MAX_VALUE }
        val matrix = idx.rows
        val d = idx.dim
        val lambda = hubLambda
        for (row in 0 until idx.count) {
            var dot = 0f
            val off = row * d
            // Each stored row is a signed byte per dimension; the row scale applied next turns the
            // byte dot product back into a cosine estimate.
            for (j in 0 until d) dot += matrix[off + j] * qn[j]
            // Per-row dequantisation + the hubness prior (see `hubLambda`).
            val score = dot * idx.scales[row] - lambda * idx.hub[row]
            // A score not above the current k-th best is dropped, so ties keep the earlier row.
            if (score <= topScore[k - 1]) continue
            var i = k - 1
            // Insertion shift: with k = 3, scores [0.9, 0.5, 0.2] and a new 0.6, 0.5 moves down
            // one slot, the loop stops at 0.9, and the result is [0.9, 0.6, 0.5].
            while (i > 0 && topScore[i - 1] < score) {
                topScore[i] = topScore[i - 1]; topRow[i] = topRow[i - 1]; i--
            }
            topScore[i] = score; topRow[i] = row
        }
        // Unfilled slots are dropped, so an index with fewer than k rows returns fewer hits.
        return (0 until k).filter { topRow[it] >= 0 }
            .map { Hit(topRow[it], topScore[it]) }
    }

    /** Decode one `cards.tsv` metadata line. */
    fun describe(idx: Loaded, row: Int): Map<String, Any> {
        val line = idx.lines.getOrNull(row) ?: return emptyMap()
        val f = line.split('\t')
        // Field 6 is a comma list of set:collectorNumber:id triples, e.g. "abc:12:x" gives set
        // "abc", number "12", id "x"; missing parts become empty strings.
        val printings = (f.getOrNull(6) ?: "").split(',').filter { it.isNotEmpty() }
            .map { entry ->
                val pf = entry.split(':')
                mapOf(
                    "set" to (pf.getOrNull(0) ?: ""),
                    "collectorNumber" to (pf.getOrNull(1) ?: ""),
                    "scryfallId" to (pf.getOrNull(2) ?: "")
                )
            }
        // Field indexes are fixed positions in the line, and any missing field reads as an empty
        // string.
        return mapOf(
            "illustrationId" to (f.getOrNull(0) ?: ""),
            "name" to (f.getOrNull(1) ?: ""),
            "scryfallId" to (f.getOrNull(2) ?: ""),
            "set" to (f.getOrNull(3) ?: ""),
            "collectorNumber" to (f.getOrNull(4) ?: ""),
            "lang" to (f.getOrNull(5) ?: ""),
            "kind" to (f.getOrNull(7) ?: ""),
            "printings" to printings
        )
    }

    // -- Internals ------------------------------------------------------

    private fun load(version: String, dir: File): Loaded {
        val vecFile = File(dir, "vectors.bin.gz")
        val cardsFile = File(dir, "cards.tsv.gz")
        val hubFile = File(dir, HUB)
        // The whole gzipped file, read into one buffer.
        val raw = vecFile.inputStream().use { file ->
            GZIPInputStream(file, 1 shl 16).use { it.readBytes() }
        }
        // Layout after decompression: "AIDX", format, count, inDim, dim as little-endian ints,
        // then mean, comps and scales as floats, then count times dim row bytes.
        val buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4).also { buf.get(it) }.toString(Charsets.US_ASCII)
        if (magic != "AIDX") throw IOException("bad index magic")
        val format = buf.int
        if (format != FORMAT) throw IOException("unsupported index format $format")
        val count = buf.int
        val inDim = buf.int
        val dim = buf.int
        // A float view starts at the byte buffer's position but does not advance it, so each float
        // block is followed by a manual skip of 4 bytes per float.
        val mean = FloatArray(inDim).also { buf.asFloatBuffer().get(it) }
        buf.position(buf.position() + 4 * inDim)
        val comps = FloatArray(dim * inDim).also { buf.asFloatBuffer().get(it) }
        buf.position(buf.position() + 4 * dim * inDim)
        val scales = FloatArray(count).also { buf.asFloatBuffer().get(it) }
        buf.position(buf.position() + 4 * count)
        val rows = ByteArray(count * dim).also { buf.get(it) }
        val lines = cardsFile.inputStream().use { file ->
            GZIPInputStream(file, 1 shl 16)
                .bufferedReader(Charsets.UTF_8).use { it.readLines() }
        }.toTypedArray()
        // Metadata must align one line per vector row, since describe indexes lines by row number.
        if (lines.size != count) {
            throw IOException("cards.tsv has ${lines.size} rows, expected $count")
        }
        Log.i(TAG, "loaded index $version: $count x $dim")
        val hub = if (hubFile.exists()) {
            FloatArray(count).also {
                ByteBuffer.wrap(hubFile.inputStream().use { file ->
                    GZIPInputStream(file, 1 shl 16).use { g -> g.readBytes() }
                }).order(ByteOrder.LITTLE_ENDIAN)
                    .asFloatBuffer().get(it)
            }
        } else FloatArray(count) // no hub file: no correction
        return Loaded(version, count, inDim, dim, mean, comps, scales, rows,
            lines, hub)
    }

    private fun normalized(v: FloatArray): FloatArray {
        var sq = 0f
        for (x in v) sq += x * x
        // A zero vector stays all zeros instead of dividing by zero.
        val n = if (sq > 0) 1f / kotlin.math.sqrt(sq) else 0f
        return FloatArray(v.size) { v[it] * n }
    }

    private fun open(url: String): HttpURLConnection {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect, 60 s between reads.
            connectTimeout = 15000
            readTimeout = 60000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "MTGScannerAndroid/1.1")
        }
        // Any non-2xx status disconnects and throws, so callers only ever receive a readable
        // response.
        if (connection.responseCode !in 200..299) {
            val code = connection.responseCode
            connection.disconnect()
            throw IOException("HTTP $code for $url")
        }
        return connection
    }

    private fun httpGetString(url: String): String =
        open(url).run {
            try {
                // The connection is closed even when reading the body throws.
                inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                disconnect()
            }
        }

    /** Stream to `<target>.part`, rename on success, and always clean the
     *  partial file — a failed download must not leave anything resembling
     *  a cache entry on disk. */
    private fun download(url: String, target: File, onBytes: (Long) -> Unit) {
        val connection = open(url)
        val part = File(target.path + ".part")
        try {
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(1 shl 16)
                    var got = 0L
                    var lastTick = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        got += n
                        // Progress fires after more than 512 KiB since the last report, plus once
                        // at the end with the final count.
                        if (got - lastTick > (1 shl 19)) {
                            onBytes(got); lastTick = got
                        }
                    }
                    onBytes(got)
                }
            }
            if (!part.renameTo(target)) throw IOException("rename failed for ${target.name}")
        } finally {
            connection.disconnect()
            // After a successful rename the part file no longer exists and this delete does
            // nothing; after a failure it removes the partial data.
            part.delete()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase two-digit hex per byte, matching the form compared against the manifest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A missing or unparsable file both read as null, which status and ensureLoaded treat as not
     * installed.
     */
    private fun readJson(file: File): JSONObject? = try {
        if (file.exists()) JSONObject(file.readText()) else null
    } catch (_: Exception) { null }

    private fun writeAtomically(file: File, text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        // When the rename does not succeed, the target is deleted and the rename tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
