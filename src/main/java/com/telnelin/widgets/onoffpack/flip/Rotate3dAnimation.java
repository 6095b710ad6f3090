/*
 * Builds a 3D transform for a view on every frame. Each frame blends the angle between the two
 * degree values, asks a Camera for the Y rotation plus a Z push, and shifts the result so that the
 * turn pivots on the given centre.
 */
package com.telnelin.widgets.onoffpack.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about its Y axis around (centerX, centerY). The view is pushed back by depthZ
 * on the Z axis: when reverse is true the depth grows over the turn, otherwise it shrinks to 0.
 */
public class Rotate3dAnimation extends Animation
{
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse)
	{
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is created once the animation is bound to a size. applyTransformation uses it
		// without a null check, so it relies on initialize having run first.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Linear blend: for example, going from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
		final float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		final Matrix matrix = t.getMatrix();

		// save and restore wrap each frame so that translations and rotations do not pile up on
		// the shared camera from one frame to the next.
		mCamera.save();
		if (mReverse)
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		else
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// The pre-translate moves the pivot to the origin before the camera's transform and the
		// post-translate moves it back, so the view turns about (centerX, centerY) rather than its
		// top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
