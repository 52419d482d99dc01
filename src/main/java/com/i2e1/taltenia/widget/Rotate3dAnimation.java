/*
 * Animation that tilts a view in 3D about a fixed pivot by rotating a Camera on X and Y each frame
 * and writing the result into the Transformation's matrix.
 */
package com.i2e1.taltenia.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {

    private final float mDegrees;
    private final float mPivotX;
    private final float mPivotY;
    private Camera mCamera;

    public Rotate3dAnimation(float degrees, float toDegrees, float pivotX, float pivotY, float depthZ, boolean reverse) {

        mDegrees = degrees;
        mPivotX = pivotX;
        mPivotY = pivotY;

    }


    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {

        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation depends on initialize having run
        // first.
        mCamera = new Camera();

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        final float degrees = mDegrees;
        final float centerX = mPivotX;
        final float centerY = mPivotY;
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        // Tilt from the start angle towards +5 degrees on X and -5 degrees on Y
        camera.save();
        // Example: a start angle of 0 at time 0.5 turns 2.5 degrees on X and -2.5 on Y. save and
        // restore stop each frame from adding to the previous one.
        camera.rotateX(degrees + (5f - degrees) * interpolatedTime);
        camera.rotateY(degrees + (-5f - degrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // about the pivot instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

}
