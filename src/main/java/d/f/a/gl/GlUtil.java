/*
 * Shared GL helpers: an identity matrix constant and a check that turns a pending GL error into an
 * exception.
 */
package d.f.a.gl;

import android.opengl.GLES20;

public final class GlUtil {

    /**
     * The 4x4 identity matrix (column-major) a shape's transform starts from; callers clone it.
     */
    public static final float[] DEFAULT_VERTICES = new float[]{
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
    };

    private GlUtil() {
    }

    /**
     * Throws when the last GL call failed; op names the call in the message.
     */
    public static void checkGlError(String op) {
        // glGetError also clears the flag it returns, so checking right after each call ties an
        // error to that call's op.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
