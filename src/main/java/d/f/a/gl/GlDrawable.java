/*
 * Base for objects that render themselves with GL calls through draw().
 */
package d.f.a.gl;

/**
 * draw() issues the GL calls on the thread that owns the current EGL context.
 */
public abstract class GlDrawable {

    public abstract void draw();
}
