/*
 * Replays a recorded drawing onto an off-screen bitmap shown in a square view, either one event
 * every SLEEP_TIME ms or all at once. playDrawing drives PlayHandler, which draws the event a
 * message carries and schedules the next one, while drawAll walks the whole list in one loop.
 * drawEvent turns each event into path operations, and a stroke stays in mPath until touch-up
 * commits it to the bitmap. The bitmap and scale ratio only exist after the first onDraw: drawAll
 * waits for them, and clearing and answer-play steps skip painting without them.
 */
package kr.y2b.pentalk.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import kr.y2b.pentalk.util.ImageDownloader;

public class DrawPlayView extends View {

	/**
	 * Delay in milliseconds between replayed events, added to SystemClock.uptimeMillis() when the
	 * next step is scheduled.
	 */
	public static final int SLEEP_TIME = 12;

	/**
	 * Minimum movement in pixels on either axis before touchMove extends the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private static final int MSG_ANIMATE = 1000;
	public static final int MSG_ANSWER_PLAY = 999;

	/**
	 * True while a timed replay runs; PlayHandler drops MSG_ANIMATE messages once it is false.
	 */
	private boolean mAnimating;
	/**
	 * Set when drawAll is called before the bitmap exists, so onDraw runs it right after creating
	 * the bitmap.
	 */
	private boolean mHasPendingDrawAll;

	private Bitmap mBitmap;
	/**
	 * Scale from stored drawing coordinates to view pixels; stays 1 until onDraw computes it from
	 * the view width.
	 */
	private float mRatio;

	private Canvas mCanvas;
	private Path mPath;
	private Paint mPaint;

	private Paint mBitmapPaint;

	private float mX, mY;

	private DrawingData mDrawingData;

	// event listener
	private IDrawPlayEventListener mEventListener;

	/**
	 * Returned by getHandler, so other code can post MSG_ANSWER_PLAY messages that each carry one
	 * DrawingEvent.
	 */
	private final PlayHandler mHandler = new PlayHandler();

	public DrawPlayView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DrawPlayView(final Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		mPaint = new Paint();
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mRatio = 1f;

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(2);
	}

	/**
	 * Clears the canvas and cancels any replay before loading; setDrawingData below only replaces
	 * the data.
	 */
	public void clearAndSetDrawingData(final String drawingString) {
		clearCanvasAndPost();
		mDrawingData = new DrawingData();
		mDrawingData.setDrawing(drawingString);
	}

	public void setDrawingData(final String drawingString) {
		mDrawingData = new DrawingData();
		mDrawingData.setDrawing(drawingString);
	}

	/**
	 * Height is set to the measured width, so the view is always square.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

	/**
	 * The first message carries no event, so the handler only fetches the first event and
	 * schedules it SLEEP_TIME ms later.
	 */
	public void playDrawing() {
		clearCanvas();

		mDrawingData.resetEvent();
		mAnimating = true;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ANIMATE));
	}

	public void drawAll() {
		if (mBitmap != null) {
			// 모든 이벤트를 그리므로 애니메이션을 되도록 할 수 없습니다.
			mAnimating = false;
			// Rewinds the walker so the whole drawing is drawn even after a partial replay; null
			// events are skipped.
			mDrawingData.resetEvent();
			while (!mDrawingData.isEmptyEvent()) {
				final DrawingData.DrawingEvent evt = mDrawingData.getNextEvent();
				if (evt != null) {
					drawEvent(evt, false);
				}
			}

			if (mEventListener != null) {
				mEventListener.onDrawPlayFinished();
			}

			invalidate();
		} else {
			// 캔버스가 아직 준비되지 않았으면 대기합니다.
			mHasPendingDrawAll = true;
		}
	}

	public DrawingData getDrawingData() {
		return mDrawingData;
	}

	@Override
	public PlayHandler getHandler() {
		return mHandler;
	}

	public void setEventListener(final IDrawPlayEventListener listener) {
		mEventListener = listener;
	}

	@Override
	protected void onDraw(final Canvas c) {
		// Created here because the view size is known at draw time; recreated after
		// onDetachedFromWindow nulls it.
		if (mBitmap == null) {
			try {
				mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),// 이미지 설정
						Bitmap.Config.ARGB_8888);

			} catch (final OutOfMemoryError oom) {
				// After an out-of-memory error the image cache is cleared and one retry is made; a
				// second failure propagates.
				ImageDownloader.getInstance().clearCache();
				System.gc();

				mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),// 이미지 설정
						Bitmap.Config.ARGB_8888);
			}

			// Drawing coordinates are stored for an 800px wide canvas
			mRatio = (float) getWidth() / DrawingData.DEFAULT_CANVAS_SIZE;

			mCanvas = new Canvas(mBitmap);

			if (mHasPendingDrawAll) {
				mHasPendingDrawAll = false;
				drawAll();
			}
		}
		
		// Order matters: white background, committed strokes from the bitmap, then the stroke
		// still in progress.
		c.drawColor(Color.WHITE);
		c.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		c.drawPath(mPath, mPaint);
	}

	private void touchStart(final float x, final float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touchMove(final float x, final float y) {
		final float dx = Math.abs(x - mX);
		final float dy = Math.abs(y - mY);

		// Small moves don't update the point, so they add up. Example: from (10,10), (12,11) is
		// skipped; (20,10) adds a curve with control (10,10) ending at the midpoint (15,10).
		if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);

			mX = x;
			mY = y;
		}
	}

	/**
	 * Commits the stroke to the bitmap and empties mPath so onDraw stops drawing it separately.
	 */
	private void touchUp() {
		mPath.lineTo(mX, mY);
		mCanvas.drawPath(mPath, mPaint);
		mPath.reset();
	}

	public void setColor(final int colorEnumValue) {
		mPaint.setColor(COLOR.getColorValue(colorEnumValue));
	}

	/**
	 * Stored widths are multiplied by whatever mRatio holds when the event is drawn.
	 */
	public void setStrokeWidth(final int strokeEnumValue) {
		mPaint.setStrokeWidth(STROKE.getStrokeValue(strokeEnumValue) * mRatio);
	}

	public void clearCanvasAndPost() {
		clearCanvas();
		invalidate();
	}
	
	/**
	 * Removing queued MSG_ANIMATE messages stops a replay even if one step is already scheduled.
	 */
	public void clearCanvas() {
		mAnimating = false;
		mHandler.removeMessages(MSG_ANIMATE);

		if (mBitmap != null) {
			mCanvas.drawColor(Color.WHITE);
		}
	}

	public class PlayHandler extends Handler {

		@Override
		public void handleMessage(final Message msg) {

			// Messages left over after mAnimating turns false are ignored, and so are answer-play
			// steps once the bitmap is released at detach.
			if (msg.what == DrawPlayView.MSG_ANIMATE && mAnimating) {
				// Draws the event fetched in the previous step; a null next event ends the replay
				// and notifies the listener.
				if (msg.obj != null) {
					drawEvent((DrawingData.DrawingEvent) msg.obj, true);
				}

				final DrawingData.DrawingEvent evt = mDrawingData.getNextEvent();
				if (evt != null) {
					mHandler.sendMessageAtTime(mHandler.obtainMessage(DrawPlayView.MSG_ANIMATE, evt),
							SystemClock.uptimeMillis() + DrawPlayView.SLEEP_TIME);
				} else {
					if (mEventListener != null) {
						mEventListener.onDrawPlayFinished();
					}
					mAnimating = false;
				}
				if (mEventListener != null) {
					mEventListener.onDrawEventOccurred();
				}
			} else if (msg.what == MSG_ANSWER_PLAY && mBitmap != null) {
				if (msg.obj != null) {
					drawEvent((DrawingData.DrawingEvent) msg.obj, true);
				}
			}
		}
	}

	/**
	 * drawAll passes post as false and invalidates once at the end; colour and stroke events never
	 * invalidate since they only change mPaint.
	 */
	private void drawEvent(final DrawingData.DrawingEvent evt, final boolean post) {
		switch (evt.mEventType) {
		case DrawingData.EVENT_TOUCHDOWN:
			// Coordinates are scaled in place on the event and truncated. Example: with mRatio
			// 0.5, a stored x of 301 becomes 150.
			if (mRatio != 1f) {
				evt.mX = (int) (evt.mX * mRatio);
				evt.mY = (int) (evt.mY * mRatio);
			}
			touchStart(evt.mX, evt.mY);
			if (post) {
				invalidate();
			}
			break;
		case DrawingData.EVENT_TOUCHMOVE:
			if (mRatio != 1f) {
				evt.mX = (int) (evt.mX * mRatio);
				evt.mY = (int) (evt.mY * mRatio);
			}
			touchMove(evt.mX, evt.mY);
			if (post) {
				invalidate();
			}
			break;
		case DrawingData.EVENT_TOUCHUP:
			touchUp();
			if (post) {
				invalidate();
			}
			break;
		case DrawingData.EVENT_SETCOLOR:
			setColor(evt.mColor);
			break;
		case DrawingData.EVENT_SETSTROKE:
			setStrokeWidth(evt.mStroke);
			break;
		case DrawingData.EVENT_CLEARCANVAS:
			mCanvas.drawColor(Color.WHITE);
			if (post) {
				invalidate();
			}
			break;
		}
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops a running replay, so that no queued step draws on the recycled bitmap.
		clearCanvas();
		// Setting null makes the next onDraw allocate a fresh bitmap and ratio.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
