/*
 * A touch listener that lets the user drag a filter panel's height between zero and its full
 * height, then snaps it fully closed or open. The constructor fixes the full height and can
 * collapse the panel at once. Each move changes the layout height by the finger's vertical step
 * since the last event. On release, the net direction from the down point chooses gridUp
 * (collapse) or gridDown (expand). Both start a DropDownAnim, record the new height and change the
 * button text. flag_isPullDown is shared state, set by dragging and by both snap methods.
 */
package com.torderex.common;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class PullDownLayoutForFilter implements View.OnTouchListener {
	
	int x, y;
	int x_down, y_down;
	View layout_for_wrap; 
	int differnt=0, layout_height,layout_height_original;
	Button pull_down_btn;
	boolean flag_isPullDown =true;
	
	public PullDownLayoutForFilter(View layout_for_wrap_,Button pull_down_btn_,int height, boolean isGridUp) {
		pull_down_btn=pull_down_btn_;
		layout_for_wrap=layout_for_wrap_;
		// A height of 0 means the view's current height is used as the full height.
		if(height==0){
			layout_height = layout_for_wrap.getHeight();
		}else{
			layout_height = height;
		}
		layout_height_original = layout_height;
		if(isGridUp){
			gridUp(0); 
		}
		
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
		case (MotionEvent.ACTION_DOWN):
			x_down = (int) event.getX();
			y_down = (int) event.getY();
			
			x = (int) event.getX();
			y = (int) event.getY();
			differnt = 0;
			return true;
		case (MotionEvent.ACTION_MOVE):
			differnt = y - (int) event.getY();
			x = (int) event.getX();
			y = (int) event.getY();
			
			// The offset is measured from the last move and subtracted from the height on every
			// move. It is positive when the finger moves up.
			layout_height = layout_height - differnt;
			
			// The height is clamped to the range from 0 to the full height. For example, with a
			// full height of 300 and a current height of 280, a downward move of 40 gives a step
			// of -40 and a height of 320, which is clamped to 300.
			if (layout_height > layout_height_original)
				layout_height = layout_height_original;
			else if (layout_height < 0)
				layout_height = 0;
			
			layout_for_wrap.getLayoutParams().height = layout_height;
			layout_for_wrap.requestLayout();
			
			
			
			// The comparison is against the down point, not the last move, so the net drag
			// decides. An upward net drag sets the flag true, and no net movement keeps the
			// previous value.
			if(y_down - y>0){
				flag_isPullDown =true;
			}else if(y_down - y<0){
				flag_isPullDown =false;
			}
			
			

			return true;
		case (MotionEvent.ACTION_UP):
			
			// A true flag (net upward drag) collapses the panel, and otherwise the panel expands.
			if(flag_isPullDown){
				gridUp(1);
			}else{
				gridDown(); 
			}
			return true;
		case (MotionEvent.ACTION_CANCEL):
		case (MotionEvent.ACTION_OUTSIDE):
			return true;
		default:
			return false;
		}
	}
	
	public void gridUp(int anim) {
    	try{		
    		
    		flag_isPullDown = false;	// for pull down and pull up checking
    		DropDownAnim a = new DropDownAnim(layout_for_wrap, layout_height, false,0);
    		int dur=0;
    		// a zero argument collapses without animation
    		if(anim!=0){
    		// The duration scales with how far the panel already is from full height. For example,
    		// a full height of 400 and a current height of 300 gives 100*500/400 = 125 ms. A panel
    		// still at full height gives 0, which is replaced by 500 ms.
    		dur = ((layout_height_original-layout_height)*500)/layout_height_original;
    		if(dur==0){dur=500;}
    		}
    		a.setDuration(dur);
    		layout_for_wrap.startAnimation(a); 
    		
    		// The height is set to 0 right away, before the animation ends, so the next drag
    		// starts from the collapsed state.
    		layout_height =0;
    		
    		
			pull_down_btn.setText("Pull down to view filters");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	
    }
	
	public void gridDown() {	
		        
    	try{		
    		flag_isPullDown = true;// for pull down and pull up checking
    		DropDownAnim a = new DropDownAnim(layout_for_wrap, layout_height_original, true,layout_height);
    		// The duration is proportional to the distance still to open. For example, a full
    		// height of 400 and a current height of 100 gives 300*500/400 = 375 ms, and a panel
    		// that is already full gets 0 ms.
    		int dur = ((layout_height_original-layout_height)*500)/layout_height_original;
    		a.setDuration(dur);
    		layout_for_wrap.startAnimation(a);   
    		
    		layout_height = layout_height_original;
    		
			pull_down_btn.setText("Pull up to hide filters");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
