/*
 * Locates a card in an RGBA frame and rectifies it. find reduces the frame to edges, keeps the
 * largest convex quadrilateral with card proportions, and orders its corners; warp maps exactly
 * that order onto a fixed upright canvas. ensureOpenCv must have run before any Mat is built.
 */
package expo.modules.cardscanner

import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot

/**
 * Finds a card's outline in a camera frame and warps it upright to
 * WIDTH x HEIGHT, the frame that the art boxes are measured in.
 */
object CardDetector {
    const val WIDTH = 1000
    const val HEIGHT = 1400

    /**
     * Volatile so the unlocked check sees a load that finished on another thread; the recheck
     * under the lock keeps two threads from both loading.
     */
    @Volatile
    private var loaded = false

    /** Load OpenCV's natives once. */
    fun ensureOpenCv() {
        if (!loaded) synchronized(this) {
            if (!loaded) {
                Loader.load(opencv_java::class.java)
                loaded = true
            }
        }
    }

    /**
     * The corners of the largest convex four-cornered outline of card-like
     * size and shape in an RGBA frame, as top-left, top-right, bottom-right,
     * bottom-left of the upright card; null when there is none.
     */
    fun find(rgba: Mat): Array<Point>? {
        val edges = Mat()
        Imgproc.cvtColor(rgba, edges, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.GaussianBlur(edges, edges, Size(5.0, 5.0), 0.0)
        Imgproc.Canny(edges, edges, 50.0, 150.0)
        // Dilating with the default 3x3 kernel closes small gaps in the edges, so a card border
        // forms one outline; RETR_EXTERNAL then drops the outlines inside it.
        Imgproc.dilate(edges, edges, Mat())
        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(edges, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        edges.release()
        // The bar starts at 8% of the pixels, 24576 for 640x480, and rises with each match, so
        // only the largest qualifying shape survives.
        val minArea = 0.08 * rgba.total()
        var best: Array<Point>? = null
        var bestArea = minArea
        for (contour in contours) {
            val curve = MatOfPoint2f(*contour.toArray())
            val quad = MatOfPoint2f()
            // A tolerance of 2% of the perimeter, 40 px for a 2000 px outline, lets a slightly
            // rounded border reduce to four corners.
            Imgproc.approxPolyDP(curve, quad, 0.02 * Imgproc.arcLength(curve, true), true)
            val area = Imgproc.contourArea(quad)
            val corners = quad.toArray()
            if (corners.size == 4 && area > bestArea &&
                Imgproc.isContourConvex(MatOfPoint(*corners)) && cardShaped(corners)) {
                best = corners; bestArea = area
            }
        }
        return best?.let { upright(it) }
    }

    /** Warp the card inside `corners` (as `find` returns them) to WIDTH x HEIGHT. */
    fun warp(rgba: Mat, corners: Array<Point>): Mat {
        val target = arrayOf(Point(0.0, 0.0), Point(WIDTH.toDouble(), 0.0),
            Point(WIDTH.toDouble(), HEIGHT.toDouble()), Point(0.0, HEIGHT.toDouble()))
        val transform = Imgproc.getPerspectiveTransform(MatOfPoint2f(*corners), MatOfPoint2f(*target))
        val out = Mat()
        Imgproc.warpPerspective(rgba, out, transform, Size(WIDTH.toDouble(), HEIGHT.toDouble()))
        transform.release()
        return out
    }

    // Long side over short side near a card's 88x63 mm (1.4), allowing for perspective.
    private fun cardShaped(p: Array<Point>): Boolean {
        // The corners come in contour order, so a and b each sum a pair of opposite sides. A
        // head-on 300x420 card gives 600 over 840, a ratio of 1.4; a square gives 1.0 and fails.
        val a = (hypot(p[0].x - p[1].x, p[0].y - p[1].y) + hypot(p[2].x - p[3].x, p[2].y - p[3].y))
        val b = (hypot(p[1].x - p[2].x, p[1].y - p[2].y) + hypot(p[3].x - p[0].x, p[3].y - p[0].y))
        return maxOf(a, b) / minOf(a, b) in 1.15..1.8
    }

    // Order as top-left, top-right, bottom-right, bottom-left. A card lying sideways in the
    // frame is turned as the back camera's sensor (mounted at 90 degrees) sees an upright one:
    // its top is at the frame's left.
    private fun upright(p: Array<Point>): Array<Point> {
        // Take a card lying at (0,0),(420,0),(420,300),(0,300). Its top edge of 420 is longer than
        // its side of 300, so the result is (0,300),(0,0),(420,0),(420,300).
        val tl = p.minBy { it.x + it.y }
        val br = p.maxBy { it.x + it.y }
        val tr = p.minBy { it.y - it.x }
        val bl = p.maxBy { it.y - it.x }
        return if (hypot(tr.x - tl.x, tr.y - tl.y) > hypot(bl.x - tl.x, bl.y - tl.y)) {
            arrayOf(bl, tl, tr, br)
        } else arrayOf(tl, tr, br, bl)
    }
}
