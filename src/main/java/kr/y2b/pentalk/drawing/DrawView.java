/*
 * Renders a square finger-drawing surface and records every drawing action into a DrawingData
 * string scaled to an 800-unit standard canvas. Touch handlers extend a live Path, which onDraw
 * shows over an offscreen bitmap, and touchUp commits that path into the bitmap. Each recorded
 * action first passes checkEventBuffer, which compares a running count against warning and full
 * limits and tells the registered IDrawEventListener once per limit. A stroke that leaves the
 * square is ended at the edge and restarted when the finger comes back in.
 */
package kr.y2b.pentalk.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import kr.y2b.pentalk.util.ImageDownloader;

public class DrawView extends View {
    /**
     * Offscreen image holding committed strokes; mCanvas draws into it.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    /**
     * Factor from screen pixels to standard units, 800 / width, e.g. about 0.741 for a 1080-pixel
     * width.
     */
    private float mCanvasRatio;

    private int mDeviceWidth;

    private static final float TOUCH_TOLERANCE = 8;
    /**
     * Last point added to mPath, not always the last touch, since small moves leave it unchanged.
     */
    private float mX, mY;
    
    private IDrawEventListener mEventListener;
    
    private DrawingData mDrawingData;
    
    /**
     * Counts recorded actions of every kind, including colour, stroke and clear; nothing here
     * resets it.
     */
    private int mEventCount = 0;
    private final int WARNING_EVENT_COUNT = 2000; 
    private final int FULL_EVENT_COUNT = 2300; 
    private boolean isWarning = false;
    private boolean isFull = false;
    
    /**
     * True after a stroke was cut at the edge, while the finger stays outside the square.
     */
    private boolean mCoordOverFlag;

	public DrawView(Context c) {
		super(c);
		init(c);
	}

	public DrawView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

    public void init(Context context) {
		// The bitmap is a square of the display width, since the view's own size is not known
		// before measuring.
		Display dis = ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay();
		mDeviceWidth = dis.getWidth();
		
		try {
			mBitmap = Bitmap.createBitmap(mDeviceWidth, mDeviceWidth, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			// On the first OutOfMemoryError, frees the downloader's image cache and requests a
			// collection, then retries once; a second failure propagates.
			ImageDownloader.getInstance().clearCache();
			System.gc();
			
			mBitmap = Bitmap.createBitmap(mDeviceWidth, mDeviceWidth, Bitmap.Config.ARGB_8888);
		}
		

		// Derived from the display width here and replaced in onMeasure when the laid-out width
		// differs.
		mCanvasRatio = (float) DrawingData.DEFAULT_CANVAS_SIZE / (float) mDeviceWidth;
		
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(2);
		mCoordOverFlag = false;

		mDrawingData = new DrawingData();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
		final int width = getMeasuredWidth();
	
		// Forces a square view whose side is the measured width.
		setMeasuredDimension(width, width);
		
		Display dis = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Adopts the measured width only while mDeviceWidth still equals the display width and the
		// measured width differs from it, so a later pass keeps the strokes. Adopting clears
		// committed strokes, and the bitmap keeps its display-width size.
		if(mDeviceWidth == dis.getWidth() && width != mDeviceWidth) {
    		mDeviceWidth = width;
    		mCanvasRatio = (float) DrawingData.DEFAULT_CANVAS_SIZE / (float) mDeviceWidth;

    		if (mCanvas != null && mBitmap != null) {
    			mCanvas.drawColor(Color.WHITE);
    		}

    		invalidate();
		}
    }
	
	public void setEventListener(IDrawEventListener listener) {
		mEventListener = listener;
	}
	
	/**
	 * Returns the live recorder, not a copy, so later actions keep appending to it.
	 */
	public DrawingData getDrawingData() {
		return mDrawingData;
	}
	
	public void setColor(int colorId) {
		checkEventBuffer();
		
		mDrawingData.addSetColorEvent(colorId);
		mEventCount++;
		
		mPaint.setColor(COLOR.getColorValue(colorId));
	}

	public void setStrokeWidth(int strokeId) {
		checkEventBuffer();
		
		mDrawingData.addSetStrokeEvent(strokeId);
		mEventCount++;
		
	    // Divides by the ratio, so the stroke value is in standard units, e.g. a value of 4 on a
	    // 1080-pixel view draws 4 / 0.741 ≈ 5.4 pixels.
	    mPaint.setStrokeWidth((float) STROKE.getStrokeValue(strokeId) / mCanvasRatio);
	}
	
	public void clearCanvas() {
		checkEventBuffer();
		
		mDrawingData.addClearCanvasEvent();
		mEventCount++;
		
		if (mCanvas != null && mBitmap != null) {
    		mCanvas.drawColor(Color.WHITE);
    	}
		
		invalidate();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        // White first, then committed strokes, then the stroke in progress on top.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    private void touchStart(float x, float y) {
    	checkEventBuffer();
    	
    	// Recorded coordinates are in standard units, e.g. x = 540 on a 1080-pixel view is stored
    	// as 400.
    	mDrawingData.addTouchDownEvent((int)(x * mCanvasRatio), (int)(y * mCanvasRatio));
    	mEventCount++;
    	
        mPath.reset();
        mPath.moveTo(x, y);
        
        mX = x;
        mY = y;
    }
    private void touchMove(float x, float y) {
    	checkEventBuffer();
    	
    	mDrawingData.addTouchMoveEvent((int)(x * mCanvasRatio), (int)(y * mCanvasRatio));
    	mEventCount++;
    	
        // Every move is recorded, but the path only grows once the finger has moved 8 pixels on
        // either axis since mX, mY.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as control and the midpoint as end, e.g. from (100,100) to
            // (110,100) the curve ends at (105,100), which smooths the line.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }
    private void touchUp() {
    	checkEventBuffer();
    	
    	mDrawingData.addTouchUpEvent();
    	mEventCount++;
    	
        // Extends to the last control point so the stroke reaches where the curve stopped; the
        // reset afterwards empties the live path that onDraw shows.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        
        mPath.reset();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Once full, touches are consumed without drawing or recording, while setColor,
    	// setStrokeWidth and clearCanvas still record.
    	if (isFull) // Disable if data size is too big.
    		return true;
    	
        float x = event.getX();
        float y = event.getY();
    	
    	// First event outside the square: clamps it to the edge, records a move and a touch up
    	// there, and ends the stroke.
    	if ((x < 0 || y < 0 || x > mDeviceWidth || y > mDeviceWidth) && mCoordOverFlag == false) {
    		mCoordOverFlag = true;
    		
    		if (x < 0) x = 0;
        	if (y < 0) y = 0;
        	if (x > mDeviceWidth) x = mDeviceWidth;
        	if (y > mDeviceWidth) y = mDeviceWidth;
        	
        	touchMove(x, y);
            touchUp();
            
            invalidate();
            return true;
    	}
    	
    	// First event back inside: starts a new stroke at that point and records a move to the
    	// same point; the clamping here leaves in-bounds values unchanged.
    	if (mCoordOverFlag && x >= 0 && y >= 0 && x <= mDeviceWidth && y <= mDeviceWidth) {
    		mCoordOverFlag = false;
    		
    		if (x < 0) x = 0;
        	if (y < 0) y = 0;
        	if (x > mDeviceWidth) x = mDeviceWidth;
        	if (y > mDeviceWidth) y = mDeviceWidth;
        	
        	touchStart(x, y);
        	
        	x = event.getX();
        	y = event.getY();
        	
        	touchMove(x, y);
            
            invalidate();
            return true;
    	}
    	
    	// Further events while outside are ignored; an ACTION_UP outside clears the flag so the
    	// next touch starts normally.
    	if (mCoordOverFlag) {
    		if (event.getAction() == MotionEvent.ACTION_UP) {
    			mCoordOverFlag = false;
    		}
    		return true;
    	}
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(x, y);
                invalidate();
                
                if (mEventListener != null)
                	mEventListener.onTouchDownEventOccurred();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        
        return true;
    }
    
    public int getEventCount() {
    	return mEventCount;
    }
    
    /**
     * Runs before each count increment, so the warning fires on the check made with 2001 actions
     * recorded and full on the one made with 2301; the action being checked is still recorded.
     * Each listener method is called at most once, since neither flag is ever cleared.
     */
    public void checkEventBuffer() {
    	if (mEventCount > FULL_EVENT_COUNT) {
    		if (mEventListener != null && !isFull) {
    			mEventListener.onFullEventBuffer();
    		}
    		
    		isFull = true;
    	} else if (mEventCount > WARNING_EVENT_COUNT) {
    		if (mEventListener != null && !isWarning) {
    			mEventListener.onWarningFullEventBuffer();
    		}
    		
    		isWarning = true;
    	}
    	
    	return;
    }
}
