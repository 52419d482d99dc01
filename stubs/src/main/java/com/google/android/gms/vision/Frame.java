// Stand-in for Google Mobile Vision's Frame: one camera image given to a detector.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/** Image data of one frame, with its size, format, id, time and rotation. */
public class Frame {

    private ByteBuffer imageData;
    private int width;
    private int height;
    private int format;
    private int id;
    private long timestampMillis;
    private int rotation;

    private Frame() {
    }

    /** The image's first plane: the luminance of an NV21 camera frame. */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    /** The frame's size. */
    public class Metadata {
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** Builds a Frame. */
    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.rotation = rotation;
            return this;
        }

        /**
         * Returns the same Frame on every call and checks nothing, unlike Mobile Vision, whose
         * build throws IllegalStateException when no image data was set.
         */
        public Frame build() {
            return frame;
        }
    }
}
