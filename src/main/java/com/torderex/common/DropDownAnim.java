/*
 * Animates a view's layout height frame by frame: expanding grows it from zero toward
 * targetHeight, collapsing shrinks it from targetHeight to zero, and each change requests a new
 * layout pass.
 */
package com.torderex.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnim extends Animation {
	int targetHeight;
	View view;
	boolean down;
	int current_height;

	public DropDownAnim(View view, int targetHeight, boolean down, int current_height) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.down = down;
		this.current_height = current_height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		if(down)
		{
			int new_height = (int)(targetHeight * interpolatedTime);
			
			// Height only ever grows past current_height; with targetHeight 200 and current_height
			// 80, nothing changes until interpolatedTime passes 0.4 (200 * 0.4 = 80).
			if(new_height > current_height)
			{
				view.getLayoutParams().height = new_height;
		        view.requestLayout();
			}
		}
		else
		{
			int new_height = (int)(targetHeight*(1 -interpolatedTime));
			
			{
				view.getLayoutParams().height = new_height;
		        view.requestLayout();
			}
			
		}
	    
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
	    super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
	    return true;
	}
}
