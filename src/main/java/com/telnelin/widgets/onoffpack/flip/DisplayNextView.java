/*
 * Chains the two halves of a view flip. Attached as the listener of the first-half animation, it
 * ignores start and repeat, and on end it hands a SwapViews, built from the stored position and
 * container, to the container's message queue.
 */
package com.telnelin.widgets.onoffpack.flip;

import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Waits for the first half of the turn to end, then posts the swap of the container's views to
 * the container's thread.
 */
public final class DisplayNextView implements Animation.AnimationListener
{
	private final int mPosition;
	private final ViewGroup mContainer;

	public DisplayNextView(int position, ViewGroup container)
	{
		mPosition = position;
		mContainer = container;
	}

	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
		// The swap runs only after this callback has returned, so the ending animation is not
		// changed from inside its own listener.
		mContainer.post(new SwapViews(mPosition, mContainer));
	}

	public void onAnimationRepeat(Animation animation)
	{
	}
}
