/*
 * Fixes shapes to two components per vertex and computes axis-aligned bounds by scanning the
 * buffer. Even entries are treated as x and odd entries as y, and top takes the largest y.
 */
package d.f.a.shapes

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/**
 * GlShape that can report bounds.
 */
abstract class BoundedGlShape : GlShape() {
  final override fun getComponentsPerVertex() = 2

  fun computeBounds(rect: RectF) {
    var left = Float.MAX_VALUE
    var right = -Float.MAX_VALUE
    var top = -Float.MAX_VALUE
    var bottom = Float.MAX_VALUE
    val vertices = buffer
    var i = 0
    while (vertices.hasRemaining()) {
      val f = vertices.get()
      if (i % 2 == 0) {
        left = min(left, f)
        right = max(right, f)
      } else {
        top = max(top, f)
        bottom = min(bottom, f)
      }
      i++
    }
    // Rewinding lets later reads, such as drawing, start from the beginning.
    vertices.rewind()
    rect[left, top, right] = bottom
  }
}
