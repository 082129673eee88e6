/*
 * A Gallery whose onScroll and onFling consume the gesture without calling the Gallery handlers,
 * so dragging and flinging do not move the items, while other touch handling still runs through
 * Gallery.onTouchEvent. Each constructor also derives a deceleration value from the screen density
 * and the scroll friction, and a touch-down clears a horizontal distance field.
 */
package kr.y2b.pentalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

public class FlingGallery extends Gallery {

	private float mDeceleration;
	private float mDistanceX;

	public FlingGallery(Context context) {
		this(context, null);
	}

	public FlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		int DENSITY = context.getResources().getDisplayMetrics().densityDpi;
		float lowerDens;

		// Any densityDpi other than low, medium or high, such as extra-high, falls through to 320.
		if (DENSITY == DisplayMetrics.DENSITY_LOW) {
			lowerDens = 120;
		} else if (DENSITY == DisplayMetrics.DENSITY_MEDIUM) {
			lowerDens = 160;
		} else if (DENSITY == DisplayMetrics.DENSITY_HIGH) {
			lowerDens = 240;
		} else {
			lowerDens = 320;
		}

		// Example: a medium-density screen has densityDpi 160 and density 1.0, so PPI is 1.0 * 160
		// = 160.
		float PPI = context.getResources().getDisplayMetrics().density * lowerDens;
		// earth gravity (m/s^2) times inches per meter
		mDeceleration = 386.0878F * PPI * ViewConfiguration.getScrollFriction();
	}

	public FlingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		int DENSITY = context.getResources().getDisplayMetrics().densityDpi;
		float lowerDens;

		if (DENSITY == DisplayMetrics.DENSITY_LOW) {
			lowerDens = 120;
		} else if (DENSITY == DisplayMetrics.DENSITY_MEDIUM) {
			lowerDens = 160;
		} else if (DENSITY == DisplayMetrics.DENSITY_HIGH) {
			lowerDens = 240;
		} else {
			lowerDens = 320;
		}

		float PPI = context.getResources().getDisplayMetrics().density * lowerDens;
		// earth gravity (m/s^2) times inches per meter
		mDeceleration = 386.0878F * PPI * ViewConfiguration.getScrollFriction();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDistanceX = 0;
		}
		return super.onTouchEvent(event);
	}

}
