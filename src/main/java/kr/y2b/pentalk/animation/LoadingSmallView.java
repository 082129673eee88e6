package kr.y2b.pentalk.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import kr.y2b.pentalk.R;

/**
 * Small spinner that runs the R.drawable.loading frame animation as its background. It starts
 * INVISIBLE and is shown only while the animation runs.
 */
public class LoadingSmallView extends ImageView {

	private AnimationDrawable loadingAnimation;

	public LoadingSmallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setBackgroundResource(R.drawable.loading);
		Drawable background = getBackground();
		// Only an <animation-list> can run; any other drawable is simply shown and hidden.
		if (background instanceof AnimationDrawable) {
			loadingAnimation = (AnimationDrawable) background;
		}
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Posted to the UI thread, so it can be called from any thread. Start and stop run in call
	 * order.
	 */
	public void startAnimation() {
		post(new Runnable() {
			public void run() {
				setVisibility(View.VISIBLE);
				if (loadingAnimation != null) {
					loadingAnimation.start();
				}
			}
		});
	}

	public void stopAnimation() {
		post(new Runnable() {
			public void run() {
				if (loadingAnimation != null) {
					loadingAnimation.stop();
				}
				// A caller that already chose GONE (LoadingView) keeps it.
				if (getVisibility() == View.VISIBLE) {
					setVisibility(View.INVISIBLE);
				}
			}
		});
	}
}
