/*
 * Swaps this image view's background between an idle sync icon and a frame animation. The animated
 * drawable is loaded and captured only inside startAnimation, so stopAnimation relies on an
 * earlier start. Both methods post to the view's queue, so the work runs on the UI thread.
 */
package kr.y2b.pentalk.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import kr.y2b.pentalk.R;

public class FriendSyncView extends ImageView {
	private AnimationDrawable syncAnimation;
	
	public FriendSyncView(Context context) {
		super(context);
		init(context);
	}

	public FriendSyncView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		setImageBitmap(null);
		setBackgroundResource(R.drawable.button_sync_off);
	}

	public void startAnimation() {
		post(new Runnable() {
			@Override
			public void run() {
				setBackgroundResource(R.drawable.friend_sync);
				// The drawable is read back after the swap because setBackgroundResource creates
				// it, and each start replaces the stored reference.
				syncAnimation = (AnimationDrawable) getBackground();
				
				if ( syncAnimation != null )
					syncAnimation.start();
			}
		});
	}
	
	public void stopAnimation() {
		post(new Runnable() {
			@Override
			public void run() {
				syncAnimation.stop();
				setBackgroundResource(R.drawable.button_sync_off);
			}
		});
	}
}
