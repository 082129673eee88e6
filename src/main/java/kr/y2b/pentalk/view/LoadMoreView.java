/*
 * Uses the view's background frame animation as a loading indicator, hidden at first.
 * startAnimation shows and runs it, and stopAnimation hides and halts it, both posted to the
 * view's queue.
 */
package kr.y2b.pentalk.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class LoadMoreView extends ImageView {
	
	private AnimationDrawable loadingAnimation;
	
    public LoadMoreView(final Context context, final AttributeSet attrs) {
    	super(context, attrs);
        init(context);
    }
    
	private void init(final Context context) {		
		// The background must be an AnimationDrawable or this cast throws; with no background the
		// field stays null, which both runnables check for.
		loadingAnimation = (AnimationDrawable) getBackground();
		setVisibility(View.INVISIBLE);
	}
	
	public void startAnimation(){
		post(new Runnable(){
		    public void run() {
		    	setVisibility(View.VISIBLE);
		    	if(loadingAnimation != null) {
		    		loadingAnimation.start();
		    	}
	    	}
		});
	}
	
	public void stopAnimation(){
		post(new Runnable(){
		    public void run() {
		    	setVisibility(View.INVISIBLE);
		    	if(loadingAnimation != null) {
		    		loadingAnimation.stop();
		    	}
	    	}
		});		
	}
}
