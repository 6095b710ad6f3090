/*
 * Runnable that swaps which of a container's first two children is visible, gives focus to the one
 * shown, then starts a Rotate3dAnimation on the container about its centre. A position above -1
 * shows the second child and passes 90 as the first argument; -1 or below shows the first child
 * and passes -90. The container needs at least two children.
 */
package com.telnelin.widgets.onoffpack.flip;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public final class SwapViews implements Runnable
{
	private final int mPosition;
	private final ViewGroup mContainer;

	public SwapViews(int position, ViewGroup container)
	{
		mPosition = position;
		mContainer = container;
	}

	public void run()
	{
		// The centre comes from the current size, so the container must already be laid out.
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;
		Rotate3dAnimation rotation;
		
		final View view1 = mContainer.getChildAt(0);
		final View view2 = mContainer.getChildAt(1);

		if (mPosition > -1)
		{
			view1.setVisibility(View.INVISIBLE);
			view2.setVisibility(View.VISIBLE);
			view2.requestFocus();
	
			rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
		}
		else
		{
			view2.setVisibility(View.INVISIBLE);
			view1.setVisibility(View.VISIBLE);
			view1.requestFocus();

			rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
		}

		rotation.setDuration(500);
		// fillAfter keeps the final transform once the 500 ms decelerating animation ends.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());

		mContainer.startAnimation(rotation);
	}
}
