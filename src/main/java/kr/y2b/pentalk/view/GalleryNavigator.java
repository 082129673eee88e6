/*
 * Draws a row of evenly spaced dot indicators, filling the dot at the current position with the on
 * paint and the others with the off paint. The view sizes itself to fit exactly that row.
 */
package kr.y2b.pentalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GalleryNavigator extends View {
    
    private static final int RADIUS = 8;
    private static final int SPACING = 6;
    
    private int mSize = 5;
    private int mPosition = 0;
    
    /**
     * Both paints are static, so colors set through setPaints apply to every instance, and each
     * construction resets them to the defaults.
     */
    private static final Paint mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GalleryNavigator(Context context) {
        super(context);
        setPaintColor();
    }

    public GalleryNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaintColor();
    }   
    
    public GalleryNavigator(Context c, int size) {
        this(c);
        mSize = size;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0 ; i < mSize ; i++) {
             if (i == mPosition) {
                 // Each dot takes a 22-pixel slot (16 diameter plus 6 spacing) and is centered
                 // RADIUS into its slot; for example, index 2 sits at x=52, y=8.
                 canvas.drawCircle(i * (RADIUS * 2 + SPACING) + RADIUS, RADIUS, RADIUS, mOnPaint);
             }
             else {
                 canvas.drawCircle(i * (RADIUS * 2 + SPACING) + RADIUS, RADIUS, RADIUS, mOffPaint);
             }
        }
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored, and the width leaves off the trailing spacing, so the
        // default five dots measure 5*22-6=104 by 16.
        setMeasuredDimension(mSize * (RADIUS * 2 + SPACING) - SPACING, RADIUS * 2);
    }
    
    public void setPosition(int position){
        mPosition = position;
    }

    public void setSize(int size){
        mSize = size;
    }
    
    public void setPaints(int on, int off) {
        mOnPaint.setColor(on);
        mOffPaint.setColor(off);
    }
    
    public void setPaintColor() {
        setPaints(0xff44797f, 0xffc9e2e6);
    }
}
