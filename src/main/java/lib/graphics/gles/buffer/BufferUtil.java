/*
 * Copies float arrays into native-ordered direct buffers, the form GL vertex calls read from.
 */
package lib.graphics.gles.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BufferUtil {

    private BufferUtil() {
    }

    /**
     * A direct FloatBuffer holding a copy of the values, positioned at 0.
     */
    public static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        // put left the position at the end; rewind sets it back to 0 so readers see every value.
        buffer.rewind();
        return buffer;
    }
}
