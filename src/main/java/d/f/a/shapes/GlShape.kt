package d.f.a.shapes

import d.f.a.gl.GlDrawable
import d.f.a.gl.GlUtil
import java.nio.FloatBuffer

/**
 * Base class for a shape that can draw itself using OpenGL.
 */
abstract class GlShape : GlDrawable() {
  var bufferVersion = 0
    private set
  val vertices = GlUtil.DEFAULT_VERTICES.clone()
  abstract val buffer: FloatBuffer

  abstract fun getComponentsPerVertex(): Int

  /**
   * Stride is in bytes, 4 per float. With 2 components it is 8.
   */
  open val stride: Int
    get() = getComponentsPerVertex() * 4

  abstract override fun draw()

  /**
   * For example, a quad buffer of 8 floats with 2 components gives 4 vertices.
   */
  open val vertexCount: Int
    get() = buffer.limit() / getComponentsPerVertex()
}
