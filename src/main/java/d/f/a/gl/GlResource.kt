package d.f.a.gl

/**
 * An OpenGL resource that needs explicit opening and closing.
 */
internal interface GlResource {
  /**
   * Each open() is meant to be paired with a later close().
   */
  fun open()
  fun close()
}
