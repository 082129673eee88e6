package kr.y2b.pentalk.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image can be dragged with one finger and pinch-zoomed. It draws through a
 * matrix that starts as fit-center whenever a new image arrives or MATRIX is chosen, so the image
 * is never drawn at the top left. The first touch switches to MATRIX if another scale type is set.
 */
public class ImgViewTouch extends ImageView {
	/** Zoom limits, relative to the fit-center scale. */
	private static final float MIN_ZOOM = 0.5f, MAX_ZOOM = 8f;

	private Matrix mMatrix;
	private ScaleGestureDetector mScaleDetector;
	/** Set when the matrix must be fitted again once the view and the image have a size. */
	private boolean mFitPending;
	private float mFitScale = 1f;
	private float mLastX, mLastY;

	public ImgViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The super constructor may already call the overrides below; they wait for mMatrix.
		mMatrix = new Matrix();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mFitPending = true;
		fitIfReady();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mFitPending = true;
		fitIfReady();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mFitPending = true;
		fitIfReady();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType == ScaleType.MATRIX && getScaleType() != ScaleType.MATRIX) {
			mFitPending = true;
		}
		super.setScaleType(scaleType);
		fitIfReady();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mFitPending = true;
		fitIfReady();
	}

	/**
	 * Sets a fit-center matrix when MATRIX is in use and both the view and the image have a size.
	 * Otherwise the fit stays pending.
	 */
	private void fitIfReady() {
		if (mMatrix == null || !mFitPending || getScaleType() != ScaleType.MATRIX) {
			return;
		}
		Drawable d = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, viewWidth, viewHeight);
		mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		mFitScale = getScale();
		mFitPending = false;
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		if (getScaleType() != ScaleType.MATRIX) {
			setScaleType(ScaleType.MATRIX);
		}
		mScaleDetector.onTouchEvent(event);

		// The image follows the centre of the fingers still down, so one finger drags and two
		// fingers pan while they zoom.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		final int skip = (action == MotionEvent.ACTION_POINTER_UP)
				? (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT
				: -1;
		float sumX = 0, sumY = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip) {
				continue;
			}
			sumX += event.getX(i);
			sumY += event.getY(i);
			count++;
		}
		if (count == 0) {
			return true;
		}
		final float x = sumX / count, y = sumY / count;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			setImageMatrix(mMatrix);
			mLastX = x;
			mLastY = y;
			break;
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scale = getScale();
			float target = Math.max(mFitScale * MIN_ZOOM, Math.min(scale * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
			float factor = target / scale;
			mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			setImageMatrix(mMatrix);
			return true;
		}
	}
}
