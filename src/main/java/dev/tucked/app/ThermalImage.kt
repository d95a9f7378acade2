/*
 * Returns a new ARGB_8888 bitmap of only black and white pixels. Each pixel's error is pushed to
 * neighbours not yet processed, using 7/16, 3/16, 5/16 and 1/16 weights.
 */
package dev.tucked.app

import android.graphics.Bitmap
import android.graphics.Color

import kotlin.ranges.coerceIn

// Black/white error-diffusion dithering, scanning rows in alternating directions.
fun thermalImage(source: Bitmap): Bitmap {
    val w = source.width; val h = source.height; val pixels = IntArray(w * h)
    source.getPixels(pixels, 0, w, 0, 0, w, h)
    // Each error row has one spare cell on each side, so writes at x-1 and x+1 stay in bounds.
    var current = FloatArray(w + 2); var next = FloatArray(w + 2)
    for (y in 0 until h) {
        val ltr = y % 2 == 0; val step = if (ltr) 1 else -1
        for (x in 0 until w) {
            val sx = if (ltr) x else (w - 1 - x); val index = y * w + sx
            val p = pixels[index]; val alpha = Color.alpha(p) / 255f
            // The luma is blended over white by alpha, so a transparent pixel reads as 255 and
            // turns white.
            val value = current[sx + 1] + (Color.red(p) * .299f + Color.green(p) * .587f + Color.blue(p) * .114f) * alpha + 255f * (1f - alpha)
            val bounded = value.coerceIn(0f, 255f); val target = if (bounded < 128f) 0f else 255f
            pixels[index] = if (target == 255f) Color.WHITE else Color.BLACK
            val error = bounded - target
            current[sx + 1 + step] += error * 7f / 16f; next[sx + 1 - step] += error * 3f / 16f
            next[sx + 1] += error * 5f / 16f; next[sx + 1 + step] += error / 16f
        }
        // The finished row is zeroed before it is reused as the next one.
        current.fill(0f); val swap = current; current = next; next = swap
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}
