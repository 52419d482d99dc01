/*
 * Opens a GlResource, runs the block inline, then closes it.
 */
package d.f.a.gl

internal inline fun GlResource.use(content: () -> Unit) {
  open()
  content()
  close()
}
