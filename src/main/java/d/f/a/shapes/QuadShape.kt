/*
 * Draws a quad as a four-vertex triangle strip over corners at -1 and 1 in x and y. The vertex
 * count is 8 floats / 2 = 4. GL errors are checked before and after the draw.
 */
package d.f.a.shapes

import android.opengl.GLES20
import lib.graphics.gles.buffer.BufferUtil
import d.f.a.gl.GlUtil
import java.nio.FloatBuffer

internal open class QuadShape : BoundedGlShape() {
  companion object {
    private val QUAD_VERTICES = floatArrayOf(
      -1.0f, -1.0f,
      1.0f, -1.0f,
      -1.0f, 1.0f,
      1.0f, 1.0f
    )
  }

  override var buffer: FloatBuffer = BufferUtil.toFloatBuffer(QUAD_VERTICES.copyOf())

  override fun draw() {
    GlUtil.checkGlError("glDrawArrays start")
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount)
    GlUtil.checkGlError("glDrawArrays end")
  }
}
